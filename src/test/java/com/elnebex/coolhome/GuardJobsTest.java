package com.elnebex.coolhome;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.elnebex.coolhome.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** H9 boot, H10 guard, H11 watch: the receiver and services as the system starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class GuardJobsTest {
    private static final String STOCK = "jallatec.launcher3";
    private final Context app = Screen.app();
    private ShadowApplication sa;

    @Before public void setUp() throws Exception {
        AppStatics.reset();
        sa = shadowOf(Screen.app());
    }

    /** The next started activity, or null; asserts it is the home screen if home is set. */
    private Intent started() {
        Intent i = sa.getNextStartedActivity();
        while (i != null && sa.peekNextStartedActivity() != null) i = sa.getNextStartedActivity();
        return i;
    }

    private static boolean isHome(Intent i) {
        return i != null && i.hasCategory(Intent.CATEGORY_HOME)
                && HomeActivity.class.getName().equals(i.getComponent().getClassName());
    }

    private HomeGuardService guard() {
        HomeGuardService g = Robolectric.buildService(HomeGuardService.class).create().get();
        g.onServiceConnected();
        return g;
    }

    private static AccessibilityEvent front(String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
    }

    private static ActivityManager.RunningTaskInfo task(int id, String pkg, String cls) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.id = id;
        t.topActivity = new ComponentName(pkg, cls);
        return t;
    }

    private void tasks(ActivityManager.RunningTaskInfo... t) {
        List<ActivityManager.RunningTaskInfo> l = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo x : t) l.add(x);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(l);
    }

    @Test public void bootEnablesGuardsAndBringsHomeUpAfterEightSeconds() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle(100);
        assertTrue(Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .contains(new ComponentName(app, HomeGuardService.class).flattenToString()));
        assertEquals(HomeWatchService.class.getName(),
                sa.getNextStartedService().getComponent().getClassName());
        Screen.idle(7500);
        assertNull(started());
        Screen.idle(600);
        assertTrue(isHome(started()));
    }

    @Test public void guardPullsHomeBackFromStockLauncherUnlessAllowed() {
        HomeGuardService g = guard();
        g.onAccessibilityEvent(front(STOCK, STOCK + ".Launcher"));
        assertTrue(isHome(started()));
        CarApps.open(app, CarApps.STOCK_LAUNCHER);   // 回车机：放行
        started();
        g.onAccessibilityEvent(front(STOCK, STOCK + ".Launcher"));
        assertNull(started());
    }

    @Test public void watchMovesItsOwnTaskToFrontElseStartsHome() {
        tasks(task(7, STOCK, STOCK + ".Launcher"), task(3, app.getPackageName(), HomeActivity.class.getName()));
        Robolectric.buildService(HomeWatchService.class).create().startCommand(0, 1);
        Screen.idle(1000);
        assertNull(started());     // moveTaskToFront, no new start
        tasks(task(7, STOCK, STOCK + ".Launcher"));
        Screen.idle(1000);
        assertTrue(isHome(started()));
    }
}
