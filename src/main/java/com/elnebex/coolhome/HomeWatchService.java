/*
 * Keeps this app's home screen in front by polling the top task every 120 ms on the main thread
 * and pulling this app back once the `jallatec.launcher3` home activity has stayed on top long
 * enough. `stockSince` and `lastPull` carry state between ticks: `stockSince` is when that
 * launcher was first seen on top, and `lastPull` is when the last pull happened. A pull first
 * tries to move an existing task of this package to the front. Only if no such task is found, or
 * the move throws, does it start `HomeActivity` as a new task. No tick does anything while
 * `HomeGuardService.allowActive()` is true.
 */
package com.elnebex.coolhome;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * 前台守卫：原厂 {@code jallatec.launcher3} 在前台稳定停留满一段时长后，把本桌面重新拉上前台。
 * 每 {@link #INTERVAL_MS} 用 {@link ActivityManager#getRunningTasks} 轮询一次。
 * <p>
 * 拉回优先 {@link ActivityManager#moveTaskToFront} 直接切回已有的本应用任务，
 * 拿不到任务或切换失败才 {@code startActivity}。{@link HomeGuardService#allowActive()} 为真时不动。
 */
public final class HomeWatchService extends Service {
    private static final String TAG = "HomeWatch";
    private static final String STOCK = "jallatec.launcher3";
    private static final String STOCK_HOME = "jallatec.launcher3.Launcher";
    private static final long INTERVAL_MS = 120;
    /** 原厂前台连续停留满此时长才判定稳定。 */
    private static final long DWELL_MS = 120;
    /** 两次拉回的最小间隔。 */
    private static final long COOLDOWN_MS = 600;

    private final Handler main = new Handler(Looper.getMainLooper());
    private long stockSince;
    private long lastPull;

    /**
     * Every `Throwable` from `check()` is caught so the repost below still runs; otherwise one
     * failure would end polling for good.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            try { check(); } catch (Throwable e) { Log.w(TAG, "轮询失败: " + e); }
            main.postDelayed(this, INTERVAL_MS);
        }
    };

    public static void start(Context c) {
        try { c.startService(new Intent(c, HomeWatchService.class)); }
        catch (Throwable e) { Log.w(TAG, "启动失败: " + e); }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int id) {
        // Removing before posting keeps repeated start commands from stacking parallel polling
        // loops.
        main.removeCallbacks(tick);
        main.post(tick);
        return START_STICKY; // 被杀后系统自拉，轮询续上
    }

    private void check() {
        if (HomeGuardService.allowActive()) return;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return;
        // Only the topmost task is requested, because only the foreground activity matters here.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) return;
        ComponentName top = tasks.get(0).topActivity;
        long now = SystemClock.uptimeMillis();
        // The dwell must be continuous: any other top activity resets `stockSince`. Because
        // `DWELL_MS` equals `INTERVAL_MS`, the first sighting only records the time and the next
        // tick, at least 120 ms later, passes.
        if (top != null && STOCK.equals(top.getPackageName()) && STOCK_HOME.equals(top.getClassName())) {
            if (stockSince == 0) { stockSince = now; return; } // 刚切到原厂，先立档
            if (now - stockSince < DWELL_MS) return;
        } else { stockSince = 0; return; }
        // With a 600 ms cooldown and 120 ms ticks, at most one pull happens per five ticks.
        if (now - lastPull < COOLDOWN_MS) return; // 刚拉过，别连刷
        lastPull = now;
        // Clearing `stockSince` forces a fresh dwell before the next pull.
        stockSince = 0;
        // 优先把已有的本应用任务 moveTaskToFront 切回；拿不到任务才 startActivity 拉回。
        int task = findHomeTask(am);
        if (task >= 0) {
            try {
                am.moveTaskToFront(task, 0);
                Log.i(TAG, "原厂桌面在前台，moveTaskToFront 切回");
                return;
            } catch (Throwable e) {
                Log.w(TAG, "moveTaskToFront 失败，改用 startActivity: " + e);
            }
        }
        // `FLAG_ACTIVITY_NEW_TASK` is needed because this starts an activity from a `Service`
        // context rather than an activity.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(this, HomeActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(home);
            Log.i(TAG, "原厂桌面在前台，切回 COOL 桌面");
        } catch (Throwable e) {
            Log.w(TAG, "切回失败: " + e);
        }
    }

    /**
     * 找出本应用已存在的、非当前前台的任务 id，供 moveTaskToFront 直接切回。
     * 按包名匹配本应用。拿不到返回 -1。
     */
    private int findHomeTask(ActivityManager am) {
        try {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(20);
            if (tasks == null) return -1;
            // Returns the first task of this package that differs from the foreground task (index
            // 0). Any exception is swallowed and yields -1.
            for (ActivityManager.RunningTaskInfo t : tasks) {
                if (t.topActivity == null) continue;
                if (!getPackageName().equals(t.topActivity.getPackageName())) continue;
                if (t.id != tasks.get(0).id) return t.id;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    @Override public void onDestroy() {
        // Passing null drops every pending `tick`, which ends the polling loop.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
