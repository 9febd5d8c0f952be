/*
 * Builds a car home screen and rebuilds its whole view tree whenever the viewport size changes.
 * Views sit on a Stage in 720-high design coordinates that are scaled to the screen. Style 2 gets
 * a full-screen ScenicDesktop. Every other style gets a card layout: header, music card, map,
 * vehicle card and app dock, plus a side dock in custom-dock mode. Navigation state, read from
 * NaviHub on rebuild and reported by the map, switches the cards between normal and navigation
 * frames. A once-a-minute check rebuilds when the time-of-day dim level changes, and settings
 * changes persist prefs, apply the global nav-bar policy and immersive flags, then rebuild.
 */
package com.elnebex.coolhome;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnebex.coolhome.music.MediaState;
import com.elnebex.coolhome.navi.NaviHub;
import com.elnebex.coolhome.util.DefaultMapSwitcher;
import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Prefs;
import com.elnebex.coolhome.util.Stage;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * 启动页 / 大屏。
 *
 * 布局在设计坐标里绝对摆放，再整体等比缩放到屏幕宽度。
 * 导航态时音乐卡让路，地图撑大。
 */
public class HomeActivity extends Activity implements NaviOverlay.Host, AppDock.Host {

    private static final String TAG = "HomeActivity";
    private static final boolean DEMO_ENABLED = false;

    // 设计坐标（720 高）内排布；
    // 上段（y=72 起，高 520）：音乐卡 / 地图 / 车控卡；
    // 下段：应用 Dock。
    private static final float CARD_H = 520, TOP = 72, GAP = 16, CONTENT_X = 136;
    /**
     * Vehicle card width, dock top and music card width in design units; the cards end at TOP 72 +
     * CARD_H 520 = 592, so a dock at 608 leaves exactly one GAP of 16 below them.
     */
    private static final float VEH_W = 380, DOCK_Y = 608, MUSIC_W = 520;
    /** 导航态布局：音乐卡让路，把地图撑成主角 */
    private static final float NAV_TOP = 16, NAV_H = 688, MUSIC_W_NAV = 470;

    // ==== 侧边 dock（约 104 宽）=====================
    private static final float SIDE_X = 16, SIDE_TOP = 72, SIDE_W = 104, SIDE_H = 632;
    /**
     * In navigation the side dock spans y 16 to 704, the same band as NAV_TOP/NAV_H, so it lines
     * up with the stretched music card and map.
     */
    private static final float SIDE_NAV_TOP = 16, SIDE_NAV_H = 688;
    /** 系统 dock 模式：隐藏状态栏，保留系统导航栏 */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /** 自定义 dock 模式：全屏沉浸，状态栏和导航栏都隐藏 */
    private static final int IMMERSIVE_DOCK = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /** 隐藏系统 dock 时写入的全局沉浸策略 */
    private static final String POLICY_IMMERSIVE = "immersive.navigation=*";
    private HeaderBar header;
    private MusicCard music;
    private MapPane map;
    private VehicleCard vehicle;
    private AppDock appDock;
    private SideDock sideDock;
    private AppsPage appsPage;
    private boolean customDock;      // 自定义竖向 dock vs 系统 dock
    /**
     * Null until the first successful rebuild; setNavigating and showAppsPage return early while
     * it is null.
     */
    private Stage stage;
    private boolean navigating;        // 导航态：音乐卡让路，地图主角
    private FrameLayout root;
    /**
     * Set only between onResume and onPause; it gates the delayed immersive re-apply and the map
     * resume done after a rebuild.
     */
    private boolean resumed;
    private TextView toast;
    private SettingsSheet settingsSheet;
    /** 2 为 ScenicDesktop 桌面，其余为卡片桌面 */
    private int desktopStyle;
    /**
     * Non-null only when desktopStyle is 2, and then the card fields are all null; back presses
     * are offered to it first.
     */
    private ScenicDesktop scenic;
    private CoverBackdrop backdrop; // 整屏专辑封面渐变背景
    private int builtW, builtH;       // 上次构建所用视口，变更时比对
    private float builtDim = -1f;   // 上次构建亮度，时段变了才重建

    /**
     * Every rebuild, dim check, toast hide and immersive re-apply runs through this main-thread
     * handler, so onDestroy can cancel them all at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * customDock and desktopStyle are read from prefs before applyImmersive and applyDockPolicy,
     * because both depend on them; no UI is built here, the first layout pass triggers rebuild.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        HomeGuardService.ensureEnabled(this);
        HomeWatchService.start(this);
        OverlayGuard.silenceNavOverlays(this);
        desktopStyle = Prefs.getInt(this, "desktop_style", 1);
        customDock = Prefs.getBool(this, "custom_dock", false);
        applyImmersive();
        applyDockPolicy();    // 启动时确保当前 dock 策略已落地
        root = new FrameLayout(this);
        setContentView(root);
        // 防休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // builtW/builtH start at 0, so the first non-empty layout always triggers a rebuild; it is
        // posted so the view tree is replaced after this layout callback returns.
        root.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
            if (customDock) {
                // 自定义 dock 模式按真实屏幕尺寸比对，变了再重建
                int[] wh = realSize();
                // Compares the physical display size, the same source rebuild stores in
                // builtW/builtH in this mode, so the check and the stored size match.
                if (wh[0] > 0 && wh[1] > 0 && (wh[0] != builtW || wh[1] != builtH))
                    ui.post(this::rebuild);
            } else {
                int w = r - l, h = bo - t;
                if (w > 0 && h > 0 && (w != builtW || h != builtH)) ui.post(this::rebuild);
            }
        });
        // Paired with removeListener in onDestroy.
        MediaState.I.addListener(mediaListener);
        NaviHub.get().start(getApplicationContext());   // 导航状态监听
        DefaultMapSwitcher.ensure(getApplicationContext(), desktopStyle);  // 按桌面风格确保默认地图
        handleDemo(getIntent());
    }

    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleDemo(i); }

    /**
     * dimCheck is removed before posting so repeated resumes leave only one self-rescheduling
     * chain running.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        HomeGuardService.onHomeResume();
        // 时段亮度检查
        ui.removeCallbacks(dimCheck);
        ui.post(dimCheck);
        applyImmersive();
        if (map != null) map.onHostResume();
        // 回前台重查当前导航状态
        NaviHub.get().recheck();
    }

    @Override protected void onPause() {
        resumed = false;
        HomeGuardService.onHomePause();
        ui.removeCallbacks(dimCheck);
        if (map != null) map.onHostPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        MediaState.I.removeListener(mediaListener);
        // Drops pending rebuilds, toast hides, delayed immersive re-applies and the dim chain.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersive();
    }

    /** 返回键：先关设置面板，再交给风景桌面处理。 */
    @Override public void onBackPressed() {
        // An open settings sheet takes the back press first, then the scenic desktop, and only
        // then the default finish.
        if (settingsSheet != null && settingsSheet.isShowing()) { settingsSheet.dismiss(); return; }
        if (scenic != null && scenic.handleBack()) return;
        super.onBackPressed();
    }

    // ==== 大屏沉浸 ==========================
    private void applyImmersive() {
        final View decor = getWindow().getDecorView();
        // Custom-dock mode hides both bars with sticky immersive; system-dock mode hides only the
        // status bar.
        final int flags = customDock ? IMMERSIVE_DOCK : IMMERSIVE;
        decor.setSystemUiVisibility(flags);
        // 沉浸标志被清掉后，3 秒后（仍在前台时）重新设置
        View.OnSystemUiVisibilityChangeListener l = v -> {
            // The listener is replaced on every call, so it always checks the current flags;
            // system-dock mode only tests FULLSCREEN because its navigation bar stays visible by
            // design.
            boolean immersive = customDock
                    ? (v & flags) == flags : (v & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
            // Re-applied after 3000 ms and only if still in the foreground, so a paused activity
            // does not keep resetting system UI.
            if (!immersive) ui.postDelayed(() -> {
                if (resumed) decor.setSystemUiVisibility(flags);
            }, 3000);
        };
        decor.setOnSystemUiVisibilityChangeListener(l);
    }

    /** 物理分辨率（getRealSize 失败时退回 DisplayMetrics）。 */
    private int[] realSize() {
        Point p = new Point();
        // On any failure from getRealSize it falls back to DisplayMetrics, which can exclude
        // system bar areas.
        try { getWindowManager().getDefaultDisplay().getRealSize(p); }
        catch (Throwable t) { p.set(getResources().getDisplayMetrics().widthPixels,
                                    getResources().getDisplayMetrics().heightPixels); }
        return new int[]{ p.x, p.y };
    }

    // ==== 组装 ========================================================
    private void rebuild() {
        // 自定义 dock 模式用真实屏幕尺寸
        int W, H;
        if (customDock) {
            int[] wh = realSize();
            W = wh[0];
            H = wh[1];
        } else {
            W = root.getWidth();
            H = root.getHeight();
        }
        // A zero size returns without touching builtW/builtH, so the next non-empty layout
        // retries.
        if (W <= 0 || H <= 0) return;
        builtW = W; builtH = H;
        // builtDim is stored so dimCheck can detect when the period's dim level changes.
        Theme.apply(builtDim = Theme.dimForNow());                  // 时段亮度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = desktopStyle == 2                     // 风景桌面走自身亮度档
                ? ScenicDesktop.brightnessForNow() : builtDim;
        getWindow().setAttributes(lp);
        Ui.setScale(W, H);
        // Stage.W is the screen width in design units; for example, if W were 1920 and Ui.scale
        // 1.5, Stage.W would be 1280.
        Stage.W = W / Ui.scale;
        Neu.clearCache();
        Log.i(TAG, "构建界面 " + W + "x" + H + " scale=" + Ui.scale
                + " 亮度=" + builtDim + (customDock ? " 自定义dock" : " 系统dock"));

        // The sheet's views live under root, which is about to be cleared, so it is closed without
        // animation and forgotten.
        if (settingsSheet != null) { settingsSheet.dismissImmediately(); settingsSheet = null; }
        root.removeAllViews();
        // A fresh backdrop per build is seeded with the current palette so the background keeps
        // the album colours across rebuilds.
        backdrop = new CoverBackdrop();
        backdrop.setPalette(MediaState.I.palette);     // 保持当前配色
        root.setBackground(backdrop);
        stage = new Stage(this);
        root.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Navigation state is re-read from NaviHub, so a rebuild mid-navigation starts in the
        // navigation layout.
        navigating = NaviHub.get().isNavigating();       // 重建时延续当前导航态
        appsPage = null;
        scenic = null;

        if (desktopStyle == 2) {
            header = null; music = null; map = null; vehicle = null; appDock = null; sideDock = null;
            scenic = new ScenicDesktop(this, this, this::showSettings);
            stage.add(scenic, 0, 0, Stage.W, Stage.H);
        } else {
            // —— 顶栏 / 音乐卡 / 地图 / 车辆数据卡 / 应用 Dock ——
            header = new HeaderBar(this, this::showSettings);
            stage.add(header, 28, 8, Stage.W - 56, 56);

            music = new MusicCard(this);
            map = new MapPane(this, this, backdrop);
            vehicle = new VehicleCard(this);
            appDock = new AppDock(this, this);
            sideDock = customDock ? new SideDock(this, sideDockActions) : null; // 仅自定义模式有侧边 dock

            // 自定义模式内容从 CONTENT_X 起，左侧让给侧边 dock；车控卡贴右
            float mx = customDock ? CONTENT_X : 16;                                   // 音乐卡起始 x
            float mapX = customDock ? mx + MUSIC_W + GAP : 16 + MUSIC_W + GAP;
            float dockW = customDock ? Stage.W - CONTENT_X - GAP : Stage.W - 32;
            stage.add(music, mx, TOP, MUSIC_W, CARD_H);
            stage.add(map, mapX, TOP, 100, CARD_H);                  // 宽度由 applyLayout 定
            stage.add(vehicle, Stage.W - 16 - VEH_W, TOP, VEH_W, CARD_H);
            stage.add(appDock, mx, DOCK_Y, dockW, 96);
            if (sideDock != null) stage.add(sideDock, SIDE_X, SIDE_TOP, SIDE_W, SIDE_H);
            // Applied without animation so the first frame already shows the final positions and
            // visibility.
            applyLayout(navigating, false);              // 按导航态摆放，不播动画
            // 地图导航态变化时切换布局
            map.setNavigationListener(this::setNavigating);
        }

        // —— Toast（悬浮操作反馈）——
        toast = Ui.text(this, "", 22, Theme.BG1, 400);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(Ui.px(28), Ui.px(12), Ui.px(28), Ui.px(12));
        toast.setBackground(Ui.pane(Theme.TEXT, 0, 28));
        toast.setAlpha(0f); toast.setVisibility(View.GONE);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // (H - Ui.px(Stage.H)) / 2 is the vertical offset of the scaled design area, so the toast
        // sits 70 design units below its top; e.g. H 1200 with a design area of 1080 px adds 60.
        tlp.topMargin = Ui.px(70) + (H - Ui.px(Stage.H)) / 2;   // 对齐 720 设计区顶部
        root.addView(toast, tlp);

        // The MapPane is new, so if the activity is already resumed it would otherwise never get
        // onHostResume.
        if (resumed && map != null) map.onHostResume();     // 重建后补一次 resume
    }

    // ==== 侧边 dock 按钮 =========================================
    private final SideDock.Actions sideDockActions = new SideDock.Actions() {
        // Each side-dock action falls back to a toast when CarApps reports that the target app
        // could not be opened.
        @Override public void onVehicle() { if (!CarApps.open(HomeActivity.this, CarApps.VEHICLE)) toast("未找到「车辆」"); }
        @Override public void onClimate() { if (!CarApps.open(HomeActivity.this, CarApps.CLIMATE)) toast("未找到「空调」"); }
        @Override public void onVoice() { if (!CarApps.openVoice(HomeActivity.this)) toast("未找到语音助手"); }
        @Override public void onApps() {
            if (!CarApps.open(HomeActivity.this, CarApps.APP_LIST)) showAppsPage();
        }     // 车机应用列表打不开时用本地应用页
        // Home only hides the local apps page; it does not leave the activity.
        @Override public void onHome() { closeAppsPage(); }
    };

    /**
     * Ignored before the first build or when the state is unchanged, so repeated map callbacks
     * cause no extra animation.
     */
    private void setNavigating(boolean on) {
        if (stage == null || on == navigating) return;
        navigating = on;
        applyLayout(on, true);
    }

    /** 按导航态摆放音乐卡、地图和侧边 dock，并显隐顶栏 / 车辆卡 / 应用 Dock */
    private void applyLayout(boolean nav, boolean animate) {
        // The music card and side dock are always shown, only reframed; fade ignores a null side
        // dock in system-dock mode.
        fade(music, true, animate);
        fade(sideDock, true, animate);
        float y = nav ? NAV_TOP : TOP, h = nav ? NAV_H : CARD_H;
        float cw = nav ? MUSIC_W_NAV : MUSIC_W;
        float mx, mapX, rightPad;
        // Custom example: normal gives mapX 672, rightPad 16+380+16 = 412 and map width Stage.W -
        // 1084; in navigation cw 470 gives mapX 622, rightPad 16, width Stage.W - 638, y 16, h
        // 688.
        if (customDock) {
            mx = CONTENT_X;
            mapX = mx + cw + GAP;
            rightPad = nav ? GAP : (16 + VEH_W + GAP);    // 右侧让出车辆卡，导航时只留边距
            stage.setFrame(music, mx, y, cw, h);
            stage.setFrame(map, mapX, y, Stage.W - mapX - rightPad, h);
            stage.setFrame(sideDock, SIDE_X, nav ? SIDE_NAV_TOP : SIDE_TOP, SIDE_W, nav ? SIDE_NAV_H : SIDE_H);
        } else {
            mapX = 16 + cw + GAP;
            rightPad = nav ? GAP : (16 + VEH_W + GAP);
            stage.setFrame(music, 16, y, cw, h);
            stage.setFrame(map, mapX, y, Stage.W - mapX - rightPad, h);
        }
        // The header, vehicle card and app dock hide during navigation so the map can take their
        // space.
        fade(header, !nav, animate);
        fade(vehicle, !nav, animate);
        fade(appDock, !nav, animate);
    }

    /** 显示 / 隐藏视图；animate 时淡入淡出，否则直接切换 */
    private static void fade(View view, boolean show, boolean animate) {
        if (view == null) return;
        // Cancelling first stops a pending fade-out's end action from setting GONE on a view that
        // is being shown now, since end actions only run when an animation ends normally.
        view.animate().cancel();
        if (!animate) {
            // Alpha is reset to 1 so a view caught mid-fade is fully opaque when switched
            // instantly.
            view.setAlpha(1f);
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            return;
        }
        if (show) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(300).start();
        } else {
            view.animate().alpha(0f).setDuration(200)
                    .withEndAction(() -> view.setVisibility(View.GONE)).start();
        }
    }

    // ==== 定时检查时段亮度，变了才重建 =======
    private final Runnable dimCheck = new Runnable() {
        @Override public void run() {
            // 风景桌面不跟随亮度重建
            if (desktopStyle != 2 && Theme.dimForNow() != builtDim) rebuild();
            // Re-posts itself; the chain stops only when onPause, onResume or onDestroy removes
            // it.
            ui.postDelayed(this, 60_000);   // 每分钟一次
        }
    };

    // ==== 消息流程 + 操作反馈 =============================================
    private final MediaState.Listener mediaListener = () -> ui.post(() -> {
        // Posted to the main handler so the backdrop is only touched on the UI thread whatever
        // thread notifies the listener.
        if (backdrop != null) backdrop.setPalette(MediaState.I.palette);   // 整屏底纹随封面换色
    });

    private final Runnable hideToast = () -> {
        if (toast != null) toast.animate().alpha(0f).setDuration(250)
                .withEndAction(() -> toast.setVisibility(View.GONE)).start();
    };

    @Override public void toast(String msg) {
        // Null or empty messages are ignored, as are calls before the first rebuild creates the
        // toast view.
        if (toast == null || msg == null || msg.isEmpty()) return;
        // Removing the pending hide restarts the 1600 ms timer, so a new message stays up for the
        // full time.
        ui.removeCallbacks(hideToast);
        toast.setText(msg);
        toast.setVisibility(View.VISIBLE);
        toast.animate().cancel();
        toast.animate().alpha(1f).setDuration(250).start();
        ui.postDelayed(hideToast, 1600);
    }

    // ==== 首页设置面板 =====================================================
    private void showSettings() {
        // Skipped while finishing or before onCreate has set root, and only one sheet is open at a
        // time.
        if (isFinishing() || root == null) return;
        if (settingsSheet != null && settingsSheet.isShowing()) return;
        settingsSheet = null;
        // hide_sys_dock_global：自定义 dock 模式下是否隐藏系统 dock
        boolean hideSysDock = Prefs.getBool(this, "hide_sys_dock_global", false);
        settingsSheet = SettingsSheet.show(root, desktopStyle, customDock, hideSysDock,
                (newStyle, newCustom, newHideSysDock) -> {
                    // The reference is cleared before applySettings, whose rebuild would otherwise
                    // try to dismiss the sheet again.
                    settingsSheet = null;
                    applySettings(newStyle, newCustom, newHideSysDock);
                });
    }

    private void applySettings(int newStyle, boolean newCustom, boolean newHideSysDock) {
        // 隐藏系统 dock 只在自定义 dock 模式下生效
        if (!newCustom) newHideSysDock = false;
        desktopStyle = newStyle;
        customDock = newCustom;
        Prefs.putIntSync(this, "desktop_style", desktopStyle);
        Prefs.putBool(this, "custom_dock", customDock);
        Prefs.putBool(this, "hide_sys_dock_global", newHideSysDock);
        // 改档即时切默认地图
        DefaultMapSwitcher.ensure(getApplicationContext(), desktopStyle);
        // applyDockPolicy reads hide_sys_dock_global from prefs, so it runs after the new values
        // are written; rebuild comes last so the layout uses the new style and dock mode.
        applyDockPolicy();
        applyImmersive();   // 切档即刻换成对应沉浸 flag
        HomeGuardService.refreshFloat();
        rebuild();
    }

    /** 隐藏系统 dock：customDock && hideSysDock 时写 policy_control=immersive.navigation=*，
     *  写入前备份原值；关闭时按备份恢复（备份为空则清除键）。 */
    private void applyDockPolicy() {
        boolean hide = customDock && Prefs.getBool(this, "hide_sys_dock_global", false);
        ContentResolver cr = getContentResolver();
        try {
            if (hide) {
                // The original value is backed up only once; while a backup exists, later hides
                // reuse it instead of saving the immersive value over it.
                if (Prefs.get(this, "policy_control_backup", null) == null) {
                    String cur = Settings.Global.getString(cr, "policy_control");
                    String out = (cur == null) ? "" : cur;
                    // If the current value is already the one this code writes, an empty backup is
                    // stored, meaning clear the key on restore.
                    if (out.trim().equals(POLICY_IMMERSIVE)) out = "";          // 本功能写入的值不作备份
                    // If the backup cannot be saved the policy is left alone, so a restore can
                    // never lose the original value.
                    if (!Prefs.putSync(this, "policy_control_backup", out)) {
                        Log.w(TAG, "备份 policy_control 失败，跳过隐藏系统 dock");
                        return;
                    }
                }
                Settings.Global.putString(cr, "policy_control", POLICY_IMMERSIVE);
                // 跳过系统的沉浸模式确认提示
                Settings.Secure.putString(cr, "immersive_mode_confirmations", "confirmed");
            } else {
                String bak = Prefs.get(this, "policy_control_backup", null);
                // With no backup, the current policy was not set here and is left as is.
                if (bak == null) return;   // 非本功能隐藏的：不碰
                String out = bak.trim().equals(POLICY_IMMERSIVE) ? "" : bak;
                Settings.Global.putString(cr, "policy_control",
                        out.isEmpty() ? null : out);   // 空 = 清除键
                // Dropping the backup lets the next hide take a fresh one.
                Prefs.remove(this, "policy_control_backup");
            }
        } catch (Throwable e) { Log.w(TAG, "设置系统 dock 策略失败: " + e); }
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties class and returns
     * "" on any failure.
     */
    private static String sysProp(String k) {
        try { Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, k); }
        catch (Throwable e) { return ""; }
    }

    // ==== 应用页：本地接管 =====================
    private void showAppsPage() {
        // Only available in custom-dock mode; the page is created once per build, since rebuild
        // sets appsPage to null after clearing the stage.
        if (stage == null || sideDock == null) return;
        if (appsPage == null) {
            appsPage = new AppsPage(this, this::closeAppsPage);
            // 装到中央主内容区，左侧避开侧边 dock
            stage.add(appsPage, CONTENT_X, TOP, Stage.W - CONTENT_X - 16, 632);
        }
        appsPage.setVisibility(View.VISIBLE);
        appsPage.bringToFront();
        // Reloaded on every show so its contents reflect the current state.
        appsPage.reload();
        sideDock.setPage(false, true);
    }
    private void closeAppsPage() {
        if (appsPage != null) appsPage.setVisibility(View.GONE);
        if (sideDock != null) sideDock.setPage(true, false);
    }

    private void handleDemo(Intent intent) {
    }

}
