/*
 * Robolectric tests of how HomeActivity starts in desktop style 1 and style 2, and of the style
 * sheet that a long press on the header clock opens. Each test clears static state and binds the
 * EAS framework service object through Screen.bindEas. Its defaults map records the map app that
 * the activity sets as default. Style changes are checked three ways: the parts in the view tree,
 * the "desktop_style" preference and that default map value.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elnebex.coolhome.util.Prefs;
import com.jallatec.sdk.openapi.EASFrameworkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** H1 start and H2 settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HomeStartTest {
    /**
     * Read by the tests through its defaults map, which the activity's default-map call writes.
     */
    private EASFrameworkService eas;

    @Before public void setUp() throws Exception {
        AppStatics.reset();
        eas = Screen.bindEas();
    }

    @Test public void cardDesktopStartsWithItsPartsAndServices() throws Exception {
        // Style 1 must build the header, music, map, vehicle and dock parts and none of the style
        // 2 or side-dock views.
        HomeActivity a = Screen.start(1, false);
        View root = Screen.root(a);
        assertNotNull(Screen.find(root, HeaderBar.class));
        assertNotNull(Screen.find(root, MusicCard.class));
        assertNotNull(Screen.find(root, MapPane.class));
        assertNotNull(Screen.find(root, VehicleCard.class));
        assertNotNull(Screen.find(root, AppDock.class));
        assertNull(Screen.find(root, ScenicDesktop.class));
        assertNull(Screen.find(root, SideDock.class));
        // Keep-screen-on and fullscreen must both be set by the time start returns.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        String enabled = Settings.Secure.getString(a.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The guard's flattened component, package/class, must be in the enabled accessibility
        // list.
        assertTrue(enabled.contains(a.getPackageName() + "/" + HomeGuardService.class.getName()));
        Intent svc = shadowOf(Screen.app()).getNextStartedService();
        assertEquals(HomeWatchService.class.getName(), svc.getComponent().getClassName());
        // Polled rather than read once, since the default-map call may finish after start returns.
        assertTrue(Screen.await(() -> "baidumap".equals(eas.defaults.get("map"))));
    }

    @Test public void scenicDesktopStartsAndSetsAmap() throws Exception {
        HomeActivity a = Screen.start(2, false);
        assertNotNull(Screen.find(Screen.root(a), ScenicDesktop.class));
        assertNull(Screen.find(Screen.root(a), HeaderBar.class));
        assertTrue(Screen.await(() -> "amap".equals(eas.defaults.get("map"))));
    }

    @Test public void longPressClockAppliesNewStyleAndRebuilds() throws Exception {
        HomeActivity a = Screen.start(1, false);
        HeaderBar header = Screen.find(Screen.root(a), HeaderBar.class);
        TextView clock = null;
        // The clock is the TextView whose text reads as H:MM or HH:MM; if several match, the last
        // one found is used.
        for (TextView t : Screen.all(header, TextView.class))
            if (t.getText().toString().matches("\\d{1,2}:\\d{2}")) clock = t;
        // The long press opens the style sheet; the idle lets it appear before its options are
        // clicked.
        assertTrue(clock.performLongClick());
        Screen.idle(300);
        // Choosing the option only marks it; the "应用" click applies it and rebuilds the desktop.
        Screen.text(Screen.root(a), "风景桌面").performClick();
        Screen.text(Screen.root(a), "应用").performClick();
        Screen.idle(500);
        Context c = Screen.app();
        // Reading with default 1 means the assertion only passes if 2 was actually stored.
        assertEquals(2, Prefs.getInt(c, "desktop_style", 1));
        assertNotNull(Screen.find(Screen.root(a), ScenicDesktop.class));
        assertNull(Screen.find(Screen.root(a), HeaderBar.class));
        assertTrue(Screen.await(() -> "amap".equals(eas.defaults.get("map"))));
    }

    @Test public void backClosesTheSheetWithoutApplying() throws Exception {
        HomeActivity a = Screen.start(1, false);
        TextView clock = null;
        for (TextView t : Screen.all(Screen.find(Screen.root(a), HeaderBar.class), TextView.class))
            if (t.getText().toString().matches("\\d{1,2}:\\d{2}")) clock = t;
        clock.performLongClick();
        Screen.idle(300);
        Screen.text(Screen.root(a), "风景桌面").performClick();
        // Back after choosing but before applying must close the sheet only.
        a.onBackPressed();
        Screen.idle(500);
        // The apply button is gone, so the sheet closed, while the activity stays open and style 1
        // is kept.
        assertNull(Screen.text(Screen.root(a), "应用"));
        assertFalse(a.isFinishing());
        assertEquals(1, Prefs.getInt(Screen.app(), "desktop_style", 1));
        assertNotNull(Screen.find(Screen.root(a), HeaderBar.class));
    }
}
