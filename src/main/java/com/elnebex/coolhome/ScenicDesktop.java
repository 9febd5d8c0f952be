/*
 * Builds a fixed-layout home screen: a full-size animated landscape at the bottom, a design-space
 * canvas holding the status, clock, range, shortcut, dock and climate/volume blocks, a navigation
 * overlay above that, and a black dimming view on top. The constructor creates the layers in
 * z-order, and the add helpers place each block from design coordinates scaled through one shared
 * ScenicScale. Attaching starts vehicle data, seeds the shared climate model, subscribes to
 * navigation state and starts a once-a-minute dim update. Detaching removes those listeners and
 * callbacks. Each nested block keeps its own listeners or timers, tied to its own attach and
 * detach.
 */
package com.elnebex.coolhome;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.amap.AmapNavi;
import com.elnebex.coolhome.baidu.BaiduNavi;
import com.elnebex.coolhome.navi.NaviHub;
import com.elnebex.coolhome.util.Stage;
import com.elnebex.coolhome.util.Ui;
import com.elnebex.coolhome.vehicle.VehicleData;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * 山水实景桌面：在 1288×495 设计坐标的画布上摆放顶栏、时钟、续航、快捷导航、底栏 dock 与空调/音量胶囊，
 * 背景为按当前时间绘制的动态山水，最顶层是夜间减光遮罩。
 */
public final class ScenicDesktop extends FrameLayout implements ScenicDock.Host, NaviHub.Listener {
    /** 设计稿尺寸。 */
    static final float W = 1288f;
    /**
     * Design-space height; the water line used throughout the scene sits at y 257, and addAtBottom
     * measures bottom offsets back from this value.
     */
    static final float H = 495f;
    /** 车辆数据超过此时长视为过期。 */
    private static final long VEHICLE_TTL = 300000L;
    /**
     * One scale object shared by every block; design-space sizes and margins below go through its
     * d method before reaching layout params.
     */
    private final ScenicScale sc;
    private final SceneBackground scene;
    private final FrameLayout canvas;
    private final TopLeft topLeft;
    private final ClockBlock clock;
    private final Chips chips;
    private final RangeBlock rangeBlock;
    private final NaviOverlay navOverlay;
    /**
     * One climate model for the whole desktop: climateSeed, the temperature arrows and
     * ClimateCapsule all work on this instance, which is why ClimateCapsule and arrow are not
     * static.
     */
    private final ScenicClimate climate = new ScenicClimate();
    private final ClimateCapsule climateCapsule;
    private final VolumeCapsule volumeCapsule;
    private final AppDock.Host toastHost;
    /**
     * Full-size black view whose alpha is 1 minus brightnessForNow(), so it darkens everything
     * added before it.
     */
    private final View dim;
    /**
     * Main-thread handler that carries dimTick; onDetachedFromWindow clears every callback on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** 全局亮度系数：白天 1.0，黄昏渐暗至 0.62，夜间 0.52，凌晨渐亮回 1.0。 */
    public static float brightnessForNow() {
        Calendar calendar = Calendar.getInstance();
        // Fractional hour, e.g. 18:30 gives 18.5; the minute resolution is why dimTick only needs
        // to run once a minute.
        float h = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f;
        if (h >= 7f && h <= 17f) return 1f;
        // At 18.5 this gives 1 − (1.5/3)·0.38 = 0.81, so the dim target is 0.19.
        if (h > 17f && h < 20f) return 1f - ((h - 17f) / 3f) * 0.38f;   // 黄昏渐暗
        // Covers 20:00 to 05:00 across midnight: 20–23 falls linearly from 0.62 to 0.52, and 23–05
        // stays flat at 0.52; e.g. 21.5 gives 0.57.
        if (h >= 20f || h < 5f) return h >= 20f && h < 23f
                ? 0.62f - ((h - 20f) / 3f) * 0.10f                       // 傍晚继续变暗
                : 0.52f;                                                 // 深夜谷底
        // Only hours 5 to 7 reach here: 6.0 gives 0.52 + 0.5·0.48 = 0.76, and the ramp hits 1.0 at
        // 7:00, where the daytime branch takes over.
        return 0.52f + ((h - 5f) / 2f) * 0.48f;                          // 凌晨渐亮
    }

    /**
     * Kept as a field because a method reference creates a new object each time it is evaluated,
     * and removeListener in onDetachedFromWindow must receive the same instance that addListener
     * got.
     */
    private final VehicleData.Listener climateSeed = climate::seed;
    /** 每分钟重算一次减光。 */
    private final Runnable dimTick = new Runnable() {
        // Applies the current dim with a fade, then reposts itself every 60 s until
        // onDetachedFromWindow clears the handler.
        @Override public void run() {
            applyDim(true);
            ui.postDelayed(this, 60000L);
        }
    };

    /**
     * Child order sets drawing order: scene first, then canvas, navOverlay, and dim last, so the
     * dim view shades all of them.
     */
    public ScenicDesktop(Context context, AppDock.Host toastHost, Runnable onSettings) {
        super(context);
        this.toastHost = toastHost;
        setClipChildren(false);
        setClipToPadding(false);
        // Built from Stage.W/Stage.H; every later placement in this view reads sc, so it must
        // exist before any block is added.
        sc = new ScenicScale(Stage.W, Stage.H);
        scene = new SceneBackground(context, sc);
        // Added first so it sits behind everything and fills the whole view rather than the design
        // canvas.
        addView(scene, new FrameLayout.LayoutParams(-1, -1));
        canvas = new FrameLayout(context);
        canvas.setClipChildren(false);
        canvas.setClipToPadding(false);
        // The canvas is W×H in design units, passed through sc; children are laid out inside it,
        // and clipping is off so shadows and press-scale effects can spill past child bounds.
        FrameLayout.LayoutParams canvasParams = new FrameLayout.LayoutParams(sc.d(W), sc.d(H), Gravity.TOP | Gravity.LEFT);
        canvasParams.leftMargin = sc.x(0f);
        canvasParams.topMargin = sc.y(0f);
        addView(canvas, canvasParams);
        topLeft = new TopLeft(context, sc);
        addAt(topLeft, 34f, 16f, 320f, 24f);
        // Wrap-content width anchored to the top-right, so the icon row grows leftward from the
        // 34-unit right margin.
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(-2, sc.d(24f), Gravity.TOP | Gravity.RIGHT);
        rightParams.rightMargin = sc.d(34f);
        rightParams.topMargin = sc.d(16f);
        canvas.addView(new TopRight(context, sc), rightParams);
        clock = new ClockBlock(context, sc, onSettings);
        addAt(clock, 34f, 42f, 420f, 180f);
        // 音乐卡：固定在右上角
        MusicCard musicCard = new MusicCard(context, true);
        // Sized through Ui.px rather than sc, unlike the neighbouring blocks, and anchored
        // top-right inside the canvas.
        FrameLayout.LayoutParams musicParams = new FrameLayout.LayoutParams(Ui.px(520f), Ui.px(520f), Gravity.TOP | Gravity.RIGHT);
        musicParams.rightMargin = sc.d(34f);
        musicParams.topMargin = sc.d(34f);
        canvas.addView(musicCard, musicParams);
        rangeBlock = new RangeBlock(context, sc);
        FrameLayout.LayoutParams rangeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Centered horizontally with a 118-unit top offset, so its width does not need to be
        // known.
        rangeParams.topMargin = sc.d(118f);
        canvas.addView(rangeBlock, rangeParams);
        chips = new Chips(context, sc);
        // Top offset = 495 − 90 − 58 = 347, so the chips end 90 units above the canvas bottom.
        addAtBottom(chips, 34f, 90f, 520f, 58f);
        // 导航幕浮在整张画布上，导航中 clock/chips/rangeBlock/topLeft 让位
        navOverlay = new NaviOverlay(context, this::toast, true, true, sc);
        // Hidden until onNaviState reports navigating; it is added to the root frame, so it spans
        // the whole view above the canvas.
        navOverlay.setVisibility(GONE);
        navOverlay.setAlpha(1f);
        addView(navOverlay, new FrameLayout.LayoutParams(-1, -1));
        // 底行：dock 居中，两侧空调/音量胶囊
        addAtBottom(new ScenicDock(context, sc, this), 263f, 16f, 762f, 56f);
        climateCapsule = new ClimateCapsule(context, sc);
        // Occupies x 34–226 on the dock's row, mirroring the volume capsule that is right-anchored
        // below.
        addAtBottom(climateCapsule, 34f, 16f, 192f, 56f);
        // 音量胶囊：与空调胶囊对称，贴右下
        volumeCapsule = new VolumeCapsule(context, sc);
        // Right/bottom gravity with 34/16 margins gives the same inset as the climate capsule
        // without computing a left offset.
        FrameLayout.LayoutParams volParams = new FrameLayout.LayoutParams(sc.d(192f), sc.d(56f), Gravity.BOTTOM | Gravity.RIGHT);
        volParams.rightMargin = sc.d(34f);
        volParams.bottomMargin = sc.d(16f);
        canvas.addView(volumeCapsule, volParams);
        // 夜间减光遮罩（最顶层，不拦点击）
        dim = new View(context);
        dim.setBackgroundColor(Color.BLACK);
        // Not clickable or focusable, so touches fall through to the views beneath even though it
        // is the top child.
        dim.setClickable(false);
        dim.setFocusable(false);
        addView(dim, new FrameLayout.LayoutParams(-1, -1));
        // Sets the starting alpha without animation, so the screen does not fade in from undimmed
        // when first shown.
        applyDim(false);
    }

    /** 按设计像素（1288 宽坐标）在画布里定位一块。 */
    private void addAt(View view, float left, float top, float width, float height) {
        // Uses TOP|LEFT gravity so the margins act as absolute design-space offsets within canvas.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sc.d(width), sc.d(height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = sc.d(left);
        params.topMargin = sc.d(top);
        canvas.addView(view, params);
    }

    /** 底部贴边：按距底距离换算成上边距。 */
    private void addAtBottom(View view, float left, float bottomPx, float width, float height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sc.d(width), sc.d(height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = sc.d(left);
        // Turns a bottom offset into a top margin against H; e.g. climate capsule: 495 − 16 − 56 =
        // 423.
        params.topMargin = sc.d(H - bottomPx - height);
        canvas.addView(view, params);
    }

    /**
     * With no host, messages are dropped silently.
     */
    @Override public void toast(String text) { if (toastHost != null) toastHost.toast(text); }

    // ---- ScenicDock.Host ----
    private AppsPage appsPage;
    @Override public void openApps() { showAppsPage(); }

    private void showAppsPage() {
        if (appsPage == null) {
            appsPage = new AppsPage(getContext(), this::closeAppsPage);
            addView(appsPage, new FrameLayout.LayoutParams(-1, -1));
        }
        appsPage.setVisibility(VISIBLE);
        // Moves the page to the end of the child list, so it draws above the dim view as well as
        // everything else.
        appsPage.bringToFront();
        // Reloads on every show, not only on creation.
        appsPage.reload();
    }

    private void closeAppsPage() {
        if (appsPage != null) appsPage.setVisibility(GONE);
    }

    /** 返回键：应用页打开时先关闭它并消费返回。 */
    public boolean handleBack() {
        // Consumes back only while the apps page is showing; otherwise returns false so the caller
        // handles back itself.
        if (appsPage != null && appsPage.getVisibility() == VISIBLE) {
            closeAppsPage();
            return true;
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the shared vehicle data source before listeners are added; later blocks that
        // register in their own attach rely on it running.
        VehicleData.get().start(getContext());
        VehicleData.get().addListener(climateSeed);
        // Seeds the climate model once at once, so the capsule has values before the first vehicle
        // update arrives.
        climate.seed();
        NaviHub.get().addListener(this);
        // Posted rather than called, so the first dim refresh runs after attach completes and then
        // repeats every minute.
        ui.post(dimTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears dimTick and any other pending callback on ui; without this the runnable would
        // keep reposting after detach.
        ui.removeCallbacksAndMessages(null);
        VehicleData.get().removeListener(climateSeed);
        NaviHub.get().removeListener(this);
        super.onDetachedFromWindow();
    }

    /** 导航中隐藏时钟、续航与快捷卡片，显示导航浮层。 */
    @Override
    public void onNaviState(NaviHub.State state) {
        // Clock, range, chips and the top-left label fade out while navigating and the overlay
        // fades in; the reverse happens when navigation ends.
        boolean navigating = state.navigating;
        fade(chips, !navigating);
        fade(clock, !navigating);
        fade(topLeft, !navigating);
        fade(rangeBlock, !navigating);
        fade(navOverlay, navigating);
        // Binds place data even while the chips are hidden, so the minutes are current when they
        // fade back in.
        chips.bind(state);
    }

    private static void fade(View view, boolean show) {
        // Cancelling first stops an earlier fade-out's end action from hiding a view that is now
        // being shown again.
        view.animate().cancel();
        if (show) {
            // A hidden view starts from alpha 0 so it fades in instead of popping to full opacity;
            // an already visible one animates from its current alpha.
            if (view.getVisibility() != VISIBLE) view.setAlpha(0f);
            view.setVisibility(VISIBLE);
            view.animate().alpha(1f).setDuration(200).start();
        } else {
            // Visibility becomes GONE only when the 200 ms fade finishes, so the view stays laid
            // out while fading.
            view.animate().alpha(0f).setDuration(200)
                    .withEndAction(() -> view.setVisibility(GONE)).start();
        }
    }

    /** 夜间减光（animate=true 时向目标渐变 0.8s，否则直接设置）。 */
    private void applyDim(boolean animate) {
        // Clamped to 0..1; e.g. brightness 0.52 gives alpha 0.48, and daytime 1.0 gives 0.
        float target = Math.max(0f, Math.min(1f, 1f - brightnessForNow()));
        dim.animate().cancel();
        // Skips the animator when it is not wanted or there is no change, which is the case for
        // most of the minute ticks in daytime.
        if (!animate || dim.getAlpha() == target) {
            dim.setAlpha(target);
        } else {
            dim.animate().alpha(target).setDuration(800).start();
        }
    }

    private static boolean warn(VehicleData.Val val) {
        // A missing value never counts as a warning; any value whose v field exceeds 0.5 does.
        return val != null && val.v > 0.5;
    }

    /** 空调温度调节箭头。 */
    private View arrow(Context context, ScenicScale scale, boolean up, float delta) {
        // Both directions share this builder; only the icon, description and signed delta differ.
        FrameLayout arrow = new FrameLayout(context);
        arrow.setContentDescription(up ? "调高" : "调低");
        arrow.addView(Ui.iconView(context, up ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_left, ScenicStyle.INK2),
                new FrameLayout.LayoutParams(scale.d(18f), scale.d(18f), Gravity.CENTER));
        // Each tap changes the driver setting on the shared climate model by the fixed delta (±0.5
        // from ClimateCapsule).
        arrow.setOnClickListener(v -> climate.stepDriver(delta));
        ScenicStyle.pressScale(arrow);
        return arrow;
    }

    /** LinearLayout 参数：宽、高、左边距（设计像素）。 */
    private static LinearLayout.LayoutParams lp(ScenicScale scale, float width, float height, float leftMargin) {
        // Width, height and left margin all pass through the given scale's d method.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scale.d(width), scale.d(height));
        params.leftMargin = scale.d(leftMargin);
        return params;
    }

    private static boolean fresh(VehicleData.Val val, long now) {
        // Missing values are stale; otherwise now minus the value's at field must be under
        // VEHICLE_TTL (300000 ms).
        return val != null && now - val.at < VEHICLE_TTL;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** smoothstep。 */
    private static float smoothstep(float edge0, float edge1, float x) {
        // Maps x to 0..1 across the edges and eases it; e.g. smoothstep(5.6, 6.8, 6.2) gives t =
        // 0.5 and returns 0.5.
        float t = clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - t * 2f);
    }

    // =====================================================================
    // 背景引擎：在 1288×495 坐标系里按当前时间绘制天空、日月、云、山、水面、倒影与闪点，
    // 动画由 SystemClock 驱动，坐标系由宿主尺寸缩放。
    // =====================================================================
    private static final class SceneBackground extends View {
        /**
         * All drawing uses the fixed 1288×495 design space; the view's real size only enters
         * through the canvas scale in onDraw.
         */
        private final ScenicScale sc;
        /**
         * Sky gradient stops paired index for index with SKY_POS; the step between 0.52 and 0.522
         * of 495 is about y 257, the horizon line that the water, mountains and reflection also
         * use.
         */
        private static final int[] SKY = {0xFF8FBBF8, 0xFFBDD8FB, 0xFFE8EFFA, 0xFFFFEBD2,
                0xFFA6D7E6, 0xFF74B0D2, 0xFF4C86B8};
        private static final float[] SKY_POS = {0f, .3f, .47f, .52f, .522f, .76f, 1f};
        /**
         * Index i in each of the six cloud arrays describes cloud i; negative delays start each
         * cloud partway along its path.
         */
        private static final float[] CLOUD_W = {300, 380, 240, 200};
        private static final float[] CLOUD_H = {64, 72, 48, 40};
        private static final float[] CLOUD_TOP = {56, 20, 128, 96};
        private static final float[] CLOUD_ALPHA = {.85f, .7f, .6f, .5f};
        private static final float[] CLOUD_DUR = {70, 96, 58, 120};
        private static final float[] CLOUD_DELAY = {-18, -62, -40, -100};

        /**
         * Uptime of the last frame that requested an immediate redraw; used to hold redraws near
         * 33 ms apart.
         */
        private long lastFrame;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mountainBack = new Path();
        private final Path mountainFront = new Path();
        private final RectF rect = new RectF();
        /**
         * Pre-rendered once in the constructor and stretched into place each frame.
         */
        private final Bitmap[] clouds = new Bitmap[4];
        // 涟漪：26 条，固定种子生成
        private final float[] rippleX = new float[26];
        private final float[] rippleY = new float[26];
        private final float[] rippleW = new float[26];
        private final float[] rippleDur = new float[26];
        private final float[] rippleDelay = new float[26];
        // 倒影闪点：16 个
        private final float[] sparkX = new float[16];
        private final float[] sparkY = new float[16];
        private final float[] sparkDur = new float[16];
        private final float[] sparkDelay = new float[16];

        // shader 按分钟重建
        private int skyStamp = -1;
        /**
         * Written by updateSky in design coordinates; onDraw and the draw helpers only read them.
         */
        private float sunX, sunY, sunOp, moonX, moonY, moonOp;
        private float warmA, nightA, reflectX, reflectOp;
        private Shader skyShader, sunShader, moonShader, moonGlow;
        private Shader warmShader, nightShader, reflectShader, reflectMask;
        /**
         * Real view size from onSizeChanged; both stay 0 until layout, which stops onDraw from
         * drawing.
         */
        private int px, py;
        private boolean running;

        SceneBackground(Context context, ScenicScale sc) {
            super(context);
            this.sc = sc;
            // A hardware layer backs the saveLayer and DST_IN reflection mask work in drawReflect.
            setLayerType(LAYER_TYPE_HARDWARE, null);
            // Fixed seed, so ripples and sparks land in the same places on every launch.
            Random random = new Random(20261108L);
            for (int i = 0; i < rippleX.length; i++) {
                // Depth below the horizon, 8–228; e.g. span 119 puts a ripple at y 376.
                float span = 8f + random.nextFloat() * 220f;
                rippleY[i] = 257f + span;
                // Spreads ripples across 0–95% of the width, so none starts at the far right edge.
                rippleX[i] = W * (random.nextFloat() * 95f) / 100f;
                // Deeper ripples are wider: span 119 with a random 0.5–1.5 factor gives 20 +
                // 60·factor, i.e. 50–110 units.
                rippleW[i] = 20f + 120f * (span / 238f) * (0.5f + random.nextFloat());
                rippleDur[i] = 4f + random.nextFloat() * 4f;
                rippleDelay[i] = -random.nextFloat() * 8f;
            }
            for (int i = 0; i < sparkX.length; i++) {
                // X is an offset of 0–310 that drawSparkles adds to the current reflection
                // position; Y lies in 263–443, on the water.
                sparkX[i] = random.nextFloat() * 310f;
                sparkY[i] = 263f + random.nextFloat() * 180f;
                sparkDur[i] = 1.6f + random.nextFloat() * 2f;
                sparkDelay[i] = -random.nextFloat() * 3f;
            }
            for (int i = 0; i < 4; i++) {
                // At least 8 pixels each way, so a tiny scale still yields a valid bitmap.
                clouds[i] = makeCloud(Math.max(8, sc.d(CLOUD_W[i])), Math.max(8, sc.d(CLOUD_H[i])));
            }
            buildMountains();
        }

        /** 径向羽化椭圆云：白到全透明四段 0/.55/.78/1。 */
        private Bitmap makeCloud(int w, int h) {
            // A 4-stop gradient that stays solid to 0.78 of the radius and then fades to clear
            // gives a soft-edged white blob.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            float rh = h / 2f;
            p.setShader(new RadialGradient(rh, rh, rh,
                    new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                    new float[]{0f, .55f, .78f, 1f}, Shader.TileMode.CLAMP));
            cv.save();
            // The circle has diameter h; scaling x by w/h stretches it to fill the whole w×h
            // bitmap as an ellipse.
            cv.scale(w / (float) h, 1f);
            cv.drawCircle(rh, rh, rh, p);
            cv.restore();
            return bmp;
        }

        private void buildMountains() {
            // 后排山
            mountainBack.moveTo(0, 107); mountainBack.lineTo(0, 66);
            mountainBack.cubicTo(80, 38, 140, 60, 220, 46);
            mountainBack.cubicTo(320, 28, 380, 68, 470, 54);
            mountainBack.cubicTo(560, 38, 640, 64, 740, 48);
            mountainBack.cubicTo(860, 28, 940, 62, 1040, 50);
            mountainBack.cubicTo(1130, 40, 1210, 58, 1288, 44);
            mountainBack.lineTo(1288, 107); mountainBack.close();
            // 前排山
            mountainFront.moveTo(0, 107); mountainFront.lineTo(0, 84);
            mountainFront.cubicTo(100, 64, 190, 90, 300, 76);
            mountainFront.cubicTo(420, 60, 500, 92, 640, 80);
            mountainFront.cubicTo(780, 68, 880, 94, 1020, 82);
            mountainFront.cubicTo(1120, 74, 1210, 86, 1288, 72);
            mountainFront.lineTo(1288, 107); mountainFront.close();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            px = w;
            py = h;
            // Forces updateSky on the next draw even if the minute has not changed.
            skyStamp = -1; // 下一帧重建 shader
        }

        /** 按小数小时重算太阳/月亮位置、各层不透明度与全部 shader。 */
        private void updateSky(float h) {
            // Day arc runs 6:00–18:00: at 12:00 sunT = 0.5, x = 8 + 42 = 50%, so sunX = 644 and
            // sunY = 257 − 205 = 52.
            float sunT = (h - 6f) / 12f;
            float sunXp = 8f + clamp(sunT, -0.1f, 1.1f) * 84f;
            // Height is clamped to 0..1 so outside daytime the sun sits on the horizon, while x
            // may drift 10% past either end.
            float sunY0 = 257f - (float) Math.sin(clamp(sunT, 0f, 1f) * Math.PI) * 205f;
            // Fades in 5.6–6.8 and out 17.2–18.4; e.g. 6.2 gives 0.5.
            sunOp = smoothstep(5.6f, 6.8f, h) * (1f - smoothstep(17.2f, 18.4f, h));
            // Night clock starting at 18:00: 23:00 gives nh 5, and 02:00 gives 8.
            float nh = h >= 18f ? h - 18f : h + 6f;
            float mt = nh / 12f;
            float moonXp = 8f + clamp(mt, 0f, 1f) * 84f;
            float moonY0 = 257f - (float) Math.sin(clamp(mt, 0f, 1f) * Math.PI) * 190f;
            // The moon fades in 0.8–2.2 and out 10.0–11.4 hours into the night, and is forced to 0
            // while sunOp is 0.3 or more so both are not drawn bright together.
            moonOp = smoothstep(0.8f, 2.2f, nh) * (1f - smoothstep(10.0f, 11.4f, nh)) * (sunOp < .3f ? 1f : 0f);
            // Two triangular peaks, at 6.4 (half-width 1.7) and 17.6 (1.9), floored at 0; e.g.
            // 7.25 gives 1 − 0.85/1.7 = 0.5.
            warmA = Math.max(0f, Math.max(1f - Math.abs(h - 6.4f) / 1.7f, 1f - Math.abs(h - 17.6f) / 1.9f));
            // Rises across 17.5–19.5 and falls across 5–7, taking the larger of the two so the
            // night tint spans midnight.
            nightA = Math.max(smoothstep(17.5f, 19.5f, h), 1f - smoothstep(5f, 7f, h));
            sunX = sunXp / 100f * W;
            sunY = sunY0;
            moonX = moonXp / 100f * W;
            moonY = moonY0;
            // 倒影跟随更亮的一个
            reflectX = (sunOp >= moonOp ? sunXp : moonXp) / 100f * W;
            // Moon light counts less than sunlight; e.g. full sun gives 0.85 and full moon alone
            // gives 0.4.
            reflectOp = sunOp * .85f + moonOp * .4f;
            // 重建全部 shader
            sunShader = new RadialGradient(sunX, sunY, 85f, new int[]{
                    0xFFFFFFFF, 0xFFFFFFFF, 0xF2FFF0C8, 0x8CFFD696, 0x00FFD696},
                    new float[]{0f, .16f, .26f, .48f, .7f}, Shader.TileMode.CLAMP);
            // Moon disk radius 23 with the glow at 60; onDraw draws circles of exactly these
            // radii.
            moonShader = new RadialGradient(moonX, moonY, 23f,
                    new int[]{0xFFFFFFFF, 0xFFE4EBFA}, new float[]{0f, .7f}, Shader.TileMode.CLAMP);
            moonGlow = new RadialGradient(moonX, moonY, 60f, 0xA6DCE8FF, 0x00DCE8FF, Shader.TileMode.CLAMP);
            // Strip spans y 257–467, the same range drawReflect uses for its rect.
            reflectShader = new LinearGradient(0, 257, 0, 467, new int[]{
                    0xD9FFECC8, 0x59FFE2B4, 0x00FFE2B4},
                    new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP);
            // Centered at 362 with radius 105, so the mask reaches exactly from 257 to 467 and
            // fades the strip's ends.
            reflectMask = new RadialGradient(reflectX, 362f, 105f, new int[]{
                    0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                    new float[]{0f, .4f, 1f}, Shader.TileMode.CLAMP);
            // Its last stop at 0.522 matches the sky's horizon stop, so the warm tint stays above
            // the water.
            warmShader = new LinearGradient(0, 0, 0, H, new int[]{
                    0x00FF8C6E, 0x4CFF9678, 0x99FFBE82, 0x00FFBE82},
                    new float[]{0f, .4f, .52f, .522f}, Shader.TileMode.CLAMP);
            // Only 257 units tall; onDraw fills just that band, leaving water and reflections
            // untinted.
            nightShader = new LinearGradient(0, 0, 0, 257, new int[]{
                    0xB31E3278, 0x4D5064AA},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            // Made from constant arrays, so it is identical on every rebuild.
            skyShader = new LinearGradient(0, 0, 0, H, SKY, SKY_POS, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing to scale against until onSizeChanged has run.
            if (px <= 0 || py <= 0) return;
            Calendar cal = Calendar.getInstance();
            float h = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f;
            // Minutes since midnight; e.g. 18:30 gives 1110, so updateSky runs once per minute
            // change.
            int stamp = Math.round(h * 60f); // 每分钟重算一次天空
            if (stamp != skyStamp) {
                skyStamp = stamp;
                updateSky(h);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            // Stretches x and y separately, so the design space fills the view even when its
            // aspect differs.
            canvas.scale(px / W, py / H); // 设计坐标 1288×495 拉伸铺满
            // 天空底色
            paint.setAlpha(255);
            paint.setShader(skyShader);
            // Full-opacity base; every later layer is drawn over it with its own alpha.
            canvas.drawRect(0f, 0f, W, H, paint);
            // 晨昏暖色
            fillLayer(canvas, warmShader, warmA, 0f, 0f, W, H);
            // 夜色（仅天空段）
            fillLayer(canvas, nightShader, nightA, 0f, 0f, W, 257f);
            // 太阳
            if (sunOp > .01f) {
                paint.setShader(sunShader);
                // The helpers all share paint, so alpha is set before each draw.
                paint.setAlpha(Math.round(Math.min(1f, sunOp) * 255f));
                canvas.drawCircle(sunX, sunY, 85f, paint);
            }
            // 月亮：外晕 + 本体
            if (moonOp > .01f) {
                paint.setShader(moonGlow);
                paint.setAlpha(Math.round(Math.min(1f, moonOp) * 255f));
                canvas.drawCircle(moonX, moonY, 60f, paint);
                paint.setShader(moonShader);
                paint.setAlpha(Math.round(Math.min(1f, moonOp) * 255f));
                canvas.drawCircle(moonX, moonY, 23f, paint);
            }
            // Back-to-front: clouds, mountains, water lines, reflection, ripples, then sparkles.
            drawClouds(canvas);
            drawMountains(canvas);
            drawWater(canvas);
            drawReflect(canvas);
            drawRipples(canvas);
            drawSparkles(canvas);
            canvas.restore();
            // 约 30fps 节流重绘
            long now = SystemClock.uptimeMillis();
            // If 33 ms have passed, requests the next animation frame; otherwise waits out the
            // remainder, e.g. 20 ms after the last frame it waits 13 ms.
            if (now - lastFrame >= 33L) {
                lastFrame = now;
                postInvalidateOnAnimation();
            } else {
                postInvalidateDelayed(33L - (now - lastFrame));
            }
        }

        /** 按不透明度铺一层渐变矩形。 */
        private void fillLayer(Canvas canvas, Shader shader, float alphaF, float l, float t, float w, float h) {
            // Layers at 1% opacity or below are skipped.
            if (alphaF <= .01f) return;
            paint.setShader(shader);
            paint.setAlpha(Math.round(Math.min(1f, alphaF) * 255f));
            canvas.drawRect(l, t, l + w, t + h, paint);
        }

        /** 云：四朵按各自周期从左向右循环漂移。 */
        private void drawClouds(Canvas canvas) {
            // Shared clock for all moving parts, so each cloud's position depends only on uptime
            // and not on frame count.
            float tSec = SystemClock.uptimeMillis() / 1000f;
            for (int i = 0; i < clouds.length; i++) {
                float cycle = CLOUD_DUR[i];
                // Phase in 0..1; cloud 0 (70 s period, −18 s delay) at 100 s uptime gives (100 −
                // 18)/70 % 1 ≈ 0.171.
                float t = (tSec / cycle + CLOUD_DELAY[i] / cycle) % 1f;
                // Negative dividends give negative remainders in Java, so the phase is wrapped
                // back into 0..1.
                if (t < 0f) t += 1f;
                // Moves from −460 to 1420, starting and ending wider than any cloud beyond the
                // 0–1288 view, so clouds enter and leave out of sight.
                float x = t * 1880f - 460f;
                paint.setShader(null);
                paint.setAlpha(Math.round(CLOUD_ALPHA[i] * 255f));
                float top = CLOUD_TOP[i];
                rect.set(x, top, x + CLOUD_W[i], top + CLOUD_H[i]);
                // Shader is cleared first so the bitmap is drawn with plain alpha.
                canvas.drawBitmap(clouds[i], null, rect, paint);
            }
        }

        private void drawMountains(Canvas canvas) {
            canvas.save();
            // Shifts the 0–107 mountain paths down so their bases meet the horizon at 257.
            canvas.translate(0, 150f);
            paint.setAlpha(Math.round(.85f * 255f));
            // The back ridge is drawn at 85% alpha so it reads paler than the front one.
            paint.setShader(new LinearGradient(0, 0, 0, 107,
                    0xFFB9CFF2, 0xFFDCE6F8, Shader.TileMode.CLAMP));
            canvas.drawPath(mountainBack, paint);
            paint.setAlpha(255);
            paint.setShader(new LinearGradient(0, 0, 0, 107,
                    0xFF9DB9E6, 0xFFCFDDF5, Shader.TileMode.CLAMP));
            canvas.drawPath(mountainFront, paint);
            canvas.restore();
        }

        /** 水面横纹：上段满强度，往下渐隐。 */
        private void drawWater(Canvas canvas) {
            paint.setShader(null);
            paint.setColor(0xFFFFFFFF);
            // One 1-unit line every 9 units from the horizon down; e.g. y 428 gives t ≈ 0.718, op
            // ≈ 0.31, alpha ≈ 17.
            for (float y = 257f; y < H; y += 9f) {
                float t = (y - 257f) / 238f;
                // Full strength for the top 20% of the water, then linear fade reaching 0 at 95%.
                float op = t < .2f ? 1f : Math.max(0f, 1f - (t - .2f) / .75f);
                if (op <= 0f) continue;
                paint.setAlpha(Math.round(.22f * 255f * op));
                canvas.drawRect(0f, y, W, y + 1f, paint);
            }
        }

        /** 倒影：日/月下方的竖向渐变条，用径向遮罩收边。 */
        private void drawReflect(Canvas canvas) {
            if (reflectOp <= .01f) return;
            rect.set(reflectX - 70f, 257f, reflectX + 70f, 467f);
            // Offscreen layer, so DST_IN trims only the reflection strip and leaves the scene
            // beneath untouched.
            int layer = canvas.saveLayer(rect, null); // 离屏层供 DST_IN 遮罩
            paint.setShader(reflectShader);
            paint.setAlpha(Math.round(Math.min(1f, reflectOp) * 255f));
            canvas.drawRect(rect, paint);
            paint.setAlpha(255);
            paint.setShader(reflectMask);
            // DST_IN keeps the strip only where the radial mask is opaque, fading its top, bottom
            // and sides.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawCircle(reflectX, 362f, 105f, paint);
            // Cleared at once because paint is shared; otherwise every later draw would also use
            // DST_IN.
            paint.setXfermode(null);
            canvas.restoreToCount(layer);
        }

        /** 涟漪：t<.5 → 0.4→1.0/α0→.75；t>.5 → 1.0→1.35/α.75→0。 */
        private void drawRipples(Canvas canvas) {
            float tSec = SystemClock.uptimeMillis() / 1000f;
            ripplePaint.setColor(0xFFFFFFFF);
            for (int i = 0; i < rippleX.length; i++) {
                float cycle = rippleDur[i];
                // Same wrapped phase calculation as the clouds, with each ripple's own period and
                // delay.
                float t = (tSec / cycle + rippleDelay[i] / cycle) % 1f;
                if (t < 0f) t += 1f;
                float scale;
                float alphaF;
                if (t < .5f) {
                    // First half grows and brightens; e.g. t 0.25 gives scale 0.7, alpha 0.375;
                    // the second half widens to 1.35 and fades to 0.
                    scale = .4f + (t / .5f) * .6f;
                    alphaF = (t / .5f) * .75f;
                } else {
                    scale = 1f + ((t - .5f) / .5f) * .35f;
                    alphaF = (1f - (t - .5f) / .5f) * .75f;
                }
                float w = rippleW[i] * scale;
                ripplePaint.setAlpha(Math.round(Math.max(0f, alphaF) * 255f));
                // Ripples are 2-unit-tall bars centered on rippleX.
                canvas.drawRect(rippleX[i] - w / 2f, rippleY[i], rippleX[i] + w / 2f, rippleY[i] + 2f, ripplePaint);
            }
        }

        /** 闪点：横坐标随倒影移动，按正弦明灭。 */
        private void drawSparkles(Canvas canvas) {
            float tSec = SystemClock.uptimeMillis() / 1000f;
            paint.setShader(null);
            for (int i = 0; i < sparkX.length; i++) {
                float cycle = sparkDur[i];
                float t = (tSec / cycle + sparkDelay[i] / cycle) % 1f;
                if (t < 0f) t += 1f;
                // Phase is within 0..1, so sin runs 0 → 1 → 0 once per cycle; s therefore goes 0.4
                // → 1.2 → 0.4.
                float ease = (float) Math.sin(t * Math.PI);
                float op = Math.max(0f, ease);
                float s = .4f + ease * .8f;
                // The 0–310 offset places sparks from 160 left to 150 right of the reflection, so
                // they follow the sun or moon.
                float x = reflectX - 160f + sparkX[i];
                float y = sparkY[i];
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha(Math.round(op * 255f));
                canvas.drawCircle(x, y, 2f * s, paint);
                // A second, larger and fainter halo at up to 120/255 alpha surrounds the 2·s core.
                paint.setColor(0xE6FFF0D2);
                paint.setAlpha(Math.round(op * 120f));
                canvas.drawCircle(x, y, 5f * s, paint);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Starts the self-sustaining draw loop; onDraw keeps posting further frames.
            running = true;
            postInvalidateOnAnimation();
        }

        @Override
        protected void onDetachedFromWindow() {
            running = false;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // Restarts the loop when the view becomes visible again while attached.
            if (visibility == VISIBLE && isAttachedToWindow()) postInvalidateOnAnimation();
        }
    }

    /**
     * Shows the range value alone, using the same freshness rule as RangeBlock.
     */
    private static final class TopLeft extends LinearLayout implements VehicleData.Listener {
        private final TextView range;

        TopLeft(Context context, ScenicScale sc) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBaselineAligned(true);
            // Placeholder shown until the first vehicle update.
            range = ScenicStyle.text(context, "续航 -- km", 13f, ScenicStyle.INK2, 400, sc);
            addView(range);
        }

        @Override
        public void onVehicleData() {
            VehicleData data = VehicleData.get();
            long now = System.currentTimeMillis();
            VehicleData.Val val = data.get("range");
            // A stale or missing range shows "--"; otherwise the value is rounded, e.g. 312.6
            // becomes 313.
            range.setText("续航 " + (fresh(val, now) ? String.valueOf(Math.round(val.v)) : "--") + " km");
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            VehicleData.get().addListener(this);
            // Runs once on attach, so the label reflects cached data without waiting for the next
            // update.
            onVehicleData();
        }

        @Override
        protected void onDetachedFromWindow() {
            VehicleData.get().removeListener(this);
            super.onDetachedFromWindow();
        }
    }

    // 顶栏右侧：蓝牙 / WiFi 连接状态图标
    private static final class TopRight extends LinearLayout {
        private final ImageView bt;
        private final ImageView wifi;
        /**
         * Any matching broadcast triggers a full recheck of both links rather than reading the
         * intent.
         */
        private final BroadcastReceiver links = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { refreshLinks(); }
        };

        TopRight(Context context, ScenicScale sc) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            bt = Ui.iconView(context, R.drawable.lu_bt, ScenicStyle.INK2);
            addView(bt, new LayoutParams(sc.d(15f), sc.d(15f)));
            wifi = Ui.iconView(context, R.drawable.lu_wifi, ScenicStyle.INK2);
            LayoutParams wp = new LayoutParams(sc.d(15f), sc.d(15f));
            wp.leftMargin = sc.d(10f);
            addView(wifi, wp);
        }

        // 已连接不透明，断开变暗 0.35
        private void refreshLinks() {
            // Connected icons are opaque; anything else, including lookup failures, shows at 0.35.
            bt.setAlpha(btConnected() ? 1f : 0.35f);
            wifi.setAlpha(wifiConnected() ? 1f : 0.35f);
        }

        private boolean wifiConnected() {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Any failure, including a missing service, counts as not connected.
                NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return info != null && info.isConnected();
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static boolean btConnected() {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) return false;
                try { // 先试隐藏方法 getConnectionState，取不到再看 A2DP / 耳机 profile
                    // The result is used only if it is an Integer; any other result or exception
                    // falls through to the profile checks.
                    Object s = adapter.getClass().getMethod("getConnectionState").invoke(adapter);
                    if (s instanceof Integer) return (Integer) s == BluetoothAdapter.STATE_CONNECTED;
                } catch (Throwable ignored) {}
                // Either an A2DP or a headset connection counts as Bluetooth connected.
                return adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                        == BluetoothProfile.STATE_CONNECTED
                        || adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                        == BluetoothProfile.STATE_CONNECTED;
            } catch (Throwable ignored) {
                return false;
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            IntentFilter filter = new IntentFilter();
            // Wi-Fi, adapter on/off and adapter connection changes all trigger refreshLinks.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
            try {
                // Registration failures are swallowed; the icons then only reflect the state read
                // at attach.
                getContext().registerReceiver(links, filter);
            } catch (Throwable ignored) {}
            // Sets the icons once at attach, without waiting for a broadcast.
            refreshLinks();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Wrapped because unregistering a receiver that failed to register throws.
            try { getContext().unregisterReceiver(links); } catch (Throwable ignored) {}
            super.onDetachedFromWindow();
        }
    }

    // 时钟块：时间、日期、天气行，每 10 秒刷新。
    private static final class ClockBlock extends LinearLayout {
        /**
         * Indexed by DAY_OF_WEEK − 1, since Calendar numbers Sunday as 1.
         */
        private static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        private final TextView time;
        private final TextView date;
        private final TextView weather;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                // Calendar months are zero-based, hence the + 1 in the date line.
                Calendar now = Calendar.getInstance();
                time.setText(String.format(Locale.US, "%02d:%02d",
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
                date.setText((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH)
                        + "日 " + WEEK[now.get(Calendar.DAY_OF_WEEK) - 1]);
                // Reposts every 10 s, so a minute change appears within 10 s; detach removes it.
                handler.postDelayed(this, 10000L);
            }
        };

        ClockBlock(Context context, ScenicScale sc, Runnable onSettings) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.LEFT);
            setClipChildren(false);
            time = ScenicStyle.text(context, "", 80f, ScenicStyle.INK, 300, sc);
            time.setLetterSpacing(0.0125f);
            if (onSettings != null) { // 长按时间触发回调
                time.setLongClickable(true);
                time.setOnLongClickListener(v -> { onSettings.run(); return true; });
            }
            addView(time);
            date = ScenicStyle.text(context, "", 15f, ScenicStyle.INK2, 400, sc);
            LayoutParams dp = new LayoutParams(-2, -2);
            dp.topMargin = sc.d(8f);
            addView(date, dp);
            // 时钟下方天气行（ScenicWeather）
            weather = ScenicStyle.text(context, "", 15f, ScenicStyle.INK2, 400, sc);
            weather.setVisibility(GONE); // 默认隐藏
            LayoutParams wp = new LayoutParams(-2, -2);
            wp.topMargin = sc.d(3f);
            addView(weather, wp);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            handler.post(tick);
            // A null or blank caption hides the weather line; any other caption shows it.
            ScenicWeather.load(getContext(), caption -> {
                if (caption != null && !caption.trim().isEmpty()) {
                    weather.setText(caption);
                    weather.setVisibility(VISIBLE);
                } else {
                    weather.setVisibility(GONE); // 无天气时整行隐藏
                }
            });
        }

        @Override
        protected void onDetachedFromWindow() {
            // Removes only tick; nothing else is posted on this handler.
            handler.removeCallbacks(tick);
            super.onDetachedFromWindow();
        }
    }

    // 快捷导航：回家 / 去公司
    private static final class Chips extends LinearLayout {
        private final Chip home;
        private final Chip company;

        Chips(Context context, ScenicScale sc) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.BOTTOM);
            // Type 0 is passed to AmapNavi on click and matches place(0) in bind; type 1 matches
            // place(1).
            home = new Chip(context, sc, "回家", R.drawable.lu_home, true, 0);
            addView(home, new LayoutParams(-2, sc.d(58f)));
            company = new Chip(context, sc, "去公司", R.drawable.lu_nav, false, 1);
            LayoutParams cp = new LayoutParams(-2, sc.d(58f));
            cp.leftMargin = sc.d(10f);
            addView(company, cp);
        }

        /**
         * Each chip reads the place slot matching its own type.
         */
        void bind(NaviHub.State state) {
            home.bind(state.place(0));
            company.bind(state.place(1));
        }
    }

    /** 快捷导航卡片：有预计时长时显示分钟数，点击发起导航，失败则打开高德。 */
    private static final class Chip extends LinearLayout {
        /**
         * Minutes and unit stay hidden until bind receives a place with a positive duration.
         */
        private final TextView minutes;
        private final TextView unit;
        private final int type;

        Chip(Context context, ScenicScale sc, String label, int icon, boolean primary, int type) {
            super(context);
            this.type = type;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(sc.d(20f), 0, sc.d(20f), 0);
            setBackground(ScenicStyle.glass(sc, 22f));
            ScenicStyle.shadow(this, sc, 22f);
            ScenicStyle.pressScale(this);
            // Primary chip and secondary chip differ only in this accent colour for icon and
            // minutes.
            int accent = primary ? 0xFF17936A : 0xFFD4761E;
            addView(Ui.iconView(context, icon, accent), new LayoutParams(sc.d(22f), sc.d(22f)));
            TextView labelText = ScenicStyle.text(context, label, 18f, ScenicStyle.INK, 600, sc);
            LayoutParams lp = new LayoutParams(-2, -2);
            lp.leftMargin = sc.d(12f);
            addView(labelText, lp);
            minutes = ScenicStyle.text(context, "", 28f, accent, 500, sc);
            minutes.setVisibility(GONE);
            LayoutParams np = new LayoutParams(-2, -2);
            np.leftMargin = sc.d(4f);
            addView(minutes, np);
            unit = ScenicStyle.text(context, "分", 13f, ScenicStyle.INK2, 400, sc);
            unit.setVisibility(GONE);
            LayoutParams up = new LayoutParams(-2, -2);
            up.leftMargin = sc.d(2f);
            addView(unit, up);
            setOnClickListener(v -> {
                // If AmapNavi reports it handled the request, nothing else happens; otherwise the
                // map app is opened.
                if (AmapNavi.get().naviTo(type)) return;
                CarApps.open(getContext(), CarApps.AMAP);
            });
        }

        void bind(BaiduNavi.Place place) {
            // Null place or zero/negative duration hides the estimate.
            boolean has = place != null && place.durationSec > 0;
            minutes.setVisibility(has ? VISIBLE : GONE);
            unit.setVisibility(has ? VISIBLE : GONE);
            // Rounded to the nearest minute with a floor of 1: 20 s gives 1, and 450 s gives 8.
            if (has) minutes.setText(String.valueOf(Math.max(1, Math.round(place.durationSec / 60f))));
        }
    }

    /** 空调快控胶囊：风扇图标 / 主驾温度（关机显示"关"）/ 左右箭头调温；点图标或温度打开空调应用。 */
    private final class ClimateCapsule extends LinearLayout implements ScenicClimate.Listener {
        /**
         * Shows the driver temperature or the off label, and opens the climate app on tap just
         * like the icon.
         */
        private final TextView value;
        private final ImageView wind;
        private final FrameLayout ico;

        ClimateCapsule(Context context, ScenicScale sc) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(sc.d(8f), 0, sc.d(8f), 0);
            setBackground(ScenicStyle.glass(sc, 28f));
            ScenicStyle.shadow(this, sc, 28f);
            ico = new FrameLayout(context);
            ico.setContentDescription("空调");
            wind = Ui.iconView(context, R.drawable.ic_wind, ScenicStyle.ACC);
            ico.addView(wind, new FrameLayout.LayoutParams(sc.d(22f), sc.d(22f), Gravity.CENTER));
            // Both the icon and the value open the climate app; only the arrows change
            // temperature.
            ico.setOnClickListener(v -> openClimateApp());
            ScenicStyle.pressScale(ico);
            addView(ico, new LayoutParams(sc.d(40f), sc.d(40f)));
            // Down arrow steps −0.5 and the up arrow below steps +0.5 through the outer arrow
            // helper.
            addView(arrow(context, sc, false, -0.5f), lp(sc, 34f, 40f, 2f));
            value = ScenicStyle.text(context, "", 24f, ScenicStyle.INK, 500, sc);
            value.setGravity(Gravity.CENTER);
            value.setMinWidth(sc.d(62f));
            value.setOnClickListener(v -> openClimateApp());
            addView(value, new LayoutParams(sc.d(62f), -1));
            addView(arrow(context, sc, true, 0.5f), lp(sc, 34f, 40f, 2f));
        }

        /** 打开空调应用，找不到时提示。 */
        private void openClimateApp() {
            // CarApps.open reports failure by returning false, which triggers the not-found toast.
            if (!CarApps.open(getContext(), CarApps.CLIMATE))
                toast("未找到「空调」");
        }

        @Override public void onClimateChanged() {
            // Reads power and driver from the shared model, e.g. 22.5 shows as "22.5°".
            boolean on = climate.power;
            value.setText(on ? String.format(Locale.US, "%.1f°", climate.driver) : "关");
            // Off text uses a smaller size (20 against 24 design units) to fit the label.
            value.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    Ui.px(sc.t(on ? 24f : 20f)));
            value.setTextColor(on ? ScenicStyle.INK : ScenicStyle.INK2);
            wind.setImageDrawable(Ui.icon(getContext(), R.drawable.ic_wind, on ? ScenicStyle.ACC : ScenicStyle.INK2));
            // 开机时图标加白色圆底与阴影
            if (on) { ico.setBackground(ScenicStyle.circle(0xFFFFFFFF)); ico.setElevation(sc.d(4f)); }
            else { ico.setBackground(null); ico.setElevation(0f); }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Listens only while attached, so detached capsules hold no reference in the climate
            // model.
            climate.addListener(this);
        }

        @Override protected void onDetachedFromWindow() {
            climate.removeListener(this);
            super.onDetachedFromWindow();
        }
    }

    // 续航大字 + 车辆状态行，点击打开车辆应用
    private static final class RangeBlock extends LinearLayout implements VehicleData.Listener {
        /**
         * Large range number; it shows "--" whenever the range is missing or stale.
         */
        private final TextView big;
        private final LinearLayout statusRow;
        private final View dot;
        private final TextView status;

        RangeBlock(Context context, ScenicScale sc) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setClickable(true);
            // The whole block is the tap target and opens the vehicle app.
            setOnClickListener(v -> CarApps.open(getContext(), CarApps.VEHICLE));
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            line.setGravity(Gravity.BOTTOM);
            line.setBaselineAligned(true);
            big = ScenicStyle.text(context, "--", 128f, ScenicStyle.INK, 300, sc);
            big.setLetterSpacing(-0.03125f);
            line.addView(big);
            TextView unit = ScenicStyle.text(context, "km", 26f, ScenicStyle.INK2, 400, sc);
            LayoutParams up = new LayoutParams(-2, -2);
            up.leftMargin = sc.d(8f);
            line.addView(unit, up);
            addView(line, new LayoutParams(-2, -2));
            statusRow = new LinearLayout(context);
            statusRow.setOrientation(HORIZONTAL);
            statusRow.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams sp = new LayoutParams(-2, -2);
            sp.topMargin = sc.d(8f);
            addView(statusRow, sp);
            dot = new View(context);
            dot.setBackground(ScenicStyle.circle(ScenicStyle.OK));
            statusRow.addView(dot, new LayoutParams(sc.d(8f), sc.d(8f)));
            status = ScenicStyle.text(context, "车辆状态正常", 16f, ScenicStyle.INK2, 400, sc);
            LayoutParams yp = new LayoutParams(-2, -2);
            yp.leftMargin = sc.d(8f);
            statusRow.addView(status, yp);
        }

        @Override
        public void onVehicleData() {
            VehicleData data = VehicleData.get();
            long now = System.currentTimeMillis();
            VehicleData.Val range = data.get("range");
            boolean hasRange = fresh(range, now);
            // Same freshness rule as TopLeft, so both range readouts go blank together.
            big.setText(hasRange ? String.valueOf(Math.round(range.v)) : "--");
            VehicleData.Val fl = data.get("warnFL"), fr = data.get("warnFR"),
                    rl = data.get("warnRL"), rr = data.get("warnRR");
            // Any one of the four tyre warnings switches the status line to the warning text.
            boolean warning = warn(fl) || warn(fr) || warn(rl) || warn(rr);
            statusRow.setVisibility(hasRange ? VISIBLE : GONE); // 无续航数据时隐藏状态行
            status.setText(warning ? "胎压异常" : "车辆状态正常");
            status.setTextColor(warning ? ScenicStyle.WARN : ScenicStyle.INK2);
            // The dot, text and colour are all rebuilt on every update, so clearing a warning
            // restores the normal state.
            dot.setBackground(ScenicStyle.circle(warning ? ScenicStyle.WARN : ScenicStyle.OK));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            VehicleData.get().addListener(this);
            // Immediate refresh on attach from cached data.
            onVehicleData();
        }

        @Override
        protected void onDetachedFromWindow() {
            VehicleData.get().removeListener(this);
            super.onDetachedFromWindow();
        }
    }

    // 系统音量胶囊：媒体音量 ±1、点图标静音/恢复，监听 VOLUME_CHANGED_ACTION 同步显示。
    private final class VolumeCapsule extends LinearLayout {
        private final TextView value;
        private final ImageView icon;
        private final AudioManager audio;
        /**
         * Volume remembered for unmuting; 6 is used if the capsule starts at volume 0 and the icon
         * is tapped before any change.
         */
        private int lastVolume = 6;
        /**
         * Kept in step with the actual volume by refresh, so an outside change to or from 0 is
         * reflected.
         */
        private boolean muted;
        /**
         * Each volume broadcast rereads the stream rather than trusting the intent.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { refresh(); }
        };

        VolumeCapsule(Context context, ScenicScale sc) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(sc.d(8f), 0, sc.d(8f), 0);
            setBackground(ScenicStyle.glass(sc, 28f));
            ScenicStyle.shadow(this, sc, 28f);
            // May be null; every audio method checks this first and shows "--".
            audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // 图标=静音开关，取消静音时回到静音前的音量
            FrameLayout ico = new FrameLayout(context);
            ico.setContentDescription("静音");
            icon = Ui.iconView(context, R.drawable.lu_volume, ScenicStyle.INK2);
            ico.addView(icon, new FrameLayout.LayoutParams(sc.d(22f), sc.d(22f), Gravity.CENTER));
            ico.setOnClickListener(v -> toggleMute());
            ScenicStyle.pressScale(ico);
            addView(ico, new LayoutParams(sc.d(40f), sc.d(40f)));
            // Arrows step the media stream by one index each tap.
            addView(volumeArrow(context, sc, false, -1), lp(sc, 34f, 40f, 2f));
            value = ScenicStyle.text(context, "--", 24f, ScenicStyle.INK, 500, sc);
            value.setGravity(Gravity.CENTER);
            value.setMinWidth(sc.d(62f));
            addView(value, new LayoutParams(sc.d(62f), -1));
            addView(volumeArrow(context, sc, true, 1), lp(sc, 34f, 40f, 2f));
        }

        private View volumeArrow(Context context, ScenicScale sc, boolean up, int delta) {
            FrameLayout arrow = new FrameLayout(context);
            arrow.setContentDescription(up ? "音量加" : "音量减");
            arrow.addView(Ui.iconView(context, up ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_left,
                    ScenicStyle.INK2), new FrameLayout.LayoutParams(sc.d(18f), sc.d(18f), Gravity.CENTER));
            arrow.setOnClickListener(v -> adjust(delta));
            ScenicStyle.pressScale(arrow);
            return arrow;
        }

        /** 按 delta 档调媒体音量，钳在 0..最大值，不出系统提示。 */
        private void adjust(int delta) {
            // With no audio service, taps do nothing.
            if (audio == null) return;
            try {
                int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Clamped to 0..max; e.g. cur 0 and delta −1 stays 0, and cur 15 of max 15 with +1
                // stays 15.
                int target = Math.max(0, Math.min(max, cur + delta));
                // Flag 0 asks for no system volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                // Only a non-zero result updates the memory, so stepping down to 0 keeps the
                // previous level for unmuting.
                if (target > 0) { muted = false; lastVolume = target; }
                refresh();
            } catch (Throwable ignored) {}
        }

        /** 静音时记住当前音量，恢复时回到记忆值（至少 1）。 */
        private void toggleMute() {
            if (audio == null) return;
            try {
                int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (muted) {
                    // Restores the remembered level clamped to 1..max; e.g. muted from 9 restores
                    // 9, and a default of 6 with max 5 restores 5.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, Math.min(max, lastVolume)), 0);
                    muted = false;
                } else {
                    // At least 1, so a later unmute never restores silence.
                    lastVolume = Math.max(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    muted = true;
                }
                refresh();
            } catch (Throwable ignored) {}
        }

        private void refresh() {
            if (audio == null) { value.setText("--"); return; }
            try {
                int v = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Volume 0 always counts as muted, whether it came from the icon, the arrows or
                // elsewhere.
                muted = v == 0;
                value.setText(String.valueOf(v));
                icon.setImageDrawable(Ui.icon(getContext(), v == 0 ? R.drawable.lu_volume_off : R.drawable.lu_volume,
                        v == 0 ? ScenicStyle.WARN : ScenicStyle.INK2)); // 音量为 0 时图标变警示色
            }
            catch (Throwable ignored) { value.setText("--"); }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            refresh();
            // Volume changes from any source update the display; registration failures are
            // ignored.
            try { getContext().registerReceiver(receiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION")); }
            catch (Throwable ignored) {}
        }

        @Override protected void onDetachedFromWindow() {
            // Guarded because unregistering fails when registration never succeeded.
            try { getContext().unregisterReceiver(receiver); } catch (Throwable ignored) {}
            super.onDetachedFromWindow();
        }
    }
}
