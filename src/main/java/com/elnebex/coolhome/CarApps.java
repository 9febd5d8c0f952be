/*
 * Launch targets for car functions, each bundling an ordered package list, an optional explicit
 * activity, an optional action for that activity, and an optional last-resort intent action. open
 * walks these in a fixed order and stops at the first launch that succeeds. openVoice adds a
 * resolve-and-filter fallback for voice actions, and realIcon follows the same order to pick an
 * icon. Every launch goes through start, which turns any launch exception into false so callers
 * can fall through to the next option.
 */
package com.elnebex.coolhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.elnebex.coolhome.util.Ui;

/** Launches car apps, falling back to alternative packages or intent actions. */
public final class CarApps {

    private CarApps() {}

    public static final class Target {
        /**
         * Passed in array order to Ui.launchApp; several targets pass an empty array and rely on
         * component or fallbackAction instead.
         */
        final String[] packages;
        final ComponentName component;
        final String fallbackAction;
        /**
         * Action sent to component; when null, open instead sends the component an ACTION_MAIN
         * intent with CATEGORY_HOME, which is how the launcher target is reached.
         */
        final String componentAction;

        Target(String[] packages, ComponentName component, String fallbackAction) {
            this(packages, component, fallbackAction, null);
        }

        Target(String[] packages, ComponentName component, String fallbackAction, String componentAction) {
            this.packages = packages; this.component = component; this.fallbackAction = fallbackAction; this.componentAction = componentAction;
        }
    }

    public static final Target VEHICLE = new Target(new String[]{
            "jallatec.settings", "com.jallatec.settings", "com.android.car.settings"
    }, null, Settings.ACTION_SETTINGS);

    public static final Target CLIMATE = new Target(new String[]{
            "jallatec.hvac.app", "com.jallatec.hvac.plugin", "com.android.hvac", "com.android.car.hvac"
    }, null, null);

    public static final Target APP_LIST = new Target(new String[]{
            "jallatec.applist", "com.jallatec.applist", "jallatec.appcenter", "com.jallatec.appcenter"
    }, null, null);

    public static final Target VOICE = new Target(new String[]{
            "com.jallatec.xiaokagui", "com.jallatec.voice", "jallatec.voice", "jallatec.xsf.voice",
            "com.jallatec.speech", "com.iflytek.autofly.voicecoreservice", "com.iflytek.cutefly.speechclient.hmi"
    }, null, null);

    public static final Target STOCK_LAUNCHER = new Target(new String[]{
            "jallatec.launcher3"
    }, new ComponentName("jallatec.launcher3", "jallatec.launcher3.Launcher"), null);

    public static final Target BLUETOOTH = new Target(new String[]{}, new ComponentName(
            "jallatec.settings", "jallatec.settings.setting.CarSettingActivity"),
            Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS);

    public static final Target AVM = new Target(new String[]{}, new ComponentName(
            "jallatec.camera.calibration", "jallatec.camera.calibration.MainActivity"), null,
            Intent.ACTION_MAIN);

    public static final Target SETTINGS = new Target(new String[]{
            "jallatec.settings", "com.jallatec.settings", "com.android.settings"
    }, null, Settings.ACTION_SETTINGS);

    public static final Target WECARFLOW = new Target(new String[]{
            "com.tencent.wecarflow"}, null, null);

    public static final Target BAIDU = new Target(new String[]{
            "com.baidu.naviauto"}, null, null);

    public static final Target AMAP = new Target(new String[]{
            "com.autonavi.amapauto"}, null, null);

    public static final Target QQMUSIC = new Target(new String[]{
            "com.tencent.qqmusiccar", "com.tencent.qqmusictv", "com.tencent.qqmusic"}, null, null);

    public static final Target CARLINK = new Target(new String[]{"com.geely.linkhmi"},
            new ComponentName("com.geely.linkhmi", "com.geely.carlink.view.CarLinkMainActivity2"),
            null, Intent.ACTION_MAIN);

    public static final Target PHONE = new Target(new String[]{}, null, Intent.ACTION_DIAL);

    public static boolean open(Context context, Target target) {
        // Runs before any launch attempt, so it happens even when every launch below fails.
        if (target == STOCK_LAUNCHER) HomeGuardService.allowStock();
        // The component is tried first; only the BLUETOOTH target adds FLAG_ACTIVITY_CLEAR_TASK,
        // which together with the NEW_TASK flag from start clears that activity's existing task
        // before it opens.
        if (target.component != null && start(context, target.componentAction != null
                ? new Intent(target.componentAction).setComponent(target.component).addFlags(target == BLUETOOTH ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0)
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(target.component))) return true;
        if (Ui.launchApp(context, target.packages)) return true;
        // Last resort; e.g. PHONE has no component and an empty package list, so it ends here with
        // an ACTION_DIAL intent.
        return target.fallbackAction != null && start(context, new Intent(target.fallbackAction));
    }

    /**
     * Tries the listed voice packages, then a voice-command intent, then an assist intent; each
     * intent launches only when startIfVoice accepts its resolved handler.
     */
    public static boolean openVoice(Context context) {
        if (Ui.launchApp(context, VOICE.packages)) return true;
        if (startIfVoice(context, new Intent(Intent.ACTION_VOICE_COMMAND))) return true;
        return startIfVoice(context, new Intent(Intent.ACTION_ASSIST));
    }

    /** Starts the intent only if it resolves to an activity that is not a navigation app or the system chooser. */
    private static boolean startIfVoice(Context context, Intent intent) {
        try {
            ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
            ActivityInfo info = resolved == null ? null : resolved.activityInfo;
            String pkg = info == null ? null : info.packageName;
            // Rejects two navigation app packages and the "android" package, which is where
            // resolveActivity points when several apps match and the platform resolver would be
            // shown.
            if (pkg != null && !pkg.equals(BAIDU.packages[0]) && !pkg.equals("com.autonavi.amapauto")
                    && !pkg.equals("android") && !pkg.equals("com.android.internal.app")) return start(context, intent);
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean start(Context context, Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity; catching Throwable
        // turns a missing or forbidden activity into false instead of a crash.
        try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (Throwable t) { return false; }
    }

    /**
     * Picks an icon in the same order as open: the component's activity icon, then the first
     * installed package's app icon, then the handler of fallbackAction; returns null when none
     * applies.
     */
    public static Drawable realIcon(Context context, Target target) {
        PackageManager pm = context.getPackageManager();
        try { if (target.component != null) return pm.getActivityIcon(target.component); } catch (Throwable ignored) {}
        for (String pkg : target.packages) {
            // A missing package only skips to the next one, so the first installed package wins.
            try { return pm.getApplicationIcon(pkg); } catch (PackageManager.NameNotFoundException ignored) {}
        }
        // The generic settings and Bluetooth settings actions are excluded, so e.g. VEHICLE with
        // none of its packages installed returns null rather than a settings handler's icon.
        if (target.fallbackAction == null || Settings.ACTION_SETTINGS.equals(target.fallbackAction)
                || Settings.ACTION_BLUETOOTH_SETTINGS.equals(target.fallbackAction)) return null;
        try {
            ResolveInfo ri = pm.resolveActivity(new Intent(target.fallbackAction), 0);
            // A resolve to "android" means the platform resolver, whose icon is not wanted here.
            if (ri != null && ri.activityInfo != null && !"android".equals(ri.activityInfo.packageName))
                return ri.loadIcon(pm);
        } catch (Throwable ignored) {}
        return null;
    }
}
