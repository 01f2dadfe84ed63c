/*
 * Installs the apps listed in the apps property into the shadow package manager, then starts the
 * app's own launcher activity. It runs the main looper and any services the app started for about
 * three seconds of wall time, through TestSupport. It then prints the visible texts depth-first,
 * renders the decor view into a PNG under target, and joins the service worker threads before the
 * services are destroyed.
 */
package com.cmcm.multiaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric (see README): installs the apps given in -Dapps
 * ("package=Label,..."), launches the manifest's launcher activity as a home screen would, plays
 * the system's part for the services the app starts, then prints the screen's texts and writes a
 * screenshot. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With the property unset, split yields one empty entry, and entries without "=" are
        // skipped.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.contains("=")) {
                // Splits at the first "=", so "a.b= My App" installs package "a.b" labelled "My
                // App"; a label may itself contain "=".
                TestSupport.installApp(app.substring(0, app.indexOf('=')).trim(), app.substring(app.indexOf('=') + 1).trim());
            }
        }
        TestSupport device = new TestSupport();
        // The manifest must declare a launcher activity, since the returned intent's component is
        // used unguarded.
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        long settle = System.currentTimeMillis() + 3000;
        // The condition turns true after three seconds, well under waitFor's ten-second limit;
        // each 20 ms round also creates and starts newly requested services.
        device.waitFor(() -> System.currentTimeMillis() > settle);
        // Runs what the last service round posted, such as the sandbox's connection callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + launcher.getSimpleName() + " shows ----");
        printTexts(screen);
        // createBitmap throws if the laid-out decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png + " ----");
        device.stopServices();
    }

    private static void printTexts(View view) throws IOException {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
