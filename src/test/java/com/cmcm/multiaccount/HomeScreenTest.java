/*
 * Robolectric tests that drive HomeActivity the way a user would, through installing fake apps,
 * opening the home grid, tapping and dragging cells and walking through the install, loading and
 * remove screens. Each test seeds apps and clones through TestSupport and PrefUtils before
 * building the activity, because the grid is filled from that state. It then checks what the app
 * did through the shadow application's queues of started activities, started services and sent
 * broadcasts. Those queues are consumed as they are read, so the order of nextStarted calls
 * matters. The static helpers are shared with ScreensTest, and the one TestSupport instance per
 * test has its services stopped afterwards.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.AboutActivity;
import com.cmcm.multiaccount.ui.activity.FAQActivity;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.PackageListActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.activity.PluginLoadActivity;
import com.cmcm.multiaccount.ui.activity.PluginRemoveActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragLayer;
import com.cmcm.multiaccount.utils.PrefUtils;
import com.cmcm.sandbox.pm.PluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen's jobs, each as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * One per test instance; it waits on conditions, hands out running services and runs started
     * ones, and tearDown relies on it to stop whatever the test started.
     */
    private final TestSupport device = new TestSupport();

    @After
    public void tearDown() {
        // Stops the services started during the test so they do not outlive it.
        device.stopServices();
    }

    /**
     * setup() runs create, start and resume, but the grid's items arrive later, so this waits
     * until the given package is listed; callers pass a package they expect on the grid.
     */
    private HomeActivity openHome(String waitForPackage) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        device.waitFor(() -> gridPackages(home).contains(waitForPackage));
        return home;
    }

    /**
     * Skips null adapter items, which the grid uses for empty slots (six slots but two apps in the
     * first test). Callers use indexOf on this list as the adapter position, which holds only
     * while every null slot comes after the real items.
     */
    static List<String> gridPackages(HomeActivity home) {
        GridView grid = home.findViewById(R.id.grid_app);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item != null) {
                packages.add(((PackageItem) item).mPkgName);
            }
        }
        return packages;
    }

    static View cellOf(HomeActivity home, String packageName) {
        // Idles the main looper for 100 ms so the grid has laid out its children first. getChildAt
        // counts visible children, so the index matches the position only while the grid is not
        // scrolled, and an absent package gives index -1 and a null view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = home.findViewById(R.id.grid_app);
        return grid.getChildAt(gridPackages(home).indexOf(packageName));
    }

    static void tap(HomeActivity home, String packageName) {
        GridView grid = home.findViewById(R.id.grid_app);
        int position = gridPackages(home).indexOf(packageName);
        // The position doubles as the item id, as in every performItemClick call in these tests.
        grid.performItemClick(cellOf(home, packageName), position, position);
    }

    /**
     * Recorded broadcasts are never cleared, so this scans all of them and keeps the last match,
     * giving the newest one, or null if none was sent.
     */
    static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Pops started activities until one with the wanted class turns up, dropping every earlier one
     * on the way, so a later call only sees what started after this match. It throws once the
     * queue is empty.
     */
    static Intent nextStarted(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    @SuppressWarnings("unchecked")
    static List<String> moreApps(Intent listIntent) {
        // Returns null when the intent has no such extra.
        return (List<String>) listIntent.getSerializableExtra("key_more_app_list");
    }

    /**
     * Robolectric plays a view animation frame after frame at one instant, so the splash's endless
     * pulse would never let the looper's clock move on: it is cleared once the screen is built.
     */
    static void openLoadingScreen(Intent intent) {
        ActivityController<PluginLoadActivity> controller = Robolectric.buildActivity(PluginLoadActivity.class, intent).create();
        // Only create() has run here, so the animation is cleared before start and resume begin
        // the clock.
        controller.get().findViewById(R.id.img_success_bg2).clearAnimation();
        controller.start().resume();
    }

    /**
     * Makes a clone without the install screen, by registering the package with the sandbox's
     * PluginManager and setting its enabled flag. Tests call it before openHome so the grid shows
     * the app as cloned.
     */
    static void cloneApp(String packageName) {
        PluginManager.getInstance().installPackage(packageName);
        PrefUtils.setAppEnabled(packageName, true);
    }

    /** Lets the install screen run its progress to the end. */
    static PluginInstallActivity runInstallScreen(TestSupport device, Intent intent) {
        PluginInstallActivity screen = Robolectric.buildActivity(PluginInstallActivity.class, intent).setup().get();
        String packageName = intent.getStringExtra("key_appclone_package_name");
        // The enabled flag set for the intent's package is what marks the end of the install run.
        device.waitFor(() -> PrefUtils.isAppEnabled(packageName));
        return screen;
    }

    /** Waits for the install screen's Open button to show, taps it and sees the clone open. */
    private void openFromInstallScreen(PluginInstallActivity screen, String packageName) {
        View open = screen.findViewById(R.id.line3);
        device.waitFor(open::isShown);
        open.performClick();
        // nextStarted skips anything started before the loading screen, such as the install
        // screen's own launch.
        assertEquals(packageName, nextStarted(PluginLoadActivity.class).getStringExtra("key_appclone_package_name"));
        assertTrue(screen.isFinishing());
    }

    /** A long press on the app's cell, then a drag to the target and a drop there. */
    private static void drag(HomeActivity home, String packageName, int targetId) {
        GridView grid = home.findViewById(R.id.grid_app);
        int position = gridPackages(home).indexOf(packageName);
        // Calls the long-click listener directly to start the drag at the cell's position, then
        // idles so the drag view is set up.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cellOf(home, packageName), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DragLayer layer = home.findViewById(R.id.drag_layer);
        View target = home.findViewById(targetId);
        Rect rect = new Rect();
        // getDrawingRect gives the target's bounds in its own coordinates, and the offset moves
        // them into the layer's. A target at (0, 800) that is 1080 by 200 ends with its centre at
        // (540, 900).
        target.getDrawingRect(rect);
        layer.offsetDescendantRectToMyCoords(target, rect);
        long now = SystemClock.uptimeMillis();
        // No DOWN event is sent, because the drag is already under way from the long press; MOVE
        // and then UP at the same point drop onto the target.
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, rect.centerX(), rect.centerY(), 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        // Idles so the drop handling and any screen it opens are processed before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void openingTheAppShowsRecommendedAppsAndClonesAndAsksForItsShortcut() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        TestSupport.installApp("com.instagram.android", "Instagram");
        TestSupport.installApp("com.example.notes", "Notes");
        TestSupport.installApp("com.example.maps", "Maps");
        // Installed but marked as removed by the user, so it must stay off the grid.
        PrefUtils.setRemovedByUser("com.instagram.android", true);
        cloneApp("com.example.notes");

        HomeActivity home = openHome("com.example.notes");

        // Only the recommended app and the clone are listed, in this order; the removed app and
        // the other plain install stay off.
        assertEquals(List.of("com.whatsapp", "com.example.notes"), gridPackages(home));
        // Six slots even though two apps show; the other four are the null items that gridPackages
        // skips.
        assertEquals(6, ((GridView) home.findViewById(R.id.grid_app)).getAdapter().getCount());
        assertEquals(View.VISIBLE, cellOf(home, "com.example.notes").findViewById(R.id.img_cloned).getVisibility());
        assertEquals(View.INVISIBLE, cellOf(home, "com.whatsapp").findViewById(R.id.img_cloned).getVisibility());
        // On first open the home screen asks the launcher for a shortcut to itself.
        Intent shortcut = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        assertEquals(HomeActivity.class.getName(),
                shortcut.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getComponent().getClassName());
    }

    @Test
    public void tappingAnAppThatIsNotClonedInstallsItsCloneAndOpenOpensIt() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        TestSupport.installApp("com.instagram.android", "Instagram");
        HomeActivity home = openHome("com.instagram.android");

        tap(home, "com.whatsapp");
        // nextStarted drops anything started before the install screen, and runInstallScreen
        // returns once the clone is enabled.
        PluginInstallActivity first = runInstallScreen(device, nextStarted(PluginInstallActivity.class));

        assertTrue(PrefUtils.isAppEnabled("com.whatsapp"));
        // A completed install leaves the secondary-account service running.
        assertTrue(device.service(SecondaryAccountService.class) != null);
        Intent shortcut = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The clone's own shortcut goes through LaunchDelegateActivity, carrying the package in
        // the same extra key the install and loading screens use.
        assertEquals(LaunchDelegateActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("com.whatsapp", target.getStringExtra("key_appclone_package_name"));
        openFromInstallScreen(first, "com.whatsapp");

        // a later install ends another way, with the same button
        tap(home, "com.instagram.android");
        openFromInstallScreen(runInstallScreen(device, nextStarted(PluginInstallActivity.class)), "com.instagram.android");
    }

    @Test
    public void tappingAClonedAppOpensItThroughTheLoadingScreen() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        cloneApp("com.whatsapp");
        HomeActivity home = openHome("com.whatsapp");

        tap(home, "com.whatsapp");
        // A clone that is already installed goes straight to the loading screen instead of the
        // install screen.
        Intent load = nextStarted(PluginLoadActivity.class);
        assertEquals("com.whatsapp", load.getStringExtra("key_appclone_package_name"));
        openLoadingScreen(load);
        // After 1100 ms on the looper, the loading screen has started the clone's main activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        // nextStarted already consumed the loading screen's intent, so the next one is the clone's
        // activity.
        Intent opened = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals("com.whatsapp.MainActivity", opened.getComponent().getClassName());
    }

    @Test
    public void aShortcutInAProcessWhereNothingRanOpensTheCloneOnceTheSandboxConnects() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        cloneApp("com.whatsapp");
        // made on an earlier run, whose process and services are gone
        HomeActivity.addShortcut("com.whatsapp");
        // The shortcut intent is taken from the broadcast, as a launcher would store it.
        Intent shortcut = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT")
                .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Drains the started-service queue so nothing from the setup runs later, leaving the
        // sandbox unconnected as in a fresh process.
        while (shadowOf(TestSupport.app()).getNextStartedService() != null) {
        }

        Robolectric.buildActivity(LaunchDelegateActivity.class, shortcut).setup();
        openLoadingScreen(nextStarted(PluginLoadActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With no service connected yet, the loading screen must not open the clone on its own.
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

        // Runs only the services started since the drain, which the shortcut path started; once
        // they connect, the clone opens.
        device.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("com.whatsapp.MainActivity", shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void draggingACloneOntoAddShortcutPutsAShortcutThatOpensTheClone() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        cloneApp("com.whatsapp");
        HomeActivity home = openHome("com.whatsapp");
        // Dropping back onto the grid makes no shortcut, so the newest shortcut broadcast is still
        // the one for HomeActivity from the first open.
        drag(home, "com.whatsapp", R.id.grid_app);
        assertEquals(HomeActivity.class.getName(), lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT")
                .<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getComponent().getClassName());

        drag(home, "com.whatsapp", R.id.layout_shortcut);

        // After a drop the add-shortcut and delete panel is hidden again and the dragged cell
        // shows again.
        assertEquals(View.GONE, home.findViewById(R.id.layout_add_shortcut_and_delete).getVisibility());
        assertEquals(View.VISIBLE, cellOf(home, "com.whatsapp").getVisibility());
        Intent shortcut = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT")
                .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LaunchDelegateActivity.class.getName(), shortcut.getComponent().getClassName());
        Activity delegate = Robolectric.buildActivity(LaunchDelegateActivity.class, shortcut).setup().get();
        assertEquals("com.whatsapp", nextStarted(PluginLoadActivity.class).getStringExtra("key_appclone_package_name"));
        // The delegate only forwards to the loading screen and finishes.
        assertTrue(delegate.isFinishing());
    }

    private void answerRemoveDialog(HomeActivity home, int buttonId) {
        // The remove dialog is started for a result, so it is taken from home's own for-result
        // queue rather than the app's.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PluginRemoveActivity.class.getName(), request.intent.getComponent().getClassName());
        PluginRemoveActivity dialog = Robolectric.buildActivity(PluginRemoveActivity.class, request.intent).setup().get();
        dialog.findViewById(buttonId).performClick();
        // Hands the dialog's result code and data back to home by hand, as Robolectric does not
        // return it, then idles so home applies it.
        shadowOf(home).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void draggingACloneOntoDeleteRemovesItOnlyWhenConfirmed() throws Exception {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        cloneApp("com.whatsapp");
        // A file in the clone's sandbox data directory, used to check that a confirmed removal
        // deletes the clone's data.
        File accounts = new File(TestSupport.app().getFilesDir(), "sandbox/data/com.whatsapp/accounts");
        Files.write(accounts.toPath(), "second@example.com\n".getBytes());
        HomeActivity home = openHome("com.whatsapp");

        drag(home, "com.whatsapp", R.id.layout_delete);
        // Cancel leaves the grid, the enabled flag and the sandbox install untouched.
        answerRemoveDialog(home, R.id.txt_cancel);
        assertTrue(gridPackages(home).contains("com.whatsapp"));
        assertTrue(PrefUtils.isAppEnabled("com.whatsapp"));

        drag(home, "com.whatsapp", R.id.layout_delete);
        answerRemoveDialog(home, R.id.txt_remove);
        assertFalse(gridPackages(home).contains("com.whatsapp"));
        assertFalse(PrefUtils.isAppEnabled("com.whatsapp"));
        // Confirming empties the sandbox's package list, clears the flag and deletes the data
        // file, and the app becomes offerable again under more apps.
        assertTrue(PluginManager.getInstance().getInstalledPackages(0).isEmpty());
        assertFalse(accounts.exists());
        home.findViewById(R.id.btn_more_apps).performClick();
        assertTrue(moreApps(nextStarted(PackageListActivity.class)).contains("com.whatsapp"));
    }

    @Test
    public void moreAppsListsTheOtherAppsSortedAndOpensTheInstallScreen() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        TestSupport.installApp("com.example.zoom", "zoom");
        TestSupport.installApp("com.example.apple", "Apple");
        TestSupport.installApp("com.example.pay", "支付宝");
        TestSupport.installApp("com.example.search", "百度");
        // A pure system app, which must not be offered; the updated system app on the next line
        // must be.
        TestSupport.installApp("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        TestSupport.installApp("com.android.chrome", "Chrome", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        HomeActivity home = openHome("com.whatsapp");

        List<String> more = new ArrayList<>();
        // Clicks the button again on each check until its intent carries all five apps, because
        // the list behind it may still be filling.
        device.waitFor(() -> {
            home.findViewById(R.id.btn_more_apps).performClick();
            more.clear();
            more.addAll(moreApps(nextStarted(PackageListActivity.class)));
            return more.size() == 5;
        });
        // Starts the list screen with its own intent carrying the gathered list.
        Intent listIntent = new Intent(home, PackageListActivity.class);
        listIntent.putExtra("key_more_app_list", new ArrayList<>(more));
        PackageListActivity list = Robolectric.buildActivity(PackageListActivity.class, listIntent).setup().get();

        ListView listView = list.findViewById(R.id.text2);
        List<String> labels = new ArrayList<>();
        // Position 0 is skipped because rows start at 1, so position 3 is the third label, zoom,
        // which the click below picks.
        for (int i = 1; i < listView.getAdapter().getCount(); i++) {
            labels.add(((PackageItem) listView.getAdapter().getItem(i)).mLabel);
        }
        // Latin labels sort ignoring case, so zoom follows Chrome, and the two non-Latin labels
        // come last in the order shown.
        assertEquals(List.of("Apple", "Chrome", "zoom", "百度", "支付宝"), labels);
        assertEquals("5 more apps can be cloned",
                ((TextView) list.findViewById(R.id.txt_more_apps)).getText().toString());
        listView.performItemClick(null, 3, 3);
        Intent install = nextStarted(PluginInstallActivity.class);
        assertEquals("com.example.zoom", install.getStringExtra("key_appclone_package_name"));
        // Picking an app opens its install screen and closes the list.
        assertTrue(list.isFinishing());

        runInstallScreen(device, install);
        // Once installed, the app moves to the grid and out of the more-apps list.
        assertTrue(gridPackages(home).contains("com.example.zoom"));
        home.findViewById(R.id.btn_more_apps).performClick();
        assertFalse(moreApps(nextStarted(PackageListActivity.class)).contains("com.example.zoom"));
    }

    @Test
    public void theOverflowMenuOpensEachScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Indexed by menu item id; slot 3 is null because no item opens a screen with that id.
        Class<?>[] screens = {SuggestionFeedbackActivity.class, NewSwitchSettingActivity.class,
                LanguageActivity.class, null, AboutActivity.class};
        // Each round reopens the popup, because a menu click starts a screen.
        for (int id : new int[]{0, 1, 2, 4}) {
            home.findViewById(R.id.layout_setting).performClick();
            View menu = shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
            menu.findViewById(id).performClick();
            assertEquals(screens[id].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // id 3 is the FAQ's; no menu item carries it
        home.findViewById(R.id.layout_setting).performClick();
        View menu = shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        assertEquals(null, menu.findViewById(3));
        View faq = new View(home);
        faq.setId(3);
        // Item 0's listener chooses the screen by the id of the view it is given, so a made-up
        // view with id 3 reaches the FAQ branch.
        shadowOf((View) menu.findViewById(0)).getOnClickListener().onClick(faq);
        Activity faqScreen = Robolectric.buildActivity(FAQActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The FAQ screen shows its title string in the view with this id.
        assertEquals(home.getString(R.string.faq_title),
                ((TextView) faqScreen.findViewById(R.id.scrollView)).getText().toString());
    }
}
