/*
 * Robolectric tests that drive the boot receiver, the accessibility guard service and the watch
 * service the way the system would start them, then check which activity started and which overlay
 * windows exist. Helpers build window-state events and running-task lists, and read the latest
 * started activity from the ShadowApplication queue. Each test first clears static app state
 * through AppStatics.reset, so a flag set in one test does not carry into the next. Timed
 * behaviour is checked by idling in steps: the test asserts nothing started before a threshold and
 * the home screen started after it.
 */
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
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.elnebex.coolhome.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** H9 boot, H10 guard, H11 watch: the receiver and services as the system starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class GuardJobsTest {
    /**
     * Package whose ".Launcher" activity the guard and the watch treat as the screen to pull home
     * back from; other activities of this package do not count.
     */
    private static final String STOCK = "jallatec.launcher3";
    /**
     * Set at construction, before setUp runs, so every helper and test shares one Context.
     */
    private final Context app = Screen.app();
    private ShadowApplication sa;

    @Before public void setUp() throws Exception {
        // Must run before anything touches the services, since static allow and visibility state
        // from an earlier test would change what they start.
        AppStatics.reset();
        // The shadow records every activity and service the app starts, which is what started()
        // and the service assertions read.
        sa = shadowOf(Screen.app());
    }

    /** The next started activity, or null; asserts it is the home screen if home is set. */
    private Intent started() {
        // Drains the queue and keeps only the newest intent: with A then B queued, the loop takes
        // A, sees B pending, takes B and returns B. It returns null when nothing started since the
        // last drain, which is how the tests assert that no pull happened.
        Intent i = sa.getNextStartedActivity();
        while (i != null && sa.peekNextStartedActivity() != null) i = sa.getNextStartedActivity();
        return i;
    }

    /**
     * Both checks are needed, the HOME category and the HomeActivity class; a null intent gives
     * false, so assertTrue(isHome(started())) fails when nothing started.
     */
    private static boolean isHome(Intent i) {
        return i != null && i.hasCategory(Intent.CATEGORY_HOME)
                && HomeActivity.class.getName().equals(i.getComponent().getClassName());
    }

    /**
     * create() does not connect an accessibility service, so onServiceConnected is called by hand
     * the way the system calls it after binding; the last test builds its service without this
     * helper because it must set windows before connecting.
     */
    private HomeGuardService guard() {
        HomeGuardService g = Robolectric.buildService(HomeGuardService.class).create().get();
        g.onServiceConnected();
        return g;
    }

    private static AccessibilityEvent front(String pkg, String cls) {
        // TYPE_WINDOW_STATE_CHANGED with a package and class is the event shape the guard gets
        // when an activity comes to the front.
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
        // Replaces the shadow ActivityManager's whole task list; the list order is the order the
        // watch service sees the tasks in.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(l);
    }

    /**
     * Boot must enable the guard in the secure accessibility settings, start the watch service,
     * and only later start home.
     */
    @Test public void bootEnablesGuardsAndBringsHomeUpAfterEightSeconds() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle(100);
        assertTrue(Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .contains(new ComponentName(app, HomeGuardService.class).flattenToString()));
        assertEquals(HomeWatchService.class.getName(),
                sa.getNextStartedService().getComponent().getClassName());
        // Boot plus 7600 ms still has nothing started, while 8200 ms does, so the home start is
        // scheduled between those two points.
        Screen.idle(7500);
        assertNull(started());
        Screen.idle(600);
        assertTrue(isHome(started()));
    }

    /** The shown 回到桌面 button among the service's overlay windows, or null. */
    private static View floatButton(HomeGuardService g) {
        ShadowWindowManagerImpl wm = Shadow.extract(g.getSystemService(Context.WINDOW_SERVICE));
        // String.valueOf turns a missing description into "null", so only the view whose
        // description equals the string matches; the method returns null once the button window is
        // removed.
        for (View v : wm.getViews()) if ("回到桌面".contentEquals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; x and y are view-local, which is how the button
        // works out its drag distance.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test public void guardPullsHomeBackFromStockLauncherUnlessAllowedAndFloatsAButton() {
        // With "custom_dock" on, the guard shows the floating button over other apps.
        Prefs.putBool(app, "custom_dock", true);
        HomeGuardService g = guard();
        g.onAccessibilityEvent(front("com.tencent.qqmusiccar", "com.tencent.qqmusiccar.Main"));
        assertNotNull(floatButton(g));
        g.onAccessibilityEvent(front(STOCK, STOCK + ".Launcher"));
        assertTrue(isHome(started()));
        // Opening the stock launcher through CarApps marks it as allowed, so the guard leaves it
        // on screen.
        CarApps.open(app, CarApps.STOCK_LAUNCHER);   // 回车机：放行
        // Drains the start that CarApps.open made, so the next assertion sees only what the guard
        // does.
        started();
        g.onAccessibilityEvent(front(STOCK, STOCK + ".Launcher"));
        assertNull(started());
    }

    @Test public void floatButtonSnapsToTheNearerEdgeKeepsItsPlaceAndTapGoesHome() {
        Prefs.putBool(app, "custom_dock", true);
        HomeGuardService g = guard();
        g.onAccessibilityEvent(front("com.tencent.qqmusiccar", "com.tencent.qqmusiccar.Main"));
        Screen.idle(500);
        View b = floatButton(g);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) b.getLayoutParams();
        // At mdpi 1dp is 1px: a 64 px button with an 8 px margin starts at x = 1920 - 64 - 8 =
        // 1848 and y = (720 - 64) / 2 = 328.
        assertEquals(1920 - 64 - 8, lp.x);
        assertEquals((720 - 64) / 2, lp.y);
        touch(b, MotionEvent.ACTION_DOWN, 1880, 360);
        // Dragging by (-1180, -260) gives x = 1848 - 1180 = 668 and y = 328 - 260 = 68; the button
        // centre, 668 + 32 = 700, is left of 960, so on release it snaps to the left margin 8 and
        // keeps y 68.
        touch(b, MotionEvent.ACTION_MOVE, 700, 100);
        touch(b, MotionEvent.ACTION_UP, 700, 100);
        assertEquals(8, lp.x);
        assertEquals(68, lp.y);
        // A drag is not a tap, so it must not start home.
        assertNull(started());
        g.onDestroy();
        assertNull(floatButton(g));
        // A new service instance shows the button at 8, 68, so the dropped position outlives the
        // service that set it.
        HomeGuardService g2 = guard();
        g2.onAccessibilityEvent(front("com.tencent.qqmusiccar", "com.tencent.qqmusiccar.Main"));
        b = floatButton(g2);
        lp = (WindowManager.LayoutParams) b.getLayoutParams();
        assertEquals(8, lp.x);
        assertEquals(68, lp.y);
        touch(b, MotionEvent.ACTION_DOWN, 40, 100);
        // The drag adds 1460 to x: 8 + 1460 = 1468, with centre 1500 right of 960, so the button
        // snaps to 1848.
        touch(b, MotionEvent.ACTION_MOVE, 1500, 100);   // 过中线：贴右
        touch(b, MotionEvent.ACTION_UP, 1500, 100);
        assertEquals(1920 - 64 - 8, lp.x);
        touch(b, MotionEvent.ACTION_DOWN, 1880, 100);
        touch(b, MotionEvent.ACTION_UP, 1883, 103);     // 未过 10 px：点按回桌面
        // A tap removes the button before going home.
        assertNull(floatButton(g2));
        assertTrue(isHome(started()));
        g2.onDestroy();
        HomeGuardService g3 = guard();
        g3.onAccessibilityEvent(front("com.tencent.qqmusiccar", "com.tencent.qqmusiccar.Main"));
        b = floatButton(g3);
        b.setTranslationX(5);          // the window shows 5,7 px off where lp puts it
        b.setTranslationY(7);
        // After idling, lp is moved back by the view's translation, so lp plus translation lands
        // on the saved spot: 1843 + 5 = 1848 and 61 + 7 = 68.
        Screen.idle(500);
        lp = (WindowManager.LayoutParams) b.getLayoutParams();
        assertEquals(1920 - 64 - 8 - 5, lp.x);   // still on screen at its saved place
        assertEquals(68 - 7, lp.y);
    }

    @Test public void watchMovesItsOwnTaskToFrontElseStartsHome() {
        // HomeActivity's own task, id 3, is listed behind the stock launcher task.
        tasks(task(7, STOCK, STOCK + ".Launcher"), task(3, app.getPackageName(), HomeActivity.class.getName()));
        Robolectric.buildService(HomeWatchService.class).create().startCommand(0, 1);
        Screen.idle(1000);
        assertNull(started());     // moveTaskToFront, no new start
        // Once the app's task is gone the watch has nothing to move forward, so it starts
        // HomeActivity instead.
        tasks(task(7, STOCK, STOCK + ".Launcher"));
        Screen.idle(1000);
        assertTrue(isHome(started()));
    }

    /** H11: only the stock Launcher counts, after one dwell tick; pulls are 600 ms apart; none while allowed. */
    @Test public void watchWaitsForADwellSpacesPullsAndRespectsAllow() {
        Screen.idle(1000);     // uptime past the first cooldown, as on a running car
        tasks(task(7, STOCK, STOCK + ".Launcher"));
        Robolectric.buildService(HomeWatchService.class).create().startCommand(0, 1);
        // One millisecond after start the stock launcher has not dwelt a full tick yet, so nothing
        // starts.
        Screen.idle(1);
        assertNull(started());
        Screen.idle(120);
        assertTrue(isHome(started()));
        // The first pull came at 121 ms; nothing more by 591 ms, and the next pull by 721 ms,
        // which fits the 600 ms spacing.
        Screen.idle(470);
        assertNull(started());
        Screen.idle(130);
        assertTrue(isHome(started()));
        // Another activity of the stock package is left alone.
        tasks(task(7, STOCK, STOCK + ".Settings"));
        Screen.idle(1000);
        assertNull(started());
        tasks(task(7, STOCK, STOCK + ".Launcher"));
        // allowStock switches the watch's pulls off, even with the stock Launcher on top again.
        HomeGuardService.allowStock();
        Screen.idle(1000);
        assertNull(started());
    }

    /** H10: after connecting the guard checks the active window and pulls home back from the stock
     *  launcher; the button stays off camera apps and off the home screen. */
    @Test public void guardChecksTheActiveWindowAfterConnectAndKeepsTheButtonOffCameraAndHome() {
        Prefs.putBool(app, "custom_dock", true);
        // Built without guard() so the window list is in place before onServiceConnected runs its
        // first check.
        HomeGuardService g = Robolectric.buildService(HomeGuardService.class).create().get();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(STOCK);
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setRoot(root);
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setActive(true);
        List<AccessibilityWindowInfo> ws = new ArrayList<>();
        ws.add(w);
        // One active application window whose root node belongs to STOCK is what the connect-time
        // check finds.
        shadowOf(g).setWindows(ws);
        g.onServiceConnected();
        Screen.idle(900);
        // No pull by 900 ms after connecting, but one by 1100 ms.
        assertNull(started());
        Screen.idle(200);
        assertTrue(isHome(started()));
        // A camera package in front hides the button.
        g.onAccessibilityEvent(front("com.car.avm.camera", "com.car.avm.camera.Main"));
        assertNull(floatButton(g));
        g.onAccessibilityEvent(front("com.tencent.qqmusiccar", "com.tencent.qqmusiccar.Main"));
        assertNotNull(floatButton(g));
        // Home resuming hides the button within 10 ms of idle time.
        HomeGuardService.onHomeResume();
        Screen.idle(10);
        assertNull(floatButton(g));
    }
}
