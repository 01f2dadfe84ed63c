/*
 * Drives SecondaryAccountService under Robolectric. Each test sets up installed apps, clones and
 * switches through TestSupport, HomeScreenTest and PrefUtils, then starts the service. It then
 * feeds in usage events, broadcasts, key events and clicks while advancing the main looper's
 * clock. Results are read back from the shadow window manager, the notification manager and the
 * started-activity queue. The helpers share the Application from TestSupport, and eventTime keeps
 * foreground events in increasing order across calls.
 */
package com.cmcm.multiaccount;

import static com.cmcm.multiaccount.HomeScreenTest.cloneApp;
import static com.cmcm.multiaccount.HomeScreenTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.AccountSwitchActivity;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.PluginLoadActivity;
import com.cmcm.multiaccount.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The background service's jobs: the account window, the notification entries, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final TestSupport device = new TestSupport();
    private final Application app = TestSupport.app();
    /**
     * Starts half a second in the past and is pre-incremented for each event, so every event gets
     * a distinct, later timestamp.
     */
    private long eventTime = System.currentTimeMillis() - 500;

    @After
    public void tearDown() {
        // Stops the services started during the test; some tests also call stopServices midway to
        // begin a fresh service run.
        device.stopServices();
    }

    private void startService() {
        app.startService(new Intent(app, SecondaryAccountService.class));
        // startService only queues the start, so the queued services are run and the main looper
        // is then idled to let the service's posted setup finish.
        device.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void installLauncher() {
        TestSupport.installApp("com.example.launcher", "Launcher");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Registers a HOME intent filter for the fake launcher's activity, so AppUtils.isLauncher
        // recognizes that package.
        shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.launcher", "com.example.launcher.MainActivity"), home);
    }

    /** The launcher comes to the foreground, then the app; the monitor reads it a second later. */
    private void openFromLauncher(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The launcher's foreground event comes first, so the clone is seen as opened from the
        // launcher.
        shadowOf(usage).addEvent("com.example.launcher", ++eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent(packageName, ++eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Idling 1100 ms leaves a margin past the monitor's one-second read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The view of the floating window that holds this id, or null while none shows. */
    private View window(int id) {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Searches every view the shadow window manager holds, so the result comes from whichever
        // floating window contains the id.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    private void pressHome() {
        // The extra reason "homekey" is what the platform sends with this broadcast when Home is
        // pressed. The 600 ms idle lets delayed reactions to it run.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void openingACloneFromTheLauncherOffersTheAccountsAndHomeClosesTheWindow() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        installLauncher();
        cloneApp("com.whatsapp");
        PrefUtils.setWinEnabled(true);
        // Marking the rating as done keeps the rate prompt from showing, so the account window is
        // the only floating window here.
        PrefUtils.setRateClicked(true);
        startService();

        openFromLauncher("com.whatsapp");
        window(R.id.btn_account_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the second-account button starts the clone loader for that package and closes
        // the window.
        assertEquals("com.whatsapp", nextStarted(PluginLoadActivity.class).getStringExtra("key_appclone_package_name"));
        assertNull(window(R.id.btn_account_second));

        openFromLauncher("com.whatsapp");
        // Opening the clone again brings the window back, so the earlier close did not turn it off
        // for good.
        assertTrue(window(R.id.btn_account_second) != null);
        pressHome();
        assertNull(window(R.id.btn_account_second));
    }

    @Test
    public void theWindowWaitsForAnAccountUnlessTheConfigForcesIt() throws Exception {
        TestSupport.installApp("com.example.notes", "Notes");
        installLauncher();
        cloneApp("com.example.notes");
        PrefUtils.setWinEnabled(true);
        startService();

        openFromLauncher("com.example.notes");
        // With no accounts file for the clone, the window stays hidden.
        assertNull(window(R.id.btn_account_second));

        File accounts = new File(app.getFilesDir(), "sandbox/data/com.example.notes/accounts");
        // Writes one account line into the clone's sandbox accounts file. On the next open the
        // window shows that account in txt_accounts.
        Files.write(accounts.toPath(), "second@example.com\n".getBytes());
        openFromLauncher("com.example.notes");
        View window = window(R.id.txt_accounts).getRootView();
        assertEquals("second@example.com", ((android.widget.TextView) window.findViewById(R.id.txt_accounts)).getText().toString());
    }

    @Test
    public void notificationEntriesFollowTheSwitchesAndTheirActionsSwitchAccounts() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        TestSupport.installApp("com.example.notes", "Notes");
        cloneApp("com.whatsapp");
        cloneApp("com.example.notes");
        PrefUtils.setNotifyEnabled(true);
        // Notes is switched off per package while the global switch is on, so only one
        // notification is expected.
        PrefUtils.setNotifyBarEnabled("com.example.notes", false);
        startService();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The notification id is the package name's hashCode.
        Notification.Action[] actions = shadowOf(notifications).getNotification("com.whatsapp".hashCode()).actions;
        // In order, the three actions lead to the cloned app's own main activity, the clone loader
        // and the home screen.
        String[] opened = {"com.whatsapp.MainActivity", PluginLoadActivity.class.getName(), HomeActivity.class.getName()};
        for (int i = 0; i < 3; i++) {
            // Each action's saved intent is replayed through AccountSwitchActivity, which then
            // starts the expected activity.
            Intent intent = shadowOf(actions[i].actionIntent).getSavedIntent();
            Robolectric.buildActivity(AccountSwitchActivity.class, intent).setup();
            assertEquals(opened[i], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // The ClearApp broadcast removes that package's notification; since it was the only one,
        // none remain.
        app.sendBroadcast(new Intent("com.secondaccount.intent.action.ClearApp").putExtra("key_appclone_package_name", "com.whatsapp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        app.sendBroadcast(new Intent("com.secondaccount.intent.action.RefreshAll"));
        PrefUtils.setNotifyEnabled(false);
        // With the global switch turned off, a refresh posts no notifications.
        app.sendBroadcast(new Intent("com.secondaccount.intent.action.RefreshAll"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aSandboxNotificationBadgesTheCloneUntilItIsOpened() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        cloneApp("com.whatsapp");
        startService();
        org.robolectric.android.controller.ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        device.waitFor(() -> HomeScreenTest.gridPackages(home).contains("com.whatsapp"));

        app.sendBroadcast(new Intent("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED", Uri.parse("package://com.whatsapp")));
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming makes the home grid redraw its cells, so the badge state is read
        // fresh.
        controller.pause().resume();
        assertEquals(View.VISIBLE, HomeScreenTest.cellOf(home, "com.whatsapp").findViewById(R.id.img_app_icon_badge).getVisibility());

        // Opening the clone from the grid clears its badge, which is hidden as INVISIBLE.
        HomeScreenTest.tap(home, "com.whatsapp");
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertEquals(View.INVISIBLE, HomeScreenTest.cellOf(home, "com.whatsapp").findViewById(R.id.img_app_icon_badge).getVisibility());
    }

    @Test
    public void theWindowSwitchNeedsUsageAccessAndSaysWhenItIsWithdrawn() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        cloneApp("com.whatsapp");
        ScreensTest.grantUsageAccess(false);
        ActivityController<NewSwitchSettingActivity> controller = Robolectric.buildActivity(NewSwitchSettingActivity.class).setup();
        NewSwitchSettingActivity settings = controller.get();

        // Without usage access, tapping the window switch opens the usage access settings and
        // leaves the switch off.
        settings.findViewById(R.id.btn_win_click_area).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(PrefUtils.isWinEnabled());
        assertEquals(R.drawable.switch_off, ScreensTest.imageOf(settings, R.id.btn_win));
        // After 400 ms the grant is given, and the switch turns on and the switch settings screen
        // is started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ScreensTest.grantUsageAccess(true);
        assertTrue(PrefUtils.isWinEnabled());
        nextStarted(NewSwitchSettingActivity.class);
        // once closed, the screen no longer answers a grant
        controller.destroy();
        ScreensTest.grantUsageAccess(false);
        PrefUtils.putBoolean("key_guide_to_usage_stat", true);
        ScreensTest.grantUsageAccess(true);
        assertNull(shadowOf(app).getNextStartedActivity());

        ScreensTest.grantUsageAccess(false);
        Robolectric.buildActivity(NewSwitchSettingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Without usage access, opening the settings shows a floating usage-access window. A back
        // key closes it, and on a new open a tap on its button goes to the settings and closes it
        // too.
        window(R.id.btn_usage_access).getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(window(R.id.btn_usage_access));
        Robolectric.buildActivity(NewSwitchSettingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        window(R.id.btn_usage_access).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(window(R.id.btn_usage_access));
    }

    @Test
    public void theRatePromptShowsOnceAfterASessionUntilTheUserRates() {
        // No setRateClicked here, so the first Home press after the service starts shows the rate
        // prompt.
        startService();
        pressHome();
        // The left button dismisses the prompt, and a second Home press in the same service run
        // shows nothing.
        window(R.id.common_dialog_left_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pressHome();
        assertNull(window(R.id.common_dialog_right_button));

        device.stopServices();
        // A fresh service run shows the prompt again. This time the right button opens the app's
        // store page and closes the prompt.
        startService();
        pressHome();
        window(R.id.common_dialog_right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://play.google.com/store/apps/details?id=com.billowyapps.multiaccount",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(window(R.id.common_dialog_right_button));

        device.stopServices();
        // After rating, a further service run and Home press show no prompt.
        startService();
        pressHome();
        assertNull(window(R.id.common_dialog_right_button));
    }
}
