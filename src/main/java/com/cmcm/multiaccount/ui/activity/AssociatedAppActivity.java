/*
 * Shows a dialog-style screen naming an origin app and its partner, with both icons, both labels
 * and a message built from the two names.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.utils.AccountSwitcher;

/** Tells the user that an app's partner app was cloned with it. */
public class AssociatedAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associated_app);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        // Tapping the outer panel or the OK button only closes the screen.
        findViewById(R.id.contentPanel).setOnClickListener(close);
        // The view with id scrollView is cast to TextView on the next line and receives the screen
        // title.
        findViewById(R.id.btn_ok).setOnClickListener(close);
        ((TextView) findViewById(R.id.scrollView)).setText(R.string.associated_title);

        // Both package names come from the launching intent's extras. Each name is looked up once
        // and reused for its label and for the message.
        String originApp = getIntent().getStringExtra("key_origin_app");
        String associateApp = getIntent().getStringExtra("key_associate_app");
        String originName = AccountSwitcher.getAppName(this, originApp);
        String associateName = AccountSwitcher.getAppName(this, associateApp);
        ((ImageView) findViewById(R.id.img_origin_icon)).setImageDrawable(AccountSwitcher.getAppIcon(originApp));
        ((ImageView) findViewById(R.id.img_associate_icon)).setImageDrawable(AccountSwitcher.getAppIcon(associateApp));
        ((TextView) findViewById(R.id.txt_origin_name)).setText(originName);
        ((TextView) findViewById(R.id.txt_associate_name)).setText(associateName);
        ((TextView) findViewById(R.id.txt_associate_message))
                .setText(getString(R.string.associated_message, originName, associateName));
    }
}
