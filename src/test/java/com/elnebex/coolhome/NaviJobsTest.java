/*
 * Robolectric tests of the map pane, the idle place cards and the navigation overlay. In setUp an
 * LbsService and a MapRenderService object are bound; tests push events through LbsService and
 * read back the calls and state each one records. Guidance can also come as broadcasts, sent
 * through amap(), which idles the main looper so the receiver has run when it returns. Helpers
 * hand the pane's SurfaceView a surface, collect the text a view draws, find views by content
 * description or shown text, and serve map tiles from the local web server.
 */
package com.elnebex.coolhome;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.baidu.naviauto.LbsService;
import com.baidu.naviauto.MapRenderService;
import com.elnebex.coolhome.navi.LaneStripView;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;
import com.jallatec.sdk.openapi.EASFrameworkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** N1–N7: navigation and map jobs, with the Baidu map app's services and Amap's broadcasts as inputs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class NaviJobsTest {
    /**
     * Event name under which the LBS service pushes the home and company forecast.
     */
    static final String FORECAST = "add_on_home_and_company_forecast_listener";
    LbsService lbs;
    MapRenderService render;
    EASFrameworkService eas;

    @Before public void setUp() throws Exception {
        AppStatics.reset();
        eas = Screen.bindEas();
        // Constructed with null and bound before the activity starts, so the app connects to this
        // instance.
        lbs = LbsService.bind(Screen.app(), new LbsService(null));
        render = MapRenderService.bind(Screen.app(), new MapRenderService());
    }

    /** Waits until the app listens to the LBS service's events. */
    static void listening(LbsService lbs) throws InterruptedException {
        // n3 and n4 wait on this before pushing events.
        assertTrue(Screen.await(() -> lbs.registered.size() == 9));
    }

    /** Plays the window system: hands the pane's SurfaceView a w×h surface. */
    static void giveSurface(MapPane pane, int w, int h) {
        SurfaceView sv = Screen.find(pane, SurfaceView.class);
        // The surface wraps a SurfaceTexture, so nothing is shown; only the size passed to
        // surfaceChanged matters.
        Surface s = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? s : null);
        // The list is copied so a callback that adds or removes callbacks while running does not
        // break the loop; created then changed is the order the system calls them in.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
    }

    /** The texts a view draws (as the screen would show them), joined by '|'. */
    static String drawn(View v) {
        Canvas c = new Canvas();
        v.draw(c);
        StringBuilder b = new StringBuilder();
        // The shadow canvas records each drawText call; each text is followed by '|' so a contains
        // check can match one whole text.
        for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) b.append(shadowOf(c).getDrawnTextEvent(i).text).append('|');
        return b.toString();
    }

    static View byDesc(View root, String desc) {
        // String.valueOf turns a missing description into "null", so views without one never
        // match.
        for (View v : Screen.all(root, View.class)) if (desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    /** Taps the clickable view that holds the shown text s. */
    static void tap(View root, String s) {
        View v = Screen.text(root, s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static void amap(int type, Object... extras) {
        Intent i = new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", type);
        // extras come as name, value pairs: Integer values go in as int extras and any other value
        // is cast to String.
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (Integer) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        Screen.app().sendBroadcast(i);
        // Idling the main looper runs the receiver before the method returns, so the next line
        // sees the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent lastBroadcast() {
        List<Intent> l = shadowOf(Screen.app()).getBroadcastIntents();
        // The newest broadcast the app sent, used to check what ending navigation sent out.
        return l.get(l.size() - 1);
    }

    @Test public void n1BaiduMapDrawsIntoThePaneAndTakesTouch() throws Exception {
        HomeActivity a = Screen.start(1, false);
        MapPane pane = Screen.find(Screen.root(a), MapPane.class);
        StaticMapView still = Screen.find(pane, StaticMapView.class);
        // Until a surface exists, the still view shows its connecting text.
        assertTrue(drawn(still).contains("正在连接百度地图…"));
        // An 800 by 560 surface must give a render instance 800 wide that drew one frame, hide the
        // still view and start at level 18.5, view mode 0, following.
        giveSurface(pane, 800, 560);
        Screen.idle(400);
        MapRenderService.MapInstance m = render.last();
        assertEquals(800, m.width);
        assertEquals(1, m.frames);
        assertEquals(View.GONE, still.getVisibility());
        assertEquals(18.5f, m.level, 0.01f);
        assertEquals(0, m.viewMode);
        assertTrue(m.following);
        SurfaceView sv = Screen.find(pane, SurfaceView.class);
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        // Both touch events reach the render instance, through a queue that the await polls.
        assertTrue(Screen.await(() -> m.touches.size() == 2));
        byDesc(pane, "打开地图全屏").performClick();
        // With the map app not installed, the fullscreen button only toasts; after install it
        // starts the installed component.
        assertEquals("未安装百度地图", ShadowToast.getTextOfLatestToast());
        android.content.ComponentName baidu = Screen.install("com.baidu.naviauto", "百度地图");
        byDesc(pane, "打开地图全屏").performClick();
        assertEquals(baidu, shadowOf(a).getNextStartedActivity().getComponent());
    }

    /** A tile server for the autonavi hosts: a PNG per tile, as the one local web server answers it. */
    static void tiles() throws Exception {
        web.WebStandIn.start();
        web.WebStandIn.reset();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 256 by 256 image, the usual tile size, encoded once and returned for every tile
        // request.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(256, 256, 1), "png", png);
        // The route matches any host ending in ".autonavi.com", so all four wprd hosts are
        // answered.
        web.WebStandIn.route(".autonavi.com", q -> web.WebStandIn.Reply.bytes("image/png", png.toByteArray()));
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current wall time so the fix is recent when the app reads it.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The tile cache directory; listFiles gives null if it was never made.
     */
    static File[] cached() { return new File(Screen.app().getCacheDir(), "amaptiles").listFiles(); }

    @Test public void n2StaticMapShowsCachedTilesAroundTheFix() throws Exception {
        tiles();
        HomeActivity a = Screen.start(1, false);
        StaticMapView still = Screen.find(Screen.root(a), StaticMapView.class);
        shadowOf((LocationManager) a.getSystemService(LocationManager.class)).simulateLocation(fix(31.2304, 121.4737));
        assertTrue(Screen.await(() -> NaviRulesTest.asked() > 0));
        NaviRulesTest.fetched();
        // Every tile asked for must end up as one cached file.
        assertEquals(NaviRulesTest.asked(), cached().length);
        assertTrue(drawn(still).contains("© 高德地图"));
        // Every request goes to one of hosts wprd01 to wprd04, with style 7 and zoom 16.
        for (String r : web.WebStandIn.requests()) assertTrue(r, r.matches("wprd0[1-4]\\.is\\.autonavi\\.com/appmaptile\\?.*&style=7&x=\\d+&y=\\d+&z=16"));
    }

    @Test public void n3IdleCardsShowPlacesAndStartNavigation() throws Exception {
        lbs.places[0] = "{\"name\":\"滨江花园\",\"address\":\"江南大道 1 号\"}";
        HomeActivity a = Screen.start(1, false);
        View root = Screen.root(a);
        listening(lbs);
        // 1500 s of forecast shows as 25 minutes, and the 300 m jam adds the slow-traffic text.
        lbs.push(FORECAST, "{\"mRouteForecastType\":0,\"mTotalDurationSeconds\":1500,\"mTrafficJamDistanceMeters\":300}");
        assertTrue(Screen.await(() -> Screen.text(root, "滨江花园") != null && Screen.text(root, "部分缓行") != null));
        assertNotNull(Screen.text(root, "25"));
        // The company card has no place, so it shows "未设置".
        assertNotNull(Screen.text(root, "未设置"));
        tap(root, "回家");
        assertTrue(Screen.await(() -> Screen.text(root, "开始导航：回家") != null));
        // Tapping the home card asks the LBS service to start navigating with argument 0, and the
        // overlay then shows its end button.
        assertTrue(lbs.calls.contains("start_navi_to_homeorcompany(0)"));
        assertTrue(Screen.await(() -> byDesc(root, "结束导航").isShown()));

    }

    @Test public void n4BaiduGuidanceFillsTheCard() throws Exception {
        lbs.lightText = "前方 3 个红绿灯";
        lbs.roadText = "前方道路缓行";
        HomeActivity a = Screen.start(1, false);
        View root = Screen.root(a);
        listening(lbs);
        lbs.setNavigating(true);
        // Two turns: 350 m to the first, onto the named road, then 1500 m, shown as "随后 1.5公里".
        lbs.push("add_on_turn_info_change_listener", "[{\"turnKind\":3,\"remainDistance\":350,\"nextRoadName\":\"滨江大道\"},{\"turnKind\":5,\"remainDistance\":1500}]");
        // 12600 m remaining is shown rounded to 13 km.
        lbs.push("add_on_remain_info_change_listener", "{\"remainDistance\":12600,\"remainTime\":1500}");
        lbs.push("add_on_lane_info_change_listener", "{\"laneInfo\":{\"itemList\":[{\"directionList\":[{\"direction\":2,\"validType\":2}]},"
                + "{\"directionList\":[{\"direction\":1},{\"direction\":3}]}]}}");
        lbs.push("add_on_speed_change_listener", "{\"speed\":72}");
        lbs.push("add_on_speed_limit_change_listener", "{\"speedLimit\":60}");
        // A camera 200 m ahead with limit 60 gives the camera line.
        lbs.push("add_on_forward_camera_info_change_listener", "[{\"type\":1,\"remainDistance\":200,\"speedLimit\":60}]");
        NaviOverlay card = Screen.find(root, NaviOverlay.class);
        assertTrue(Screen.await(() -> Screen.text(card, "前方道路缓行") != null && Screen.text(card, "3") != null));
        for (String t : new String[]{"350", "米", "滨江大道", "随后 1.5公里", "剩余 13 公里", "72", "60", "200米后有测速抓拍"})
            assertNotNull(t, Screen.text(card, t));
        // Speed 72 is above the limit 60, so it is drawn red.
        assertEquals(Theme.RED, Screen.text(card, "72").getCurrentTextColor());
        LaneStripView lanes = Screen.find(root, LaneStripView.class);
        assertTrue(lanes.isShown());
        // Two lanes of 40 dp plus 6 dp: Ui.px(86).
        assertEquals(Ui.px(2 * 40 + 6), lanes.getWidth());
        Canvas c = new Canvas();
        lanes.draw(c);
        int[] colours = {Theme.ACC, Theme.ACC, Theme.SUB, Theme.SUB, Theme.SUB, Theme.SUB};
        // The strip draws six paths in order, the first two in the accent colour and the other
        // four in the sub colour.
        assertEquals(6, shadowOf(c).getPathPaintHistoryCount());
        for (int i = 0; i < 6; i++) assertEquals(colours[i], shadowOf(c).getDrawnPathPaint(i).getColor());
    }

    @Test public void n5AmapBroadcastsDriveTheCardUntilItEnds() throws Exception {
        HomeActivity a = Screen.start(1, false);
        View root = Screen.find(Screen.root(a), NaviOverlay.class);
        // Type 10001 carries guidance: 5300 m shows as 5.3 km, 900 s as 15 minutes, and the
        // arrival text comes from Fmt.arrival(900).
        amap(10001, "ROUTE_REMAIN_DIS", 5300, "ROUTE_REMAIN_TIME", 900, "SEG_REMAIN_DIS", 450, "NEW_ICON", 2,
                "NEXT_ROAD_NAME", "中山路", "CUR_SPEED", 52, "LIMITED_SPEED", 60, "routeRemainTrafficLightNum", 4);
        // The first traffic segment, status 1 and 800 m, gives the congestion line; the second has
        // no distance.
        amap(13011, "EXTRA_TMC_SEGMENT", "{\"tmc_info\":[{\"tmc_status\":1,\"tmc_segment_distance\":800},{\"tmc_status\":3}]}");
        Screen.idle(300);
        for (String t : new String[]{"450", "中山路", "剩余 5.3 公里", "15 分钟 · " + com.elnebex.coolhome.util.Fmt.arrival(900) + " 到达",
                "52", "60", "4", "前方 800 米拥堵"})
            assertNotNull(t, Screen.text(root, t));
        // The voice button stays hidden while guidance comes from broadcasts.
        assertFalse(byDesc(root, "导航播报").isShown());
        // Type 10019 with state 9 ends guidance, so the road name goes and the idle home card
        // returns.
        amap(10019, "EXTRA_STATE", 9);
        Screen.idle(300);
        assertNull(Screen.text(root, "中山路"));
        assertNotNull(Screen.text(root, "回家"));
    }

    @Test public void n6EndAndVoiceReachTheMapApps() throws Exception {
        // Navigation is already on when the activity starts, so the overlay opens straight in
        // guidance.
        lbs.navigating = true;
        HomeActivity a = Screen.start(1, false);
        View root = Screen.root(a);
        assertTrue(Screen.await(() -> byDesc(root, "结束导航").isShown()));
        byDesc(root, "导航播报").performClick();
        assertTrue(Screen.await(() -> Screen.text(root, "导航播报已静音") != null));
        // The voice button turns the LBS service's tts off.
        assertFalse(lbs.tts);
        byDesc(root, "结束导航").performClick();
        assertTrue(Screen.await(() -> Screen.text(root, "已结束导航") != null && Screen.text(root, "回家") != null));
        assertFalse(lbs.navigating);

        // A 10001 broadcast makes the broadcast source active, so ending now goes to that app
        // rather than the LBS service.
        amap(10001, "ROUTE_REMAIN_DIS", 900, "SEG_REMAIN_DIS", 100);
        Screen.idle(300);
        byDesc(root, "结束导航").performClick();
        assertEquals("AUTONAVI_STANDARD_BROADCAST_RECV", lastBroadcast().getAction());
        assertEquals(10010, lastBroadcast().getIntExtra("KEY_TYPE", 0));
        // Ending sends a RECV broadcast of type 10010 to that app's package only.
        assertEquals("com.autonavi.amapauto", lastBroadcast().getPackage());
    }

    @Test public void n7DefaultMapAlreadyRightIsLeftAlone() throws Exception {
        // The map default is already the value style 1 sets.
        eas.defaults.put("map", "baidumap");
        Screen.start(1, false);
        assertTrue(Screen.await(() -> eas.calls.contains("getDefaultApp")));
        // After the app has read the default, 500 ms more gives any late set call time to show up
        // before the check.
        Screen.idle(500);
        assertFalse(eas.calls.contains("setDefaultApp"));
        assertEquals("baidumap", eas.defaults.get("map"));
    }
}
