/*
 * Keeps one process-wide snapshot of navigation state from the Baidu Maps service. Bridge
 * callbacks and polls run their requests off the main thread, then post the results to the
 * main-thread Handler. There handleEvent or the poll lambdas update the shared State, and
 * publish() pushes it to NaviHub and to the registered listeners. start() must run first:
 * controls, recheck and every poll do nothing or fail until a bridge exists. setNavigating is the
 * one switch between navigating and not navigating: it clears guidance fields and starts or stops
 * the traffic-light and road-text polls, while a 15 s status poll corrects missed status pushes.
 * Demo mode fills State with fixed values, and every main-thread write from callbacks and polls
 * then returns early.
 */
package com.elnebex.coolhome.baidu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elnebex.coolhome.navi.Lane;
import com.elnebex.coolhome.navi.NaviHub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 百度地图导航状态 Hub。通过 {@link BaiduLbsBridge} 消费百度地图 service 的导航事件，
 * 汇总转向 / 路况 / 车道等实时数据。
 */
public final class BaiduNavi {

    private static final String TAG = "BaiduNavi";

    /**
     * Created eagerly; the constructor is private, so get() always returns this one instance.
     */
    private static final BaiduNavi INSTANCE = new BaiduNavi();

    public static BaiduNavi get() {
        return INSTANCE;
    }

    // ---- 状态模型 ----

    public static final class Place {
        /**
         * place() maps 0 to home and any other value to company, so only these two instances exist
         * per State.
         */
        public final int type;          // 0 = 家 1 = 公司
        /**
         * Becomes true when is_hcset returns any non-null answer or an update event arrives for
         * this place.
         */
        public boolean known;           // 是否已拿到过状态查询结果
        /**
         * Can become true from an is_hcset answer of "true" or from applyPoi finding a name or
         * address; applyPoi never sets it back to false.
         */
        public boolean set;             // 家 / 公司是否已设置
        public String name = "";
        public String address = "";
        // 最近一次路线预测推送
        public int durationSec = -1;
        /**
         * Stays -1 until a forecast event arrives; a forecast without the key also stores -1.
         */
        public int jamMeters = -1;
        /**
         * Wall-clock milliseconds of the last forecast event, 0 before the first one.
         */
        public long forecastAt;

        Place(int type) {
            this.type = type;
        }
    }

    /** 前方电子眼 / 摄像头信息，取自 {@code add_on_forward_camera_info_change_listener} 事件。 */
    public static final class Camera {
        public final int type;          // 电子眼类型
        public final int distance;      // 距离（米）
        public final int speedLimit;    // 限速（km/h，0 表示无）
        public final boolean overSpeed; // 当前车速是否已超限

        /**
         * Built by parseCamera, which has already replaced any speed limit outside 5..200 with 0,
         * and by nothing else.
         */
        Camera(int type, int distance, int speedLimit, boolean overSpeed) {
            this.type = type;
            this.distance = distance;
            this.speedLimit = speedLimit;
            this.overSpeed = overSpeed;
        }

        /** 电子眼类型中文名；未知类型回退为空串。 */
        public String typeName() {
            // A plain lookup: for example 90 returns "违法拍照", while an unlisted value such as 48
            // falls to default and returns "".
            switch (type) {
                case 1: return "测速";
                case 2: return "红绿灯";
                case 3: return "违章";
                case 4: return "压线拍照";
                case 5: return "区间测速进入";
                case 6: return "非机动车道";
                case 7: return "治安监控";
                case 8: return "公交车道";
                case 9: return "区间测速脱出";
                case 10: return "禁止停车";
                case 11: return "单行道";
                case 12: return "禁止左转";
                case 13: return "禁止右转";
                case 14: return "禁止调头";
                case 15: return "禁行路段";
                case 16: return "外地车限行";
                case 17: return "应急车道";
                case 18: return "HOV车道";
                case 19: return "冲绿灯";
                case 20: return "路障监控";
                case 21: return "禁止鸣笛";
                case 22: return "车距监控";
                case 23: return "视频监控";
                case 24: return "过车流量监控";
                case 25: return "区间测速中间点";
                case 26: return "移动测速";
                case 27: return "移动电子警察";
                case 28: return "礼让行人";
                case 29: return "限时停车";
                case 30: return "虚实线压线左侧";
                case 31: return "虚实线压线右侧";
                case 32: return "区间测速预告";
                case 33: return "区间测速起点标牌";
                case 34: return "区间测速中间点标牌";
                case 35: return "区间测速终点标牌";
                case 36: return "测速提示标牌";
                case 37: return "测速预告标牌";
                case 38: return "可变车道";
                case 39: return "滥用远光灯";
                case 40: return "可变限速";
                case 41: return "隐蔽限速";
                case 42: return "区间限时起点";
                case 43: return "区间限时终点";
                case 44: return "专用车道";
                case 45: return "货车占用左侧车道";
                case 46: return "交替通行";
                case 47: return "不按导向车道行驶";
                case 90: return "违法拍照";
                default: return "";
            }
        }
    }

    /**
     * 导航状态快照，驱动状态面板。
     * 每个事件单独更新对应字段。
     */
    public static final class State {
        public boolean connected;       // 百度地图 service 是否在线
        public boolean navigating;      // 是否正在导航（驱动路况 / 红绿灯刷新）
        // 转向：当前点 + 下一个点
        public int turnKind;            // 当前点百度原生转向编码
        public int turnDistance = -1;   // 当前点距转向点（米）
        /**
         * Holds the largest remaining distance seen for the current turn point, so a UI can show
         * progress as turnDistance against turnSpan. handleEvent resets it when the turn point
         * changes.
         */
        public int turnSpan = -1;       // 当前进度段长（米，进度条基准）
        public int next2Kind;           // 下一个点的转向编码
        public int next2Distance = -1;  // 下一个点距转向点（米），-1 表示没有
        public String nextRoad = "";    // 当前点转向后的下一条路名
        // 剩余
        public int remainDistance = -1; // 总剩余（米）
        public int remainTime = -1;     // 总剩余（秒）
        public String roadText = "";    // 前方路况文字
        public boolean ttsOpen = true;
        // 车速 / 限速
        public int speedKmh = -1;       // 当前车速 km/h，-1 = 未知
        public int speedLimit = -1;     // 当前道路限速 km/h，-1 = 未知
        // 红绿灯
        public int lightNum = -1;       // 前方红绿灯个数，-1 = 未知
        // 家 / 公司
        public final Place home = new Place(0);
        public final Place company = new Place(1);
        // 车道
        public Lane[] lanes;

        /**
         * Any type other than 0 gives the company place.
         */
        public Place place(int type) {
            return type == 0 ? home : company;
        }

        /**
         * Resets every per-route field to its "unknown" value but keeps connected, navigating,
         * ttsOpen and both places. This stops values from one route showing during the next.
         */
        void clearGuidance() {
            turnKind = 0;
            turnDistance = -1;
            turnSpan = -1;
            next2Kind = 0;
            next2Distance = -1;
            nextRoad = "";
            remainDistance = -1;
            remainTime = -1;
            roadText = "";
            lanes = null;
            speedKmh = -1;
            speedLimit = -1;
            camera = null;
            lightNum = -1;
        }

        /** 前方电子眼，null 表示前方无。 */
        public Camera camera;
    }

    public interface Listener {
        /** 状态变化时回调。listener 应保持轻量。 */
        void onNaviState(State state);
    }

    // ---- 实现 ----

    private static final String FN_NAVI_STATUS = "add_on_navi_status_change_listener";
    /**
     * Each FN_ name is passed to the bridge in start() as an event to subscribe to, and
     * handleEvent matches the same strings to pick a parser.
     */
    private static final String FN_TURN = "add_on_turn_info_change_listener";
    private static final String FN_REMAIN = "add_on_remain_info_change_listener";
    private static final String FN_HC_UPDATE = "add_home_and_company_update_listener";
    private static final String FN_FORECAST = "add_on_home_and_company_forecast_listener";
    private static final String FN_LANE = "add_on_lane_info_change_listener";
    private static final String FN_SPEED = "add_on_speed_change_listener";
    private static final String FN_SPEED_LIMIT = "add_on_speed_limit_change_listener";
    private static final String FN_CAMERA = "add_on_forward_camera_info_change_listener";
    /**
     * A one-shot request, not a subscription; only lightPoll sends it.
     */
    private static final String GET_TRAFFIC_LIGHT_TEXT = "get_ahead_traffic_light_text";

    /**
     * Status, light and road polls rerun at these intervals on the bridge's thread.
     */
    private static final long NAVI_POLL_MS = 15_000L;
    private static final long LIGHT_POLL_MS = 15_000L;
    private static final long ROAD_POLL_MS = 20_000L;

    /**
     * Every State write that comes from a bridge result is posted through this main-looper
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * addListener skips duplicates, so a listener gets each publish once.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final State state = new State();
    /**
     * Null until start(); only start() assigns it.
     */
    private BaiduLbsBridge bridge;
    /** 演示模式：禁用一切桥回调与轮询写入，状态完全由 {@link #demo} 接管。 */
    private boolean demo;

    private final BaiduLbsBridge.Listener lbsListener = new BaiduLbsBridge.Listener() {
        @Override
        public void onReady(BaiduLbsBridge b) {
            // 就绪后先从百度拉一次导航态（is_in_navi），补上桥不可用期间漏掉的导航状态推送。
            final String naviRaw = b.request("is_in_navi", null, 0);
            Log.i(TAG, "LBS 就绪 is_in_navi=" + naviRaw);
            // naviRaw was fetched on the callback thread. Applying it on main keeps State writes
            // on one thread. A null answer leaves navigating as it was, but connected is still
            // set.
            main.post(() -> {
                if (demo) return;
                state.connected = true;
                if (naviRaw != null) setNavigating("true".equalsIgnoreCase(naviRaw.trim()));
                publish();
            });
            // Runs the home/company requests right away on the thread that delivered onReady. It
            // also schedules a 60 s retry while either place is unset.
            queryPlaces();
            // 重挂导航态轮询，避免重复排队
            b.removeCallbacks(naviPoll);
            // The removeCallbacks just before means a reconnect restarts the single status-poll
            // chain rather than adding a second one.
            b.postDelayed(naviPoll, NAVI_POLL_MS);
        }

        @Override
        public void onLost() {
            // setNavigating(false) also clears guidance and stops the light and road polls. The
            // status poll keeps rescheduling but sends nothing while the bridge is not ready.
            main.post(() -> {
                if (demo) return;
                state.connected = false;
                setNavigating(false);
                publish();
            });
        }

        @Override
        public void onEvent(String fn, String result) {
            // handleEvent runs on main, so it and the poll lambdas never write State at the same
            // time.
            main.post(() -> {
                if (demo) return;
                handleEvent(fn, result);
            });
        }
    };

    private BaiduNavi() {
    }

    /** 连接百度 service 并开始消费导航事件。进程内幂等：只有首次调用会真执行。 */
    public void start(Context ctx) {
        // A second call returns here, so the bridge and its subscriptions are created only once.
        if (bridge != null) return;
        bridge = new BaiduLbsBridge(lbsListener, new String[]{
                FN_NAVI_STATUS, FN_TURN, FN_REMAIN, FN_HC_UPDATE, FN_FORECAST,
                FN_LANE, FN_SPEED, FN_SPEED_LIMIT, FN_CAMERA});
        bridge.connect(ctx);
    }

    public State state() {
        return state;
    }

    public boolean isNavigating() {
        return state.navigating;
    }

    /**
     * The listener gets the current state even when it was already registered.
     */
    public void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
        l.onNaviState(state);  // 订阅时立即回放当前态
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Sends to NaviHub first, then to each listener. It iterates over a copy, so a listener can
     * remove itself during the loop without a ConcurrentModificationException.
     */
    private void publish() {
        // 通知聚合枢纽
        NaviHub.get().onBaidu(state);
        // 快照迭代：监听器回调里允许 removeListener。
        for (Iterator<Listener> it = new ArrayList<>(listeners).iterator(); it.hasNext();) {
            Listener l = it.next();
            l.onNaviState(state);
        }
    }

    // ---- 控制 ----

    public interface Result {
        /** @param message 失败说明；成功路径恒为空串。 */
        void done(boolean ok, String message);
    }

    /** 打开百度地图搜索页。 */
    public void openSearch(Result r) {
        run("open_search_page", "", "打开搜索失败", r);
    }

    /** 导航到家(0)/公司(1)。 */
    public void naviTo(int type, Result r) {
        // Type 0 picks the home failure text; any other value picks the company text.
        run("start_navi_to_homeorcompany", String.valueOf(type),
                type == 0 ? "回家导航失败" : "去公司导航失败", r);
    }

    /** 结束导航（不打开地图）。 */
    public void stopNavi(Result r) {
        run("stop_navi_without_open_map", null, "结束导航失败", r);
    }

    /** 导航播报开关。成功即更新本地 {@link State#ttsOpen}。 */
    public void setTts(boolean open, Result r) {
        // Local ttsOpen changes only after the service reports success; the caller's callback runs
        // after that publish.
        run("set_ttsopen", String.valueOf(open), "设置播报失败", (ok, msg) -> {
            if (ok) {
                state.ttsOpen = open;
                publish();
            }
            if (r != null) r.done(ok, msg);
        });
    }

    /**
     * Gives one of three outcomes. In demo mode it reports success at once. With no bridge, or one
     * not ready, it reports failure synchronously on the caller's thread. Otherwise the call runs
     * on the bridge thread and r gets the result later on main.
     */
    private void run(String cmd, String arg, String defMsg, Result r) {
        if (demo) {  // 演示模式不碰百度桥，直接回调成功
            if (r != null) r.done(true, "");
            return;
        }
        final BaiduLbsBridge b = bridge;
        if (b == null || !b.isReady()) {
            if (r != null) r.done(false, "百度地图未连接");
            return;
        }
        // 调用可能阻塞，放到桥的线程执行，结果切回主线程
        b.post(() -> {
            BaiduLbsBridge.Response res = b.call(cmd, arg, 0);
            Log.i(TAG, cmd + "(" + arg + ") → " + res.errorCode + " " + res.message);
            // On success msg is "". On failure it uses the service's message, or defMsg when that
            // is empty; for example, stopNavi failing with an empty message gives "结束导航失败".
            final String msg = res.ok() ? "" : (res.message.isEmpty() ? defMsg : res.message);
            main.post(() -> {
                if (r != null) r.done(res.ok(), msg);
            });
        });
    }

    /** 立即重查一次导航态。 */
    public void recheck() {
        // naviPoll reschedules itself, so removing the pending run and posting one now restarts
        // the 15 s cadence from this moment.
        BaiduLbsBridge b = bridge;
        if (b == null) return;
        b.removeCallbacks(naviPoll);
        b.post(naviPoll);
    }

    /** 主动查询家 / 公司的 set + info。 */
    private void queryPlaces() {
        // Drops any pending retry so that only one placePoll is ever queued.
        bridge.removeCallbacks(placePoll);
        // t = 0 is home and t = 1 is company, matching Place.type.
        for (int t = 0; t <= 1; t++) {
            String set = bridge.request("is_hcset", String.valueOf(t), 0);
            String info = bridge.request("get_hcinfo", String.valueOf(t), 0);
            Log.i(TAG, "家公司 type=" + t + " set=" + set + " info=" + BaiduLbsBridge.abbreviate(info, 200));
            final int type = t;
            main.post(() -> {
                if (demo) return;
                Place p = state.place(type);
                // known reflects only whether is_hcset answered; set comes from that answer, and
                // applyPoi may still turn it on if a name or address is present.
                p.known = set != null;
                p.set = "true".equalsIgnoreCase(set == null ? "" : set.trim());
                applyPoi(p, info);
                publish();
            });
        }
        // 家/公司有任何一个未设置，就 60 秒后再查一次；两个都已设置就停。
        String s0 = bridge.request("is_hcset", "0", 0);
        String s1 = bridge.request("is_hcset", "1", 0);
        boolean bothSet = "true".equalsIgnoreCase(s0 == null ? "" : s0.trim())
                && "true".equalsIgnoreCase(s1 == null ? "" : s1.trim());
        if (!bothSet) bridge.postDelayed(placePoll, 60_000L);
    }

    /** 用 POI JSON 填充名称 / 地址；有名称或地址即视为已设置。 */
    private static void applyPoi(Place p, String json) {
        // Null or empty input keeps the previous name and address. If the text does not parse, the
        // constructor throws before any field changes.
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject o = new JSONObject(json);
            p.name = o.optString("name", "");
            p.address = o.optString("address", "");
            // A place with either a name or an address counts as set even if is_hcset did not say
            // "true".
            if (!p.name.isEmpty() || !p.address.isEmpty()) p.set = true;
        } catch (Throwable ignore) {
        }
    }

    //
    // 周期轮询：在桥的线程（bridge.post）上拉取数据，再通过 main.post 把结果写回 State 并 publish()。
    // 任务尾部自行 reschedule；红绿灯 / 路况轮询在导航结束后停环。
    //

    /** 红绿灯文案解析正则。 */
    private static final Pattern LIGHT_COUNT =
            Pattern.compile("(\\d+)\\s*个红绿灯");

    /**
     * Runs on the bridge thread; once the bridge is not ready it returns without rescheduling,
     * which ends the retry chain.
     */
    private final Runnable placePoll = new Runnable() {
        @Override
        public void run() {
            if (bridge == null || !bridge.isReady()) return;  // LBS 断开时链自然停
            queryPlaces();
        }
    };

    /**
     * Keeps itself scheduled for as long as a bridge exists, even while not ready. It publishes
     * only when the answer differs from the current state, and a null answer changes nothing.
     */
    private final Runnable naviPoll = new Runnable() {
        @Override
        public void run() {
            if (bridge == null) return;
            if (bridge.isReady()) {
                String raw = bridge.request("is_in_navi", null, 0);
                if (raw != null) {
                    final boolean inNavi = "true".equalsIgnoreCase(raw.trim());
                    main.post(() -> {
                        if (demo) return;
                        if (inNavi != state.navigating) {
                            Log.i(TAG, "is_in_navi 纠正导航状态 → " + inNavi);
                            setNavigating(inNavi);
                            publish();
                        }
                    });
                }
            }
            bridge.postDelayed(this, NAVI_POLL_MS);
        }
    };

    /**
     * Its request runs on the bridge thread. The main-thread check drops a result that arrives
     * after navigation has ended.
     */
    private final Runnable lightPoll = new Runnable() {
        @Override
        public void run() {
            if (bridge == null) return;
            String text = bridge.request(GET_TRAFFIC_LIGHT_TEXT, null, 0);
            final int n = parseLightCount(text);
            main.post(() -> {
                if (demo) return;
                if (!state.navigating) return;
                if (n != state.lightNum) {
                    state.lightNum = n;
                    publish();
                }
            });
            // The reschedule depends on navigating as read on this thread. setNavigating(false)
            // also removes pending runs, so the chain stops either way.
            if (state.navigating) bridge.postDelayed(this, LIGHT_POLL_MS);
        }
    };

    /** 导航中每 20s 拉一次前方路况文字。 */
    private final Runnable roadPoll = new Runnable() {
        @Override
        public void run() {
            if (bridge == null) return;
            String raw = bridge.request("get_ahead_road_condition_text", null, 0);
            // A null answer becomes "", which clears roadText if it differed.
            final String road = raw == null ? "" : raw.trim();
            main.post(() -> {
                if (demo) return;
                if (!state.navigating) return;
                if (!road.equals(state.roadText)) {
                    state.roadText = road;
                    publish();
                }
            });
            if (state.navigating) bridge.postDelayed(this, ROAD_POLL_MS);
        }
    };

    /**
     * Returns early when the value is unchanged, so repeated status pushes do not wipe guidance. A
     * real transition clears guidance in both directions.
     */
    private void setNavigating(boolean v) {
        if (state.navigating == v) return;
        state.navigating = v;
        state.clearGuidance();
        Log.i(TAG, v ? "导航开始" : "导航结束");
        BaiduLbsBridge b = bridge;
        if (b == null) return;
        // Removing before posting keeps one chain of each poll; on start both run at once and then
        // reschedule themselves.
        b.removeCallbacks(roadPoll);
        b.removeCallbacks(lightPoll);
        if (v) {
            b.post(roadPoll);
            b.post(lightPoll);
        }
    }

    /**
     * Any exception, such as bad JSON or a null result, is logged and skips publish. An unknown
     * fn, an empty turn array or a missing poi also return without publishing.
     */
    private void handleEvent(String fn, String result) {
        try {
            switch (fn) {
                case FN_NAVI_STATUS:
                    // Any non-zero integer means navigating; text that is not an integer throws
                    // and is logged.
                    setNavigating(Integer.parseInt(result.trim()) != 0);
                    break;
                case FN_TURN: {
                    // 数组首项是当前点，第 2 项（若有）是下一个点；
                    // 同一转向点的进度段长只增不减，换点时重置。
                    JSONArray arr = new JSONArray(result);
                    if (arr.length() == 0) return;
                    JSONObject o = arr.getJSONObject(0);
                    int kind = o.optInt("turnKind", 0);
                    int dist = o.optInt("remainDistance", -1);
                    String road = o.optString("nextRoadName", "");
                    // Example: same kind and road with span 800 and a new distance of 600 keeps
                    // span 800, and a new distance of 900 raises it to 900. A new road name or
                    // kind, or no span yet, sets span to the new distance.
                    if (kind == state.turnKind && road.equals(state.nextRoad)
                            && state.turnSpan >= 0) {
                        state.turnSpan = Math.max(state.turnSpan, dist);
                    } else {
                        state.turnSpan = dist;
                    }
                    state.turnKind = kind;
                    state.turnDistance = dist;
                    state.nextRoad = road;
                    // If a second item exists but is not an object, next2Kind and next2Distance
                    // keep their earlier values.
                    if (arr.length() > 1) {
                        JSONObject n = arr.optJSONObject(1);
                        if (n != null) {
                            state.next2Kind = n.optInt("turnKind", 0);
                            state.next2Distance = n.optInt("remainDistance", -1);
                        }
                    } else {
                        state.next2Kind = 0;
                        state.next2Distance = -1;
                    }
                    break;
                }
                case FN_LANE:
                    state.lanes = parseLanes(result);
                    break;
                case FN_SPEED:
                    int sp = pickInt(result, "speed", "curSpeed", "mCurSpeed", "speedValue");
                    // A missing or negative speed leaves the previous value.
                    if (sp >= 0) state.speedKmh = sp;
                    break;
                case FN_SPEED_LIMIT:
                    int lim = pickInt(result, "speedLimit", "limitSpeed", "mSpeedLimit", "limit");
                    // Out-of-range or missing values become -1; for example, a limit of 0 or 250
                    // is stored as -1.
                    state.speedLimit = (lim >= 5 && lim <= 200) ? lim : -1;
                    break;
                case FN_CAMERA:
                    state.camera = parseCamera(result);
                    break;
                case FN_REMAIN: {
                    JSONObject o = new JSONObject(result);
                    // Keys that are missing keep the earlier remaining distance and time.
                    state.remainDistance = o.optInt("remainDistance", state.remainDistance);
                    state.remainTime = o.optInt("remainTime", state.remainTime);
                    // Traffic-light data from this event is only logged; lightNum comes from
                    // lightPoll alone.
                    JSONArray tl = o.optJSONArray("remainTrafficLight");
                    if (tl != null && tl.length() > 0) {
                        Log.i(TAG, "remainTrafficLight=" + tl
                                + " remainDistance=" + state.remainDistance);
                    }
                    break;
                }
                case FN_HC_UPDATE: {
                    JSONObject ntf = new JSONObject(result);
                    JSONObject poi = ntf.optJSONObject("homeAndCompanyPoi");
                    if (poi == null) return;
                    // hcType 1 selects company; any other value, including a missing key, selects
                    // home.
                    Place p = state.place(poi.optInt("hcType", 0) == 1 ? 1 : 0);
                    p.known = true;
                    applyPoi(p, poi.toString());
                    break;
                }
                case FN_FORECAST: {
                    JSONObject f = new JSONObject(result);
                    // Forecast type 1 selects company, anything else home; a missing duration or
                    // jam key stores -1.
                    Place p = state.place(f.optInt("mRouteForecastType", 0) == 1 ? 1 : 0);
                    p.durationSec = f.optInt("mTotalDurationSeconds", -1);
                    p.jamMeters = f.optInt("mTrafficJamDistanceMeters", -1);
                    p.forecastAt = System.currentTimeMillis();
                    break;
                }
                default:
                    return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "事件解析失败 " + fn + ": " + t + " result="
                    + BaiduLbsBridge.abbreviate(result, 200));
            return;
        }
        // Reached only after a recognised event parsed without error, so each such event publishes
        // exactly once.
        publish();
    }

    /**
     * 从数值类百度响应（速度 / 限速等）抽整数。字段可能直接在顶层或包在 data 里，
     * 字段名也不统一，逐个候选键尝试；解析不出返回 -1。
     */
    private static int pickInt(String raw, String... keys) {
        // For each key in order it checks the top level, then "data", and the first non-negative
        // value wins. For example, {"data":{"curSpeed":42}} with keys speed, curSpeed gives 42.
        // Negative values count as missing.
        if (raw == null) return -1;
        String t = raw.trim();
        if (t.isEmpty() || "null".equals(t)) return -1;
        try {
            JSONObject o = new JSONObject(t);
            JSONObject d = o.optJSONObject("data");
            for (String k : keys) {
                int v = readInt(o, k);
                if (v < 0 && d != null) v = readInt(d, k);
                if (v >= 0) return v;
            }
        } catch (Throwable th) {
            Log.w(TAG, "数值解析失败: " + th + " result=" + BaiduLbsBridge.abbreviate(raw, 120));
        }
        return -1;
    }

    private static int readInt(JSONObject o, String k) {
        Object v = o.opt(k);
        // Numbers are rounded, so 42.6 gives 43; strings are trimmed and parsed, so " 55" gives
        // 55, and a non-numeric string gives -1.
        if (v instanceof Number) return (int) Math.round(((Number) v).doubleValue());
        if (v != null && !JSONObject.NULL.equals(v)) {
            try {
                return (int) Math.round(Double.parseDouble(String.valueOf(v).trim()));
            } catch (Throwable ignore) {
            }
        }
        return -1;
    }

    /**
     * 解析前方电子眼 JSON 数组 → 最近的一个摄像头。
     * 空数组 / 无有效项返回 null。距离相同时取数组中靠前的一项。
     */
    private static Camera parseCamera(String json) {
        // Skips items without a non-negative remainDistance. Because the comparison is strict, the
        // earlier item wins when distances tie.
        if (json == null) return null;
        String t = json.trim();
        if (t.isEmpty() || "null".equals(t) || "[]".equals(t)) return null;
        try {
            JSONArray arr = new JSONArray(t);
            Camera best = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                int dist = o.optInt("remainDistance", -1);
                if (dist < 0) continue;
                int lim = o.optInt("speedLimit", 0);
                // A limit outside 5..200 is stored as 0, the same as having no limit.
                if (lim < 5 || lim > 200) lim = 0;
                Camera c = new Camera(o.optInt("type", 0), dist, lim, o.optBoolean("isOverSpeed", false));
                if (best == null || c.distance < best.distance) best = c;
            }
            return best;
        } catch (Throwable t2) {
            Log.w(TAG, "电子眼解析失败: " + t2 + " result=" + BaiduLbsBridge.abbreviate(json, 200));
            return null;
        }
    }

    /** 从前方红绿灯文案里抽个数；拿不到 / 解析不出返回 -1。 */
    private static int parseLightCount(String text) {
        // Uses only the first match; for example, "前方3个红绿灯" gives 3. A digit run too long for int
        // throws and gives -1.
        if (text == null) return -1;
        Matcher m = LIGHT_COUNT.matcher(text);
        if (!m.find()) return -1;
        try {
            return Integer.parseInt(m.group(1));
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 解析车道信息 JSON（laneInfo.itemList）→ Lane[]。 */
    private static Lane[] parseLanes(String json) {
        // Each itemList entry becomes one Lane whose mask ORs the bits mapDir returns. For
        // example, directions 1 and 7 give bit(0)|bit(2). A lane counts as recommended if any of
        // its directions has validType 2 or isRecommend.
        if (json == null) return null;
        String t = json.trim();
        if (t.isEmpty() || "null".equals(t) || "{}".equals(t)) return null;
        try {
            JSONObject root = new JSONObject(t);
            JSONObject li = root.optJSONObject("laneInfo");
            if (li == null) return null;
            JSONArray items = li.optJSONArray("itemList");
            if (items == null || items.length() == 0) return null;
            Lane[] lanes = new Lane[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                // A null item has no directions, so it becomes an unrecommended lane with the
                // default mask.
                JSONArray dirs = it == null ? null : it.optJSONArray("directionList");
                int mask = 0;
                boolean rec = false;
                if (dirs != null) {
                    for (int j = 0; j < dirs.length(); j++) {
                        JSONObject d = dirs.optJSONObject(j);
                        if (d == null) continue;
                        int bit = mapDir(d.optInt("direction", 0));
                        if (bit >= 0) mask |= Lane.bit(bit);
                        if (d.optInt("validType", 0) == 2 || d.optBoolean("isRecommend", false)) {
                            rec = true;
                        }
                    }
                }
                // A lane with no recognised direction still gets bit 0, so every lane has a
                // non-zero mask.
                if (mask == 0) mask = Lane.bit(0);
                lanes[i] = new Lane(mask, rec);
            }
            return lanes;
        } catch (Throwable t2) {
            Log.w(TAG, "车道解析失败: " + t2 + " result=" + BaiduLbsBridge.abbreviate(json, 200));
            return null;
        }
    }

    // ---- 演示 / 调试 ----

    /**
     * 演示模式：用合成状态驱动整套导航 UI，便于非导航时预览与调样式。
     * {@code navigating=true} 渲染完整导航态（转向 / 路况 / 车道 / 车速）；
     * false 只渲染待命态与家 / 公司信息。
     */
    public void demo(boolean navigating) {
        // This class never clears the flag, so after the first call live bridge data is ignored
        // and run() reports success without contacting the service.
        demo = true;
        state.connected = true;
        state.navigating = navigating;
        // Clearing first means the non-navigating demo shows no guidance at all. Polls still
        // running return early in their main-thread part because demo is set.
        state.clearGuidance();

        if (navigating) {
            state.turnKind = 3;
            state.turnDistance = 350;
            state.turnSpan = 1200;
            state.nextRoad = "滨江大道";
            state.next2Kind = 5;
            state.next2Distance = 153;
            state.remainDistance = 12_000;
            state.remainTime = 24 * 60;
            state.roadText = "路况畅通";
            state.speedKmh = 46;
            state.speedLimit = 60;
            // 5 条车道，左侧两条推荐
            state.lanes = new Lane[]{
                    new Lane(Lane.bit(1), true),
                    new Lane(Lane.bit(1) | Lane.bit(0), true),
                    new Lane(Lane.bit(1) | Lane.bit(0), false),
                    new Lane(Lane.bit(0), false),
                    new Lane(Lane.bit(0) | Lane.bit(2), false),
            };
        }

        // 家 / 公司：一条畅通，一条拥堵 2600m
        Place home = state.home;
        Place co = state.company;
        state.company.known = true;
        home.known = true;
        co.set = true;
        home.set = true;
        state.home.name = "滨江花园 3 号楼";
        state.company.name = "科技园 B 座";
        state.home.durationSec = 24 * 60; state.home.jamMeters = 0;
        state.company.durationSec = 38 * 60; state.company.jamMeters = 2600;
        home.forecastAt = co.forecastAt = System.currentTimeMillis();

        // One publish after all fields are filled, so listeners never see a half-built demo state.
        publish();
    }

    /** 百度车道方向编码 → Lane 位序号；未知返回 -1。 */
    private static int mapDir(int d) {
        // Codes 3 and 7 map to the same bit 2; any code not listed returns -1, which parseLanes
        // ignores.
        switch (d) {
            case 1: return 0;
            case 2: return 1;
            case 7:
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            case 6: return 5;
            default: return -1;
        }
    }
}
