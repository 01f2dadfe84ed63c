/*
 * Shows a title-less, transparent confirmation dialog for removing one cloned app, with a
 * clear-data option that starts checked. Cancel and Back return key_remove_confirm false. Remove
 * optionally clears the app's data through PluginManager, then returns key_remove_confirm true
 * with key_clear_data and the package name, all under RESULT_OK, leaving the rest of the removal
 * to the caller. Opening the dialog, Cancel and Remove each report a multiapplock_remove_popup
 * event, with action 1, 3 or 2.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.billowyapps.multiaccount.R;
import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.HashMap;

public class PluginRemoveActivity extends Activity {

    private String packageName;
    private String appName;
    private ImageView checkedIcon;
    /**
     * Starts true, so the checkbox begins checked; the clear-data row toggles it.
     */
    private boolean clearData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_plugin_remove);
        // Touches outside the window do not close it, so only the two buttons and Back end the
        // dialog.
        setFinishOnTouchOutside(false);

        packageName = getIntent().getStringExtra("key_appclone_package_name");
        appName = AccountSwitcher.getAppName(this, packageName);
        TextView remindView = (TextView) findViewById(R.id.txt_remove_remind);
        remindView.setText(String.format(getString(R.string.delete_plugin_remind), appName));
        checkedIcon = (ImageView) findViewById(R.id.img_checked);
        setCheckedState(clearData);

        findViewById(R.id.layout_clear_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData = !clearData;
                setCheckedState(clearData);
            }
        });

        findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both outcomes use RESULT_OK; the caller tells them apart by key_remove_confirm.
                Intent intent = new Intent();
                intent.putExtra("key_remove_confirm", false);
                setResult(RESULT_OK, intent);
                // finish only requests closing, so the statistics report below still runs.
                finish();

                // select_type is 1 when data would be cleared and 2 otherwise, read from the
                // checkbox state at the moment of the click.
                byte type = 2; // uninstall
                if (clearData) {
                    type = 1; // clean up data and uninstall
                }
                HashMap<String, String> settings = new HashMap<String, String>();
                settings.put("select_type", "" + type);
                settings.put("action", "3");
                StatisticsReporter.report("multiapplock_remove_popup", settings);
            }
        });

        findViewById(R.id.txt_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(PluginRemoveActivity.this, String.format(getString(R.string.delete_plugin_toast), appName), Toast.LENGTH_LONG).show();
                // Data is cleared here before the result is returned; a RemoteException is only
                // printed, and key_clear_data is still sent as true.
                if (clearData) {
                    // clean up data
                    try {
                        PluginManager.getInstance().clearAppData(packageName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("key_remove_confirm", true);
                intent.putExtra("key_clear_data", clearData);
                intent.putExtra("key_appclone_package_name", packageName);
                setResult(RESULT_OK, intent);
                finish();

                byte type = 2; // uninstall
                if (clearData) {
                    type = 1; // clean up data and uninstall
                }
                HashMap<String, String> settings = new HashMap<String, String>();
                settings.put("select_type", "" + type);
                settings.put("action", "2");
                StatisticsReporter.report("multiapplock_remove_popup", settings);
            }
        });

        // Reported when the dialog opens; clearData cannot have been toggled yet, so this event
        // always carries select_type 1.
        byte type = 2; // uninstall
        if (clearData) {
            type = 1; // clean up data and uninstall
        }
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("select_type", "" + type);
        settings.put("action", "1");
        StatisticsReporter.report("multiapplock_remove_popup", settings);
    }

    /**
     * Back returns the same result as Cancel but sends no statistics event.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("key_remove_confirm", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Swaps the checkbox image to match the given state.
     */
    private void setCheckedState(boolean checked) {
        if (checked)
            checkedIcon.setImageResource(R.drawable.remove_checked);
        else
            checkedIcon.setImageResource(R.drawable.remove_unchecked);
    }
}
