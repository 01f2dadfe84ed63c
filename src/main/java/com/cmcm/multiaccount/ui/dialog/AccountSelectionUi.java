/*
 * Builds a floating window that offers to open one app either as itself or as its clone. prepare()
 * snapshots the app's label and account names into a Bundle, show() passes that Bundle to the base
 * window, and onPrepare() writes it into the title and the account line of the inflated view.
 * Either button calls choose(), which launches through AccountSwitcher and then dismisses the
 * window.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.utils.AccountInfoUtils;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.multiaccount.utils.AppUtils;

import java.util.ArrayList;

/**
 * The window over an app just opened from the launcher: open it with the original account or
 * with the second one, in the clone.
 */
public class AccountSelectionUi extends FloatWindowBase {

    private final String app;
    /**
     * Filled only by prepare(); show() hands it on as it stands, so prepare() has to run before
     * the first show.
     */
    private Bundle data;

    public AccountSelectionUi(String app, Handler handler) {
        super(AppUtils.getContext(), handler);
        this.app = app;
    }

    /** Reads the app's name and accounts for the next show. */
    public void prepare() {
        data = new Bundle();
        data.putString("app_name", AccountSwitcher.getAppName(context, app));
        // Copied into a new ArrayList because the Bundle stores that type; a name found both in
        // the original app and in the clone appears once.
        data.putStringArrayList("accounts", new ArrayList<>(AccountInfoUtils.getAccountNames(app)));
    }

    public void show() {
        show(data);
    }

    @Override
    protected void createView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.account_selection, null);
        contentView.findViewById(R.id.btn_account_original).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose(false);
            }
        });
        contentView.findViewById(R.id.btn_account_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose(true);
            }
        });
    }

    @Override
    protected void onPrepare(Bundle data) {
        ((TextView) contentView.findViewById(R.id.txt_select_title))
                .setText(context.getString(R.string.account_select_title, data.getString("app_name")));
        ((TextView) contentView.findViewById(R.id.txt_accounts))
                .setText(TextUtils.join(", ", data.getStringArrayList("accounts")));
    }

    @Override
    protected void destroyView() {
        // Dropping the view makes createView() inflate a fresh layout the next time the window is
        // built.
        contentView = null;
    }

    private void choose(boolean secondAccount) {
        // No account name is passed, and 2 is the origin code recorded in the launch statistics
        // for this window; false opens the original app, true its clone.
        AccountSwitcher.switchAccount(app, null, secondAccount, 2);
        dismiss();
    }
}
