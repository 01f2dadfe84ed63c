/*
 * Shows the FAQ layout with its title and closes when the outer panel is tapped.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;

/** Questions and answers on the app's own jobs. */
public class FAQActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // A tap on the panel only finishes the activity; the title is set after this on the view
        // with id scrollView.
        findViewById(R.id.contentPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.scrollView)).setText(R.string.faq_title);
    }
}
