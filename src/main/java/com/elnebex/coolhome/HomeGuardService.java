/*
 * Watches accessibility window and window-state events for two jobs: sending the user back to
 * HomeActivity when the stock launcher's Launcher activity appears outside a short allow period,
 * and keeping a HomeFloatButton over other apps while the custom_dock preference is on. The static
 * entry points reach the single live instance through sInstance and post onto the main handler, so
 * the service's mutable fields are changed on the main thread. homeVisible, hiddenForIme and
 * lastPackage together decide whether the button is shown, hidden for an input method, or
 * discarded. After connecting, fixed delayed checks also catch a stock launcher that was already
 * in front.
 */
package com.elnebex.coolhome;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.elnebex.coolhome.util.Prefs;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 无障碍服务：
 * 1) 监听前台变化，发现车厂桌面 jallatec.launcher3 抢占前台时立即切回 CoolHome；
 * 2) 在非 HOME 的应用页叠加一个"回桌面"悬浮按钮。
 */
public class HomeGuardService extends AccessibilityService {

    private static final String TAG = "HomeGuard";
    private static final String STOCK = "jallatec.launcher3";

    /** 这些包不算"外部应用"，不出悬浮按钮。 */
    private static final String[] HIDDEN_PACKAGES = {
            "android",
            "com.android.systemui",
            "jallatec.camera.calibration",
    };
    /**
     * Milliseconds after connection at which checkStolenHome runs; all fall inside its 90 s
     * cut-off.
     */
    private static final long[] CHECK_DELAYS = {
            1000, 3000, 6000, 10000, 15000, 20000, 30000, 40000, 50000, 60000
    };

    /**
     * Set on connect and cleared on destroy; static entry points do nothing while it is null.
     */
    private static volatile HomeGuardService sInstance;
    /**
     * Uptime in ms until which the stock launcher is left alone; zero at start, so there is no
     * grace until allowStock is called.
     */
    private static volatile long sAllowUntil;

    private final Handler main = new Handler(Looper.getMainLooper());
    private HomeFloatButton floatButton;
    /** CoolHome 自身在前台时为 true，悬浮按钮隐藏。 */
    private boolean homeVisible;
    /**
     * Set when another app's window-state event arrives while home is visible; onHomePause uses it
     * to show the button for that app right away.
     */
    private boolean eventSinceHome;
    private String lastPackage;
    /**
     * Used only to re-read the input method list when the event package changes.
     */
    private String lastEventPackage;
    /**
     * True while the button is hidden because an input method is up; imeWatch polls to bring it
     * back.
     */
    private boolean hiddenForIme;
    private final Set<String> imePackages = new HashSet<>();
    private long connectAt;

    public static void allowStock() {
        // Each call restarts a 5 s window; e.g. a call at uptime 100000 leaves the stock launcher
        // alone until 105000.
        sAllowUntil = SystemClock.uptimeMillis() + 5000;
    }

    /**
     * Polls every 800 ms while an input method window exists; when it is gone, clears the flag and
     * lets onWindowsChanged decide visibility afresh.
     */
    private final Runnable imeWatch = new Runnable() {
        @Override
        public void run() {
            // Stops polling once the flag is cleared or home is in front.
            if (!hiddenForIme || homeVisible) return;
            if (hasImeWindow()) {
                main.postDelayed(this, 800);
                return;
            }
            hiddenForIme = false;
            onWindowsChanged();
        }
    };

    public static void onHomeResume() {
        HomeGuardService s = sInstance;
        if (s == null) return;
        s.main.post(() -> {
            s.homeVisible = true;
            s.eventSinceHome = false;
            s.hiddenForIme = false;
            s.main.removeCallbacks(s.imeWatch);
            s.hideFloat();
        });
    }

    public static void onHomePause() {
        HomeGuardService s = sInstance;
        if (s == null) return;
        s.main.post(() -> {
            s.homeVisible = false;
            // An app event seen while home was in front means that app is taking over, so its
            // button is shown now; otherwise hide and wait for the next event.
            if (s.eventSinceHome && s.lastPackage != null) {
                String pkg = s.lastPackage;
                s.eventSinceHome = false;
                s.updateFloat(pkg);
            } else {
                s.hiddenForIme = false;
                s.main.removeCallbacks(s.imeWatch);
                s.hideFloat();
            }
        });
    }

    public static void refreshFloat() {
        HomeGuardService s = sInstance;
        if (s != null) s.main.post(s::syncFloat);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sInstance = this;
        connectAt = SystemClock.uptimeMillis();
        refreshImePackages();
        // First guess from the active window; the check 1500 ms later can only set home visible,
        // never clear it.
        homeVisible = ownWindowActive();
        syncFloat();
        main.postDelayed(() -> {
            if (!ownWindowActive()) return;
            homeVisible = true;
            eventSinceHome = false;
            hideFloat();
        }, 1500);
        Log.i(TAG, "无障碍服务已连接");
        // 连接后按多个延时检查原厂桌面是否在前台，是则切回。
        for (long d : CHECK_DELAYS) main.postDelayed(this::checkStolenHome, d);
    }

    /** CoolHome 自身的窗口是否是当前激活窗口。 */
    private boolean ownWindowActive() {
        AccessibilityWindowInfo w = activeWindow();
        return w != null && getPackageName().equals(packageOf(w));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        int type = event.getEventType();
        // Bit test on the event type: a windows change is handled on its own, then only
        // window-state changes go further.
        if ((type & AccessibilityEvent.TYPE_WINDOWS_CHANGED) != 0) {
            onWindowsChanged();
        }
        if ((type & AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) == 0) return;
        // A null package becomes "", which updateFloat treats as nothing to show.
        String pkg = event.getPackageName() == null ? "" : event.getPackageName().toString();
        // The enabled input method list is re-read only when the event package changes, not on
        // every event.
        if (!pkg.equals(lastEventPackage)) {
            lastEventPackage = pkg;
            refreshImePackages();
        }
        // 原厂桌面一旦出现立即切走（allowStock 放行期内不打扰）。
        if (STOCK.equals(pkg)) {
            CharSequence cls = event.getClassName();
            String className = cls == null ? "" : cls.toString();
            // Only the Launcher activity of that package triggers a switch, and only once the
            // allow period has passed.
            if (className.endsWith(".Launcher") && SystemClock.uptimeMillis() >= sAllowUntil) {
                Log.i(TAG, "原厂桌面出现，切回 COOL 桌面");
                try {
                    startActivity(homeIntent());
                } catch (Throwable t) {
                    Log.w(TAG, "切回失败: " + t);
                }
            }
        }
        // 记录当前应用包名，HOME 不在前台时才更新悬浮按钮。
        if (!getPackageName().equals(pkg)) {
            lastPackage = pkg;
            // While home is in front the package is only remembered, not acted on.
            if (homeVisible) eventSinceHome = true;
            else updateFloat(pkg);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // Cleared only if still this instance, so a newer connected instance is not lost.
        if (sInstance == this) sInstance = null;
        // Drops every pending post on this handler: the IME poll, the delayed checks and the 1500
        // ms home check.
        main.removeCallbacksAndMessages(null);
        removeFloat();
        super.onDestroy();
    }

    /** 同步悬浮按钮的显隐。 */
    private void syncFloat() {
        // Off or home in front: the button is discarded, not just hidden, so the next show builds
        // a new one that reloads the saved position.
        if (!Prefs.getBool(this, "custom_dock", false) || homeVisible) {
            removeFloat();
            return;
        }
        updateFloat(lastPackage);
    }

    private void updateFloat(String pkg) {
        if (!Prefs.getBool(this, "custom_dock", false) || homeVisible) {
            removeFloat();
            return;
        }
        // No package: hide but keep the instance for reuse.
        if (pkg == null || pkg.isEmpty()) {
            hiddenForIme = false;
            hideFloat();
            return;
        }
        lastPackage = pkg;
        if (shouldHide(pkg)) {
            // Only an input method package starts the watch; other hidden packages wait for the
            // next event.
            hiddenForIme = isImePackage(pkg);
            hideFloat();
            if (hiddenForIme) startImeWatch();
        } else {
            hiddenForIme = false;
            showFloat();
        }
    }

    private void onWindowsChanged() {
        if (homeVisible) return;
        if (!Prefs.getBool(this, "custom_dock", false)) {
            removeFloat();
            return;
        }
        // An input method window wins over the active window type. An empty or unreadable list
        // counts as one too, so the button stays hidden and polling retries.
        if (hasImeWindow()) {
            if (!hiddenForIme) {
                hiddenForIme = true;
                hideFloat();
            }
            startImeWatch();
            return;
        }
        AccessibilityWindowInfo w = activeWindow();
        if (w == null) return;
        int type = w.getType();
        String pkg = packageOf(w);
        // CoolHome's own window is left to onHomeResume to handle.
        if (pkg != null && getPackageName().equals(pkg)) return;
        if (type == AccessibilityWindowInfo.TYPE_APPLICATION) {
            if (pkg != null && !pkg.isEmpty()) updateFloat(pkg);
        } else {
            // Windows that are not application windows hide the button; only an input method
            // window starts the watch.
            hiddenForIme = type == AccessibilityWindowInfo.TYPE_INPUT_METHOD;
            hideFloat();
            if (hiddenForIme) startImeWatch();
        }
    }

    private void startImeWatch() {
        main.removeCallbacks(imeWatch);
        main.postDelayed(imeWatch, 800);
    }

    /**
     * Returns the active window, otherwise the first focused one, otherwise null.
     */
    private AccessibilityWindowInfo activeWindow() {
        try {
            List<AccessibilityWindowInfo> list = getWindows();
            if (list == null) return null;
            AccessibilityWindowInfo focused = null;
            for (AccessibilityWindowInfo w : list) {
                if (w.isActive()) return w;
                if (focused == null && w.isFocused()) focused = w;
            }
            return focused;
        } catch (Throwable t) {
            Log.w(TAG, "读取窗口列表失败: " + t);
            return null;
        }
    }

    private String packageOf(AccessibilityWindowInfo w) {
        try {
            AccessibilityNodeInfo root = w.getRoot();
            if (root == null) return null;
            CharSequence cs = root.getPackageName();
            return cs == null ? null : cs.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean hasImeWindow() {
        try {
            List<AccessibilityWindowInfo> list = getWindows();
            if (list == null || list.isEmpty()) return true;
            for (AccessibilityWindowInfo w : list) {
                if (w.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) return true;
            }
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "读取窗口列表失败: " + t);
            return true;
        }
    }

    private boolean shouldHide(String pkg) {
        if (getPackageName().equals(pkg)) return true;
        for (String hidden : HIDDEN_PACKAGES) {
            if (hidden.equals(pkg)) return true;
        }
        String low = pkg.toLowerCase(Locale.US);
        // Substring match on the lower-cased name; e.g. any package whose name contains "camera"
        // hides the button.
        if (low.contains("camera") || low.contains("avm") || low.contains("rvc")) return true;
        return isImePackage(pkg);
    }

    private void refreshImePackages() {
        // Built into a temporary set and swapped in only on success, so a failed read keeps the
        // previous list.
        Set<String> pkgs = new HashSet<>();
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            List<InputMethodInfo> list = imm == null ? null : imm.getEnabledInputMethodList();
            if (list != null) {
                for (InputMethodInfo info : list) {
                    pkgs.add(info.getPackageName());
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "读取输入法列表失败: " + t);
            return;
        }
        imePackages.clear();
        imePackages.addAll(pkgs);
    }

    private boolean isImePackage(String pkg) {
        return imePackages.contains(pkg);
    }

    private void showFloat() {
        main.removeCallbacks(imeWatch);
        // Created lazily and reused until removeFloat drops it.
        if (floatButton == null) floatButton = new HomeFloatButton(this);
        floatButton.show();
    }

    private void hideFloat() {
        if (floatButton != null) floatButton.hide();
    }

    private void removeFloat() {
        hiddenForIme = false;
        main.removeCallbacks(imeWatch);
        if (floatButton != null) {
            floatButton.hide();
            floatButton = null;
        }
    }

    private void checkStolenHome() {
        // Checks stop 90 s after connection, even if more are still queued.
        if (SystemClock.uptimeMillis() - connectAt > 90_000) return;
        if (SystemClock.uptimeMillis() < sAllowUntil) return;
        AccessibilityWindowInfo w = activeWindow();
        // Only an application window of the stock package counts as the launcher having taken
        // over.
        if (w == null || w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) return;
        if (!STOCK.equals(packageOf(w))) return;
        Log.i(TAG, "服务连接后原厂桌面在前台，切回 COOL 桌面");
        try {
            startActivity(homeIntent());
        } catch (Throwable t) {
            Log.w(TAG, "切回失败: " + t);
        }
    }

    private Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(this, HomeActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    static boolean allowActive() {
        // Same test as the allow-period checks in this service.
        return SystemClock.uptimeMillis() < sAllowUntil;
    }

    /**
     * 把本无障碍服务写入 enabled_accessibility_services 开启。
     * 需要系统权限 WRITE_SECURE_SETTINGS。
     */
    public static void ensureEnabled(Context ctx) {
        try {
            String comp = new ComponentName(ctx, HomeGuardService.class).flattenToString();
            String cur = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // Substring test on the colon-separated list of flattened component names.
            if (cur != null && cur.contains(comp)) return;
            // Example: a current value "a/.X" becomes "a/.X:" plus this component; an empty or
            // null value becomes just this component.
            String next = TextUtils.isEmpty(cur) ? comp : cur + ":" + comp;
            Settings.Secure.putString(ctx.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, next);
            // Turns the accessibility switch on as well, in case no service was enabled before.
            Settings.Secure.putInt(ctx.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            Log.i(TAG, "已启用主页键拦截");
        } catch (Throwable t) {
            Log.w(TAG, "启用无障碍失败（需 WRITE_SECURE_SETTINGS）: " + t);
        }
    }
}
