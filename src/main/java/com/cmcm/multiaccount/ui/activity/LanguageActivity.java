/*
 * Lists the language choices, saves the tapped one and applies it at once. The first row follows
 * the system, and the rest name each locale in its own language. A choice is written
 * synchronously; then applyLanguage sets that locale on the application's resources and starts the
 * service with a locale_changed flag. Other code can call applyLanguage or updateLanguage to
 * reapply the saved choice.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.service.SecondaryAccountService;

import java.util.Arrays;
import java.util.Locale;

/**
 * The app's language: follow the system, or one of the locales the app tells apart by country.
 * The choice is saved as that country code in "language_setting" under "current_language".
 */
public class LanguageActivity extends Activity {

    /**
     * The index in this array is the list position. The empty code at 0 is the follow-system
     * entry, and it is also what an unsaved setting reads as.
     */
    private static final String[] COUNTRIES = {"", "US", "CN", "TW", "IN"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        findViewById(R.id.contentPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.scrollView)).setText(R.string.language_title);

        String[] labels = new String[COUNTRIES.length];
        labels[0] = getString(R.string.language_follow_system);
        for (int i = 1; i < COUNTRIES.length; i++) {
            Locale locale = toLocale(COUNTRIES[i]);
            // Each label uses the locale's own language, so "CN" shows as its name written in
            // Chinese whatever the current language is.
            labels[i] = locale.getDisplayName(locale);
        }
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        // The saved code's position picks the checked row; with nothing saved, the empty code
        // checks the follow-system row.
        listView.setItemChecked(Arrays.asList(COUNTRIES).indexOf(getSavedCountry(this)), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes before returning, so the updateLanguage call just after already
                // reads the new code.
                prefs(LanguageActivity.this).edit().putString("current_language", COUNTRIES[position]).commit();
                updateLanguage(getApplicationContext(), true);
                finish();
            }
        });
    }

    /** Sets the saved locale on the context's resources; tells the service when notifyService. */
    public static void applyLanguage(Context context, boolean notifyService) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // An empty or unknown code maps to Locale.getDefault(), which is how the follow-system
        // choice is applied.
        config.setLocale(toLocale(getSavedCountry(context)));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        if (notifyService) {
            Intent intent = new Intent(context, SecondaryAccountService.class);
            intent.putExtra("locale_changed", true);
            // The service is started with the locale_changed extra so it learns of the change; a
            // started service receives the intent in onStartCommand.
            context.startService(intent);
        }
    }

    public static void updateLanguage(Context context, boolean notifyService) {
        applyLanguage(context, notifyService);
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_MULTI_PROCESS makes the preferences file be checked again when another process has
        // changed it, so each process reads the latest choice.
        return context.getApplicationContext().getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
    }

    private static String getSavedCountry(Context context) {
        return prefs(context).getString("current_language", "");
    }

    private static Locale toLocale(String country) {
        switch (country) {
            case "US":
                return Locale.US;
            case "CN":
                return Locale.SIMPLIFIED_CHINESE;
            case "TW":
                return Locale.TRADITIONAL_CHINESE;
            case "IN":
                return new Locale("hi", "IN");
            default:
                return Locale.getDefault();
        }
    }
}
