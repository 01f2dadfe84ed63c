package com.cmcm.multiaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.utils.AccountSwitcher;

/**
 * What a clone's home-screen shortcut starts: it opens that clone and goes. It starts the service
 * too, which starts the sandbox that the loading screen waits for.
 */
public class LaunchDelegateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, SecondaryAccountService.class));
        String packageName = getIntent().getStringExtra("key_appclone_package_name");
        if (packageName != null) {
            AccountSwitcher.launch(packageName, null, true, 2);
        }
        finish();
    }
}
