/*
 * Shows an about screen whose rows open outside destinations: the app's store page, the Play Store
 * listing, a community page and an email composer, plus a control that closes the screen. onCreate
 * wires every listener and builds the email intent once, showing the email row only when some app
 * can handle it. Taps are routed through one onClick switch keyed on view IDs. Tapping the version
 * line ten times while the activity stays in the foreground shows the channel ID in a toast. Each
 * intent the screen starts carries the boolean extra "cmsh_cmx_extra_instance".
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.AppUtils;

import java.util.List;

/**
 * Each case in onClick must match the ID passed to findViewById.
 */
public class AboutActivity extends Activity implements View.OnClickListener {
    /**
     * Counts taps on the version line; it is reset to zero in onResume, in onPause and after
     * reaching ten, so the ten taps must happen without the activity leaving the foreground.
     */
    private int clickCount;
    /**
     * Built once in onCreate and reused by sendEmail; the email row only gets a click listener
     * when this intent resolves to an activity.
     */
    private Intent emailIntent;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        // The close control has its own listener here rather than going through this class's
        // onClick.
        findViewById(R.id.contentPanel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });
        TextView textview = (TextView) findViewById(R.id.scrollView);
        textview.setText(R.string.title_about);
        findViewById(R.id.scrollIndicatorDown).setOnClickListener(this);
        findViewById(R.id.customPanel).setOnClickListener(this);
        findViewById(R.id.custom).setOnClickListener(this);
        LinearLayout emailLayout = (LinearLayout) findViewById(R.id.expanded_menu);
        View emailSpacer = findViewById(R.id.checkbox);
        // SENDTO with a mailto: URI limits matching activities to email clients.
        emailIntent = new Intent("android.intent.action.SENDTO");
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setData(Uri.parse("mailto:" + getString(R.string.our_email_address)));
        emailIntent.putExtra("android.intent.extra.TEXT", "");
        // set instance extra
        emailIntent.putExtra("cmsh_cmx_extra_instance", true);
        // With no handler the row and its spacer are hidden and no listener is set, so sendEmail
        // can only run for an intent that resolved; starting an unresolved intent would throw
        // ActivityNotFoundException.
        if (emailIntent.resolveActivity(getPackageManager()) == null) {
            emailLayout.setVisibility(View.GONE);
            emailSpacer.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            emailSpacer.setVisibility(View.VISIBLE);
            emailLayout.setOnClickListener(this);
        }
        // Stays empty if the package lookup fails, so the label then reads as the version text
        // followed by a space and nothing else.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(AppUtils.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.textSpacerNoButtons)).setText(getString(R.string.text_version) + " " + versionName);
        findViewById(R.id.textSpacerNoButtons).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        clickCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        clickCount = 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contentPanel:
                finish();
                break;
            case R.id.textSpacerNoButtons:
                ++clickCount;
                // Example: the tenth tap raises the count to 10, the toast shows and the count
                // returns to 0; the eleventh tap starts again at 1.
                if (clickCount >= 10) {
                    Toast.makeText(this, "Channel ID:" + AppUtils.getChannelId(), Toast.LENGTH_SHORT).show();
                    clickCount = 0;
                }
                break;
            case R.id.scrollIndicatorDown:
                openStorePage();
                break;
            case R.id.customPanel:
                openMarket();
                break;
            case R.id.custom:
                openGooglePlus();
                break;
            case R.id.expanded_menu:
                sendEmail();
                break;
            // Views with no matching case are ignored.
            default:
                return;
        }
    }

    private void sendEmail() {
        startActivity(emailIntent);
    }

    public void openMarket() {
        String pkgName = getPackageName();
        Intent googleMarketIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
        Intent webMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName));
        // set instance extra
        webMarketIntent.putExtra("cmsh_cmx_extra_instance", true);

        if (googleMarketIntent != null) {
            try {
                // An explicit component means startActivity throws if that activity is absent,
                // which sends control to the web fallback below.
                googleMarketIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                // set instance extra
                googleMarketIntent.putExtra("cmsh_cmx_extra_instance", true);
                googleMarketIntent.setData(Uri.parse("market://details?id=" + pkgName));
                startActivity(googleMarketIntent);
            } catch (Exception e) {
                startActivity(webMarketIntent);
            }
        } else {
            startActivity(webMarketIntent);
        }
    }

    /**
     * When the app named below is installed the intent is pinned to it; otherwise any app that
     * views https links may open it. A failure to start is caught and the method simply returns.
     */
    public void openGooglePlus() {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("https://plus.google.com/communities/000000000000000000000"));
            // set instance extra
            intent.putExtra("cmsh_cmx_extra_instance", true);

            if (isPackageInstalled("com.google.android.apps.plus", AppUtils.getContext())) {
                intent.setPackage("com.google.android.apps.plus");
            }
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Scans all installed packages linearly and compares package names; GET_UNINSTALLED_PACKAGES
     * also includes packages removed but with data kept. Any exception during the query yields
     * false.
     */
    public boolean isPackageInstalled(String packageName, Context context) {
        boolean isExisted = false;
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = null;
        try {
            pinfo = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo packageInfo : pinfo) {
                String name = packageInfo.applicationInfo.packageName;
                if (packageName.equals(name)) {
                    isExisted = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExisted;
    }

    private void openStorePage() {
        // Without a network only a toast is shown and no intent is started.
        if (!NetWorkConnectUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getText(R.string.upgrade_no_network), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            intent.putExtra("cmsh_cmx_extra_instance", true);

            if (!AppUtils.isIntentAvailable(intent)) {
                if (AppUtils.isChineseMarket()) {
                    intent.setData(Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=" + getPackageName()));
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                }
            }

            startActivity(intent);
        }
    }
}
