/*
 * Sets the overlay app-op of each package in NAV_PACKAGES to ignored, so those apps cannot draw
 * floating windows over this home screen. Each package runs in its own try block, so a missing
 * package or a refused call only logs a warning and the loop goes on to the next.
 */
package com.elnebex.coolhome;

import android.app.AppOpsManager;
import android.content.Context;
import android.util.Log;

/**
 * 桌面自己画导航，不让百度 / 高德车机版在桌面上再叠它们的悬浮窗：
 * 把两者的悬浮窗（SYSTEM_ALERT_WINDOW）权限置为忽略。需系统签名，失败只记日志。
 */
final class OverlayGuard {

    private static final String TAG = "OverlayGuard";
    private static final String[] NAV_PACKAGES = { "com.baidu.naviauto", "com.autonavi.amapauto" };

    private OverlayGuard() {}

    static void silenceNavOverlays(Context ctx) {
        for (String pkg : NAV_PACKAGES) {
            try {
                int uid = ctx.getPackageManager().getApplicationInfo(pkg, 0).uid;
                AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
                ops.setMode(AppOpsManager.OP_SYSTEM_ALERT_WINDOW, uid, pkg, AppOpsManager.MODE_IGNORED);
                Log.i(TAG, "悬浮窗已关闭: " + pkg);
            } catch (Throwable t) {
                Log.w(TAG, "关闭悬浮窗失败 " + pkg + ": " + t);
            }
        }
    }
}
