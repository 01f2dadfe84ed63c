package com.cmcm.multiaccount;

import android.app.Activity;
import android.os.Bundle;

import com.cmcm.multiaccount.utils.AccountSwitcher;

/** What a clone's home-screen shortcut starts: it opens that clone and goes. */
public class LaunchDelegateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("key_appclone_package_name");
        if (packageName != null) {
            AccountSwitcher.launch(packageName, null, true, 2);
        }
        finish();
    }
}
