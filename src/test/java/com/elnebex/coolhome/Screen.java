package com.elnebex.coolhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallatec.sdk.openapi.EASFrameworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the home screen as the system does and finds what it shows. */
public final class Screen {
    private Screen() {}

    public static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    /** Binds the vendor EAS framework stand-in where DefaultMapSwitcher looks for it. */
    public static EASFrameworkService bindEas() {
        EASFrameworkService eas = new EASFrameworkService();
        ComponentName cn = new ComponentName("com.jallatec.sdk.openapi",
                "com.jallatec.sdk.openapi.EASFrameworkService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.jallatec.easframework.intent.action.EASFRAMEWORK").setComponent(cn), cn, eas);
        return eas;
    }

    /** Sets the desktop style and dock through the app's prefs, then starts from the HOME intent. */
    public static HomeActivity start(int style, boolean customDock) {
        app().getSharedPreferences("coolhome", Context.MODE_PRIVATE).edit()
                .putInt("desktop_style", style).putBoolean("custom_dock", customDock).commit();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(app().getPackageName());
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idle(500);
        return a;
    }

    /** Installs a launcher activity pkg/.Main labelled label and returns its component. */
    public static ComponentName install(String pkg, String label) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
        return cn;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds or about 5 s of real time pass. */
    public static boolean await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) { Thread.sleep(50); idle(50); }
        return cond.getAsBoolean();
    }

    public static View root(HomeActivity a) { return a.getWindow().getDecorView(); }

    public static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        walk(v, type, out);
        return out;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        List<T> l = all(v, type);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The shown TextView whose text is exactly s, or null. */
    public static TextView text(View v, String s) {
        for (TextView t : all(v, TextView.class))
            if (s.contentEquals(t.getText()) && t.isShown()) return t;
        return null;
    }

    private static <T extends View> void walk(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), type, out);
        }
    }
}
