/*
 * Tests the home screens started through Screen.start: the vehicle card, the scenic desktop, the
 * volume capsule, the weather line and night dimming. Vehicle values come from Cars tables and log
 * lines, and HTTP replies come from WebStandIn routes. The tests read back shown texts and
 * colours, sent broadcasts, started activities and the music stream volume. ScenicWeather.load is
 * also driven directly against its preference cache, whose value has the form "text|epoch millis".
 * The brightness test changes the default time zone and restores it afterwards.
 */
package com.elnebex.coolhome;

import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnebex.coolhome.util.Prefs;
import com.elnebex.coolhome.util.Theme;
import com.jallatec.xui.adaptapi.car.Car;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import web.WebStandIn;

import static com.elnebex.coolhome.Cars.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** V2 vehicle card, V3 scenic screen, V5 volume capsule, V6 weather, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class VehicleScreenTest {
    /**
     * Preference key of the weather cache; as the tests write it, the value is shown text, "|",
     * then the time in milliseconds.
     */
    private static final String WEATHER = "scenic_weather_zh";

    @Before public void setUp() throws Exception {
        Cars.reset();
        WebStandIn.start();
        // Clears routes and recorded requests so the request count in weatherTextRulesAndCacheAges
        // starts from zero.
        WebStandIn.reset();
    }

    @After public void tearDown() throws Exception { Cars.clean(); }

    @Test public void vehicleCardShowsReadingsWarningsChipsAndGreysStaleValues() throws Exception {
        Car.SENSOR.put(RANGE, 452f);
        Car.SENSOR.put(FUEL, 25500f);
        Car.INFO.put(TANK, 50f);
        Cars.log(0, "TBox tyreStatusDriver=184 tyrePreWarningDriver=1 tyreStatusPassenger=200 "
                + "aveFuelConsumption=740 avgSpeed=25 voltage=135 doorLockStatusDriver=0 "
                + "winStatusDriver=1 electricParkBrakeStatus=1");
        // The odometer line is 20 minutes old, so its 60421 km is shown in Theme.SUB as stale
        // while the car's 452 km stays in Theme.TEXT.
        Cars.log(20 * 60000, "TBox odometer=604212");
        View card = Screen.find(Screen.root(Screen.start(1, false)), VehicleCard.class);
        // Waits for both the car range and the log-fed tyre value, since they arrive by different
        // paths.
        assertTrue(Screen.await(() -> Screen.text(card, "452 km") != null && Screen.text(card, "2.5 bar") != null));
        // The driver tyre carries a pre-warning flag and turns red; the passenger tyre has no flag
        // and keeps the normal colour.
        assertEquals(Theme.RED, Screen.text(card, "2.5 bar").getCurrentTextColor());
        assertEquals(Theme.TEXT, Screen.text(card, "2.7 bar").getCurrentTextColor());
        assertNotNull(Screen.text(card, "胎压异常"));
        for (String s : new String[]{"7.4L", "25 km/h", "13.5V", "车门已锁", "车窗未关", "手刹已拉起"})
            assertNotNull(s, Screen.text(card, s));
        assertEquals(Theme.TEXT, Screen.text(card, "452 km").getCurrentTextColor());
        assertEquals("stale", Theme.SUB, Screen.text(card, "60421 km").getCurrentTextColor());
        View ring = null;
        // Finds the fuel ring by simple class name and reads its private pct by reflection; 25500
        // against 50 L gives 51.
        for (View v : Screen.all(card, View.class)) if (v.getClass().getSimpleName().equals("FuelRing")) ring = v;
        Field pct = ring.getClass().getDeclaredField("pct");
        pct.setAccessible(true);
        assertEquals(51f, pct.getFloat(ring), 0.01);
    }

    @Test public void scenicScreenShowsClockRangeChipsDockAndNightDim() throws Exception {
        Car.SENSOR.put(RANGE, 452f);
        HomeActivity a = Screen.start(2, false);
        View root = Screen.root(a);
        assertTrue(Screen.await(() -> Screen.text(root, "452") != null));
        assertNotNull(Screen.text(root, "续航 452 km"));
        assertNotNull(Screen.text(root, "车辆状态正常"));
        assertNotNull(Screen.text(root, "回家"));
        ((View) Screen.text(root, "去公司").getParent()).performClick();
        // The navigation request is the most recent broadcast, so the last entry is taken.
        Intent go = shadowOf(Screen.app()).getBroadcastIntents().get(shadowOf(Screen.app()).getBroadcastIntents().size() - 1);
        assertEquals("com.autonavi.amapauto.AUTO_WIDGET_GO_COMPANY", go.getAction());
        assertEquals("com.autonavi.amapauto", go.getPackage());
        // Accepts the current minute or the one before, since the clock may tick between drawing
        // and this check.
        assertTrue(Screen.text(root, hm(0)) != null || Screen.text(root, hm(-1)) != null);

        Cars.desc(root, "全部应用").performClick();
        AppsPage page = Screen.find(root, AppsPage.class);
        assertTrue(page.isShown());
        // Back closes the apps page and leaves the activity running.
        a.onBackPressed();
        assertFalse(page.isShown());
        assertFalse(a.isFinishing());
        Cars.desc(root, "车辆").performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        ViewGroup scenic = Screen.find(root, ScenicDesktop.class);
        // Child 3 is the dim layer; its alpha is 1 minus brightness, so a brightness of 0.57 gives
        // 0.43.
        View dim = scenic.getChildAt(3);
        assertEquals(1f - ScenicDesktop.brightnessForNow(), dim.getAlpha(), 0.001);
    }

    /** The clock text for now plus the given minutes. */
    private static String hm(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test public void staleRangeIsHiddenOnTheScenicScreenAfterFiveMinutesButNotOnTheCard() throws Exception {
        // The range line is 6 minutes old, past the five-minute limit; the fresh tyre warning
        // shows the log has been read.
        Cars.log(6 * 60000, "TBox distanceToEmpty=452");
        Cars.log(0, "TBox tyrePreWarningDriver=1");
        View root = Screen.root(Screen.start(2, false));
        assertTrue(Screen.await(() -> Cars.val("warnFL") != null));
        // Lets the scenic screen refresh before its range is checked for "--".
        Screen.idle(500);
        assertNotNull(Screen.text(root, "续航 -- km"));
        assertNotNull(Screen.text(root, "--"));
        assertNull("status row hidden", Screen.text(root, "胎压异常"));
        // The vehicle card still shows the same 6-minute-old range in the normal colour.
        View card = Screen.find(Screen.root(Screen.start(1, false)), VehicleCard.class);
        assertTrue(Screen.await(() -> Screen.text(card, "452 km") != null));
        assertEquals(Theme.TEXT, Screen.text(card, "452 km").getCurrentTextColor());
    }

    private static AudioManager audio() { return Screen.app().getSystemService(AudioManager.class); }

    @Test public void volumeCapsuleShowsAndStepsTheMusicVolumeAndMutes() throws Exception {
        // Starts at 5: up gives 6, two downs give 4, mute gives 0 and unmute returns to 4.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View root = Screen.root(Screen.start(2, false));
        View up = Cars.desc(root, "音量加");
        TextView value = Cars.beside(up);
        assertEquals("5", value.getText().toString());
        up.performClick();
        assertEquals("6", value.getText().toString());
        Cars.desc(root, "音量减").performClick();
        Cars.desc(root, "音量减").performClick();
        assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        Cars.desc(root, "静音").performClick();
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0", value.getText().toString());
        Cars.desc(root, "静音").performClick();
        assertEquals("4", value.getText().toString());
    }

    @Test public void unmuteRestoresTheLastAudibleVolumeAndOutsideChangesShow() throws Exception {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        View root = Screen.root(Screen.start(2, false));
        View down = Cars.desc(root, "音量减");
        TextView value = Cars.beside(down);
        down.performClick();                       // 2, remembered
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // Sends the system volume broadcast so the capsule picks up a change made outside it.
        Screen.app().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Screen.idle(100);
        assertEquals("1", value.getText().toString());
        down.performClick();                       // 0: not remembered
        assertEquals("0", value.getText().toString());
        Cars.desc(root, "静音").performClick();     // at 0 it unmutes
        assertEquals(2, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("2", value.getText().toString());
    }

    @Test public void weatherFromWttrShowsInChineseUnderTheClockAndIsCached() throws Exception {
        // The reply has the form condition|temperature, which the screen turns into Chinese text.
        WebStandIn.route("wttr.in", q -> WebStandIn.Reply.text("Partly cloudy|+12°C"));
        View root = Screen.root(Screen.start(2, false));
        assertTrue(Screen.await(() -> Screen.text(root, "多云 · 12°C") != null));
        assertTrue(WebStandIn.requests().stream().anyMatch(r -> r.startsWith("wttr.in/?format=")));
        // The cache holds the shown text followed by "|" and a timestamp.
        assertTrue(Prefs.get(Screen.app(), WEATHER, "").startsWith("多云 · 12°C|"));
    }

    @Test public void weatherTextRulesAndCacheAges() throws Exception {
        // The cases cover a known condition being mapped to Chinese, the "+" being dropped, "°C"
        // being added when missing, and spaces being trimmed; an unknown condition such as "Sand"
        // passes through unchanged.
        String[][] cases = {{"Thundery outbreaks with light rain shower|+20°C", "雷阵雨 · 20°C"},
                {"Heavy snow|-3", "大雪 · -3°C"}, {"Overcast clouds |  +5 °C", "阴 · 5°C"},
                {"Light drizzle|+8°C", "毛毛雨 · 8°C"}, {"Sand|+30°C", "Sand · 30°C"}};
        for (String[] c : cases) {
            WebStandIn.route("wttr.in", q -> WebStandIn.Reply.text(c[0]));
            // An entry stamped at epoch 0 is too old to show, so each load fetches and delivers
            // exactly one value.
            Prefs.put(Screen.app(), WEATHER, "x|0");
            assertEquals(c[1], load(1).get(0));
        }
        WebStandIn.route("wttr.in", q -> WebStandIn.Reply.text("Unknown location|+1°C"));
        Prefs.put(Screen.app(), WEATHER, "x|0");
        // load(0) returns at once, so the test then waits on the request count and the fetching
        // flag before checking that nothing arrived.
        List<String> none = load(0);
        assertTrue(Screen.await(() -> WebStandIn.requests().size() == cases.length + 1 && !fetching()));
        assertTrue(none.isEmpty());
        // A failed lookup leaves the cached entry untouched.
        assertEquals("x|0", Prefs.get(Screen.app(), WEATHER, ""));

        WebStandIn.route("wttr.in", q -> WebStandIn.Reply.text("Clear|+9°C"));
        long now = System.currentTimeMillis();
        Prefs.put(Screen.app(), WEATHER, "晴 · 20°C|" + (now - 10 * 60000));
        List<String> fresh = load(1);             // under 30 min: shown, not fetched
        Prefs.put(Screen.app(), WEATHER, "雾 · 2°C|" + (now - 60 * 60000));
        List<String> older = load(2);             // under 3 h: shown, then fetched
        // A cache under 3 h old is delivered first and the fetched value follows, in that order.
        assertEquals(List.of("雾 · 2°C", "晴 · 9°C"), older);
        assertEquals(List.of("晴 · 20°C"), fresh);
        Prefs.put(Screen.app(), WEATHER, "雾 · 2°C|" + (now - 4 * 3600000));
        assertEquals(List.of("晴 · 9°C"), load(1));  // over 3 h: not shown
    }

    /** ScenicWeather.load, waiting until n values arrived. */
    private static List<String> load(int n) throws Exception {
        List<String> got = new ArrayList<>();
        ScenicWeather.load(Screen.app(), got::add);
        // Waits for at least n values, so an extra late value does not fail the wait.
        assertTrue(Screen.await(() -> got.size() >= n));
        return got;
    }

    private static boolean fetching() {
        try {
            // Reads the private static fetching flag, which is true while a request is in flight.
            Field f = ScenicWeather.class.getDeclaredField("fetching");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    @Test public void brightnessFollowsTheTimeOfDay() {
        TimeZone tz = TimeZone.getDefault();
        try {
            float[][] cases = {{12, 1f}, {18.5f, .81f}, {21.5f, .57f}, {2, .52f}, {6, .76f}};
            for (float[] c : cases) {
                int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
                // Picks the offset that makes local time equal the case hour, kept within
                // -720..719 minutes. For example, with 18.5 h (1110 min) and utc 600,
                // floorMod(1110 − 600 + 720, 1440) − 720 = 510, which gives GMT+08:30.
                int off = Math.floorMod(Math.round(c[0] * 60) - utc + 720, 1440) - 720;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                        off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
                assertEquals("at " + c[0], c[1], ScenicDesktop.brightnessForNow(), 0.01);
            }
        } finally {
            TimeZone.setDefault(tz);
        }
    }
}
