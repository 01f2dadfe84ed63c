/*
 * Lets the user type a suggestion and hands it to a mail app as the body of a message to the
 * address in the app's resources. The screen closes once the mail app is started.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.billowyapps.multiaccount.R;

/** The user writes a suggestion and mails it to us, as AboutActivity's mail row does. */
public class SuggestionFeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_feedback);
        findViewById(R.id.contentPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.scrollView)).setText(R.string.feedback_title);

        final EditText suggestion = (EditText) findViewById(R.id.edit_suggestion);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = suggestion.getText().toString().trim();
                // The text is trimmed first, so input of only spaces counts as empty and is
                // refused with a toast, leaving the screen open.
                if (text.isEmpty()) {
                    Toast.makeText(SuggestionFeedbackActivity.this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail
                // addresses, and the suggestion goes in as the message body.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + getString(R.string.our_email_address)));
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                emailIntent.putExtra("cmsh_cmx_extra_instance", true);
                // When no installed app can handle the mail intent, startActivity would throw.
                // Instead the user is told, and the screen stays open with the text.
                if (emailIntent.resolveActivity(getPackageManager()) == null) {
                    Toast.makeText(SuggestionFeedbackActivity.this, R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(emailIntent);
                finish();
            }
        });
    }
}
