/*
 * Collects vehicle readings from up to three sources and publishes them as timestamped values
 * keyed by short string names. start() creates one worker HandlerThread. That thread restores the
 * last saved snapshot, connects the AdaptAPI car service and android.car by reflection, polls both
 * every 3 s, and dumps filtered logcat every 30 s to parse TBox and CAN fields. Every reading
 * passes through put(), which drops stale or repeated values. Each accepted change calls
 * changed(), which schedules a throttled save to SharedPreferences and notifies listeners on the
 * main thread. Disconnects are detected from exceptions or connection callbacks and repaired with
 * capped backoff.
 */
package com.elnebex.coolhome.vehicle;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车辆信息：以车机系统服务为主，logcat 为补充。
 * <p>
 * 1) JALLATEC AdaptAPI —— com.jallatec.xui.adaptapi.car.Car
 *    断连后按退避间隔释放并重建
 * 2) android.car —— CarPropertyManager.getFloatProperty / getIntProperty
 *    空调温度与风量仅在 AdaptAPI 断连时采用
 * 3) logcat 中的 TBox / CAN 字段
 * <p>
 * 日志：logcat -e 间隔读取
 * <p>
 * 公开 API：
 * vd.get("fuel") —— 读值（Val.v + Val.age()）
 * vd.sourceState() —— 每个数据源状态（排错）
 * vd.demo() —— 演示数据
 */
public final class VehicleData {

    /**
     * These strings are the keys used by get(), PERSIST and the saved JSON, so renaming one
     * orphans any value previously saved under the old name.
     */
    public static final String TYRE_FL = "tyreFL", TYRE_FR = "tyreFR", TYRE_RL = "tyreRL", TYRE_RR = "tyreRR";
    public static final String WARN_FL = "warnFL", WARN_FR = "warnFR", WARN_RL = "warnRL", WARN_RR = "warnRR";
    public static final String RANGE = "range", FUEL = "fuel", FUEL_CONS = "fuelCons", AVG_SPEED = "avgSpeed";
    public static final String ODOMETER = "odo", BATTERY = "battery";
    public static final String DOORS_LOCKED = "doors", WINDOWS_CLOSED = "windows";
    public static final String PARK_BRAKE = "epb", INSIDE_TEMP = "inTemp", OUTSIDE_TEMP = "outTemp";
    public static final String AC_TEMP = "acTemp";   // 空调温度设定
    /** 各来源接受的空调设定温度范围 °C */
    public static final float ADAPT_TEMP_MIN = 16.5f, ADAPT_TEMP_MAX = 33f, CAR_TEMP_MIN = 12f, CAR_TEMP_MAX = 40f;
    /**
     * AdaptAPI readings of 9 or 10 are clamped to 8. android.car readings are kept as read when
     * they fall in 0..10, and the logcat blower field is stored without a range check.
     */
    public static final String FAN = "fan";          // 鼓风机档位 0-8

    private static final String TAG = "VehicleData";
    /**
     * Preference entry, inside the "coolhome" preferences file, that holds the JSON snapshot
     * written by save and read by restore.
     */
    private static final String STORE = "vehicle_last";

    private static final int PERF_ODOMETER = 291504644;
    private static final int FAN_LEVEL_BASE = 268566784;  // 原始值 = 基数 + 档位
    private static final int FAN_LEVEL_AUTO = 268566794;
    private static final int AREA_HVAC_ALL = 75;
    private static final int AREA_LEFT = 49;
    /**
     * Tank size in litres used whenever the reported capacity is not strictly between 5 and 200,
     * which includes NaN and 0.
     */
    private static final float DEFAULT_TANK = 50f;
    // 门锁区域：左前/右前/左后/右后
    private static final int[] DOOR_ZONES = {0x01, 0x04, 0x10, 0x40};
    // 车窗区域：左前/右前/左后/右后
    private static final int[] WINDOW_ZONES = {0x10, 0x20, 0x100, 0x200};
    // ICarFunction 功能号
    private static final int HVAC_FUNC_TEMP = 268828928;
    /**
     * Same number as FAN_LEVEL_BASE; pollAdapt subtracts it from raw fan readings that are at
     * least this large.
     */
    private static final int HVAC_FUNC_FAN_SPEED = 268566784;
    /**
     * Zone argument passed with HVAC_FUNC_TEMP, both when pollAdapt reads the set point and when
     * setAcTemp writes it.
     */
    private static final int HVAC_ZONE_LEFT = 1;
    // android.car 属性号
    private static final int HVAC_TEMPERATURE_SET = 358614275;
    /**
     * Read through getIntProperty with AREA_HVAC_ALL, and only while AdaptAPI is not alive.
     */
    private static final int HVAC_FAN_SPEED = 356517120;
    private static final int SENSOR_ENDURANCE = 1054720;        // 剩余续航 km
    // AdaptAPI 传感器 / 车辆信息常量
    private static final int SENSOR_FUEL_LEVEL = 1050112;
    private static final int INFO_FUEL_CAPACITY = 2097408;        // 油箱容量 L
    private static final int SENSOR_INDOOR_TEMP = 1051648;
    private static final int SENSOR_OUTDOOR_TEMP = 1051392;
    private static final int SENSOR_ODOMETER = 1050368;
    private static final int SENSOR_HANDBRAKE = 2097920;
    /**
     * pollAdapt compares the getSensorEvent result against these two values; any other value
     * leaves the park brake entry unchanged.
     */
    private static final int HANDBRAKE_LOCK = 2097921;
    private static final int HANDBRAKE_UNLOCK = 2097922;
    private static final int BCM_DOOR_LOCK = 553779712;
    private static final int BCM_WINDOW_POS = 553845504;
    /**
     * Used twice: as the logcat -e filter together with CAN_FIELDS, so logcat emits only candidate
     * lines, and inside FIELD to capture the field name. The \w* suffixes let door and window
     * names carry per-zone endings, which all() later folds together by prefix.
     */
    private static final String TBOX_FIELDS =
            "tyreStatus(?:DriverRear|PassengerRear|Driver|Passenger)|"
            + "tyrePreWarning(?:DriverRear|PassengerRear|Driver|Passenger)|"
            + "distanceToEmpty|fuelLevel|aveFuelConsumption|avgSpeed|odometer|voltage|doorLockStatus\\w*|winStatus\\w*|electricParkBrakeStatus";
    private static final String CAN_FIELDS =
            "AC_InsideTemperature|AC_BlowerLevel";
    /**
     * Matches CAN dumps such as "key = AC_BlowerLevel, data = 3". Group 1 is the field name and
     * group 2 the signed decimal value.
     */
    private static final Pattern CAN_KV = Pattern.compile(
            "key = (" + CAN_FIELDS + "), data = (-?\\d+(?:\\.\\d+)?)");
    /**
     * Matches a name, an optional closing quote, ':' or '=' with optional spaces, an optional
     * opening quote, then a number. Both "fuelLevel":"42" and fuelLevel=42 yield ("fuelLevel",
     * "42"), and the \b anchors stop a name from matching inside a longer identifier.
     */
    private static final Pattern FIELD = Pattern.compile(
            "\\b(" + TBOX_FIELDS + '|' + CAN_FIELDS + ")\\b\"?\\s*[:=]\\s*\"?(-?\\d+(?:\\.\\d+)?)");
    /**
     * Leading "<seconds>.<millis>" stamp printed by logcat -v epoch. For example, "123456789.042
     * ..." becomes 123456789042 ms in readLogcat.
     */
    private static final Pattern EPOCH = Pattern.compile("^\\s*(\\d{9,11})\\.(\\d{3})");
    private static final long RESTORE_MAX_AGE = 7L * 86400000L;  // 超过 7 天的缓存不恢复
    /**
     * The constructor is private, so get() returns this instance and no other can be made.
     */
    private static final VehicleData INSTANCE = new VehicleData();
    // AdaptAPI 断连后重建的退避间隔
    private static final long[] ADAPT_BACKOFF_MS = {2000, 5000, 15000, 30000, 60000};
    // android.car 断连后重连的退避间隔
    private static final long[] CAR_BACKOFF_MS = {2000, 5000, 15000, 30000, 60000};
    /**
     * Current readings by key. The worker thread writes entries and get() may read them from other
     * threads, hence the concurrent map; entries are replaced whole, since Val fields are final.
     */
    private final Map<String, Val> values = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A plain list. changed() and restore() iterate over a copy on the main thread, so a listener
     * may remove itself inside onVehicleData.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, String> sourceState = new ConcurrentHashMap<>();
    /**
     * Last logged text for each raw reading name, so raw() writes a log line only when a reading
     * changes.
     */
    private final Map<String, String> lastRaw = new HashMap<>();  // 原始读数去重（诊断日志）
    /**
     * Starts true so the first poll reads AdaptAPI. connectAdapt sets it false when no handle was
     * created, and markAdaptDead clears it on disconnect; while it is false, pollCar supplies the
     * HVAC values and pollAdapt only schedules rebuilds.
     */
    private volatile boolean adaptAlive = true;
    /**
     * Compared with elapsedRealtime, so wall-clock changes do not shift the backoff deadline.
     */
    private long adaptRetryAt;                   // 下一次重建的 SystemClock 时刻
    // android.car（CarPropertyManager）
    private volatile Object car;
    private volatile Object carProperty;
    private volatile boolean carNeedReconnect;
    /**
     * Properties whose read threw an error other than a disconnect. carFloat and carInt skip these
     * and return their missing-value result.
     */
    private final Map<Integer, Boolean> carDenied = new HashMap<>();
    // AdaptAPI 车辆句柄与各管理器
    private Object adaptCar, adaptSensor, adaptInfo, adaptFunc;
    private int adaptRetry;           // 重建退避次数
    /**
     * Set by every markAdaptDead call. pollAdapt clears it at the start and resets adaptRetry only
     * if it is still false at the end; rebuildAdapt declares the source alive only if it stays
     * false.
     */
    private boolean adaptErr;
    /**
     * Counts consecutive polls in which some door or window zone read was invalid; at 5 the source
     * is marked dead.
     */
    private int adaptBad;             // 门锁/车窗读数无效的连续次数
    private boolean demo;             // demo() 后不再写入真实读数
    private boolean carDeadLogged, carConnectStateLogged;  // 断连/重连异常日志只打一次
    private long carRetryAt;
    /**
     * 0 means no read has produced a stamp yet, so pollLogs asks for the whole buffer instead of
     * using -T.
     */
    private long logReadUntil;        // 已读到的最新 logcat 时间戳 (ms)，用于增量读取
    private Handler worker;
    private Context app;
    /**
     * Keeps at most one save queued; the save runnable clears it before doing anything else.
     */
    private boolean savePending;  // 保存任务已投递
    /**
     * Runs on the worker 5 s after the first change of a batch. Each PERSIST key is written as
     * [value, time ms, source], the layout restore() reads back by index.
     */
    private final Runnable save = () -> {
        savePending = false;
        if (demo) return;   // demo() 已清空真实读数：不拿它覆盖上次存档
        try {
            JSONObject js = new JSONObject();
            for (String key : PERSIST) {
                Val val = values.get(key);
                if (val == null || "demo".equals(val.src)) continue;
                js.put(key, new JSONArray().put(val.v).put(val.at).put(val.src));
            }
            app.getSharedPreferences("coolhome", Context.MODE_PRIVATE)
               .edit().putString(STORE, js.toString()).apply();
        } catch (Throwable throwable) {
            Log.w(TAG, "保存车况失败: " + root(throwable));
        }
    };
    /**
     * Raw zone values learned from TBox, or loaded from preferences, as meaning locked and closed.
     * While one is MIN_VALUE, pollBody publishes nothing from AdaptAPI for that key.
     */
    private int lockOkRaw = Integer.MIN_VALUE, winOkRaw = Integer.MIN_VALUE;

    public static VehicleData get() {
        return INSTANCE;
    }

    private VehicleData() {
    }

    /**
     * Returns null when no reading has been stored for the key.
     */
    public Val get(String key) {
        return values.get(key);
    }

    public void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
        // Called directly on the caller's thread, so the listener sees the current values before
        // addListener returns.
        l.onVehicleData();  // 立即下发当前快照
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Notification is posted on every call, but a save is scheduled only when none is pending. A
     * change every 3 s therefore still produces one save per 5 s window instead of being pushed
     * back indefinitely. Before start() the worker is null and nothing is saved.
     */
    private void changed() {
        // 5s 内最多写一次（轮询每 3s 都有变化，每次推迟会永远写不进去）
        if (worker != null && !demo && !savePending) {
            savePending = true;
            worker.postDelayed(save, 5000);
        }
        main.post(() -> {
            for (Listener l : new ArrayList<>(listeners)) l.onVehicleData();
        });
    }

    /**
     * Returns true only when the stored value was replaced. It rejects demo mode, NaN, readings
     * older than the stored one, and a same-value, same-source repeat under 1 s later. For
     * example, with 42 from "adapt" stored at t=10000, a new 42 from "adapt" at 10800 is dropped,
     * while at 11000 it is stored with the new time.
     */
    private boolean put(String key, double v, long at, String src) {
        if (demo || Double.isNaN(v)) return false;
        Val old = values.get(key);
        // logcat values carry their log stamps, which can be older than a value already polled;
        // this keeps the newest reading whatever its source.
        if (old != null && old.at > at) return false;
        // 同源同值在 1 秒内重复上报不算变化
        if (old != null && old.v == v && old.src.equals(src) && at - old.at < 1000) return false;
        values.put(key, new Val(v, at, src));
        return true;
    }

    /**
     * synchronized, and it returns once a worker exists, so repeated calls do nothing. Tasks
     * posted to one looper run in order: restore precedes both connects, and the polls start 1.5 s
     * and 3 s later.
     */
    public synchronized void start(Context context) {
        if (worker != null) return;
        this.app = context.getApplicationContext();
        HandlerThread t = new HandlerThread("VehicleData");
        t.start();
        worker = new Handler(t.getLooper());
        worker.post(this::restore);  // 先恢复上次车况
        worker.post(this::connectAdapt);
        worker.post(this::connectCar);
        worker.postDelayed(fastPoll, 3000);
        worker.postDelayed(logPoll, 1500);
    }

    /**
     * Runs on the worker and needs app to have been set by start().
     */
    private void connectAdapt() {
        try {
            Class<?> type = Class.forName("com.jallatec.xui.adaptapi.car.Car");
            Object car;
            try {
                // Tries the three-argument factory first, passing a main-looper handler and 0L;
                // any failure falls back to create(Context).
                car = type.getMethod("create", Context.class, Handler.class, long.class)
                        .invoke(null, app, new Handler(Looper.getMainLooper()), 0L);
            } catch (Throwable ignored) {
                car = type.getMethod("create", Context.class).invoke(null, app);
            }
            this.adaptCar = car;
            try {
                Class<?> watcherType = Class.forName("com.jallatec.xui.adaptapi.binder.IConnectable");
                // Only handles implementing the connectable interface get a watcher and an
                // explicit connect(); other handles are used as created.
                if (watcherType.isInstance(car)) {
                    Class<?> cb = Class.forName("com.jallatec.xui.adaptapi.binder.IConnectable$IConnectWatcher");
                    final Object watched = car;
                    // A dynamic proxy implements the watcher callback. Object methods also reach
                    // this handler, so they are answered here, with identity-based equals and
                    // hashCode.
                    Object cbInstance = Proxy.newProxyInstance(watcherType.getClassLoader(), new Class<?>[]{cb},
                            (proxy, method, args) -> {
                                String m = method == null ? "" : method.getName();
                                if ("hashCode".equals(m)) return System.identityHashCode(proxy);
                                if ("equals".equals(m))
                                    return proxy == (args != null && args.length > 0 ? args[0] : null);
                                if ("toString".equals(m)) return "CoolHomeConnectWatcher";
                                // 已被重建替换的旧句柄回调一律忽略
                                if (watched != adaptCar) return null;
                                // The state change is posted to the worker, the thread the pollers
                                // run on. The handle is checked again inside the task, because a
                                // rebuild may replace adaptCar between the post and the run.
                                if ("onConnected".equals(m)) worker.post(() -> {
                                    if (watched != adaptCar) return;
                                    // A fresh connection resets the backoff and fetches any
                                    // manager that was still null before the connection completed.
                                    adaptAlive = true;
                                    adaptErr = false;
                                    adaptRetry = 0;
                                    adaptRetryAt = 0;
                                    adaptRetryPosted = false;
                                    cacheAdaptManagers();
                                });
                                else if ("onDisConnected".equals(m) || "onDisconnected".equals(m))
                                    worker.post(() -> {
                                        if (watched != adaptCar) return;
                                        markAdaptDead("onDisConnected");
                                    });
                                return null;
                            });
                    watcherType.getMethod("registerConnectWatcher", cb).invoke(car, cbInstance);
                    watcherType.getMethod("connect").invoke(car);
                }
            } catch (Throwable throwable) {
                Log.w(TAG, "AdaptAPI connect: " + root(throwable));
            }
            // Runs whether or not a watcher was registered, so handles without one get their
            // managers at once. Managers that are still null are retried on every poll.
            cacheAdaptManagers();
            sourceState.put("adapt", "已创建");
            Log.i(TAG, "AdaptAPI Car 已创建 " + car.getClass().getName());
        } catch (ClassNotFoundException e) {
            sourceState.put("adapt", "无此框架");
            Log.i(TAG, "AdaptAPI 不存在（非 JALLATEC 车机）");
        } catch (Throwable throwable) {
            sourceState.put("adapt", "失败 " + root(throwable));
            Log.w(TAG, "AdaptAPI 创建失败: " + root(throwable));
        }
        // Without a handle the source is down, so android.car supplies the HVAC values.
        if (adaptCar == null) adaptAlive = false;
    }

    /**
     * Fills only the missing managers, so calling it on every poll is cheap once all three are
     * present.
     */
    private void cacheAdaptManagers() {
        if (adaptCar == null) return;
        if (adaptSensor == null) adaptSensor = call(adaptCar, "getSensorManager");
        if (adaptInfo == null) adaptInfo = call(adaptCar, "getCarInfoManager");
        if (adaptFunc == null) adaptFunc = call(adaptCar, "getICarFunction");
    }

    /**
     * Runs on the worker every 3 s. While the source is down it only queues rebuildAdapt once the
     * backoff deadline passes, and adaptRetryPosted stops a second rebuild being queued before the
     * first runs.
     */
    private void pollAdapt() {
        if (!adaptAlive) {
            if (!adaptRetryPosted && SystemClock.elapsedRealtime() >= adaptRetryAt) {
                adaptRetryPosted = true;
                worker.post(this::rebuildAdapt);
            }
            return;
        }
        if (adaptCar == null) return;
        adaptErr = false;
        cacheAdaptManagers();
        final long now = System.currentTimeMillis();

        boolean found;
        {
            // 油量：传感器值为毫升，按油箱容量折算百分比
            float raw = number(adaptSensor, "getSensorLatestValue", SENSOR_FUEL_LEVEL);
            // A disconnect detected by the read above ends the poll before more calls go to a dead
            // handle.
            if (!adaptAlive) return;  // 读取中断连
            found = false;
            // Example: raw 30000 with capacity 60 gives 30 L, stored as 50%. A raw value above 1.5
            // times the capacity, 90000 here, is discarded, and the percentage is clamped to
            // 0..100.
            if (raw > 0) {
                float cap = number(adaptInfo, "getCarInfoFloat", INFO_FUEL_CAPACITY);
                if (!(cap > 5f && cap < 200f)) cap = DEFAULT_TANK;
                float liters = raw / 1000f;
                if (liters <= cap * 1.5f)
                    found |= put(FUEL, Math.max(0, Math.min(100, liters / cap * 100)), now, "adapt");
            }
            // NaN fails the >= 0 test, so a missing reading is not stored, while 0 is kept.
            float endurance = number(adaptSensor, "getSensorLatestValue", SENSOR_ENDURANCE);
            if (endurance >= 0) found |= put(RANGE, endurance, now, "adapt");
        }
        // NaN, from a missing manager or a failed read, fails the range test, so only set points
        // from 16.5 to 33 °C are stored.
        float leftTemp = customFloat(HVAC_FUNC_TEMP, HVAC_ZONE_LEFT);
        raw("temp", leftTemp);
        if (leftTemp >= ADAPT_TEMP_MIN && leftTemp <= ADAPT_TEMP_MAX)
            found |= put(AC_TEMP, leftTemp, now, "adapt");
        // 风量原始值可能带功能号基数
        int fanRaw = zoneValue(HVAC_FUNC_FAN_SPEED, 0);
        // zoneValue returns MIN_VALUE on failure, which this test skips.
        if (fanRaw >= 0) {
            // For example, raw 268566787 becomes 3, and a raw 5 is used as is. Values outside
            // 0..10 are dropped, and 9 or 10 are stored as 8.
            int fan = fanRaw >= HVAC_FUNC_FAN_SPEED ? fanRaw - HVAC_FUNC_FAN_SPEED : fanRaw;
            if (fan >= 0 && fan <= 10) found |= put(FAN, Math.min(fan, 8), now, "adapt");
        }
        // pollBody returns false at once if a read above has marked the source dead.
        found |= pollBody(now);
        // The backoff count resets only after a whole poll with no disconnect-type error.
        if (!adaptErr) adaptRetry = 0;
        if (found) changed();
    }

    private boolean adaptRetryPosted;  // 重建任务已投递

    /**
     * The backoff deadline is set before reconnecting, so pollAdapt waits for it if this attempt
     * fails; the third rebuild in a row (adaptRetry 2) waits 15 s. The old handle is released and
     * every manager nulled before connectAdapt, so callbacks from the old handle no longer match
     * adaptCar and are ignored.
     */
    private void rebuildAdapt() {
        adaptRetryPosted = false;
        long delay = ADAPT_BACKOFF_MS[Math.min(adaptRetry, ADAPT_BACKOFF_MS.length - 1)];
        adaptRetry++;
        adaptRetryAt = SystemClock.elapsedRealtime() + delay;
        Log.i(TAG, "AdaptAPI 重建，下次重试间隔 " + delay + "ms");
        adaptBad = 0;
        adaptErr = false;
        releaseAdapt();
        adaptFunc = adaptInfo = adaptSensor = adaptCar = null;
        connectAdapt();
        // 仅在重建过程中没有出错时才视为恢复
        if (adaptCar != null && !adaptErr) adaptAlive = true;
    }

    /**
     * Unregisters the watcher and then disconnects. Each step catches and logs its own failure, so
     * a failed unregister still lets disconnect run.
     */
    private void releaseAdapt() {
        if (adaptCar == null) return;
        try {
            Class<?> watcherType = Class.forName("com.jallatec.xui.adaptapi.binder.IConnectable");
            if (watcherType.isInstance(adaptCar)) {
                try {
                    watcherType.getMethod("unregisterConnectWatcher").invoke(adaptCar);
                } catch (Throwable throwable) {
                    Log.w(TAG, "AdaptAPI unregisterConnectWatcher: " + root(throwable));
                }
                try {
                    watcherType.getMethod("disconnect").invoke(adaptCar);
                } catch (Throwable throwable) {
                    Log.w(TAG, "AdaptAPI disconnect: " + root(throwable));
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "AdaptAPI release: " + root(throwable));
        }
    }

    /**
     * adaptErr is set even when the source is already dead, so a rebuild in progress sees the
     * failure. The state text and the log change only on the alive-to-dead transition.
     */
    private void markAdaptDead(String why) {
        adaptErr = true;
        if (!adaptAlive) return;
        adaptAlive = false;
        sourceState.put("adapt", "断连");
        Log.w(TAG, "AdaptAPI 断连: " + why);
    }

    /**
     * Only binder death, or a root exception whose class name contains CarNotConnected, counts as
     * a disconnect. Other errors leave the caller to return its sentinel.
     */
    private void markAdaptDead(Throwable throwable) {
        Throwable c = rootCause(throwable);
        String cn = c.getClass().getName();
        if (c instanceof DeadObjectException || cn.contains("CarNotConnected"))
            markAdaptDead(root(throwable));
    }

    /**
     * The ServiceConnection fills carProperty only after the service connects. Until then pollCar
     * sees null and does nothing, because carNeedReconnect is still false.
     */
    private void connectCar() {
        try {
            Class<?> carType = Class.forName("android.car.Car");
            ServiceConnection callback = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Posted to the worker so the reset and the manager lookup happen between
                    // polls, on the same thread that reads these fields.
                    worker.post(() -> {
                        VehicleData.this.carNeedReconnect = false;
                        carRetry = 0;
                        carRetryAt = 0;
                        carRetryPosted = false;
                        carDeadLogged = false;
                        carConnectStateLogged = false;
                        try {
                            carProperty = carType.getMethod("getCarManager", String.class).invoke(VehicleData.this.car, "property");
                            sourceState.put("car", carProperty == null ? "无 property 服务" : "已连接");
                            Log.i(TAG, "CarPropertyManager=" + carProperty);
                        } catch (Throwable throwable) {
                            sourceState.put("car", "getCarManager 失败 " + root(throwable));
                            Log.w(TAG, "getCarManager(property): " + root(throwable));
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the manager sends the next pollCar to the reconnect path.
                    carProperty = null;
                    VehicleData.this.carNeedReconnect = true;
                    if (!carDeadLogged) {
                        carDeadLogged = true;
                        Log.w(TAG, "CarPropertyManager 服务断开");
                    }
                }
            };
            // createCar(Context, ServiceConnection) returns the handle, and connect() then starts
            // binding, with the outcome reported through the callback above.
            Object instance = carType.getMethod("createCar", Context.class, ServiceConnection.class)
                    .invoke(null, app, callback);
            VehicleData.this.car = instance;
            carType.getMethod("connect").invoke(instance);
            sourceState.put("car", "连接中");
        } catch (ClassNotFoundException e) {
            sourceState.put("car", "无 android.car");
            Log.i(TAG, "android.car 不存在");
        } catch (Throwable throwable) {
            sourceState.put("car", "失败 " + root(throwable));
            Log.w(TAG, "android.car 连接失败: " + root(throwable));
        }
    }

    /**
     * Runs on each 3 s tick after the AdaptAPI step. With no manager it queues reconnectCar once
     * per backoff deadline, and only after a disconnect has been seen.
     */
    private void pollCar() {
        if (carProperty == null) {
            if (carNeedReconnect && !carRetryPosted && SystemClock.elapsedRealtime() >= carRetryAt) {
                carRetryPosted = true;
                worker.post(this::reconnectCar);
            }
            return;
        }
        long now = System.currentTimeMillis();
        boolean found;
        {
            // Read even while AdaptAPI is alive so the raw value is logged, but stored only as the
            // fallback.
            float temp = carFloat(HVAC_TEMPERATURE_SET, AREA_LEFT);
            if (!Float.isNaN(temp)) raw("car temp", temp);
            found = false;
            if (!adaptAlive) {
                if (temp >= CAR_TEMP_MIN && temp <= CAR_TEMP_MAX)
                    found |= put(AC_TEMP, temp, now, "car");
                // -1 from carInt means no value and fails the 0..10 test.
                int fan = carInt(HVAC_FAN_SPEED, AREA_HVAC_ALL);
                if (fan >= 0 && fan <= 10) found |= put(FAN, fan, now, "car");
            }
            float odo = carFloat(PERF_ODOMETER, 0);
            if (odo > 0) found |= put(ODOMETER, odo, now, "car");
        }
        if (found) changed();
    }

    private int carRetry;

    /**
     * Uses the same backoff scheme as rebuildAdapt, and carRetry resets only in
     * onServiceConnected. With no handle, connectCar creates a new one instead.
     */
    private void reconnectCar() {
        carRetryPosted = false;
        long delay = CAR_BACKOFF_MS[Math.min(carRetry, CAR_BACKOFF_MS.length - 1)];
        carRetry++;
        carRetryAt = SystemClock.elapsedRealtime() + delay;
        if (car == null) {
            connectCar();
            return;
        }
        try {
            Class<?> carType = Class.forName("android.car.Car");
            Method connect = carType.getMethod("connect");
            try {
                connect.invoke(car);
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof IllegalStateException)) throw e;
                if (!carConnectStateLogged) {
                    carConnectStateLogged = true;
                    Log.w(TAG, "CarPropertyManager connect: " + root(e));
                }
                carType.getMethod("disconnect").invoke(car);
                connect.invoke(car);
            }
            sourceState.put("car", "重连中");
            Log.i(TAG, "CarPropertyManager 重连，下次重试间隔 " + delay + "ms");
        } catch (Throwable throwable) {
            Log.w(TAG, "CarPropertyManager 重连失败: " + root(throwable));
        }
    }

    private boolean carRetryPosted;  // 重连任务已投递

    /**
     * Drops the manager and returns true only for binder death or CarNotConnected; the caller then
     * returns its missing value without blacklisting the property. The state and log are written
     * once, until a successful connect resets carDeadLogged.
     */
    private boolean markCarDead(Throwable throwable) {
        Throwable c = rootCause(throwable);
        String cn = c.getClass().getName();
        if (!(c instanceof DeadObjectException) && !cn.contains("CarNotConnected")) return false;
        carProperty = null;
        carNeedReconnect = true;
        if (!carDeadLogged) {
            carDeadLogged = true;
            sourceState.put("car", "断连");
            Log.w(TAG, "CarPropertyManager 断连: " + root(throwable));
        }
        return true;
    }

    /**
     * 请车辆设定主驾空调温度：AdaptAPI 活着时写它读温度的同一功能号，否则写 android.car 属性。
     * 在后台线程执行，新值随下次轮询读回。
     */
    public void setAcTemp(float temp) {
        // Read into a local so the null check and the post use the same handler; before start()
        // the request is ignored.
        Handler w = worker;
        if (w == null) return;
        w.post(() -> {
            try {
                // Writes through whichever source currently supplies the temperature reading, so
                // the next poll reads back the new set point. With neither source available,
                // nothing is written or logged.
                if (adaptAlive && adaptFunc != null) {
                    adaptFunc.getClass().getMethod("setCustomizeFunctionValue", int.class, int.class, float.class)
                            .invoke(adaptFunc, HVAC_FUNC_TEMP, HVAC_ZONE_LEFT, temp);
                } else if (carProperty != null) {
                    carProperty.getClass().getMethod("setFloatProperty", int.class, int.class, float.class)
                            .invoke(carProperty, HVAC_TEMPERATURE_SET, AREA_LEFT, temp);
                } else return;
                Log.i(TAG, "空调温度设定 → " + temp);
            } catch (Throwable throwable) {
                Log.w(TAG, "空调温度设定失败: " + root(throwable));
            }
        });
    }

    /**
     * NaN means no value: no manager, a blacklisted property, a non-number result or any failure.
     * A failure that is not a disconnect adds the property to carDenied, so later reads skip it.
     */
    private float carFloat(int property, int area) {
        if (carProperty == null || carDenied.containsKey(property)) return Float.NaN;
        try {
            Object out = carProperty.getClass().getMethod("getFloatProperty", int.class, int.class)
                    .invoke(carProperty, property, area);
            return out instanceof Number ? ((Number) out).floatValue() : Float.NaN;
        } catch (Throwable throwable) {
            if (markCarDead(throwable)) return Float.NaN;
            carDenied.put(property, true);
            Log.w(TAG, "getFloatProperty 0x" + Integer.toHexString(property) + ": " + root(throwable));
            return Float.NaN;
        }
    }

    /**
     * Same as carFloat but returns -1 as the missing value, which the callers' range checks
     * reject.
     */
    private int carInt(int property, int area) {
        if (carProperty == null || carDenied.containsKey(property)) return -1;
        try {
            Object out = carProperty.getClass().getMethod("getIntProperty", int.class, int.class)
                    .invoke(carProperty, property, area);
            return out instanceof Number ? ((Number) out).intValue() : -1;
        } catch (Throwable throwable) {
            if (markCarDead(throwable)) return -1;
            carDenied.put(property, true);
            Log.w(TAG, "getIntProperty 0x" + Integer.toHexString(property) + ": " + root(throwable));
            return -1;
        }
    }

    // 每 3s 轮询 AdaptAPI 与 android.car
    private final Runnable fastPoll = new Runnable() {
        @Override
        public void run() {
            // Each poll is wrapped separately, so an exception in one neither skips the other nor
            // stops the loop. The next run is posted only after both finish, so runs never
            // overlap.
            try {
                pollAdapt();
            } catch (Throwable throwable) {
                Log.w(TAG, "pollAdapt: " + root(throwable));
            }
            try {
                pollCar();
            } catch (Throwable throwable) {
                Log.w(TAG, "pollCar: " + root(throwable));
            }
            worker.postDelayed(this, 3000);
        }
    };

    // 每 30s 读一次 logcat
    private final Runnable logPoll = new Runnable() {
        @Override
        public void run() {
            // The next read is posted 30 s after this one finishes, even if it threw.
            try {
                pollLogs();
            } catch (Throwable t) {
                Log.w(TAG, "pollLogs: " + root(t));
            }
            worker.postDelayed(this, 30000);
        }
    };

    private void pollLogs() throws Exception {
        // Without READ_LOGS nothing is read, and the source state records why.
        if (app.checkSelfPermission("android.permission.READ_LOGS")
                != PackageManager.PERMISSION_GRANTED) {
            sourceState.put("log", "无 READ_LOGS 权限");
            return;
        }
        // A later line for the same field overwrites an earlier one, so each field keeps the value
        // from its last matched line.
        Map<String, double[]> next = new HashMap<>();  // 键 -> {v, epochMs}
        int[] st = new int[3];                         // 读了/匹配/err
        // After a read has produced a stamp, only lines since logReadUntil are requested. A
        // nonzero st[2] means logcat rejected the arguments or exited non-zero, and the read is
        // repeated without -T.
        long newest = logReadUntil > 0 ? readLogcat(true, next, st) : readLogcat(false, next, st);
        // 增量读取失败时退回全量读取
        if (logReadUntil > 0 && st[2] != 0) {
            next.clear();
            st = new int[3];
            newest = readLogcat(false, next, st);
        }
        // The timestamp only moves forward, even when this read found nothing newer.
        if (newest > logReadUntil) logReadUntil = newest;
        sourceState.put("log", "读到 " + st[0] + " 行，字段 " + next.size());
        if (next.isEmpty()) return;

        boolean found = false;
        // Wheel suffixes map Driver to front-left, Passenger to front-right, and the Rear forms to
        // the rear pair.
        found |= tyre(next, "Driver", TYRE_FL, WARN_FL);
        found |= tyre(next, "Passenger", TYRE_FR, WARN_FR);
        found |= tyre(next, "DriverRear", TYRE_RL, WARN_RL);
        found |= tyre(next, "PassengerRear", TYRE_RR, WARN_RR);
        found |= scaled(next, "distanceToEmpty", RANGE, 1);
        found |= scaled(next, "fuelLevel", FUEL, 1);
        // Examples of the scales: aveFuelConsumption 740 gives 7.4, odometer 604212 gives 60421.2,
        // voltage 135 gives 13.5, and AC_InsideTemperature 2800 gives 28.0.
        found |= scaled(next, "aveFuelConsumption", FUEL_CONS, 0.01);
        found |= scaled(next, "avgSpeed", AVG_SPEED, 1);
        found |= scaled(next, "odometer", ODOMETER, 0.1);
        found |= scaled(next, "voltage", BATTERY, 0.1);
        found |= scaled(next, "electricParkBrakeStatus", PARK_BRAKE, 1);
        found |= scaled(next, "AC_InsideTemperature", INSIDE_TEMP, 0.01);
        found |= scaled(next, "AC_BlowerLevel", FAN, 1);
        // Folds every field sharing the prefix, one per zone suffix; the result is 1 only when
        // each equals the given value.
        found |= all(next, "doorLockStatus", DOORS_LOCKED, 0);   // 0=locked
        found |= all(next, "winStatus", WINDOWS_CLOSED, 2);      // 2=closed
        if (found) changed();
    }

    /**
     * Runs logcat -d (dump and exit) with epoch timestamps and an -e regex, so logcat itself
     * filters the lines. With since it adds -T <seconds>.<millis>; for example, logReadUntil
     * 5001234 gives "-T 5001.234". It fills next with field to {value, ms} and st with lines read,
     * stamped lines and an error flag, and returns the newest stamp, or 0 if none.
     */
    private long readLogcat(boolean since, Map<String, double[]> next, int[] st) throws Exception {
        List<String> args = new ArrayList<>();
        args.add("logcat");
        args.add("-d");
        args.add("-v");
        args.add("epoch");
        if (since)
            args.add("-T");
        if (since)
            args.add(String.format(Locale.US, "%d.%03d", logReadUntil / 1000, logReadUntil % 1000));
        args.add("-e");
        args.add(TBOX_FIELDS + '|' + CAN_FIELDS);
        Process process = null;
        try {
            // stderr is merged so logcat error messages arrive as lines and can set the error flag
            // below.
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            long newest = 0;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("---------")) continue;  // 缓冲区分隔行
                st[0]++;
                // -v epoch 行首：<秒>.<毫秒>
                Matcher head = EPOCH.matcher(line);
                // Lines without a stamp are skipped, and known error texts set st[2] so pollLogs
                // retries with a full read.
                if (!head.find()) {
                    if (line.startsWith("logcat:") || line.contains("Invalid")
                            || line.contains("unknown option"))
                        st[2] = 1;
                    continue;
                }
                st[1]++;
                long at = Long.parseLong(head.group(1)) * 1000L + Long.parseLong(head.group(2));
                if (at > newest) newest = at;
                // 除 AC_ 字段外，只采信 TBox 行
                boolean fromTbox = line.contains("TBox");
                // A CAN key/value line contributes one field and is not parsed further.
                Matcher can = CAN_KV.matcher(line);
                if (can.find()) {
                    next.put(can.group(1), new double[]{Double.parseDouble(can.group(2)), at});
                    continue;
                }
                Matcher matcher = FIELD.matcher(line);
                while (matcher.find()) {
                    String field = matcher.group(1);
                    // Lines that are not from TBox contribute only AC_ fields.
                    if (!fromTbox && !field.startsWith("AC_")) continue;
                    // Names whose \w* suffix contains "validity" match the door and window
                    // patterns but are dropped here.
                    if (field.toLowerCase().contains("validity")) continue;
                    next.put(field, new double[]{Double.parseDouble(matcher.group(2)), at});
                }
            }
            // The exit code is checked after the output is consumed, and a non-zero code also
            // marks failure.
            process.waitFor();
            if (process.exitValue() != 0) st[2] = process.exitValue();
            return newest;
        } finally {
            // destroy() runs in finally, so an exception while reading does not leave the process
            // running.
            if (process != null) process.destroy();
        }
    }

    /**
     * Example: tyreStatusDriver 185 gives 185 × 1.373 / 100 ≈ 2.54, stored as TYRE_FL with the log
     * stamp. The warning value is stored unscaled.
     */
    private boolean tyre(Map<String, double[]> next, String wheel, String pressureKey, String warningKey) {
        boolean found = false;
        double[] status = next.get("tyreStatus" + wheel);
        if (status != null) found |= put(pressureKey, status[0] * 1.373 / 100, (long) status[1], "tbox");
        double[] warning = next.get("tyrePreWarning" + wheel);
        if (warning != null) found |= put(warningKey, warning[0], (long) warning[1], "tbox");
        return found;
    }

    private boolean scaled(Map<String, double[]> next, String raw, String key, double scale) {
        double[] value = next.get(raw);
        if (value == null) return false;
        // AC_ 前缀字段来自 CAN，其余来自 TBox
        return put(key, value[0] * scale, (long) value[1], raw.startsWith("AC_") ? "can" : "tbox");
    }

    /**
     * For example, two fields with the prefix both equal to the given value give 1, and any other
     * value gives 0; the time is the newest among them. If no field has the prefix, it returns
     * false and the entry is left alone.
     */
    private boolean all(Map<String, double[]> next, String prefix,
                                String key, double closed) {
        boolean found = false;
        long at = 0;
        boolean all = true;
        for (Map.Entry<String, double[]> item : next.entrySet()) {
            if (!item.getKey().startsWith(prefix)) continue;
            all &= item.getValue()[0] == closed;
            at = Math.max(at, (long) item.getValue()[1]);
            found = true;
        }
        return found && (put(key, all ? 1 : 0, at, "tbox"));
    }

    /**
     * Sensor keys per wheel, in TIRE_KEYS order; their readings only go to raw() for logging.
     */
    private static final int[] TIRE_PRESSURE = {
            5243136, 5243392, 5243648, 5243904};
    private static final String[] TIRE_KEYS = {TYRE_FL, TYRE_FR, TYRE_RL, TYRE_RR};

    /**
     * Each check below also rejects the NaN or MIN_VALUE sentinels returned by failed reads, since
     * those fail the comparisons.
     */
    private boolean pollBody(long now) {
        if (!adaptAlive) return false;
        boolean found = false;
        for (int i = 0; i < 4; i++) {
            float tire = number(adaptSensor, "getSensorLatestValue", TIRE_PRESSURE[i]);
            raw("tire" + i, tire);
        }

        // 里程 km
        float odo = number(adaptSensor, "getSensorLatestValue", SENSOR_ODOMETER);
        raw("odo", odo);
        if (odo > 1f && odo < 2E06f) found |= put(ODOMETER, odo, now, "adapt");

        // 车内/车外温度 °C
        float inTemp = number(adaptSensor, "getSensorLatestValue", SENSOR_INDOOR_TEMP);
        raw("inTemp", inTemp);
        // 0 is rejected for the inside temperature but accepted for the outside one.
        if (inTemp > -30f && inTemp < 70f && inTemp != 0)
            found |= put(INSIDE_TEMP, inTemp, now, "adapt");
        float outTemp = number(adaptSensor, "getSensorLatestValue", SENSOR_OUTDOOR_TEMP);
        raw("outTemp", outTemp);
        if (outTemp > -40f && outTemp < 70f) found |= put(OUTSIDE_TEMP, outTemp, now, "adapt");

        // 手刹
        int handbrake = intCall(adaptSensor, "getSensorEvent", SENSOR_HANDBRAKE);
        raw("handbrake", handbrake);
        if (handbrake == HANDBRAKE_LOCK || handbrake == HANDBRAKE_UNLOCK)
            found |= put(PARK_BRAKE, handbrake == HANDBRAKE_LOCK ? 1 : 0, now, "adapt");

        // 门锁 / 车窗：四个区域都读到有效值才使用
        int[] lock = new int[4];
        int[] win = new int[4];
        // Stays 1 only if every zone returned a non-negative lock value and a non-negative window
        // value.
        int validPairs = 1;
        for (int z = 0; z < 4; z++) {
            lock[z] = zoneValue(BCM_DOOR_LOCK, DOOR_ZONES[z]);
            win[z] = zoneValue(BCM_WINDOW_POS, WINDOW_ZONES[z]);
            validPairs &= lock[z] >= 0 && win[z] >= 0 ? 1 : 0;
        }
        raw("lock", lock[0] + "," + lock[1] + "," + lock[2] + "," + lock[3]);
        raw("window", win[0] + "," + win[1] + "," + win[2] + "," + win[3]);
        if (validPairs == 0) {
            // 连续 5 次无效视为断连
            if (++adaptBad >= 5) {
                adaptBad = 0;
                markAdaptDead("连续 5 次读数无效");
            }
        } else {
            adaptBad = 0;
            // 以 TBox 报告的正常状态校准原始值
            lockOkRaw = calibrate(DOORS_LOCKED, lock, lockOkRaw, "lockOk");
            winOkRaw = calibrate(WINDOWS_CLOSED, win, winOkRaw, "winOk");
            if (lockOkRaw != Integer.MIN_VALUE)
                found |= put(DOORS_LOCKED, allEq(lock, lockOkRaw) ? 1 : 0, now, "adapt");
            if (winOkRaw != Integer.MIN_VALUE)
                found |= put(WINDOWS_CLOSED, allEq(win, winOkRaw) ? 1 : 0, now, "adapt");
        }
        return found;
    }

    /**
     * Returns the raw value that means "ok", loading it from preferences while it is unknown. It
     * re-learns the value when TBox reported 1 within the last minute, all four zones agree, and
     * the value differs from the known one. For example, if TBox says locked, the zones read
     * 2,2,2,2 and the known value is 1, then 2 is stored and returned.
     */
    private int calibrate(String key, int[] raw, int okRaw, String storeKey) {
        if (okRaw == Integer.MIN_VALUE) {
            okRaw = app.getSharedPreferences("coolhome", Context.MODE_PRIVATE)
                    .getInt(storeKey, Integer.MIN_VALUE);
        }
        // 一分钟内 TBox 报告为正常且四个区域原始值一致时，记下该原始值
        Val reported = values.get(key);
        if (reported != null && "tbox".equals(reported.src)
                && System.currentTimeMillis() - reported.at < 60000 && reported.v == 1
                && raw[0] == raw[1] && raw[0] == raw[2] && raw[0] == raw[3] && raw[0] != okRaw) {
            app.getSharedPreferences("coolhome", Context.MODE_PRIVATE)
                    .edit().putInt(storeKey, raw[0]).apply();
            Log.i(TAG, "校准 " + key + "：原始值 " + raw[0] + " = 正常");
            return raw[0];
        }
        return okRaw;
    }

    private static boolean allEq(int[] values, int raw) {
        for (int v : values) if (v != raw) return false;
        return true;
    }

    // 原始读数变化时写日志
    private void raw(String key, Object value) {
        // String.valueOf lets float, int and string readings share one dedup map; a NaN reading
        // logs as "NaN".
        String v = String.valueOf(value);
        if (v.equals(lastRaw.get(key))) return;
        lastRaw.put(key, v);
        Log.i(TAG, "adapt " + key + " = " + v);
    }

    // ICarFunction.getFunctionValue(func, zone)
    private int zoneValue(int func, int zone) {
        // MIN_VALUE marks no value, and callers test for negative results.
        if (adaptFunc == null) return Integer.MIN_VALUE;
        try {
            Object out = adaptFunc.getClass().getMethod("getFunctionValue", int.class, int.class)
                    .invoke(adaptFunc, func, zone);
            return out instanceof Number ? ((Number) out).intValue() : Integer.MIN_VALUE;
        } catch (Throwable throwable) {
            markAdaptDead(throwable);
            return Integer.MIN_VALUE;
        }
    }

    // ICarFunction.getCustomizeFunctionValue(func, zone)
    private float customFloat(int func, int zone) {
        if (adaptFunc == null) return Float.NaN;
        try {
            Object out = adaptFunc.getClass().getMethod("getCustomizeFunctionValue", int.class, int.class)
                    .invoke(adaptFunc, func, zone);
            return out instanceof Number ? ((Number) out).floatValue() : Float.NaN;
        } catch (Throwable throwable) {
            markAdaptDead(throwable);
            return Float.NaN;
        }
    }

    /**
     * A null target gives MIN_VALUE; a disconnect-type failure also marks AdaptAPI dead.
     */
    private int intCall(Object target, String method, int key) {
        if (target == null) return Integer.MIN_VALUE;
        try {
            Object out = target.getClass().getMethod(method, int.class).invoke(target, key);
            return out instanceof Number ? ((Number) out).intValue() : Integer.MIN_VALUE;
        } catch (Throwable throwable) {
            markAdaptDead(throwable);
            return Integer.MIN_VALUE;
        }
    }

    // 离线启动先恢复上次车况
    private void restore() {
        // Runs first on the worker. Entries older than 7 days, and keys already filled by a live
        // reading, are skipped. Restored values keep their saved time and source, so put()
        // replaces them with any newer reading, and listeners are notified only when something was
        // restored.
        try {
            String s = app.getSharedPreferences("coolhome", Context.MODE_PRIVATE).getString(STORE, null);
            if (s == null) return;
            JSONObject js = new JSONObject(s);
            long now = System.currentTimeMillis();
            int n = 0;
            for (String key : PERSIST) {
                JSONArray a = js.optJSONArray(key);
                if (a == null) continue;
                long at = a.getLong(1);
                if (now - at > RESTORE_MAX_AGE) continue;
                if (values.containsKey(key)) continue;  // 当前数据赢
                values.put(key, new Val(a.getDouble(0), at, a.getString(2)));
                n++;
            }
            Log.i(TAG, "恢复上次车况 " + n + " 项");
            if (n > 0) main.post(() -> {
                for (Listener l : new ArrayList<>(listeners)) l.onVehicleData();
            });
        } catch (Throwable x) {
            Log.w(TAG, "恢复车况失败: " + root(x));
        }
    }

    /**
     * A null target or any failure returns null; only disconnect-type failures mark AdaptAPI dead.
     */
    private Object call(Object target, String method) {
        if (target == null) return null;
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable throwable) {
            markAdaptDead(throwable);
            return null;
        }
    }

    /**
     * A null target, a non-number result or any failure gives NaN, which every caller's range test
     * rejects.
     */
    private float number(Object target, String method, int key) {
        if (target == null) return Float.NaN;
        try {
            Object out = target.getClass().getMethod(method, int.class).invoke(target, key);
            return out instanceof Number ? ((Number) out).floatValue() : Float.NaN;
        } catch (Throwable throwable) {
            markAdaptDead(throwable);
            return Float.NaN;
        }
    }

    /**
     * Follows getCause to the innermost exception, which for reflective calls unwraps the
     * InvocationTargetException.
     */
    private static Throwable rootCause(Throwable throwable) {
        Throwable c = throwable;
        while (c.getCause() != null) c = c.getCause();
        return c;
    }

    /**
     * Formats the innermost exception as "SimpleName: message" for logs and state texts.
     */
    private static String root(Throwable throwable) {
        Throwable c = rootCause(throwable);
        return c.getClass().getSimpleName() + ": " + c.getMessage();
    }

    public interface Listener {
        void onVehicleData();
    }

    // 每个数据源的状态（排错用）
    public Map<String, String> sourceState() {
        // Returns the live map, not a copy; its keys are "adapt", "car" and "log".
        return sourceState;
    }

    // 演示数据——仅内存，不落盘
    public void demo() {
        // While demo is set, put() ignores real readings and no save is scheduled or written.
        // Values is cleared and refilled with fixed samples stamped now with source "demo", and
        // then listeners are notified.
        demo = true;
        long now = System.currentTimeMillis();
        values.clear();
        Object[][] d = {
                {RANGE, 452.0}, {FUEL, 51.0},
                {TYRE_FL, 2.53}, {TYRE_FR, 2.55}, {TYRE_RL, 2.57}, {TYRE_RR, 2.54},
                {WARN_FL, 0.0}, {WARN_FR, 0.0}, {WARN_RL, 0.0}, {WARN_RR, 0.0},
                {FUEL_CONS, 7.4}, {AVG_SPEED, 25.0}, {ODOMETER, 60421.2}, {BATTERY, 13.5},
                {DOORS_LOCKED, 1.0}, {WINDOWS_CLOSED, 1.0}, {PARK_BRAKE, 1.0},
                {INSIDE_TEMP, 28.0}, {AC_TEMP, 17.0}, {FAN, 3.0}
        };
        for (Object[] x : d) values.put((String) x[0], new Val((double) x[1], now, "demo"));
        changed();
    }

    /**
     * Immutable reading: the value, the wall-clock ms of the reading (the log stamp for logcat
     * values), and a source tag of "adapt", "car", "tbox", "can" or "demo".
     */
    public static final class Val {
        public final double v;
        public final long at;
        public final String src;

        Val(double v, long at, String src) {
            this.v = v;
            this.at = at;
            this.src = src;
        }

        /**
         * Measured on the wall clock; restored values can be up to 7 days old at the moment they
         * are restored.
         */
        public long age() {
            return System.currentTimeMillis() - at;
        }
    }

    // 需要持久化的键
    private static final String[] PERSIST = {RANGE, FUEL,
            TYRE_FL, TYRE_FR, TYRE_RL, TYRE_RR,
            WARN_FL, WARN_FR, WARN_RL, WARN_RR,
            FUEL_CONS, AVG_SPEED, ODOMETER, BATTERY,
            DOORS_LOCKED, WINDOWS_CLOSED, PARK_BRAKE};
}
