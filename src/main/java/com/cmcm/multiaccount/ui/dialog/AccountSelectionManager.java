package com.cmcm.multiaccount.ui.dialog;

import java.util.HashMap;
import java.util.Map;

/** The selection windows built so far, one per app. */
public class AccountSelectionManager {

    private static AccountSelectionManager instance;

    private final Map<String, AccountSelectionUi> selectionUis = new HashMap<>();

    public static synchronized AccountSelectionManager getInstance() {
        if (instance == null) {
            instance = new AccountSelectionManager();
        }
        return instance;
    }

    public synchronized AccountSelectionUi getSelectionUi(String app) {
        return selectionUis.get(app);
    }

    public synchronized void putSelectionUi(String app, AccountSelectionUi ui) {
        selectionUis.put(app, ui);
    }

    /** Drops the windows, so the next ones are built in the new language. */
    public synchronized void onLocaleChanged() {
        selectionUis.clear();
    }
}
