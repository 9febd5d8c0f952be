/*
 * On boot completion, enables the guard, starts the watch service and, after an 8-second delay,
 * starts HomeActivity as a home intent. goAsync() keeps the broadcast pending until the delayed
 * start has run, and it is finished whether or not the start succeeds.
 */
package com.elnebex.coolhome;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 开机广播：启用看门服务并启动监视服务，延迟 8 秒后把本桌面拉到前台。
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";
    private static final long DELAY_MS = 8_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or any other action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        // The application context is used because the delayed task outlives this call.
        final Context app = context.getApplicationContext();
        Log.i(TAG, "收到开机广播，准备拉起桌面");
        HomeGuardService.ensureEnabled(app);
        HomeWatchService.start(app);
        // 延迟拉起期间保持广播存活
        final PendingResult pending = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                app.startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setComponent(new ComponentName(app, HomeActivity.class))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.i(TAG, "开机拉起桌面");
            } catch (Throwable t) {
                Log.w(TAG, "开机拉起桌面失败: " + t);
            } finally {
                // Runs after success or failure, so the pending broadcast is always released.
                try { pending.finish(); } catch (Throwable ignored) {}
            }
        }, DELAY_MS);
    }
}
