package com.elnebex.coolhome;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnebex.coolhome.util.Prefs;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;
import com.elnebex.coolhome.vehicle.VehicleData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** H3–H8 and H12: the home screen from the HOME intent, driven by touch and outside broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class ShellJobsTest {
    /**
     * Package of the stock launcher, which the apps page leaves out and 回车机 opens.
     */
    private static final String STOCK = "jallatec.launcher3";
    /**
     * Taken when the class loads, so tearDown can undo the zone that clock installs.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Context app = Screen.app();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Shadow of the application, used to drain started activities and to switch activity checking
     * on.
     */
    private ShadowApplication sa;

    @Before public void setUp() throws Exception {
        AppStatics.reset();
        Screen.bindEas();
        sa = shadowOf(Screen.app());
    }

    @After public void tearDown() { TimeZone.setDefault(ZONE); }

    // ---- helpers ----

    /** Taps v as the finger would: the nearest view that handles clicks. */
    private static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Gives the click's posted work 400 ms of looper time.
        Screen.idle(400);
    }

    /** The last shown TextView reading s (the sheet lies above the screen). */
    private static TextView last(View root, String s) {
        TextView out = null;
        for (TextView t : Screen.all(root, TextView.class))
            if (s.contentEquals(t.getText()) && t.isShown()) out = t;
        return out;
    }

    /** Starts the card desktop and opens the apps page from the side dock, once label shows there. */
    private static AppsPage appsPage(String label) throws InterruptedException {
        // Style 1 with the custom dock, the setup whose side dock holds the 应用 tile tapped next.
        HomeActivity a = Screen.start(1, true);
        tap(Screen.text(Screen.find(Screen.root(a), SideDock.class), "应用"));
        AppsPage p = Screen.find(Screen.root(a), AppsPage.class);
        // Waits up to about 5 s for the label, since the list may fill after the page opens.
        assertTrue(Screen.await(() -> Screen.text(p, label) != null));
        return p;
    }

    private static List<String> labels(View root) {
        List<String> labels = new ArrayList<>();
        // Kept in view order, so index 0 is the first entry of the page.
        for (TextView t : Screen.all(root, TextView.class)) labels.add(t.getText().toString());
        return labels;
    }

    private static void openSettings(HomeActivity a) {
        for (TextView t : Screen.all(Screen.find(Screen.root(a), HeaderBar.class), TextView.class))
            if (t.getText().toString().matches("\\d{2}:\\d{2}")) t.performLongClick();
        Screen.idle(300);
    }

    /** The last started activity, draining the queue; null if none. */
    private Intent started() {
        Intent i = null;
        // Drains every queued start, so the next call sees only new ones.
        for (Intent n; (n = sa.getNextStartedActivity()) != null; ) i = n;
        return i;
    }

    /** Makes local time h:30:00 now (the app reads the wall clock through Calendar). */
    private static void clock(int h) {
        // Milliseconds since midnight UTC now; for h 9 with 3 h gone the offset is 32,400,000 +
        // 1,800,000 − 10,800,000 = 6.5 h, so local time reads 09:30 now and then moves on with the
        // real clock.
        long ms = new java.util.Date().getTime() % 86_400_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (h * 3_600_000L + 1_800_000L - ms), "T"));
    }

    private static void amap(int state) {
        Screen.app().sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND")
                .putExtra("KEY_TYPE", 10019).putExtra("EXTRA_STATE", state));
        // 600 ms lets the layout change from the state broadcast settle.
        Screen.idle(600);
    }

    // ---- jobs ----

    /** H3 */
    @Test public void hidingTheSystemDockBacksUpPolicyAndTurningItOffRestores() {
        // This earlier policy becomes the backup once hiding is applied.
        Settings.Global.putString(cr, "policy_control", "immersive.status=*");
        HomeActivity a = Screen.start(1, true);
        openSettings(a);
        tap(Screen.text(Screen.root(a), "关"));
        tap(last(Screen.root(a), "应用"));
        // Hiding replaces the whole policy with the navigation rule instead of adding to the
        // status rule.
        assertEquals("immersive.navigation=*", Settings.Global.getString(cr, "policy_control"));
        assertEquals("immersive.status=*", Prefs.get(app, "policy_control_backup", null));
        assertTrue(Prefs.getBool(app, "hide_sys_dock_global", false));
        openSettings(a);
        // Turning the dock back on restores the backup and deletes its key.
        tap(last(Screen.root(a), "开"));
        tap(last(Screen.root(a), "应用"));
        assertEquals("immersive.status=*", Settings.Global.getString(cr, "policy_control"));
        assertNull(Prefs.get(app, "policy_control_backup", null));
    }

    /** H4 */
    @Test public void sideDockShowsClimateAndOpensAndClosesTheAppsPage() {
        HomeActivity a = Screen.start(1, true);
        SideDock d = Screen.find(Screen.root(a), SideDock.class);
        for (String s : new String[]{"车辆", "语音", "应用", "主页"}) assertNotNull(s, Screen.text(d, s));
        // Demo vehicle data makes the side dock show 17.0°.
        VehicleData.get().demo();
        Screen.idle(100);
        assertNotNull(Screen.text(d, "17.0°"));
        tap(Screen.text(d, "应用"));
        AppsPage p = Screen.find(Screen.root(a), AppsPage.class);
        assertTrue(p.isShown());
        tap(Screen.text(d, "主页"));
        assertFalse(p.isShown());
    }

    /** H5 */
    @Test public void appDockTileOpensItsAppOrToasts() {
        Screen.install("com.tencent.qqmusiccar", "QQ音乐");
        // With activity checking on, a start with no matching activity fails, which is what makes
        // CarLink toast.
        sa.checkActivities(true);
        HomeActivity a = Screen.start(1, false);
        AppDock dock = Screen.find(Screen.root(a), AppDock.class);
        // Drops the starts made while launching the screen.
        started();
        tap(Screen.text(dock, "QQ音乐"));
        assertEquals("com.tencent.qqmusiccar", started().getComponent().getPackageName());
        // CarLink is not installed, so nothing starts and 未找到「CarLink」 shows.
        tap(Screen.text(dock, "CarLink"));
        assertNull(started());
        assertNotNull(Screen.text(Screen.root(a), "未找到「CarLink」"));
    }

    /** H6 */
    @Test public void appsPageListsLauncherAppsAndBackToCarLetsTheStockLauncherStay() throws Exception {
        Screen.install("com.tencent.qqmusiccar", "QQ音乐");
        Screen.install(STOCK, "Launcher3");
        Screen.install("com.x.gallery", "图库");
        AppsPage p = appsPage("图库");
        List<String> labels = labels(p);
        // 回车机 leads the list, while the stock launcher and the app itself are left out.
        assertEquals("回车机", labels.get(0));
        assertTrue(labels.contains("QQ音乐"));
        assertFalse(labels.contains("Launcher3"));
        assertFalse(labels.contains("CoolHome"));
        started();
        tap(Screen.text(p, "图库"));
        assertEquals("com.x.gallery", started().getComponent().getPackageName());
        HomeGuardService g = Robolectric.buildService(HomeGuardService.class).create().get();
        tap(Screen.text(p, "回车机"));
        assertEquals(STOCK, started().getComponent().getPackageName());
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(STOCK);
        e.setClassName(STOCK + ".Launcher");
        // Tapping 回车机 allowed the stock launcher, so the guard starts nothing when its window
        // appears.
        g.onAccessibilityEvent(e);
        assertNull(started());
    }

    /** The head unit's adapter reports its link state, which Robolectric's adapter leaves at 0. */
    @Implements(BluetoothAdapter.class)
    public static class LinkedAdapter extends ShadowBluetoothAdapter {
        /**
         * Reports the link state from the A2DP state the test sets.
         */
        @Implementation protected int getConnectionState() { return getProfileConnectionState(BluetoothProfile.A2DP); }
    }

    /** H7 */
    @Config(shadows = LinkedAdapter.class)
    @Test public void headerShowsClockDateInsideTemperatureAndLinks() {
        // Wi-Fi and A2DP both connected make both header icons fully opaque before the changes
        // below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP,
                BluetoothProfile.STATE_CONNECTED);
        // Fixes the clock text the header must show to 09:30.
        clock(9);
        HomeActivity a = Screen.start(1, false);
        HeaderBar h = Screen.find(Screen.root(a), HeaderBar.class);
        Calendar c = Calendar.getInstance();
        assertNotNull(Screen.text(h, "09:30"));
        String[] week = {"日", "一", "二", "三", "四", "五", "六"};
        // Month without padding, day, then 周 and the weekday character; DAY_OF_WEEK runs from 1
        // for Sunday, hence the minus one.
        assertNotNull(Screen.text(h, (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH)
                + "日 周" + week[c.get(Calendar.DAY_OF_WEEK) - 1]));
        VehicleData.get().demo();
        Screen.idle(100);
        assertNotNull(Screen.text(h, "车内 28.0°C"));
        List<ImageView> icons = Screen.all(h, ImageView.class);
        // Icon 0 follows Bluetooth and icon 1 the network; a dropped link fades to 0.35.
        assertEquals(1f, icons.get(0).getAlpha(), 0.01f);
        assertEquals(1f, icons.get(1).getAlpha(), 0.01f);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle(100);
        assertEquals(1f, icons.get(0).getAlpha(), 0.01f);
        assertEquals(0.35f, icons.get(1).getAlpha(), 0.01f);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP,
                BluetoothProfile.STATE_DISCONNECTED);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        Screen.idle(100);
        assertEquals(0.35f, icons.get(0).getAlpha(), 0.01f);
    }

    /** H8 */
    @Test public void navigationNarrowsMusicGrowsMapAndFadesTheRest() {
        HomeActivity a = Screen.start(1, false);
        View root = Screen.root(a);
        MusicCard m = Screen.find(root, MusicCard.class);
        MapPane map = Screen.find(root, MapPane.class);
        int mapW = map.getWidth();
        assertEquals(Ui.px(520), m.getWidth());
        // State 8 narrows music by 50 dp, widens the map by more than 300 dp and hides header,
        // vehicle card and dock.
        amap(8);
        assertEquals(Ui.px(470), m.getWidth());
        assertTrue(map.getWidth() > mapW + Ui.px(300));
        assertEquals(View.GONE, Screen.find(root, HeaderBar.class).getVisibility());
        assertEquals(View.GONE, Screen.find(root, VehicleCard.class).getVisibility());
        assertEquals(View.GONE, Screen.find(root, AppDock.class).getVisibility());
        // State 9 restores both widths and shows all three again.
        amap(9);
        assertEquals(Ui.px(520), m.getWidth());
        assertEquals(mapW, map.getWidth());
        assertTrue(Screen.find(root, HeaderBar.class).isShown());
        assertTrue(Screen.find(root, VehicleCard.class).isShown());
        assertTrue(Screen.find(root, AppDock.class).isShown());
    }

    /** H12 */
    @Test public void brightnessAndDimmingFollowTheTimeOfDay() {
        clock(12);
        HomeActivity a = Screen.start(1, false);
        // At noon both the window brightness and the card dimming are 0.72.
        assertEquals(0.72f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.72f, Theme.DIM, 0.001f);
        clock(23);
        // At 23:30, 61 s of looper time is enough for the screen to apply the night value of 1.
        Screen.idle(61_000);
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(1f, Theme.DIM, 0.001f);
        // The scenic desktop, style 2, uses 0.52 at night and a last-child overlay at 0.48 alpha.
        HomeActivity s = Screen.start(2, false);
        assertEquals(0.52f, s.getWindow().getAttributes().screenBrightness, 0.001f);
        ScenicDesktop sd = Screen.find(Screen.root(s), ScenicDesktop.class);
        assertEquals(0.48f, sd.getChildAt(sd.getChildCount() - 1).getAlpha(), 0.001f);   // 夜间遮罩
    }

    // ---- rules ----

    /** H3: the backup is taken once; the app's own policy backs up as empty and restores by
     *  clearing the key; a policy the app never set stays. */
    @Test public void policyBackupIsTakenOnceAndOnlyTheAppsOwnHidingIsUndone() {
        Prefs.putBool(app, "hide_sys_dock_global", true);
        Settings.Global.putString(cr, "policy_control", "immersive.navigation=*");
        Screen.start(1, true);
        // The dock was hidden by the app and the policy is already its own rule, so the backup is
        // stored as an empty string.
        assertEquals("", Prefs.get(app, "policy_control_backup", null));
        Settings.Global.putString(cr, "policy_control", "immersive.status=*");
        Screen.start(1, true);
        // A second start with a different policy keeps the first backup and writes the navigation
        // rule again.
        assertEquals("", Prefs.get(app, "policy_control_backup", null));
        assertEquals("immersive.navigation=*", Settings.Global.getString(cr, "policy_control"));
        Screen.start(1, false);
        // Starting without hiding restores the empty backup by deleting the key, then deletes the
        // backup too.
        assertNull(Settings.Global.getString(cr, "policy_control"));
        assertNull(Prefs.get(app, "policy_control_backup", null));
        Settings.Global.putString(cr, "policy_control", "immersive.full=*");
        Screen.start(1, false);
        // A policy the app never wrote survives a start with hiding off.
        assertEquals("immersive.full=*", Settings.Global.getString(cr, "policy_control"));
    }

    /**
     * Registers an activity, plus a default-category filter for the action when it is non-null, so
     * implicit intents resolve to it.
     */
    private static void activity(ComponentName cn, String action) {
        shadowOf(Screen.app().getPackageManager()).addActivityIfNotPresent(cn);
        if (action == null) return;
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Screen.app().getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /** CarApps: component, then packages in order, then the fallback action; else a toast.
     *  回车机 is allowed even when it fails; a map app is no voice assistant. */
    @Test public void carAppsFallBackInOrderAndToastWhenNothingOpens() {
        // Activity checking makes unresolved intents fail, so each fallback step can be seen.
        sa.checkActivities(true);
        HomeActivity a = Screen.start(1, true);
        View root = Screen.root(a);
        SideDock d = Screen.find(root, SideDock.class);
        AppDock dock = Screen.find(root, AppDock.class);
        started();
        // With no climate app installed, the climate tile showing -- toasts 未找到「空调」.
        tap(Screen.text(d, "--"));
        assertNotNull(Screen.text(root, "未找到「空调」"));
        Screen.install("com.android.car.hvac", "空调");
        Screen.install("com.jallatec.hvac.plugin", "空调");
        tap(Screen.text(d, "--"));
        // With both climate packages installed the plugin opens, so it comes before
        // com.android.car.hvac.
        assertEquals("com.jallatec.hvac.plugin", started().getComponent().getPackageName());
        activity(new ComponentName("com.android.settings", "com.android.settings.Settings"), Settings.ACTION_SETTINGS);
        tap(Screen.text(d, "车辆"));
        // With no car component the vehicle tile falls back to the settings action.
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        ComponentName car = new ComponentName("jallatec.settings", "jallatec.settings.setting.CarSettingActivity");
        activity(car, Settings.ACTION_BLUETOOTH_SETTINGS);
        tap(Screen.text(dock, "蓝牙"));
        Intent bt = started();
        assertEquals(car, bt.getComponent());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bt.getAction());
        // The car settings component is used with the Bluetooth action and the clear-task flag.
        assertTrue((bt.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        tap(Screen.text(dock, "回车机"));
        assertNotNull(Screen.text(root, "未找到「回车机」"));
        // 回车机 toasts yet still allows the stock launcher in the guard.
        assertTrue(HomeGuardService.allowActive());
        activity(new ComponentName("com.autonavi.amapauto", "com.autonavi.amapauto.Voice"), Intent.ACTION_VOICE_COMMAND);
        tap(Screen.text(d, "语音"));
        // An Amap activity answering the voice action is passed over, so the voice tile toasts.
        assertNull(started());
        assertNotNull(Screen.text(root, "未找到语音助手"));
    }

    /** AppsPage: after 回车机, labels in pinyin order; a whitelisted app without a launcher entry joins. */
    @Test public void appsPageSortsByPinyinAndAddsWhitelistedApps() throws Exception {
        Screen.install("com.x.zhong", "中国移动");
        Screen.install("com.x.ai", "爱奇艺");
        activity(new ComponentName("com.android.documentsui", "com.android.documentsui.LauncherActivity"), null);
        List<String> labels = labels(appsPage("爱奇艺"));
        // 爱 (ai) comes before 中 (zhong) by pinyin although its code point is higher.
        assertTrue(labels.indexOf("爱奇艺") < labels.indexOf("中国移动"));
        // documentsui has no launcher filter and is listed by its package name.
        assertTrue(labels.contains("com.android.documentsui"));
    }

    /** H12: the dawn and dusk ramps of the card dimming and the scenic brightness. */
    @Test public void dimmingAndBrightnessRampAtDawnAndDusk() {
        // Each row holds the hour, then the expected card dimming and scenic brightness at half
        // past; the 06:30 and 18:30 dimming lies between the day 0.72 and the night 1.
        float[][] at = {{6, 0.79f, 0.88f}, {18, 0.825f, 0.81f}, {21, 1f, 0.57f}};
        for (float[] x : at) {
            clock((int) x[0]);
            assertEquals(x[1], Theme.dimForNow(), 0.001f);
            assertEquals(x[2], ScenicDesktop.brightnessForNow(), 0.001f);
        }
    }
}
