/*
 * Runs the install screen for one cloned app, whose package name arrives as the
 * key_appclone_package_name extra. onCreate registers packageReceiver, starts the plugin install
 * unless the plugin is already present, and after an intro animation schedules a 20 ms timer task
 * that drives a fake progress bar. packageReceiver and the already-installed branch set
 * installFinished, which the timer thread reads to stop slowing the bar down. When progress passes
 * 100 the timer is cancelled, and 333 ms later finishHandler broadcasts on the main thread and
 * calls finishFakeInstall, which enables the app, adds its shortcut and monitoring, and plays the
 * success animations. The cancel click and onDestroy both go through releaseResources.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.application.AppConfig;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.utils.ScreenUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.multiaccount.utils.PrefUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PluginInstallActivity extends Activity {
    public static final String TAG = LogUtils.getTag(PluginInstallActivity.class);
    private ImageView appIconView;
    private ImageView successBgView;
    private ImageView clonedMarkView;
    private ImageView successNotificationView;
    private TextView appNameView;
    private TextView installingText;
    private TextView installedText;
    private ProgressBar progressBar;
    private RelativeLayout cancelLayout;
    private RelativeLayout tipLayout;
    private RelativeLayout buttonLayout;
    private Button confirmButton;

    private String packageName;
    private String appName;

    /**
     * Runs the fake-progress task off the main thread; releaseResources cancels it, and the task
     * cancels it itself once progress passes 100.
     */
    private Timer progressTimer = new Timer();
    /**
     * Set on the main thread by packageReceiver or by onCreate and read on the timer thread; once
     * true, the bar advances a steady 0.5 per tick to the end.
     */
    private boolean installFinished = false;
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "package action = " + action);
            String packageName = intent.getData().getHost();
            LogUtils.d(TAG, "package name = " + packageName);
            if (action.equals("com.cmcm.doirplugin.PACKAGE_ADDED") || action.equals("action_plugin_installed")) {
                if (packageName.equals(PluginInstallActivity.this.packageName)) {
                    installFinished = true;
                }
            }
        }
    };
    /**
     * Created on the main thread, so message 0, sent with a delay from the timer thread, is
     * handled on the main thread, where finishFakeInstall may change views.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    // Announces completion for this package before the follow-up work in
                    // finishFakeInstall runs.
                    Intent intent = new Intent("plugin_installed without_cancel");
                    intent.setData(Uri.parse("package://" + packageName));
                    sendBroadcast(intent);
                    finishFakeInstall();
                    break;
                }
            }
            super.handleMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_install);

        packageName = getIntent().getStringExtra("key_appclone_package_name");
        appName = AccountSwitcher.getAppName(this, packageName);

        // Registered before installPlugin is called below, so a completion broadcast sent in
        // response to the install is not missed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        intentFilter.addAction("action_plugin_installed");
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);

        confirmButton = (Button) findViewById(R.id.line3);
        tipLayout = (RelativeLayout) findViewById(R.id.text);
        cancelLayout = (RelativeLayout) findViewById(R.id.info);
        appNameView = (TextView) findViewById(R.id.action_mode_bar_stub);
        appIconView = (ImageView) findViewById(R.id.img_app_icon);
        successBgView = (ImageView) findViewById(R.id.img_success_bg);
        clonedMarkView = (ImageView) findViewById(R.id.img_cloned_mark);
        installingText = (TextView) findViewById(R.id.txt_installing);
        installedText = (TextView) findViewById(R.id.txt_installed);
        progressBar = (ProgressBar) findViewById(R.id.search_button);
        buttonLayout = (RelativeLayout) findViewById(R.id.action_context_bar);
        successNotificationView = (ImageView) findViewById(R.id.img_install_success_notification);

        // The button row, confirm button and cloned mark stay hidden until finishFakeInstall
        // reveals them.
        buttonLayout.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        clonedMarkView.setVisibility(View.INVISIBLE);
        // Devices whose locale country is CN get a separate success-notification image.
        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (country.equals("CN")) {
            successNotificationView.setImageResource(R.drawable.install_success_notification_cn);
        } else {
            successNotificationView.setImageResource(R.drawable.install_success_notification);
        }
        appNameView.setText(appName);
        appIconView.setBackground(AccountSwitcher.getAppIcon(packageName));
        installingText.setText(String.format(getString(R.string.plugin_installing), appName));
        installedText.setText(String.format(getString(R.string.plugin_installed), appName));
        installedText.setVisibility(View.INVISIBLE);
        // Secondary progress stays at 100, and primary progress starts at 0; only primary progress
        // is moved by the timer task.
        progressBar.setSecondaryProgress(100);
        progressBar.setProgress(0);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unregisters the receiver and cancels the timer before finishing, so no further
                // progress ticks run.
                releaseResources();
                LogUtils.d(TAG, "cancel installing...");
                finish();
            }
        });

        // An already-present plugin produces no broadcast, so the finished state is recorded here
        // directly and the bar simply runs through at full speed.
        if (!AccountSwitcher.isPluginInstalled(packageName)) {
            AccountSwitcher.installPlugin(packageName);
        } else {
            PrefUtils.setPluginAlreadyInstalled(packageName, true);
            installFinished = true;
        }

        // fake progress: slows down each time it passes the next threshold until the install finishes
        TimerTask progressTask = new TimerTask() {
            // Progress added per tick; each threshold crossing halves it.
            double speed = 0.5;
            double speedStep;
            double nextSpeed;
            // Progress level at which the next slowdown starts; it moves 50, 75, 87.5, 93.75 and
            // so on, halving the remaining gap to 100 each time.
            double threshold = 50;
            double progress = 0;
            // False until the first threshold is crossed; while false, every tick resets speed and
            // threshold to their starting values.
            boolean accelerating = false;

            @Override
            public void run() {
                // The bar is set on the UI thread with the value from before this tick's
                // increment.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress((int)progress);
                    }
                });
                // After a threshold crossing, speed eases down by speedStep per tick and is
                // clamped at nextSpeed, so the drop from 0.5 to 0.25 takes 20 ticks of 0.0125.
                if (accelerating) {
                    double temp = speed - speedStep;
                    if (temp < nextSpeed)
                        speed = nextSpeed;
                    else
                        speed = temp;
                } else {
                    speed = 0.5;
                    threshold = 50;
                }
                // Once the install has finished, speed is forced back to 0.5 every tick,
                // overriding the easing above, so the rest of the bar fills at 25 per second.
                if (installFinished) {
                    speed = 0.5;
                } else if (progress > threshold) {
                    accelerating = true;
                    // Example from the start: progress first exceeds 50 after 101 ticks at 0.5,
                    // threshold becomes 75, nextSpeed 0.25 and speedStep 0.0125; the next crossing
                    // sets threshold to 87.5 and halves speed again.
                    threshold = 100 - (100 - threshold) / 2;
                    nextSpeed = speed / 2;
                    speedStep = (speed - nextSpeed) / 20;
                    LogUtils.d(TAG, "---------------------------");
                    LogUtils.d(TAG, "threshold=" + threshold);
                    LogUtils.d(TAG, "speed=" + speed);
                    LogUtils.d(TAG, "nextSpeed=" + nextSpeed);
                    LogUtils.d(TAG, "speedStep=" + speedStep);
                    LogUtils.d(TAG, "---------------------------");
                }
                progress += speed;
                // Passing 100 stops the timer and hands off to finishHandler; with the plugin
                // already installed, this takes 201 ticks, about 4 seconds.
                if (progress > 100) {
                    progressTimer.cancel();
                    finishHandler.sendEmptyMessageDelayed(0, 333);
                }
            }
        };

        // The timer is scheduled only when the progress_in animation on the bar ends, so the fake
        // progress stays still during the intro.
        Animation animLinear = AnimationUtils.loadAnimation(this, R.anim.progress_in);
        animLinear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressTimer.scheduleAtFixedRate(progressTask, 0, 20);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        progressBar.startAnimation(animLinear);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Called from the cancel click and again from onDestroy; the null check keeps the second call
     * from unregistering the receiver twice, while cancelling the Timer again has no effect.
     */
    private void releaseResources() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Runs on the main thread once the fake progress completes. It marks the app enabled, enables
     * a paired app when AppConfig maps one, announces the package, starts monitoring, adds a
     * shortcut, then animates the success state.
     */
    private void finishFakeInstall() {
        LogUtils.d(TAG, "handleFakeInstallFinished");

        PrefUtils.setAppEnabled(packageName, true);
        // When a paired package is mapped and not yet enabled, it is installed if needed and
        // enabled, this app is hidden from display, and this app's name is stored under
        // key_display_associate_app.
        String associatePkg = AppConfig.sMultiAccountAppPkgNameMap.get(packageName);
        if (!TextUtils.isEmpty(associatePkg) && !PrefUtils.isAppEnabled(associatePkg)) {
            if (!AccountSwitcher.isPluginInstalled(associatePkg)) {
                AccountSwitcher.installPlugin(associatePkg);
            }
            PrefUtils.setAppEnabled(associatePkg, true);
            PrefUtils.setAppDisplayed(packageName, false);
            PrefUtils.putString("key_display_associate_app", packageName);
            Intent intent = new Intent("plugin_installed without_cancel");
            intent.setData(Uri.parse("package://" + associatePkg));
            sendBroadcast(intent);
        }
        Intent intent = new Intent("com.cmcm.doirplugin.PACKAGE_ADDED");
        intent.setData(Uri.parse("package://" + packageName));
        sendBroadcast(intent);

        // start monitoring the new app
        Intent service = new Intent(this, SecondaryAccountService.class);
        service.putExtra("add_app_monitor_target", packageName);
        startService(service);

        // add shortcut for new app
        LogUtils.d(TAG, "add app shortcut for " + packageName + " automatically when enable clone feature.");
        HomeActivity.addShortcut(packageName);
        PrefUtils.setShortcutAdded(true);

        // alphaAnimation1 fades the progress bar out over 999 ms. alphaAnimation2 fades in over
        // 333 ms and is shared by several views and both sets. alphaAnimation3 fades the cancel
        // area and the installing text out over 666 ms.
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(1, 0);
        alphaAnimation1.setDuration(999);
        alphaAnimation1.setFillAfter(true);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1);
        alphaAnimation2.setDuration(333);
        alphaAnimation2.setFillAfter(true);
        alphaAnimation2.setFillBefore(true);
        AlphaAnimation alphaAnimation3 = new AlphaAnimation(1, 0);
        alphaAnimation3.setDuration(666);
        alphaAnimation3.setFillAfter(true);
        // Grows from zero to full size around the view's centre.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(333);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setFillBefore(true);
        // Slides the view up from 70 dp below its final place.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,
                ScreenUtils.dp2px(this, 70), 0);
        translateAnimation.setDuration(333);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillBefore(true);

        // Sets built with true share one interpolator across their children; set 1 pops in the
        // cloned mark, and set 2 slides in the confirm button.
        AnimationSet animationSet1 = new AnimationSet(true);
        animationSet1.addAnimation(scaleAnimation);
        animationSet1.addAnimation(alphaAnimation2);
        AnimationSet animationSet2 = new AnimationSet(true);
        animationSet2.addAnimation(translateAnimation);
        animationSet2.addAnimation(alphaAnimation2);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches the clone; only on the clone's first launch does it record that and
                // broadcast RefreshApp with the package name, before closing.
                AccountSwitcher.launch(packageName, null, true, 1);
                if (!PrefUtils.isAppLaunched(packageName)) {
                    PrefUtils.setAppLaunched(packageName, true);
                    Intent intent1 = new Intent("com.secondaccount.intent.action.RefreshApp");
                    intent1.putExtra("key_appclone_package_name", packageName);
                    sendBroadcast(intent1);
                }
                finish();
            }
        });

        // The first install ever, tracked by key_first_plugin_installed defaulting to true, shows
        // only the cloned mark, and 666 ms after that animation ends it swaps the tip layout for
        // the button row; later installs run the longer cross-fade below.
        if (PrefUtils.getBoolean("key_first_plugin_installed", true)) {
            PrefUtils.putBoolean("key_first_plugin_installed", false);
            animationSet1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipLayout.setVisibility(View.INVISIBLE);
                            buttonLayout.setVisibility(View.VISIBLE);
                            confirmButton.setVisibility(View.VISIBLE);
                        }
                    }, 666);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            clonedMarkView.startAnimation(animationSet1);
            clonedMarkView.setVisibility(View.VISIBLE);
        } else {
            // The progress bar fades out while the success background fades in; when the cancel
            // area and installing text finish fading out, the installed text, cloned mark and
            // confirm button animate in.
            successBgView.setVisibility(View.VISIBLE);
            progressBar.startAnimation(alphaAnimation1);
            successBgView.startAnimation(alphaAnimation2);
            alphaAnimation3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    installedText.startAnimation(alphaAnimation2);
                    clonedMarkView.startAnimation(animationSet1);
                    confirmButton.startAnimation(animationSet2);
                    clonedMarkView.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cancelLayout.startAnimation(alphaAnimation3);
            installingText.startAnimation(alphaAnimation3);
        }
    }
}
