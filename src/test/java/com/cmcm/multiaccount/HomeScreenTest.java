package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.model.PackageItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final TestSupport device = new TestSupport();

    @After
    public void tearDown() {
        device.stopServices();
    }

    private static List<String> gridPackages(HomeActivity home) {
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

    @Test
    public void openingTheAppFillsTheGridFromTheConfigAndAsksForItsShortcut() {
        TestSupport.installApp("com.whatsapp", "WhatsApp");
        TestSupport.installApp("com.example.notes", "Notes");

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        device.waitFor(() -> gridPackages(home).contains("com.whatsapp"));

        assertEquals(List.of("com.whatsapp"), gridPackages(home));
        assertEquals(6, ((GridView) home.findViewById(R.id.grid_app)).getAdapter().getCount());
        Intent shortcut = null;
        for (Intent broadcast : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                shortcut = broadcast;
            }
        }
        assertNotNull(shortcut);
        assertTrue(shortcut.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getComponent()
                .getClassName().endsWith("HomeActivity"));
    }
}
