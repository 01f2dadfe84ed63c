/*
 * Robolectric tests for the screens reached from the home screen: feedback, language, the notice
 * about partner apps, about, and the global and per-app switch settings. Each test builds the
 * screen, acts through its views and checks what it saved in preferences, what it started and what
 * it broadcast. Setup reuses HomeScreenTest's static helpers and a TestSupport instance, which
 * tearDown uses to stop the started services. Where a setting must persist, a second instance of
 * the same screen is built and its shown state checked.
 */
package com.cmcm.multiaccount;

import static com.cmcm.multiaccount.HomeScreenTest.lastBroadcast;
import static com.cmcm.multiaccount.HomeScreenTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.AboutActivity;
import com.cmcm.multiaccount.ui.activity.AppSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.AssociatedAppActivity;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screens HomeActivity opens, each doing its job. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * One per test; tearDown stops the services it tracks.
     */
    private final TestSupport device = new TestSupport();

    @After
    public void tearDown() {
        device.stopServices();
    }

    /**
     * Registers an activity that accepts SENDTO with the mailto scheme, so a mail intent from
     * feedback or about has an app to resolve to.
     */
    private static void installMailApp() {
        TestSupport.installApp("com.example.mail", "Mail");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(TestSupport.app().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("com.example.mail", "com.example.mail.MainActivity"), filter);
    }

    static int imageOf(Activity activity, int id) {
        // The resource id the shown drawable was made from, compared with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the usage-stats app-op for this app's own uid and package; true gives MODE_ALLOWED and
     * false gives MODE_IGNORED.
     */
    static void grantUsageAccess(boolean granted) {
        Context app = TestSupport.app();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void feedbackIsMailedOnlyWhenWritten() {
        installMailApp();
        Activity feedback = Robolectric.buildActivity(SuggestionFeedbackActivity.class).setup().get();

        feedback.findViewById(R.id.btn_send).performClick();
        // An empty message only shows a toast and starts nothing.
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

        ((TextView) feedback.findViewById(R.id.edit_suggestion)).setText("Please add a dark theme");
        feedback.findViewById(R.id.btn_send).performClick();
        // The mail goes out as SENDTO to the address string resource, with the typed text as
        // EXTRA_TEXT.
        Intent mail = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + feedback.getString(R.string.our_email_address), mail.getDataString());
        assertEquals("Please add a dark theme", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pickingALanguageSavesAndAppliesItAndTellsTheService() {
        Activity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = language.findViewById(R.id.list_view);

        // Item 2 selects the language whose saved value and locale country are both CN.
        list.performItemClick(null, 2, 2);

        assertEquals("CN", TestSupport.app().getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS)
                .getString("current_language", ""));
        // The choice is applied to the app's configuration at once, not just saved.
        assertEquals("CN", TestSupport.app().getResources().getConfiguration().getLocales().get(0).getCountry());
        Intent service = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(SecondaryAccountService.class.getName(), service.getComponent().getClassName());
        // The service is started with locale_changed set, and the language screen closes.
        assertTrue(service.getBooleanExtra("locale_changed", false));
        assertTrue(language.isFinishing());
    }

    @Test
    public void cloningAnAppWithAPartnerShowsBothOnce() {
        TestSupport.installApp("com.facebook.katana", "Facebook");
        TestSupport.installApp("com.facebook.orca", "Messenger");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent install = new Intent(home.get(), PluginInstallActivity.class);
        install.putExtra("key_appclone_package_name", "com.facebook.katana");
        // Installing one app of a partner pair also enables its partner.
        HomeScreenTest.runInstallScreen(device, install);
        assertTrue(PrefUtils.isAppEnabled("com.facebook.orca"));

        home.pause().resume();
        // The next resume of home shows the notice about the pair.
        Intent shown = nextStarted(AssociatedAppActivity.class);
        home.pause().resume();
        // A second resume starts nothing, so the notice shows only once.
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

        Activity associated = Robolectric.buildActivity(AssociatedAppActivity.class, shown).setup().get();
        assertEquals("Facebook", textOf(associated, R.id.txt_origin_name));
        assertEquals("Messenger", textOf(associated, R.id.txt_associate_name));
        associated.findViewById(R.id.btn_ok).performClick();
        assertTrue(associated.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label comes from the version text; the mail row stays hidden while no app
        // can take mail.
        assertEquals("Version 1.0", textOf(about, R.id.textSpacerNoButtons));
        assertEquals(View.GONE, about.findViewById(R.id.expanded_menu).getVisibility());
        // Ten taps on the version label show the channel toast.
        for (int i = 0; i < 10; i++) {
            about.findViewById(R.id.textSpacerNoButtons).performClick();
        }
        assertEquals("Channel ID:google_play", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.scrollIndicatorDown).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.billowyapps.multiaccount",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.customPanel).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.billowyapps.multiaccount",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.custom).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://plus.google.com/"));

        installMailApp();
        // A fresh screen is needed after installing the mail app, because the row's visibility is
        // decided when the screen is built.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.expanded_menu).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void switchSettingsTurnOnShowTheirAppsAndStaySo() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        TestSupport.installApp("com.example.notes", "Notes");
        HomeScreenTest.cloneApp("com.whatsapp");
        HomeScreenTest.cloneApp("com.example.notes");
        // The second clone's notify-bar flag is off, so only one clone should count for the notify
        // bar.
        PrefUtils.setNotifyBarEnabled("com.example.notes", false);
        grantUsageAccess(true);
        NewSwitchSettingActivity settings = Robolectric.buildActivity(NewSwitchSettingActivity.class).setup().get();
        // The notify-bar switch starts off.
        assertEquals(R.drawable.switch_off, imageOf(settings, R.id.cancel_action));

        // Turns on the notify-bar switch and then the floating-window one.
        settings.findViewById(R.id.action0).performClick();
        settings.findViewById(R.id.btn_win_click_area).performClick();

        assertEquals(R.drawable.switch_on, imageOf(settings, R.id.cancel_action));
        // The notify-bar count is 1 with one row, the clone whose flag was not turned off, while
        // both clones count for the floating window.
        assertEquals("1 apps", textOf(settings, R.id.time));
        assertEquals(1, ((LinearLayout) settings.findViewById(R.id.line1)).getChildCount());
        assertEquals("2 apps", textOf(settings, R.id.cnt_enabled_floating_win));
        assertEquals(R.drawable.phone_window_switching, imageOf(settings, R.id.img_phone_win));
        // A RefreshAll broadcast follows a switch change.
        assertTrue(lastBroadcast("com.secondaccount.intent.action.RefreshAll") != null);
        settings.findViewById(R.id.action_divider).performClick();
        // This row opens the per-app list with the notify_bar startup type.
        assertEquals("notify_bar", nextStarted(AppSwitchSettingActivity.class).getStringExtra("key_startup_type"));

        // A new instance shows both switches still on, so they were saved and not just drawn.
        settings = Robolectric.buildActivity(NewSwitchSettingActivity.class).setup().get();
        assertEquals(R.drawable.switch_on, imageOf(settings, R.id.cancel_action));
        assertEquals(R.drawable.switch_on, imageOf(settings, R.id.btn_win));
    }

    @Test
    public void perAppSwitchesTurnOverAndStaySo() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        HomeScreenTest.cloneApp("com.whatsapp");
        // The same steps run for both startup types, each in its own list screen.
        for (String type : new String[]{"float_win", "notify_bar"}) {
            Intent intent = new Intent(TestSupport.app(), AppSwitchSettingActivity.class).putExtra("key_startup_type", type);
            Activity list = Robolectric.buildActivity(AppSwitchSettingActivity.class, intent).setup().get();
            ListView listView = list.findViewById(R.id.list_view);
            // Row 0 is the only clone here.
            View row = listView.getChildAt(0);
            assertEquals("WhatsApp", ((TextView) row.findViewById(R.id.app_name)).getText().toString());

            listView.performItemClick(row, 0, 0);

            // A rebuilt screen shows the row off, so the tap was saved.
            list = Robolectric.buildActivity(AppSwitchSettingActivity.class, intent).setup().get();
            ImageView state = ((ListView) list.findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.enabled_state);
            assertEquals(R.drawable.switch_off, shadowOf(state.getDrawable()).getCreatedFromResId());
        }
        // After both rounds, both per-app flags are off.
        assertTrue(!PrefUtils.isWinEnabledFor("com.whatsapp") && !PrefUtils.isNotifyEnabledFor("com.whatsapp"));
        // Turning an app off broadcasts ClearApp with its package.
        assertEquals("com.whatsapp", lastBroadcast("com.secondaccount.intent.action.ClearApp")
                .getStringExtra("key_appclone_package_name"));
    }
}
