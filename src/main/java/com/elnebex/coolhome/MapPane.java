/*
 * Shows a live map drawn through BaiduMapBridge onto a SurfaceView inside a rounded card, with a
 * static base map on top until the first frame arrives. The surface callback, the service
 * callbacks and the handler runnables share the tag, loaded and surface fields. startRender
 * destroys any old instance, and beginRender draws a new tag. onMapLoaded for that tag then hides
 * the static map and schedules calibrate. Probe and timeout runnables rebuild an instance that
 * never loads, and from the third attempt they reconnect the service instead. NaviHub state drives
 * the zoom level and the view mode, and neither is changed for REFOLLOW_DELAY_MS after any touch.
 */
package com.elnebex.coolhome;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elnebex.coolhome.baidu.BaiduMapBridge;
import com.elnebex.coolhome.navi.NaviHub;
import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * 首页地图面板。
 *
 * 把百度地图渲染到 SurfaceView 上，出图前显示静态底图。跟随/回车位交给百度 SDK
 *（backToCar + enableFollowingCar），本类只用 setLevel 下发视距、用 setViewMode 下发视角。
 *
 * 角落的“打开地图全屏”按钮按当前导航源用 {@link Ui#launchApp} 拉起外部百度/高德地图；没装才提示。
 */
public class MapPane extends FrameLayout
        implements BaiduMapBridge.Listener, NaviHub.Listener {
    private static final String TAG = "MapPane";

    public static final String BAIDU_PKG = "com.baidu.naviauto";
    public static final String AMAP_PKG = "com.autonavi.amapauto";
    /** 导航态默认视距。 */
    private static final float NAVI_LEVEL = 17.5f;
    /** 非导航时的视距。 */
    private static final float IDLE_LEVEL = 18.5f;
    /** 导航中定时重推视距/视角的间隔。 */
    private static final long NAVI_LEVEL_MS = 10_000;
    /** 面板圆角半径（dp）。 */
    private static final float RADIUS = 34f;

    /** 按转弯距离算导航视距：越近越大，限制在 16~18.6，取 0.2 的倍数；没有距离时用 NAVI_LEVEL。 */
    private static float levelFor(int turnDist) {
        // A negative turnDist means no distance is known, so the fixed navigation level is used.
        if (turnDist < 0) return NAVI_LEVEL;
        // The level is 18 at 250 m and drops 0.6 per doubling of distance, then it is clamped and
        // rounded to a multiple of 0.2 via round(x*5)/5. Examples: 500 gives 17.4, 400 gives 17.59
        // and then 17.6, and 8000 gives 15, clamped to 16. A distance of 0 or 62.5 exceeds 18.6
        // and is clamped to 18.6.
        return Math.round(Math.max(16.0, Math.min(18.6,
                18.0 - Math.log(Math.max(1, turnDist) / 250.0) / Math.log(2.0) * 0.6)) * 5.0) / 5.0f;
    }

    private final Activity activity;
    private final SurfaceView surfaceView;
    private final StaticMapView staticMap;
    private final NaviOverlay overlay;

    /** 导航态目标视距，由 onNaviState 按转弯距离更新。 */
    private float naviTarget = NAVI_LEVEL;
    /** 最后实际下发的导航视距：与目标相差不到 0.01 时不重发。 */
    private float naviApplied = -1f;
    /** 上次下发的视角模式：0=北朝上/2=车头朝上，仅切换时打一次日志。 */
    private int appliedViewMode = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BaiduMapBridge bridge = new BaiduMapBridge(this);
    /** 面板背景板：出图前填实 MAP_BG，出图后透明。 */
    private final Neu.NeuDrawable plate = new Neu.NeuDrawable(Neu.PLATE, RADIUS);

    /**
     * Tag of the current engine instance, or null when there is none. onMapLoaded and
     * onBrowseStateChanged ignore callbacks that carry any other tag.
     */
    private String tag;
    /**
     * Incremented in every beginRender, so each instance gets a new coolhome_map_N tag and stale
     * callbacks can be told apart.
     */
    private int tagSeq;
    /** 当前 SurfaceView 的 Surface；null 表示已销毁。 */
    private Surface surface;
    /**
     * The size last reported by surfaceChanged and passed to draw. forwardTouch scales touch
     * coordinates to this size.
     */
    private int surfaceW, surfaceH;
    /**
     * Set when the surface is destroyed. A later same-size surfaceChanged with a loaded instance
     * then rebuilds that instance.
     */
    private boolean surfaceLost;
    /**
     * Host pause flag. onMapLoaded pauses again an instance that finishes loading while this is
     * true.
     */
    private boolean paused;
    /**
     * loaded belongs to one instance and is cleared by stopRender. everLoaded survives rebuilds
     * until the service disconnects, and it selects the early probe and the warm timeout.
     */
    private boolean loaded, everLoaded;
    /** 最近一次触摸的时间：之后 REFOLLOW_DELAY_MS 内不自动改视距和视角。 */
    private long lastTouchAt;
    /** 已连续几次“引擎起了却不出图”：到阈值就重连百度地图服务。 */
    private int loadAttempts;

    /** 销毁旧实例后隔这么久再建新实例。 */
    private static final long DESTROY_GAP_MS = 400;
    /** 延后重建时记下的原因，用于日志。 */
    private String pendingReason;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) {
            // Only records the surface; rendering waits for surfaceChanged, which supplies the
            // size.
            surface = holder.getSurface();
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // A zero size is ignored, so startRender never sees an empty surface.
            if (w <= 0 || h <= 0) return;
            surface = holder.getSurface();
            if (tag != null && w == surfaceW && h == surfaceH) {
                // An instance that is still loading at the same size is left alone; its probe or
                // timeout deals with it.
                if (!loaded) return;
                // 同尺寸但 surface 曾被销毁：旧实例画不上了，销毁重建
                if (surfaceLost) {
                    surfaceLost = false;
                    Log.i(TAG, "Surface 换了，销毁旧实例重建");
                    stopRender();
                    showStatic("正在加载百度地图…");
                    // stopRender has already cleared tag, so retryRender's startRender draws the
                    // new instance at once, without the destroy gap.
                    handler.postDelayed(retryRender, 300);
                }
                return;
            }
            surfaceW = w;
            surfaceH = h;
            surfaceLost = false;
            // A new size counts as a fresh start, so the attempt counter that leads to
            // reconnectBaidu restarts at zero.
            loadAttempts = 0;
            startRender("surface " + w + "x" + h);
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceLost = true;
            surface = null;
            if (tag != null && loaded) {
                // 已出图：只暂停，等 surface 回来再决定是否重建
                bridge.pause(tag);
                // Pending timers are cancelled so nothing rebuilds or recalibrates without a
                // surface. tag stays set so that surfaceChanged can decide whether to rebuild.
                handler.removeCallbacks(renderNow); handler.removeCallbacks(loadProbe);
                handler.removeCallbacks(loadTimeout); handler.removeCallbacks(retryRender);
                handler.removeCallbacks(calibrate); handler.removeCallbacks(refollow);
                handler.removeCallbacks(naviLevel);
            } else {
                // An instance that never loaded is destroyed outright.
                stopRender();
                showStatic("正在加载百度地图…");
            }
        }
    };
    /**
     * Reads the reason that startRender stored in pendingReason before it posted this runnable.
     */
    private final Runnable renderNow = () -> beginRender(pendingReason);
    private final Runnable retryRender = () -> startRender("重试");
    /** 已初始化但迟迟没回 onMapLoaded：提前重建，别干等满超时才动手。 */
    private final Runnable loadProbe = () -> {
        if (loaded || tag == null) return;
        // loadAttempts counts instances drawn since the last success. From the third, the service
        // is reconnected instead of drawing yet another instance.
        if (loadAttempts >= 3) { reconnectBaidu(); return; }
        Log.w(TAG, "tag=" + tag + " 1500ms 未出图，提前重建");
        startRender("出图探测");
    };
    /** 第一次进图宽限长、出过图后的首次重建更快。 */
    private static final long LOAD_TIMEOUT_MS = 12_000;
    private static final long LOAD_TIMEOUT_WARM_MS = 2_500;
    private static final long LOAD_PROBE_MS = 1_500;
    private final Runnable loadTimeout = () -> {
        // Same rule as loadProbe. This path also runs on a first load, where no probe is posted.
        if (loadAttempts >= 3) { reconnectBaidu(); return; }
        Log.w(TAG, "tag=" + tag + " 超时未出图，重建");
        startRender("出图超时");
    };
    /** 导航里定时重推当前目标视距和视角。 */
    private final Runnable naviLevel = new Runnable() {
        @Override public void run() {
            // Stops rescheduling itself once the map is unloaded, the tag is gone or navigation
            // ends; calibrate starts the chain again.
            if (loaded && tag != null && NaviHub.get().isNavigating()) {
                applyNaviLevel(true);
                applyViewMode();
                handler.postDelayed(this, NAVI_LEVEL_MS);
            }
        }
    };
    /** 校准：回到车位并跟随，重新下发视角和视距；导航中再启动定时重推。 */
    private final Runnable calibrate = () -> {
        if (!loaded || tag == null) return;
        bridge.backToCar(tag);
        bridge.enableFollowingCar(tag);
        applyViewMode();
        // naviApplied is reset to -1. If applyNaviLevel then returns early inside a touch window,
        // the next onNaviState still sends the level.
        if (NaviHub.get().isNavigating()) { naviApplied = -1f; applyNaviLevel(true); }
        else bridge.setLevel(tag, IDLE_LEVEL);
        // Cancelled before reposting so that repeated calibrations leave only one periodic chain.
        handler.removeCallbacks(naviLevel);
        if (NaviHub.get().isNavigating()) handler.postDelayed(naviLevel, NAVI_LEVEL_MS);
    };
    /** 最后一次触摸后多久回到车位。 */
    private static final long REFOLLOW_DELAY_MS = 8_000;
    /** 触摸结束后回到车位并恢复跟随。 */
    private final Runnable refollow = () -> {
        // Only restores following and the view mode. The zoom level waits for calibrate, naviLevel
        // or onNaviState.
        if (loaded && tag != null) { bridge.backToCar(tag); bridge.enableFollowingCar(tag); applyViewMode(); }
    };

    /** 实时定位：百度未出图前用它刷新静态底图。 */
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location loc) {
            if (loc == null) return;
            // Once the live map is up, location updates are ignored.
            if (!loaded) staticMap.updateLocation(loc);
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    /** 角落“打开地图全屏”按钮。 */
    private FrameLayout fullBtn;
    /** 最上层的圆角遮罩视图。 */
    private View cornerMask;

    /**
     * Children are added bottom to top: surface, static map, overlay, button and then the corner
     * mask, so each later child draws over the earlier ones.
     */
    public MapPane(Activity activity, NaviOverlay.Host host, Drawable backdrop) {
        super(activity);
        this.activity = activity;
        setBackground(plate);
        Neu.unclipOnAttach(this);   // 阴影画在卡片外
        Neu.keepClip(this);         // 但内容须裁到圆角内

        // Opaque until showMap sets the fill to 0, and showStatic sets it back.
        plate.setSolidFill(Theme.MAP_BG);

        // 地图
        surfaceView = new SurfaceView(activity);
        surfaceView.getHolder().addCallback(surfaceCallback);
        // The listener returns forwardTouch's result, so touches are only consumed after the map
        // has loaded.
        surfaceView.setOnTouchListener((v, e) -> forwardTouch(e));
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 静态底图
        staticMap = new StaticMapView(activity);
        // 点静态底图：打开外部地图全屏
        staticMap.setOnClickListener(v -> openFullscreen());
        addView(staticMap, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        overlay = new NaviOverlay(activity, host);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 角落“打开地图全屏”：圆形按钮
        fullBtn = new FrameLayout(activity);
        GradientDrawable fb = Ui.circle(Theme.FLOAT);
        // The stroke stays at least 1 px even when 1 dp rounds down to 0.
        fb.setStroke(Math.max(1, Ui.px(1)), Theme.HAIR);
        GradientDrawable fbp = Ui.circle(Theme.TILE);
        fbp.setStroke(Math.max(1, Ui.px(1)), Theme.HAIR);
        // The plain circle uses FLOAT and the pressed one uses TILE; both share the hairline
        // stroke.
        fullBtn.setBackground(Ui.pressable(fb, fbp));
        fullBtn.addView(Ui.iconView(activity, R.drawable.lu_fullscreen, Theme.TEXT),
                new FrameLayout.LayoutParams(Ui.px(24), Ui.px(24), Gravity.CENTER));
        fullBtn.setContentDescription("打开地图全屏");
        fullBtn.setOnClickListener(v -> openFullscreen());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(Ui.px(52), Ui.px(52), Gravity.TOP | Gravity.RIGHT);
        fp.topMargin = Ui.px(24);
        fp.rightMargin = Ui.px(24);
        addView(fullBtn, fp);

        // 圆角遮罩加在最后，位于所有子视图之上
        cornerMask = new CornerMask(activity, backdrop, plate);
        addView(cornerMask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The initial hint stays until the service connects and a render starts.
        showStatic("正在连接百度地图…");
    }

    /** 下发视角：导航且源为 1 时车头朝上，否则北朝上。扫视期间不改。 */
    private void applyViewMode() {
        if (!loaded || tag == null) return;
        if (System.currentTimeMillis() - lastTouchAt < REFOLLOW_DELAY_MS) return;  // 扫视期别改视角
        NaviHub.State s = NaviHub.get().state();
        // Heading-up is chosen only while navigating from the BAIDU source. Idle, or navigating
        // from any other source, stays north-up.
        boolean headingCar = s.navigating && s.source == NaviHub.State.BAIDU;
        int mode = headingCar ? BaiduMapBridge.VIEW_HEADUP : BaiduMapBridge.VIEW_NORTHUP;  // 0=北朝上 2=车头朝上
        // The mode is sent on every call; only the log line depends on a change.
        if (mode != appliedViewMode) {
            appliedViewMode = mode;
            Log.i(TAG, "视角切换=" + (mode == BaiduMapBridge.VIEW_HEADUP ? "车头朝上" : "北朝上"));
        }
        bridge.setViewMode(tag, mode);
    }

    /** 导航中下发目标视距；force 为 false 时目标没变就不重发。扫视期间不改。 */
    private void applyNaviLevel(boolean force) {
        if (!loaded || tag == null || !NaviHub.get().isNavigating()) return;
        if (System.currentTimeMillis() - lastTouchAt < REFOLLOW_DELAY_MS) return;  // 扫视期别改视距
        // Example: with target 17.6 and applied 17.6, a non-forced call is skipped; with target
        // 17.4 the level is sent and recorded.
        if (!force && Math.abs(naviTarget - naviApplied) < 0.01f) return;
        bridge.setLevel(tag, naviTarget);
        naviApplied = naviTarget;
    }

    public void setNavigationListener(NavigationListener l) {
        this.navigationListener = l;
        // 记下当前源，并立即通知一次当前导航状态
        lastSource = NaviHub.get().state().source;
        // The listener is called immediately with the current state, whether or not it has
        // changed.
        if (l != null) l.onNavigationChanged(NaviHub.get().isNavigating());
    }

    /**
     * Pausing keeps the instance and its tag; onHostResume or a surface rebuild continues from
     * here.
     */
    public void onHostPause()  { paused = true;  if (tag != null) bridge.pause(tag); }
    public void onHostResume() { paused = false;
        // Resumes any instance on a valid surface, loaded or still loading (onHostPause paused it
        // either way); one without a valid surface is rebuilt through surfaceChanged.
        if (tag != null && surface != null && surface.isValid()) {

            bridge.resume(tag);
            // Calibrate runs 300 ms later and only acts if the instance has loaded by then.
            handler.postDelayed(calibrate, 300);   // 恢复后校准：重申车位+视距
        }
    }

    /** 起渲染：先停旧实例；原来有 tag 时隔 DESTROY_GAP_MS 再建新实例。 */
    private void startRender(String reason) {
        // Read before stopRender clears tag.
        boolean hadTag = tag != null;
        stopRender();
        // onServiceConnected calls startRender again once the service is up.
        if (!bridge.isConnected()) { showStatic("正在连接百度地图…"); return; }  // 等服务连上再来
        // Without a valid, sized surface nothing starts; surfaceChanged calls in again later.
        if (surface == null || !surface.isValid() || surfaceW <= 0 || surfaceH <= 0) return;
        pendingReason = reason;
        // When an instance existed, the new one is created DESTROY_GAP_MS after the old one is
        // destroyed, via renderNow. With none, it starts at once.
        if (hadTag) handler.postDelayed(renderNow, DESTROY_GAP_MS);
        else beginRender(reason);
    }

    private void beginRender(String reason) {
        // Checked again because the service or the surface may have changed during the destroy
        // gap.
        if (!bridge.isConnected()) return;   // 服务没连上就不画
        if (surface == null || !surface.isValid() || surfaceW <= 0 || surfaceH <= 0) return;
        // With two or more failed instances so far, the hint tells the user that startup is slow.
        showStatic(loadAttempts >= 2 ? "百度地图启动较慢，正在重试…" : "正在加载百度地图…");
        String newTag = "coolhome_map_" + (++tagSeq);
        bridge.registerCallback(newTag);
        // The dpi passed along is scaled from the surface width by surfaceDpi.
        if (!bridge.draw(newTag, surface, surfaceW, surfaceH, surfaceDpi(surfaceW), 1)) {
            // draw 失败：不绑这个 tag，稍后重试
            bridge.destroy(newTag);
            showStatic("百度地图连接异常，正在重试…"); handler.postDelayed(retryRender, 3000); return;
        }
        tag = newTag;
        // Counted only after a successful draw. A failed draw retries through retryRender without
        // counting.
        loadAttempts++;
        Log.i(TAG, "开始渲染 tag=" + newTag + " " + surfaceW + "x" + surfaceH + " 第" + loadAttempts + "次 (" + reason + ")");
        // Example: on a first start only the 12 s timeout runs. On the first rebuild after a
        // success, the probe fires at 1.5 s and the timeout at 2.5 s. Later rebuilds keep the
        // probe and use 12 s.
        if (everLoaded) handler.postDelayed(loadProbe, LOAD_PROBE_MS);  // 出过图才提前探测，首进只等超时
        handler.postDelayed(loadTimeout, everLoaded && loadAttempts == 1 ? LOAD_TIMEOUT_WARM_MS : LOAD_TIMEOUT_MS);
    }

    private void stopRender() {
        handler.removeCallbacks(renderNow); handler.removeCallbacks(loadProbe);
        // Every timer is cancelled, so no queued runnable acts on the instance being destroyed.
        handler.removeCallbacks(loadTimeout); handler.removeCallbacks(retryRender); handler.removeCallbacks(refollow); handler.removeCallbacks(calibrate); handler.removeCallbacks(naviLevel);
        if (tag != null) { bridge.destroy(tag); Log.i(TAG, "销毁渲染 tag=" + tag); }
        tag = null; loaded = false;
        appliedViewMode = -1;   // 新实例首次下发视角时重新打日志
    }

    /** 连续多次未出图：重连百度地图服务。 */
    private void reconnectBaidu() {
        Log.w(TAG, "连续 " + loadAttempts + " 次未出图，重连百度地图服务");
        showStatic("正在重新连接百度地图…");
        // stopRender destroys the current instance before the bridge reconnects;
        // onServiceConnected then resets the counter and starts again.
        stopRender();
        bridge.reconnect();
    }

    /** 百度服务连接成功：起或重建渲染。 */
    @Override public void onServiceConnected() { loadAttempts = 0; startRender("服务已连接"); }

    /** 百度服务断开：清掉当前实例状态，显示静态底图。 */
    @Override public void onServiceDisconnected() {
        // Cleared so the next first frame gets the long timeout and no early probe.
        everLoaded = false;
        handler.removeCallbacks(renderNow); handler.removeCallbacks(loadProbe); handler.removeCallbacks(loadTimeout); handler.removeCallbacks(refollow); handler.removeCallbacks(calibrate);
        // tag is dropped without bridge.destroy.
        tag = null; loaded = false;
        showStatic("百度地图未运行，点击打开");
    }

    /** 百度地图首帧出图：隐藏静态底图。 */
    @Override public void onMapLoaded(String tag) {
        // Tags come from tagSeq, so only the newest instance matches.
        if (!tag.equals(this.tag)) return;   // 丢弃已销毁旧实例的过期回调
        // A success resets the attempt counter and cancels both load watchers.
        loaded = true; everLoaded = true; loadAttempts = 0; handler.removeCallbacks(loadProbe); handler.removeCallbacks(loadTimeout);
        Log.i(TAG, "百度地图已出图 tag=" + tag);
        showMap();
        // 出图时已处于暂停态：补一个 pause
        if (paused) bridge.pause(tag);
        // Calibrate 300 ms later snaps the map back to the car and sends the view mode and zoom
        // level.
        handler.postDelayed(calibrate, 300);
    }

    @Override public void onBrowseStateChanged(String tag, boolean browsing) {
        if (tag.equals(this.tag)) Log.d(TAG, "浏览态=" + browsing);
    }

    /** 导航态或导航源变化时回调。 */
    private NavigationListener navigationListener;
    private Boolean lastNavigating;
    private int lastSource;

    @Override public void onNaviState(NaviHub.State s) {
        // While navigating the target follows the turn distance. Otherwise it resets, and
        // calibrate uses IDLE_LEVEL instead.
        naviTarget = s.navigating ? levelFor(s.turnDistance) : NAVI_LEVEL;  // 导航中按转弯距离算视距
        if (s.navigating) applyNaviLevel(false);
        // A null lastNavigating makes the first state count as a change.
        boolean chg = lastNavigating == null || lastNavigating != s.navigating
                || lastSource != s.source;
        lastNavigating = s.navigating; lastSource = s.source;
        if (!chg) return;
        Log.i(TAG, "导航状态=" + s.navigating + " 源=" + s.source);
        NavigationListener l = navigationListener;
        if (l != null) l.onNavigationChanged(s.navigating);
        // Recalibrates 800 ms after a change in navigation or source, which also starts or stops
        // the naviLevel chain.
        if (loaded && tag != null) handler.postDelayed(calibrate, 800);
    }

    /** 把触摸转发给地图引擎；出图前不消费。 */
    private boolean forwardTouch(MotionEvent e) {
        // Returns false so the event is not consumed before the map has loaded.
        if (!loaded || tag == null) return false;
        // A copy is transformed and dispatched, and then recycled, so the original event stays
        // untouched.
        MotionEvent copy = MotionEvent.obtain(e);
        // SurfaceView 显示尺寸可能 ≠ 引擎绘制尺寸：缩放坐标对齐
        int dispW = surfaceView.getWidth(), dispH = surfaceView.getHeight();
        if (dispW > 0 && dispH > 0 && (dispW != surfaceW || dispH != surfaceH)) {
            Matrix m = new Matrix();
            // Example: a 1000x500 view over a 2000x1000 surface scales touches by 2, so a touch at
            // (100, 50) becomes (200, 100).
            m.setScale((float) surfaceW / dispW, (float) surfaceH / dispH);
            copy.transform(m);
        }
        bridge.dispatchTouch(tag, copy);
        copy.recycle();
        // 手势期间不回车位；抬起/取消后 REFOLLOW_DELAY_MS 再回
        lastTouchAt = System.currentTimeMillis();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: handler.removeCallbacks(refollow); break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                // The pending refollow is replaced so that it fires REFOLLOW_DELAY_MS after the
                // last lift.
                handler.removeCallbacks(refollow); handler.postDelayed(refollow, REFOLLOW_DELAY_MS); break;
        }
        return true;
    }

    private void showStatic(String fallback) {
        // The static map shows the hint and covers the surface until showMap hides it.
        staticMap.setHint(fallback);
        staticMap.setVisibility(VISIBLE);
        plate.setSolidFill(Theme.MAP_BG);
    }
    private void showMap() { staticMap.setVisibility(GONE); plate.setSolidFill(0); }

    /** 点“打开地图全屏”：导航源为 2 时拉起高德，否则拉起百度；没装才提示。 */
    private void openFullscreen() {
        // Only the AMAP source opens AMAP_PKG; any other source opens BAIDU_PKG.
        boolean amap = NaviHub.get().state().source == NaviHub.State.AMAP;
        String pkg = amap ? AMAP_PKG : BAIDU_PKG;
        if (!Ui.launchApp(activity, pkg))
            Toast.makeText(activity, amap ? "未安装高德地图" : "未安装百度地图", Toast.LENGTH_SHORT).show();
    }

    /** 按绘制宽度与屏宽之比折算 dpi，最低 80。 */
    private int surfaceDpi(int px) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Example: at densityDpi 240 and a screen width of 1920, a 960 px surface gives 120; a 200
        // px surface gives 25, which is raised to 80.
        return Math.max(80, Math.round(dm.densityDpi * px / (float) Math.max(1, dm.widthPixels)));
    }

    /**
     * 圆角遮罩：在离屏层里画背景与板阴影，再用 CLEAR 挖掉圆角内部，
     * 最后沿圆角描一圈上下渐变的边。圆角用 squircle 路径，与卡片一致。
     */
    private static final class CornerMask extends View {
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);   // 渐变边
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Path inner, edge;
        /**
         * Size that the paths and the shader were built for; -1 forces a build on the first draw.
         */
        private int builtW = -1, builtH = -1;
        private final Drawable backdrop;
        private final Neu.NeuDrawable plate;
        // backdrop 按窗口坐标偏移到本视图原点绘制
        private final int[] me = new int[2], root = new int[2];

        CornerMask(Context ctx, Drawable backdrop, Neu.NeuDrawable plate) {
            super(ctx);
            this.backdrop = backdrop;
            this.plate = plate;
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(Math.max(1f, Ui.px(1.2f)));
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setWillNotDraw(false);
            setClickable(false);
            // Registers this view with a CoverBackdrop backdrop; any other drawable is just drawn.
            if (backdrop instanceof CoverBackdrop) ((CoverBackdrop) backdrop).addTarget(this);
        }

        @Override protected void onDraw(Canvas canvas) {
            final int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            final float r = Ui.px(RADIUS);

            // Paths and the gradient depend only on size, so they are rebuilt only when the size
            // changes.
            if (w != builtW || h != builtH) {
                builtW = w; builtH = h;
                inner = Neu.squircle(0, 0, w, h, r);
                // Example: with a 2 px stroke, the edge path is inset by 1 px and its radius
                // shrinks by 1 px, so the stroke stays inside the view.
                float sw = stroke.getStrokeWidth(), inset = sw / 2f;            // 描边居中：内缩半个线宽
                edge = Neu.squircle(inset, inset, w - inset, h - inset, Math.max(0f, r - inset));
                stroke.setShader(new LinearGradient(0, 0, 0, h,
                        new int[]{0xF2FFFFFF, 0x00FFFFFF, 0x003C4A78, 0x263C4A78},
                        new float[]{0f, 0.42f, 0.62f, 1f}, Shader.TileMode.CLAMP));
            }

            // CLEAR inside this layer erases only what this view drew, leaving the map below
            // visible.
            int saved = canvas.saveLayer(0, 0, w, h, null);   // 离屏层，供 CLEAR 挖孔
            if (backdrop != null) {
                getLocationInWindow(me);
                getRootView().getLocationInWindow(root);
                canvas.save();
                // Shifts the canvas so the backdrop lines up with where it is drawn from the root
                // view.
                canvas.translate(root[0] - me[0], root[1] - me[1]);
                backdrop.draw(canvas);
                canvas.restore();
            }
            plate.drawShadow(canvas);
            // Only the corners outside the squircle keep the backdrop and the shadow.
            canvas.drawPath(inner, clear);   // 挖掉圆角内部
            canvas.restoreToCount(saved);
            // Drawn after the layer is restored, so the CLEAR pass does not erase the edge.
            canvas.drawPath(edge, stroke);
        }
    }

    /** 导航态或导航源变化的监听。 */
    public interface NavigationListener { void onNavigationChanged(boolean navigating); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding leads to onServiceConnected, which starts the first render once a surface
        // exists.
        bridge.bind(activity);
        NaviHub.get().start(activity);
        NaviHub.get().addListener(this);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    // Updates every 5000 ms or 20 m are delivered on the main looper. Each
                    // provider has its own try, so one failure does not skip the other.
                    lm.requestLocationUpdates(provider, 5000, 20, locationListener, Looper.getMainLooper());
                } catch (Throwable e) { Log.w(TAG, "定位注册失败 " + provider + ": " + e); }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRender();
        // Clears anything that is still queued after stopRender, including naviLevel chains.
        handler.removeCallbacksAndMessages(null);
        bridge.unbind();
        NaviHub.get().removeListener(this);
        // Failures while removing the updates are swallowed so that detaching always completes.
        try { ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener); } catch (Throwable ignored) {}
        super.onDetachedFromWindow();
    }
}
