/*
 * Serves the cloud's files from a local HttpServer backed by an in-memory map. serve puts a file
 * in the map, and the code under test fetches it through the background service, UpgradeService or
 * HomeActivity. Tests wait on the results with TestSupport.waitFor, since the downloads finish on
 * other threads. The tests cover the upgrade offer and its install or refusal, skipping the same
 * version, the recommended grid config, and saving account pictures.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cmcm.multiaccount.application.AppConfig;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.upgrade.download.UpgradeService;
import com.cmcm.multiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cloud's files, served on this machine at the address R.string.cloud_base_url names. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private final TestSupport device = new TestSupport();
    /**
     * Concurrent because the server's handler thread reads entries while the test thread adds
     * them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Bound to loopback on a fixed port, and started before each test so it can answer any
        // request the code under test makes.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18457), 0);
        server.createContext("/", exchange -> {
            // The request path without its leading slash is the map key, so "/upgrade.json" looks
            // up "upgrade.json".
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            // An unknown path gets 404, and a length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        device.stopServices();
        // Services are stopped first so no request is left waiting on the server. A delay of 0
        // then closes it at once.
        server.stop(0);
    }

    private void serve(String path, String content) {
        files.put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The background service runs, and with it the upgrade check, to its end. */
    private void runUpgradeCheck(String description) {
        serve("upgrade.json", description);
        serve("app-1.1.apk", "PK package bytes");
        TestSupport.app().startService(new Intent(TestSupport.app(), SecondaryAccountService.class));
        device.runStartedServices();
        // The check is done once UpgradeService stops itself.
        device.waitFor(() -> shadowOf(device.service(UpgradeService.class)).isStoppedBySelf());
    }

    private AlertDialog openHomeForDialog() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionIsOfferedUntilInstalledOrTurnedDown() {
        // versionCode 2 is above the installed code, so the dialog is offered, while code 1 in the
        // next test is not.
        runUpgradeCheck("{\"versionCode\": 2, \"versionName\": \"1.1\", \"notes\": \"Faster clones\", \"url\": \"app-1.1.apk\"}");

        AlertDialog dialog = openHomeForDialog();
        assertEquals("Faster clones", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file, whose bytes match the served package.
        assertEquals("PK package bytes", new String(readFile(new File(install.getData().getPath()))));

        ShadowAlertDialog.reset();
        // The install alone did not stop the offer: the reopened home screen shows the dialog
        // again, and turning it down clears shouldShowUpgradeDialog.
        openHomeForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());
    }

    @Test
    public void theSameVersionIsNotOffered() {
        runUpgradeCheck("{\"versionCode\": 1, \"versionName\": \"1.0\", \"notes\": \"\", \"url\": \"app-1.1.apk\"}");

        assertFalse(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());
        // No file for the same version is left in the external upgrade directory.
        assertFalse(new File(TestSupport.app().getExternalFilesDir("upgrade"), "1.apk").exists());
    }

    @Test
    public void theHomeGridFollowsAChangedConfig() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        TestSupport.installApp("com.example.notes", "Notes");
        serve("config.json", "{\"recommend\": [{\"pkg\": \"com.example.notes\", \"avatar\": 1}], \"associated\": {}}");

        Robolectric.buildActivity(HomeActivity.class).setup();
        // The first home screen fetches the config; the wait ends once its first recommended entry
        // is the served package.
        device.waitFor(() -> AppConfig.getInstance().getAppConfigInfos().get(0).pkgName.equals("com.example.notes"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        device.waitFor(() -> !HomeScreenTest.gridPackages(home).isEmpty());
        // A second home screen shows only the recommended package, even though two apps are
        // installed.
        assertEquals(List.of("com.example.notes"), HomeScreenTest.gridPackages(home));
    }

    @Test
    public void theDaysFirstResumeSavesTheAccountsPictures() {
        AccountManager accounts = AccountManager.get(TestSupport.app());
        shadowOf(accounts).addAuthenticator(new AuthenticatorDescription("com.whatsapp.account", "com.whatsapp", 0, 0, 0, 0));
        shadowOf(accounts).addAccount(new Account("alice", "com.whatsapp.account"));
        shadowOf(accounts).addAccount(new Account("bob", "com.whatsapp.account"));
        // Only one of the two accounts has a picture on the server; the other account's request
        // gets 404.
        serve("avatar/com.whatsapp/alice.png", "alice's picture");

        Robolectric.buildActivity(HomeActivity.class).setup();
        File avatars = new File(TestSupport.app().getFilesDir(), "avatar/com.whatsapp");
        device.waitFor(() -> new File(avatars, "alice.png").exists());

        assertEquals("alice's picture", new String(readFile(new File(avatars, "alice.png"))));
        // The account without a picture leaves no file, so the directory holds only the one served
        // picture.
        assertEquals(List.of("alice.png"), List.of(avatars.list()));
    }

    private static byte[] readFile(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            // The read failure is rethrown as an AssertionError, so it fails the test.
            throw new AssertionError(e);
        }
    }
}
