/*
 * Merges the Baidu and Amap navigation feeds into one shared State and pushes it to listeners.
 * onBaidu and onAmap record each side's navigating flag and start time and cache the latest Amap
 * state. recompute then re-reads Baidu's current state, picks a source, and copies that side's
 * guidance into State. Traffic-light data comes only from the cached Amap state while it is under
 * LIGHT_TTL_MS old. Every callback hands out the same mutable State instance, so listeners should
 * read it during the call. Stop and TTS requests are routed by the current source, while search
 * and saved-place navigation always go to Baidu.
 */
package com.elnebex.coolhome.navi;

import android.content.Context;
import android.os.SystemClock;

import com.elnebex.coolhome.amap.AmapNavi;
import com.elnebex.coolhome.baidu.BaiduNavi;
import com.elnebex.coolhome.baidu.TurnIcons;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一导航聚合:对外提供 {@link State},同时只计算一种"进行中"的导航。
 *
 * 仲裁规则:
 *   - 两边同时导航时,后开始的优先(时刻相同则百度优先)。
 *   - 只有一边在导航 → 以该边为源填充卡片。
 *   - 红绿灯始终取自高德(超时则清除)。
 */
public final class NaviHub {

    public interface Listener { void onNaviState(State s); }

    /**
     * refreshState mutates a single instance in place; no copy is made per update.
     */
    public static final class State {
        public static final int NONE = 0, BAIDU = 1, AMAP = 2;

        public int source = NONE;
        public boolean navigating;

        /** 家/公司地址,来自百度侧。 */
        public BaiduNavi.Place home, company;

        // ===== 下一拐 / 2 后 / 下一路 / 剩余 / 当前路段 =====
        public TurnIcons turnIcon = TurnIcons.of(0);
        /** 下一拐弯图标的原始 kind(未知为 0)。 */
        public int turnKind;
        /**
         * A value of -1 in these int fields means no data. Fmt renders any negative distance or
         * time as "--".
         */
        public int turnDistance = -1, turnSpan = -1;
        public TurnIcons next2Icon = TurnIcons.of(0);
        public int next2Distance = -1;
        public String nextRoad = "";
        public int remainDistance = -1, remainTime = -1;
        public String roadText = "";

        public int light;            // 红绿灯状态(来自高德)
        public int lightSeconds = -1;
        public int speedKmh = -1, speedLimit = -1, lightNum = -1;
        public Lane[] lanes;         // 车道线(仅百度源)
        public BaiduNavi.Camera camera;  // 摄像头信息(仅百度源)
        public boolean ttsOpen = true;

        /**
         * Only guidance fields are reset here. refreshState sets source, navigating, home and
         * company itself, and ttsOpen is left for the caller to assign.
         */
        void clearGuidance() {
            turnKind = 0;
            turnIcon = TurnIcons.of(0); turnDistance = -1; turnSpan = -1;
            next2Icon = TurnIcons.of(0); next2Distance = -1; nextRoad = "";
            remainDistance = -1; remainTime = -1; roadText = "";
            lanes = null; light = 0; lightSeconds = -1;
            speedKmh = -1; speedLimit = -1; lightNum = -1; camera = null;
        }

        /**
         * Any index other than 0 returns company, which matches the which convention of naviTo.
         */
        public BaiduNavi.Place place(int i) { return i == 0 ? home : company; }
    }

    private static final NaviHub I = new NaviHub();
    public static NaviHub get() { return I; }
    private NaviHub() {}

    private final List<Listener> listeners = new ArrayList<>();
    private final State state = new State();
    private boolean baiduNav, amapNav, initialized;
    /**
     * Each of these is 0 while its side is not navigating.
     */
    private long baiduSince, amapSince;     // 各自开始导航的时刻(用于先后优先)
    private AmapNavi.State amap = new AmapNavi.State();

    /** 启动百度与高德两侧。 */
    public void start(Context ctx) {
        BaiduNavi.get().start(ctx);
        AmapNavi.get().start(ctx);
    }

    public State state() { return state; }
    public boolean isNavigating() { return state.navigating; }

    /**
     * Duplicate registrations are ignored, yet the listener still gets an immediate callback. The
     * first registration before any update forces one refresh so that callback carries real data.
     */
    public void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
        if (!initialized) refreshState();
        l.onNaviState(state);
    }
    public void removeListener(Listener l) { listeners.remove(l); }

    /** 百度侧状态变化。 */
    public void onBaidu(BaiduNavi.State s) {
        boolean nav = s != null && s.navigating;
        // The time is stamped only on the false-to-true transition, so repeated updates during one
        // trip keep the original start time. A null state counts as stopped.
        if (nav && !baiduNav) baiduSince = SystemClock.elapsedRealtime();
        else if (!nav) baiduSince = 0;
        baiduNav = nav;
        recompute();
    }

    /** 高德侧状态变化。 */
    public void onAmap(AmapNavi.State s) {
        // A null Amap update is dropped entirely, keeping the previous flag and cached state. This
        // differs from onBaidu, where null means stopped.
        if (s == null) return;
        boolean nav = s.navigating;
        if (nav && !amapNav) amapSince = SystemClock.elapsedRealtime();
        else if (!nav) amapSince = 0;
        amapNav = nav;
        amap = s;
        recompute();
    }

    private void recompute() {
        refreshState();
        // Iterating over a copy lets a listener add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (Listener l : new ArrayList<>(listeners)) l.onNaviState(state);
    }

    private void refreshState() {
        initialized = true;
        // 每次刷新都重新从百度入口取当前状态
        BaiduNavi.State b = BaiduNavi.get().state();
        // 仲裁:两边都在导航时按开始时刻取舍;只有一边在导航则是哪边用哪边
        int src;
        // Baidu's side uses the freshly read b.navigating, not baiduNav, while the tie-break uses
        // the recorded times. For example, Baidu started at 5000 ms and Amap at 8000 ms gives
        // AMAP. Equal times give BAIDU. If Baidu is navigating but never reported a start,
        // baiduSince is 0 and Amap wins.
        if (b.navigating && amapNav) src = (baiduSince >= amapSince) ? State.BAIDU : State.AMAP;
        else if (amapNav) src = State.AMAP;
        else if (b.navigating) src = State.BAIDU;
        else src = State.NONE;

        state.source = src;
        state.navigating = (src != State.NONE);
        // 家/公司地址以百度侧为准
        state.home = b.home;
        state.company = b.company;

        // 红绿灯:仅取未过期的高德数据
        boolean amapLightFresh = amap.light != 0
                && SystemClock.elapsedRealtime() - amap.lightAt < LIGHT_TTL_MS;
        // This is set before the source branch, so it survives for both sources, but the NONE
        // branch wipes it again through clearGuidance.
        state.light = amapLightFresh ? amap.light : 0;
        state.lightSeconds = amapLightFresh ? amap.lightSeconds : -1;
        // Guide freshness uses the same 20 s limit and gates only speed, speed limit and light
        // count in the AMAP branch.
        boolean amapGuideFresh = amap.guideAt != 0
                && SystemClock.elapsedRealtime() - amap.guideAt < LIGHT_TTL_MS;

        if (src == State.BAIDU) {
            state.turnKind = b.turnKind;
            state.turnIcon = TurnIcons.of(b.turnKind);
            state.turnDistance = b.turnDistance;
            state.turnSpan = b.turnSpan;
            state.next2Icon = TurnIcons.of(b.next2Kind);
            state.next2Distance = b.next2Distance;
            state.nextRoad = b.nextRoad;
            state.remainDistance = b.remainDistance;
            state.remainTime = b.remainTime;
            state.roadText = b.roadText;
            state.ttsOpen = b.ttsOpen;
            state.lanes = b.lanes;
            state.speedKmh = b.speedKmh;
            state.speedLimit = b.speedLimit;
            state.lightNum = b.lightNum;
            state.camera = b.camera;
        } else if (src == State.AMAP) {
            state.turnKind = amap.icon;
            // Amap codes go through ofAmap, with the roundabout number for the first turn only.
            // turnKind keeps Amap's raw code, so its meaning depends on source.
            state.turnIcon = TurnIcons.ofAmap(amap.icon, amap.roundaboutNum);
            state.turnDistance = amap.turnDistance;
            state.turnSpan = amap.turnSpan;
            state.next2Icon = TurnIcons.ofAmap(amap.next2Icon);
            state.next2Distance = amap.next2Distance;
            state.nextRoad = amap.nextRoad;
            state.remainDistance = amap.remainDistance;
            state.remainTime = amap.remainTime;
            state.roadText = amap.roadText;
            // TTS always reports as closed under Amap, matching setTts, which refuses that source.
            state.ttsOpen = false;
            state.lanes = null;
            state.speedKmh = amapGuideFresh ? amap.speedKmh : -1;
            state.speedLimit = amapGuideFresh ? amap.speedLimit : -1;
            state.lightNum = amapGuideFresh ? amap.lightNum : -1;
            state.camera = null;
        } else {
            state.clearGuidance();
            // ttsOpen still follows Baidu while idle, so the toggle shows Baidu's setting.
            state.ttsOpen = b.ttsOpen;
        }
    }

    // ===================== 操作 =====================

    /** 打开百度搜索页。 */
    public void openSearch(BaiduNavi.Result result) {
        BaiduNavi.get().openSearch(result);
    }

    /** 通过百度导航到常用地点。which 0=到家 其他=到公司。 */
    public void naviTo(int which, BaiduNavi.Result result) {
        BaiduNavi.get().naviTo(which, result);
    }

    /** 停止当前进行中的导航(按 source 分发)。 */
    public void stopNavi(BaiduNavi.Result result) {
        // Any source other than AMAP, including NONE, is sent to Baidu.
        if (state.source != State.AMAP) {
            BaiduNavi.get().stopNavi(result);
        } else {
            boolean ok = AmapNavi.get().stopNavi();
            // Amap's stop is synchronous, so the result is delivered right away.
            if (result != null) result.done(ok, ok ? "" : "高德地图未就绪");
        }
    }

    /** 开关导航播报:仅对非高德源生效。 */
    public void setTts(boolean open, BaiduNavi.Result result) {
        if (state.source == State.AMAP) {
            // The request is rejected without calling either side.
            if (result != null) result.done(false, "高德导航不支持桌面播报开关");
            return;
        }
        BaiduNavi.get().setTts(open, result);
    }

    /** 让百度侧重新检测。 */
    public void recheck() { BaiduNavi.get().recheck(); }

    /**
     * The limit is in elapsedRealtime milliseconds, compared against lightAt and guideAt.
     */
    private static final long LIGHT_TTL_MS = 20_000L;
}
