package com.elnebex.coolhome;

import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;

import com.baidu.naviauto.LbsService;
import com.baidu.naviauto.MapRenderService;
import com.elnebex.coolhome.amap.AmapNavi;
import com.elnebex.coolhome.baidu.BaiduMapBridge;
import com.elnebex.coolhome.baidu.BaiduNavi;
import com.elnebex.coolhome.baidu.TurnIcons;
import com.elnebex.coolhome.navi.Lane;
import com.elnebex.coolhome.navi.NaviHub;
import com.elnebex.coolhome.util.Fmt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.elnebex.coolhome.NaviJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the navigation jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class NaviRulesTest {
    LbsService lbs;

    @Before public void setUp() throws Exception {
        // Clearing app singletons comes before the bind, as in the keyed loop below, so no hub or
        // navigation state carries over from an earlier test.
        AppStatics.reset();
        // A null key gives the plain transport; lbsBridgeWorksInPlainAndAesMode repeats the bind
        // with a key.
        lbs = LbsService.bind(Screen.app(), new LbsService(null));
    }

    /** Starts both navigation sides as the home screen does and waits for the LBS service. */
    static BaiduNavi.State startNavi(LbsService lbs) throws InterruptedException {
        // The assertions after this expect starting the hub to bring up the Baidu side as well;
        // await gives up after about 5 s, which fails the test if the service never connects.
        NaviHub.get().start(Screen.app());
        listening(lbs);
        assertTrue(Screen.await(() -> BaiduNavi.get().state().connected));
        return BaiduNavi.get().state();
    }

    /**
     * Sends an Amap guide packet with the given route remaining distance and a fixed 300 m to the
     * next turn; a remaining distance of 0 is dropped, as amapBroadcastsAndWatchdog shows.
     */
    static void guide(int remain) { amap(10001, "ROUTE_REMAIN_DIS", remain, "SEG_REMAIN_DIS", 300); }

    @Test public void hubPrefersTheLaterStartAndDropsStaleAmapLights() throws Exception {
        startNavi(lbs);
        NaviHub.State s = NaviHub.get().state();
        lbs.setNavigating(true);
        guide(5000);                       // both start at the same moment: Baidu
        assertEquals(NaviHub.State.BAIDU, s.source);
        amap(60073, "trafficLightStatus", 1, "redLightCountDownSeconds", 30);
        assertEquals(1, s.light);          // lights come from Amap whatever the source
        assertEquals(30, s.lightSeconds);
        amap(10019, "EXTRA_STATE", 9);
        assertEquals(NaviHub.State.BAIDU, s.source);
        // One second of looper time makes the next Amap guide packet a later start than Baidu's,
        // which moves the source to Amap.
        Screen.idle(1000);
        guide(4000);                       // Amap started later: Amap
        assertEquals(NaviHub.State.AMAP, s.source);
        assertEquals(4000, s.remainDistance);
        assertFalse(s.ttsOpen);
        // Status 4 with a green countdown is read back as light 2, and the 10 s idle plus a guide
        // packet shows a light that old is still kept.
        amap(60073, "trafficLightStatus", 4, "greenLightLastSecond", 12);
        Screen.idle(10_000);
        guide(3000);
        assertEquals(2, s.light);
        // Another 10.5 s ages the light past the limit, so the next guide packet resets it to 0
        // with -1 seconds, where at 10 s it survived.
        Screen.idle(10_500);
        guide(2000);                       // light 20.5 s old
        assertEquals(0, s.light);
        assertEquals(-1, s.lightSeconds);
        // Ending Baidu navigation leaves Amap as the source; only Amap state 12 clears it to NONE
        // and resets navigating and remaining distance.
        lbs.setNavigating(false);
        // Runs the pending main-looper tasks so the navigation change is handled before the source
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NaviHub.State.AMAP, s.source);
        amap(10019, "EXTRA_STATE", 12);
        assertEquals(NaviHub.State.NONE, s.source);
        assertFalse(s.navigating);
        assertEquals(-1, s.remainDistance);
    }

    @Test public void baiduEventsParseTurnsLanesSpeedsAndCameras() throws Exception {
        BaiduNavi.State b = startNavi(lbs);
        lbs.setNavigating(true);
        String turn = "add_on_turn_info_change_listener", speed = "add_on_speed_change_listener",
                limit = "add_on_speed_limit_change_listener", cam = "add_on_forward_camera_info_change_listener";
        // The two-item list sets the next turn and a second one 80 m on; the single-item list that
        // follows, same kind and road, keeps the 1200 m span, sets the distance to 350 and drops
        // next2Distance to -1.
        lbs.push(turn, "[{\"turnKind\":3,\"remainDistance\":1200,\"nextRoadName\":\"A路\"},{\"turnKind\":5,\"remainDistance\":80}]");
        lbs.push(turn, "[{\"turnKind\":3,\"remainDistance\":350,\"nextRoadName\":\"A路\"}]");
        // Five lanes: direction 2 with validType 2 gives bit 1 and counts as recommended; 1 and 7
        // give bits 0 and 2, recommended through isRecommend; unknown 99 and the empty lane fall
        // back to bit 0; the set 4, 5, 6, 3 gives bits 2 to 5.
        lbs.push("add_on_lane_info_change_listener", "{\"laneInfo\":{\"itemList\":["
                + "{\"directionList\":[{\"direction\":2,\"validType\":2}]},"
                + "{\"directionList\":[{\"direction\":1},{\"direction\":7,\"isRecommend\":true}]},"
                + "{\"directionList\":[{\"direction\":99}]},{},"
                + "{\"directionList\":[{\"direction\":4},{\"direction\":5},{\"direction\":6},{\"direction\":3}]}]}}");
        // The string 45.6 rounds to 46 km/h, and the null payload after it leaves that value in
        // place.
        lbs.push(speed, "{\"data\":{\"curSpeed\":\"45.6\"}}");
        lbs.push(speed, "null");
        // A limit of 255 is read back as -1.
        lbs.push(limit, "{\"limitSpeed\":255}");
        // Of the three cameras the one at 120 m ends up current with its 250 limit stored as 0;
        // the entry with distance -1 does not win.
        lbs.push(cam, "[{\"type\":2,\"remainDistance\":300},{\"type\":1,\"remainDistance\":120,\"speedLimit\":250},{\"remainDistance\":-1}]");
        // The remain event sets only remainTime, so remainDistance stays at -1.
        lbs.push("add_on_remain_info_change_listener", "{\"remainTime\":600}");
        // Malformed JSON on the turn listener is ignored without disturbing the values set before
        // it.
        lbs.push(turn, "not json");
        // The remain event is awaited, and the checks below rely on the pushes before it having
        // been handled by then.
        assertTrue(Screen.await(() -> b.remainTime == 600));
        assertEquals(1200, b.turnSpan);    // same turn: the span only grows
        assertEquals(350, b.turnDistance);
        assertEquals(-1, b.next2Distance);
        int[] masks = new int[b.lanes.length];
        boolean[] rec = new boolean[b.lanes.length];
        for (int i = 0; i < masks.length; i++) { masks[i] = b.lanes[i].mask; rec[i] = b.lanes[i].recommended; }
        assertArrayEquals(new int[]{Lane.bit(1), Lane.bit(0) | Lane.bit(2), Lane.bit(0), Lane.bit(0),
                Lane.bit(2) | Lane.bit(3) | Lane.bit(4) | Lane.bit(5)}, masks);
        assertTrue(Arrays.equals(new boolean[]{true, true, false, false, false}, rec));
        assertEquals(46, b.speedKmh);
        assertEquals(-1, b.speedLimit);
        assertEquals(1, b.camera.type);
        assertEquals(120, b.camera.distance);
        assertEquals(0, b.camera.speedLimit);
        assertEquals(-1, b.remainDistance);

        // B路 in place of A路 with the same turnKind counts as a new turn.
        lbs.push(turn, "[{\"turnKind\":3,\"remainDistance\":800,\"nextRoadName\":\"B路\"}]");
        // The limit can also arrive nested under data as mSpeedLimit.
        lbs.push(limit, "{\"data\":{\"mSpeedLimit\":80}}");
        // An empty lane object and an empty camera list clear lanes and camera to null.
        lbs.push("add_on_lane_info_change_listener", "{}");
        lbs.push(cam, "[]");
        assertTrue(Screen.await(() -> b.speedLimit == 80));
        assertEquals(800, b.turnSpan);     // a new turn resets it
        assertNull(b.lanes);
        assertNull(b.camera);
        // Ending navigation resets turn distance and speed to -1.
        lbs.setNavigating(false);
        assertTrue(Screen.await(() -> !b.navigating));
        assertEquals(-1, b.turnDistance);
        assertEquals(-1, b.speedKmh);
    }

    @Test public void lbsBridgeWorksInPlainAndAesMode() throws Exception {
        // Runs once with a null key and once with a key, so both transports must pass the same
        // checks.
        for (String key : new String[]{null, "MDEyMzQ1Njc4OWFiY2RlZg=="}) {
            AppStatics.reset();
            lbs = LbsService.bind(Screen.app(), new LbsService(key));
            // Set before the hub starts; slot 1 holds the company address and slot 0 stays empty,
            // so home reads as unset.
            lbs.navigating = true;
            lbs.places[1] = "{\"name\":\"科技园\"}";
            BaiduNavi.State b = startNavi(lbs);
            assertTrue(Screen.await(() -> b.navigating && "科技园".equals(b.company.name)));
            assertTrue(b.company.set);
            assertFalse(b.home.set);
            lbs.push("add_on_speed_change_listener", "{\"speed\":33}");
            assertTrue(Screen.await(() -> b.speedKmh == 33));
            boolean[] done = new boolean[2];
            BaiduNavi.get().setTts(false, (ok, msg) -> { done[0] = true; done[1] = ok; });
            BaiduNavi.get().naviTo(0, (ok, msg) -> assertEquals("未设置地址", msg));
            assertTrue(Screen.await(() -> done[0]));
            assertTrue(done[1]);
            assertFalse(lbs.tts);
            assertFalse(b.ttsOpen);
            assertTrue(Screen.await(() -> lbs.calls.contains("start_navi_to_homeorcompany(0)")));
        }
    }

    @Test public void amapBroadcastsAndWatchdog() throws Exception {
        AmapNavi.get().start(Screen.app());
        AmapNavi.State s = AmapNavi.get().state();
        guide(0);
        assertFalse(s.navigating);         // no remaining distance: dropped
        amap(60073, "trafficLightStatus", 1, "redLightCountDownSeconds", 9);
        amap(13011, "EXTRA_TMC_SEGMENT", "{\"tmc_info\":[{\"tmc_status\":3}]}");
        assertEquals(0, s.light);          // ignored outside navigation
        assertEquals("", s.roadText);
        // The first full packet sets the span to 600; the second, with the same icon and road,
        // only lowers the distance to 400 and replaces the limit with 60, while the speed and time
        // it lacks keep their earlier values.
        amap(10001, "ROUTE_REMAIN_DIS", 9000, "SEG_REMAIN_DIS", 600, "NEW_ICON", 3, "NEXT_ROAD_NAME", "A路",
                "LIMITED_SPEED", 250, "CUR_SPEED", 40, "ROUTE_REMAIN_TIME", 700);
        amap(10001, "ROUTE_REMAIN_DIS", 8800, "SEG_REMAIN_DIS", 400, "NEW_ICON", 3, "NEXT_ROAD_NAME", "A路", "LIMITED_SPEED", 60);
        assertTrue(s.navigating);
        assertEquals(600, s.turnSpan);
        assertEquals(400, s.turnDistance);
        assertEquals(60, s.speedLimit);
        assertEquals(40, s.speedKmh);      // kept when missing
        assertEquals(700, s.remainTime);
        assertEquals(-1, s.lightNum);
        // First list: the status-10 entry adds nothing, and the string 700.9 counts as 700 m
        // before the status-2 segment, giving 700 m slow. Second: the jam lies 2500 m away and is
        // reported as clear road. Third: the jam starts at once, at 0 m.
        String[] tmc = {"[{\"tmc_status\":10,\"tmc_segment_distance\":500},{\"tmc_status\":1,\"tmc_segment_distance\":\"700.9\"},{\"tmc_status\":2}]",
                "[{\"tmc_status\":1,\"tmc_segment_distance\":2500},{\"tmc_status\":4}]", "[{\"tmc_status\":4}]"};
        String[] road = {"前方 700 米缓行", "前方道路畅通", "前方 0 米严重拥堵"};
        for (int i = 0; i < 3; i++) {
            amap(13011, "EXTRA_TMC_SEGMENT", "{\"tmc_info\":" + tmc[i] + "}");
            assertEquals(road[i], s.roadText);
        }
        amap(60073, "trafficLightStatus", 4, "greenLightLastSecond", 20);
        amap(60073, "trafficLightStatus", 1, "redLightCountDownSeconds", 1000);
        amap(60073, "trafficLightStatus", 2, "redLightCountDownSeconds", 5);
        // After the three broadcasts the light reads 2 with 20 s, the values the green one
        // carried; neither the 1000 s red countdown nor the later 5 s shows.
        assertEquals(2, s.light);
        assertEquals(20, s.lightSeconds);
        Screen.idle(14_000);
        guide(8000);                       // a guide packet restarts the 15 s window
        Screen.idle(14_000);
        assertTrue(s.navigating);
        // 14 s after the last packet navigation still holds; 1.1 s more passes 15 s, so the
        // watchdog ends it and clears remaining distance and light.
        Screen.idle(1_100);
        assertFalse(s.navigating);
        assertEquals(-1, s.remainDistance);
        assertEquals(0, s.light);
        // State 8 on its own starts navigation, and the same watchdog ends it after 15 s without
        // packets.
        amap(10019, "EXTRA_STATE", 8);
        assertTrue(s.navigating);
        Screen.idle(15_100);
        assertFalse(s.navigating);
        guide(500);
        // State 12 ends navigation even right after a guide packet.
        amap(10019, "EXTRA_STATE", 12);
        assertFalse(s.navigating);
    }

    @Test public void fmtFormatsDistancesDurationsAndArrival() {
        // turnDistance returns number and unit separately; -1 shows as dashes with no unit.
        assertArrayEquals(new String[]{"--", ""}, Fmt.turnDistance(-1));
        assertArrayEquals(new String[]{"999", "米"}, Fmt.turnDistance(999));
        // Kilometres keep one decimal, and 2000 m drops the trailing .0.
        assertArrayEquals(new String[]{"1.5", "公里"}, Fmt.turnDistance(1500));
        assertArrayEquals(new String[]{"2", "公里"}, Fmt.turnDistance(2000));
        assertEquals("850 米", Fmt.remainDistance(850));
        assertEquals("9.5 公里", Fmt.remainDistance(9500));
        // Below 10 km one decimal is kept; 9960 rounds up to 10 and, like 12600 becoming 13, shows
        // without decimals.
        assertEquals("10 公里", Fmt.remainDistance(9960));
        assertEquals("13 公里", Fmt.remainDistance(12600));
        assertEquals("--", Fmt.duration(-5));
        // 29 s shows as 1 minute; 3690 s is 1 h 1.5 min and shows 2 minutes, while a whole hour
        // leaves out the minutes.
        assertEquals("1 分钟", Fmt.duration(29));
        assertEquals("1 小时", Fmt.duration(3600));
        assertEquals("1 小时 2 分钟", Fmt.duration(3690));
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Seconds left until local midnight, so an arrival 60 s past it must read as tomorrow at
        // 00:0x, while an arrival now is plain HH:mm.
        int toMidnight = 86_400 - (c.get(java.util.Calendar.HOUR_OF_DAY) * 3600 + c.get(java.util.Calendar.MINUTE) * 60
                + c.get(java.util.Calendar.SECOND));
        assertTrue(Fmt.arrival(toMidnight + 60).startsWith("明天 00:0"));
        assertTrue(Fmt.arrival(0).matches("\\d\\d:\\d\\d"));
    }

    @Test public void turnIconsMapBaiduAndAmapCodes() {
        // Baidu codes 1 and 150 return the same instance, not just equal icons.
        assertSame(TurnIcons.of(1), TurnIcons.of(150));
        assertEquals(R.drawable.bd_turn_17, TurnIcons.of(155).res);
        assertEquals(R.drawable.v8_turn_ring, TurnIcons.of(98).res);
        // An unknown code falls back to the straight icon without mirroring.
        TurnIcons left = TurnIcons.of(7), unknown = TurnIcons.of(9999);
        assertEquals(R.drawable.bd_turn_7, left.res);
        assertEquals(R.drawable.v8_turn_straight, unknown.res);
        assertFalse(unknown.mirror);
        // The ring icons for 12 and 17 are right- and left-hand, numbered by the second argument;
        // for code 2 the second argument is ignored.
        assertEquals(R.drawable.amap_ring_r_3, TurnIcons.ofAmap(12, 3).res);
        assertEquals(R.drawable.amap_ring_l_10, TurnIcons.ofAmap(17, 10).res);
        assertEquals(R.drawable.amap_turn_11, TurnIcons.ofAmap(11, 11).res);
        assertEquals(R.drawable.amap_turn_2, TurnIcons.ofAmap(2, 3).res);
        assertEquals(R.drawable.v8_turn_straight, TurnIcons.ofAmap(29).res);
    }

    @Test public void mapPaneRetriesAndShowsWhatItIsDoing() throws Exception {
        MapRenderService render = MapRenderService.bind(Screen.app(), new MapRenderService());
        render.renders = false;
        HomeActivity a = Screen.start(1, false);
        MapPane pane = Screen.find(Screen.root(a), MapPane.class);
        StaticMapView still = Screen.find(pane, StaticMapView.class);
        // After this surface is given, one instance has been drawn and the still view shows the
        // loading text.
        giveSurface(pane, 800, 560);
        assertTrue(drawn(still).contains("正在加载百度地图…"));
        Screen.idle(12_500);               // no map after 12 s: a new instance
        assertEquals(2, render.drawn.size());
        assertEquals(1, render.maps.size());
        assertTrue(drawn(still).contains("正在加载百度地图…"));
        Screen.idle(12_500);
        assertEquals(3, render.drawn.size());
        assertTrue(drawn(still).contains("百度地图启动较慢，正在重试…"));
        Screen.idle(12_100);               // three instances without a map: reconnect
        assertTrue(drawn(still).contains("正在重新连接百度地图…"));
        // Reconnecting drops every map the service held.
        assertEquals(0, render.maps.size());
        render.renders = true;
        // Once rendering works the fourth instance gets a map and the still view hides.
        Screen.idle(1_200);
        assertEquals(4, render.drawn.size());
        assertEquals(View.GONE, still.getVisibility());

        ServiceConnection conn = null;
        // Matching by name prefix also finds the bridge's nested or anonymous connection classes.
        for (ServiceConnection c : shadowOf(Screen.app()).getBoundServiceConnections())
            if (c.getClass().getName().startsWith(BaiduMapBridge.class.getName())) conn = c;
        conn.onServiceDisconnected(null);  // the map app's process dies
        assertEquals(View.VISIBLE, still.getVisibility());
        assertTrue(drawn(still).contains("百度地图未运行，点击打开"));
        // With the engine down a connect shows the error-retry text; 3.5 s after it is back up the
        // map shows again.
        render.engineUp = false;
        conn.onServiceConnected(null, render);
        assertTrue(drawn(still).contains("百度地图连接异常，正在重试…"));
        render.engineUp = true;
        Screen.idle(3_500);
        assertEquals(View.GONE, still.getVisibility());
    }

    static int asked() { return new java.util.HashSet<>(web.WebStandIn.requests()).size(); }

    /** Waits until no tile fetch thread runs any more. */
    static void fetched() throws InterruptedException {
        // Tile fetches run on threads named maptile, so waiting until none is alive waits for
        // every fetch.
        assertTrue(Screen.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "maptile".equals(t.getName()))));
    }

    @Test public void tilesAreCachedAndAFailedFetchBacksOff() throws Exception {
        web.WebStandIn.start();
        web.WebStandIn.reset();            // no route yet: every tile answers 404
        StaticMapView v = new StaticMapView(Screen.app());
        v.layout(0, 0, 600, 400);          // 3 × 3 tiles
        v.updateLocation(fix(31.2304, 121.4737));
        fetched();
        // All nine tiles are asked for, and with 404 answers none are cached.
        assertEquals(9, asked());
        assertEquals(0, NaviJobsTest.cached().length);
        v.updateLocation(fix(31.25, 121.49));      // offline: no new try within 60 s
        fetched();
        assertEquals(9, asked());
        // From here tile requests succeed, as the cache checks below show.
        tiles();
        for (int round = 0; round < 2; round++) {  // a fresh view fetches; the next finds all cached
            v = new StaticMapView(Screen.app());
            v.layout(0, 0, 600, 400);
            v.updateLocation(fix(31.25, 121.49));
            fetched();
            assertEquals(9, NaviJobsTest.cached().length);
            // Distinct requests stay at nine because the fresh view asks for the same nine tiles
            // and the second view asks for none.
            assertEquals(9, asked());
        }
        // A view drawn from cached tiles still shows the Amap attribution.
        assertTrue(drawn(v).contains("© 高德地图"));
    }
}
