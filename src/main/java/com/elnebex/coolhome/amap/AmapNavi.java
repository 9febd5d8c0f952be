/*
 * Listens for the navigation app's standard broadcasts, parses guidance, guidance-state, traffic
 * and signal-light extras into one shared mutable State, and pushes that same State object to
 * NaviHub after each change. start must run first: it registers the receiver and stores the
 * application context that stopNavi, openSearch and naviTo need to send their own broadcasts. A
 * watchdog on the main-thread Handler is rescheduled by every accepted guidance packet and ends
 * navigation after fifteen silent seconds. Traffic and light updates are dropped while not
 * navigating, and ending navigation clears every guidance field.
 */
package com.elnebex.coolhome.amap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.elnebex.coolhome.navi.NaviHub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 高德地图（标准广播协议）数据接收 + 缓存。处理的 4 种广播：
 * <ul>
 *   <li>10001 引导包：转向图标/距转向/路名/剩余距离时分/第2转向/巡航+限速/信号灯数</li>
 *   <li>10019 引导状态：9/12=导航结束，8=未导航时视为开始</li>
 *   <li>13011 路况：读 tmc_info JSON</li>
 *   <li>60073 灯态：redLightCountDownSeconds / greenLightLastSecond</li>
 * </ul>
 * <p>纯数据层（只填 {@link State}）。
 * 收到新数据经 {@link NaviHub} 分发。15 秒无引导包自动判结束。</p>
 */
public final class AmapNavi {

    private static final String TAG = "AmapNavi";

    // KEY_TYPE

    private static final int TYPE_GUIDE = 10001;
    private static final int TYPE_STATE = 10019;
    private static final int TYPE_TMC = 13011;
    private static final int TYPE_LIGHT = 60073;
    /**
     * Only sent outward by stopNavi; the receiver never matches this type.
     */
    private static final int TYPE_STOP = 10010;

    /** 路况前向扫描范围（米）：只取前方这么远内第一段，远处拥堵不显示。 */
    private static final int TMC_LOOKAHEAD_M = 2000;

    /** 静默判定：静默这么久 = 已离开导航。 */
    private static final long GUIDE_TIMEOUT_MS = 15_000L;

    /** 当前导航状态缓存，经 NaviHub 推送。 */
    public static final class State {
        /**
         * Set by the first accepted guidance packet or by state 8, cleared only in end; onTmc and
         * onLight do nothing while it is false.
         */
        public boolean navigating;

        public int icon;
        public int roundaboutNum;
        /**
         * A value of -1 in these fields means no data; clearGuidance restores them to -1.
         */
        public int turnDistance = -1;
        /**
         * Largest distance-to-turn seen for the current manoeuvre, kept as the denominator for a
         * progress bar.
         */
        public int turnSpan = -1;

        public int next2Icon;
        public int next2Distance = -1;

        public String nextRoad = "";

        public int remainDistance = -1;
        public int remainTime = -1;
        public int speedKmh = -1;
        public int speedLimit = -1;
        public int lightNum = -1;
        /**
         * elapsedRealtime of the last accepted guidance packet, or of the last demoDriving call.
         */
        public long guideAt;
        public String roadText = "";

        /**
         * 0 none, 1 red, 2 green, mapped in onLight from trafficLightStatus 1 and 4.
         */
        public int light;
        public int lightSeconds = -1;
        public long lightAt;

        /**
         * Resets every field except navigating, so callers set that flag themselves.
         */
        void clearGuidance() {
            icon = 0;
            roundaboutNum = 0;
            turnDistance = -1;
            turnSpan = -1;
            next2Icon = 0;
            next2Distance = -1;
            nextRoad = "";
            remainDistance = -1;
            remainTime = -1;
            speedKmh = -1;
            speedLimit = -1;
            lightNum = -1;
            guideAt = 0;
            roadText = "";
            light = 0;
            lightSeconds = -1;
            lightAt = 0;
        }
    }

    private static final AmapNavi INSTANCE = new AmapNavi();

    public static AmapNavi get() {
        return INSTANCE;
    }

    /**
     * All watchdog scheduling goes through this one main-looper Handler, so removeCallbacks always
     * cancels the pending run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final State state = new State();

    private Context app;
    private boolean registered;

    private AmapNavi() {
    }

    /** 注册高德标准广播（重复调用安全）。 */
    public void start(Context context) {
        // registered only becomes true on success, so after a failed registration a later start
        // call tries again.
        if (registered) {
            return;
        }
        // Keeps the application context, not the caller's, because it is reused later for sending
        // broadcasts.
        app = context.getApplicationContext();
        try {
            app.registerReceiver(rx, new IntentFilter(Amap.ACTION_SEND));
            registered = true;
            Log.i(TAG, "已注册高德标准广播");
        } catch (Throwable e) {
            Log.w(TAG, "注册高德广播失败: " + e);
        }
    }

    /**
     * Returns the live object, so callers see every later change.
     */
    public State state() {
        return state;
    }

    private final BroadcastReceiver rx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent == null) {
                return;
            }
            // A missing KEY_TYPE gives -1, which matches no branch, so the broadcast is ignored.
            final int type = intent.getIntExtra("KEY_TYPE", -1);
            try {
                if (type == TYPE_GUIDE) {
                    onGuide(intent);
                } else if (type == TYPE_STATE) {
                    onState(intent);
                } else if (type == TYPE_TMC) {
                    onTmc(intent);
                } else if (type == TYPE_LIGHT) {
                    onLight(intent);
                }
            } catch (Throwable e) {
                Log.w(TAG, "广播解析失败 type=" + type + ": " + e);
            }
        }
    };

    /** 10001 引导包：刷新引导字段（图标原样透传）。 */
    private void onGuide(Intent intent) {
        final int distance = intent.getIntExtra("ROUTE_REMAIN_DIS", -1);
        // Packets with a zero or missing remaining distance are dropped entirely: they neither
        // start navigation nor refresh the watchdog.
        if (distance <= 0) {
            return;
        }

        final int icon = intent.getIntExtra("NEW_ICON", 0);
        final int roundabout = intent.getIntExtra("ROUNG_ABOUT_NUM", 0);
        final int segRemain = intent.getIntExtra("SEG_REMAIN_DIS", -1);
        final String nextRoad = nz(intent.getStringExtra("NEXT_ROAD_NAME"));

        // 图标/环岛/路名任一变化 → 新转向（重置标尺）；否则取距转向的最大值，使标尺分母单调。
        if (icon != state.icon
                || roundabout != state.roundaboutNum
                || !nextRoad.equals(state.nextRoad)
                || state.turnSpan < 0) {
            state.turnSpan = segRemain;          // 新转向：重置标尺
        } else {
            // E.g. span 800 and a new packet with segRemain 650 for the same turn keeps 800 while
            // turnDistance drops to 650; a packet with -1 also leaves 800.
            state.turnSpan = Math.max(state.turnSpan, segRemain);
        }
        state.icon = icon;
        state.roundaboutNum = roundabout;
        state.turnDistance = segRemain;
        state.nextRoad = nextRoad;

        state.remainDistance = distance;
        final int rt = intent.getIntExtra("ROUTE_REMAIN_TIME", -1);
        // A missing time keeps the previous value instead of overwriting it with -1; the speed
        // below works the same way.
        if (rt >= 0) {
            state.remainTime = rt;
        }

        // 第2转向；无数据时距离为 -1。
        state.next2Icon = intent.getIntExtra("NEXT_NEXT_TURN_ICON", 0);
        state.next2Distance = intent.getIntExtra("NEXT_SEG_REMAIN_DIS", -1);

        // 车速/限速/信号灯数：限速不在 5~200 内、灯数为负时置 -1。
        final int speed = intent.getIntExtra("CUR_SPEED", -1);
        if (speed >= 0) {
            state.speedKmh = speed;
        }
        final int limit = intent.getIntExtra("LIMITED_SPEED", -1);
        state.speedLimit = (limit >= 5 && limit <= 200) ? limit : -1;
        final int lights = intent.getIntExtra("routeRemainTrafficLightNum", -1);
        state.lightNum = lights >= 0 ? lights : -1;
        state.guideAt = SystemClock.elapsedRealtime();

        if (!state.navigating) {
            state.navigating = true;
            Log.i(TAG, "导航开始（收到引导包）");
        }
        // Removing first leaves only one pending watchdog, so the 15 s timeout always counts from
        // the newest packet.
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, GUIDE_TIMEOUT_MS);
        // Publishes on every accepted packet, even when nothing changed.
        publish();
    }

    /** 10019 引导状态（EXTRA_STATE）：9/12 导航结束，8 在未导航时视为开始。 */
    private void onState(Intent intent) {
        final int st = intent.getIntExtra("EXTRA_STATE", -1);
        if (st == 9 || st == 12) {
            // end still cancels the watchdog when navigation already stopped, but then publishes
            // nothing.
            end("状态 " + st);
        } else if (st == 8 && !state.navigating) {
            // 未导航时收到状态 8：清掉旧引导数据并开始
            state.clearGuidance();
            state.navigating = true;
            // Arms the watchdog so navigation ends after 15 s if no guidance packet follows.
            main.removeCallbacks(watchdog);
            main.postDelayed(watchdog, GUIDE_TIMEOUT_MS);
            Log.i(TAG, "导航开始（状态 8）");
            publish();
        }
    }

    /** 13011 路况（EXTRA_TMC_SEGMENT → tmc_info）：取前方 TMC_LOOKAHEAD_M 内第一段缓行/拥堵。 */
    private void onTmc(Intent intent) {
        if (!state.navigating) {
            return;
        }
        final String raw = intent.getStringExtra("EXTRA_TMC_SEGMENT");
        // A missing or unparsable segment list clears the road text rather than leaving stale
        // traffic.
        if (raw == null || raw.isEmpty()) {
            setRoadText("");
            return;
        }
        final JSONArray arr;
        try {
            arr = new JSONObject(raw).optJSONArray("tmc_info");
        } catch (Throwable e) {
            Log.w(TAG, "路况 JSON 解析失败: " + e);
            setRoadText("");
            return;
        }
        if (arr == null || arr.length() == 0) {
            setRoadText("");
            return;
        }

        // Segments are walked in order, summing the lengths before the first slow or jammed one.
        // E.g. (status 1, 500 m), (status 1, 700 m), (status 3, 300 m) reaches the jam with
        // totalDist 1200 and reports 1200 m of 拥堵; a single (status 1, 2500 m) stops the scan at
        // 2500 and reports a clear road.
        int totalDist = 0;
        int jamDistance = -1;
        String jamText = "";
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject seg = arr.optJSONObject(i);
            if (seg == null) {
                continue;
            }
            final int status = num(seg, "tmc_status");
            final int len = num(seg, "tmc_segment_distance");
            // Status 10 segments are skipped without adding their length.
            if (status == 10) {
                continue;
            }
            if (status == 2 || status == 3 || status == 4) {
                if (totalDist <= TMC_LOOKAHEAD_M) {
                    jamDistance = totalDist;
                    jamText = status == 2 ? "缓行" : (status == 3 ? "拥堵" : "严重拥堵");
                }
                // Only the first slow or jammed segment counts; the scan stops there.
                break;
            }
            // A missing or non-numeric length reads as -1 and adds nothing.
            if (len > 0) {
                totalDist += len;
            }
            if (totalDist > TMC_LOOKAHEAD_M) {
                break;
            }
        }

        // With no jam found, including when every segment was skipped, the clear-road text is
        // shown.
        setRoadText(jamDistance >= 0 ? "前方 " + jamDistance + " 米" + jamText : "前方道路畅通");
    }

    /**
     * 60073 灯态：trafficLightStatus 码：
     * <ul>
     *   <li>1 = 红灯：倒计时读 redLightCountDownSeconds</li>
     *   <li>4 = 绿灯：倒计时读 greenLightLastSecond</li>
     *   <li>其余码忽略</li>
     * </ul>
     */
    private void onLight(Intent intent) {
        if (!state.navigating) {
            return;
        }
        final int status = intent.getIntExtra("trafficLightStatus", -1);
        final int light;
        if (status == 1) {
            light = 1;
        } else if (status == 4) {
            light = 2;
        } else {
            light = 0;
        }
        // Any other status leaves the previous light and countdown untouched.
        if (light == 0) {
            return;
        }
        final String key = light == 1 ? "redLightCountDownSeconds" : "greenLightLastSecond";
        final int secs = intent.getIntExtra(key, -1);
        // Missing or out-of-range countdowns (outside 0..999) are discarded.
        if (secs < 0 || secs > 999) {
            return;
        }
        // A repeat of the same light and seconds neither publishes nor refreshes lightAt.
        if (state.light == light && state.lightSeconds == secs) {
            return;
        }
        state.light = light;
        state.lightSeconds = secs;
        state.lightAt = SystemClock.elapsedRealtime();
        publish();
    }

    private void setRoadText(String text) {
        // Publishes only when the text actually changes.
        if (text.equals(state.roadText)) {
            return;
        }
        state.roadText = text;
        publish();
    }

    /**
     * Accepts numbers or numeric strings: 12 gives 12, "35.7" gives 35, and a missing key or "abc"
     * gives -1.
     */
    private static int num(JSONObject obj, String key) {
        final Object v = obj.opt(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v != null) {
            try {
                return (int) Double.parseDouble(String.valueOf(v).trim());
            } catch (Throwable ignored) {
            }
        }
        return -1;
    }

    /**
     * Trimming makes a null or whitespace-only road name equal "", so onGuide does not count it as
     * a new turn.
     */
    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    private void end(String reason) {
        main.removeCallbacks(watchdog);
        if (!state.navigating) {
            return;
        }
        state.navigating = false;
        state.clearGuidance();
        Log.i(TAG, "导航结束（" + reason + "）");
        publish();
    }

    /** 推给 {@link NaviHub}。 */
    private void publish() {
        NaviHub.get().onAmap(state);
    }

    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // Does nothing if navigation has already ended.
            if (!state.navigating) {
                return;
            }
            end("15 秒无引导数据");
        }
    };

    // ====== 调试页注入 ======

    /**
     * 注入信号灯状态，供调试页验证，绕过真实广播。
     *
     * @param light          0=灭 1=红 2=绿
     * @param lightSeconds   倒计时秒数
     */
    public void demoLight(int light, int lightSeconds) {
        // Unlike onLight, this skips the navigating check and the 0..999 range check.
        state.light = light;
        state.lightSeconds = lightSeconds;
        state.lightAt = SystemClock.elapsedRealtime();
        publish();
    }

    /** 注入车速/限速/灯数，供调试页验证。 */
    public void demoDriving(int speedKmh, int speedLimit, int lightNum) {
        state.speedKmh = speedKmh;
        state.speedLimit = speedLimit;
        state.lightNum = lightNum;
        // Refreshes guideAt but neither sets navigating nor reschedules the watchdog.
        state.guideAt = SystemClock.elapsedRealtime(); // 刷新引导时间戳
        publish();
    }

    /** 结束当前导航（发 TYPE_STOP）；返回是否已发出。 */
    public boolean stopNavi() {
        try {
            // Returns false until start has stored a context.
            if (app == null) {
                return false;
            }
            Intent i = new Intent(Amap.ACTION_RECV);
            // setPackage restricts delivery to the navigation app.
            i.setPackage(Amap.PKG);
            i.putExtra("KEY_TYPE", TYPE_STOP);
            app.sendBroadcast(i);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "结束导航广播失败: " + e);
            return false;
        }
    }

    /** 拉起高德目的地搜索。 */
    public boolean openSearch() {
        return sendWidget(Amap.ACTION_WIDGET_SEARCH);
    }

    /** 一键去家/去公司（index 0=家 其他=公司）。 */
    public boolean naviTo(int index) {
        // Any nonzero index, negative ones included, routes to work.
        return sendWidget(index == 0 ? Amap.ACTION_WIDGET_HOME : Amap.ACTION_WIDGET_COMPANY);
    }

    private boolean sendWidget(String action) {
        // Same precondition as stopNavi: start must have run.
        if (app == null) {
            return false;
        }
        try {
            Intent i = new Intent(action);
            i.setPackage(Amap.PKG);
            app.sendBroadcast(i);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "高德桌面组件广播失败: " + action + " " + e);
            return false;
        }
    }
}
