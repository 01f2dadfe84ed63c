/*
 * Holds a loading screen while a cloned app's activity is started through the sandbox.
 * handleLaunchIntent, run from onCreate and onNewIntent, takes the target intent from
 * IntentHelper; once PluginManager is connected it posts launchRunnable after 1 s, which starts
 * the target in a fresh task. If PluginManager is not yet connected, it registers a
 * ServiceConnection that posts the launch when the connection comes up. finishRunnable is reposted
 * with a 15 s delay on these paths as a fallback exit, and SandboxResumeReceiver closes the screen
 * when a different sandbox activity reports that it resumed.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.helper.IntentHelper;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.sandbox.reflect.ReflectUtils;
import com.cmcm.sandbox.pm.PluginManager;

public class PluginLoadActivity extends Activity {
    private Handler handler = new Handler();
    private Intent pendingIntent;
    private String packageName;
    private ProgressBar progressBar;
    private ImageView successBgView;
    private ImageView appIconView;
    private TextView launchTipsView;
    /**
     * Fallback delay for finishRunnable, in milliseconds.
     */
    private final int TIMEOUT_MS = 15000;
    private SandboxResumeReceiver resumeReceiver = new SandboxResumeReceiver();

    /**
     * Created at most once, on the first handleLaunchIntent call made while PluginManager is not
     * connected, and removed in onDestroy.
     */
    ServiceConnection serviceConnection = null;

    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing when no target intent was ever found; finishRunnable then ends the
            // screen after the timeout.
            if (pendingIntent != null) {
                try {
                    // Reaches the hidden setDrawDuringWindowsAnimating on this window's root
                    // through reflection; any failure is only printed, and the launch still goes
                    // ahead.
                    Object o = ReflectUtils.invokeMethod(progressBar, "getViewRootImpl");
                    if (o != null)
                        ReflectUtils.invokeMethod(o, "setDrawDuringWindowsAnimating", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // NEW_TASK together with CLEAR_TASK starts the target as the root of a cleared
                // task.
                pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(pendingIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades in on entry, matching the fade used when the target is started.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_plugin_load);

        progressBar = (ProgressBar) findViewById(R.id.loading);
        progressBar.setIndeterminate(true);
        successBgView = (ImageView) findViewById(R.id.img_success_bg2);
        appIconView = (ImageView) findViewById(R.id.img_app_icon);
        launchTipsView = (TextView) findViewById(R.id.txt_launch_tips);
        resumeReceiver.register(this);

        handleLaunchIntent(getIntent());

        // Icon, name and animation setup sit under a catch-all, so a failed lookup leaves only the
        // spinner and does not undo the launch set up above.
        try {
            packageName = getIntent().getStringExtra("key_appclone_package_name");
            appIconView.setBackground(AccountSwitcher.getAppIcon(packageName));
            launchTipsView.setText(String.format(getString(R.string.plugin_launching), AccountSwitcher.getAppName(this, packageName)));
            // A scale from zero plus a fade-in, both 2000 ms and restarting forever, give the
            // success background a repeating pulse.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(2000);
            scaleAnimation.setRepeatMode(Animation.RESTART);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(2000);
            alphaAnimation.setRepeatMode(Animation.RESTART);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);
            successBgView.startAnimation(animationSet);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A later intent without a target keeps the previously stored pendingIntent. Each call pushes
     * the 15 s fallback finish out again and replaces any launch already posted, so repeated
     * intents produce a single launch.
     */
    private void handleLaunchIntent(Intent launchIntent) {
        Intent intent = IntentHelper.getTargetIntent(launchIntent);
        if (intent != null) {
            pendingIntent = intent;
        }

        handler.removeCallbacks(finishRunnable);
        // ensure exit finally
        handler.postDelayed(finishRunnable, TIMEOUT_MS);
        if (PluginManager.getInstance().isConnected()) {
            // Connected with nothing to launch, the screen closes at once.
            if (pendingIntent == null) {
                finish();
            } else {
                handler.removeCallbacks(launchRunnable);
                handler.postDelayed(launchRunnable, 1000);
            }
        } else {
            // Only one connection is added, however many intents arrive before the service
            // connects; when it connects, the launch and a fresh timeout are posted.
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        handler.removeCallbacks(launchRunnable);
                        handler.postDelayed(launchRunnable, 1000);

                        // make sure finish
                        handler.removeCallbacks(finishRunnable);
                        handler.postDelayed(finishRunnable, TIMEOUT_MS);
                    }

                };

                PluginManager.getInstance().addServiceConnection(serviceConnection);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once the screen is no longer visible, the timeout is dropped; a later onNewIntent posts
        // it again.
        handler.removeCallbacks(finishRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            PluginManager.getInstance().removeServiceConnection(serviceConnection);
            serviceConnection = null;
        }
        resumeReceiver.unregister(this);
        handler.removeCallbacks(finishRunnable);
        handler.removeCallbacks(launchRunnable);
    }

    /**
     * register in onCreate and unregister in onDestroy must pair up, since unregistering a
     * receiver that is not registered throws.
     */
    private class SandboxResumeReceiver extends BroadcastReceiver {

        void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cmcm.sandbox.action.ACTIVITY_RESUME");
            context.registerReceiver(this, filter);
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // The resumed sandbox activity is described by this ActivityInfo extra; any component
            // other than this one finishes the screen, and intents without the extra are ignored.
            ActivityInfo info = intent.getParcelableExtra("com.cmcm.sandbox.OldInfo");
            if (info != null) {
                ComponentName thisActName = new ComponentName(info.packageName, info.name);
                if (!thisActName.equals(getComponentName())) {
                    finish();
                }
            }
        }
    }
}
