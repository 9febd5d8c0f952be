package com.elnebex.coolhome;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric keeps the app's statics between tests in one JVM. reset() puts every non-final
 * static of the app's classes back to the value it had before the first test ran, and gives the
 * static singletons (MediaState.I, NaviHub, BaiduNavi, AmapNavi, VehicleData) the state of fresh instances.
 */
public final class AppStatics {
    private static final String[] SINGLETONS = {
            "com.elnebex.coolhome.music.MediaState#I", "com.elnebex.coolhome.navi.NaviHub#I",
            "com.elnebex.coolhome.baidu.BaiduNavi#INSTANCE", "com.elnebex.coolhome.amap.AmapNavi#INSTANCE",
            "com.elnebex.coolhome.vehicle.VehicleData#INSTANCE"};
    private static Map<Field, Object> initial;

    private AppStatics() {}

    public static synchronized void reset() throws Exception {
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> c : appClasses()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    initial.put(f, f.get(null));
                }
            }
            return;
        }
        for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, e.getValue());
        // The JIT may fold a static final, so each singleton stays the same object and gets the
        // fields of a fresh instance instead.
        sun.misc.Unsafe u = unsafe();
        for (String s : SINGLETONS) {
            String[] p = s.split("#");
            Class<?> c = Class.forName(p[0]);
            Field f = c.getDeclaredField(p[1]);
            f.setAccessible(true);
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object fresh = k.newInstance(), live = f.get(null);
            stopWorkers(c, live);
            for (Field x : c.getDeclaredFields()) {
                if (Modifier.isStatic(x.getModifiers())) continue;
                long at = u.objectFieldOffset(x);
                // Lambdas and inner objects of the fresh instance would call back into it: the live
                // ones stay, as they hold no state of their own.
                Object cur = x.getType().isPrimitive() ? null : u.getObject(live, at);
                if (cur != null && boundTo(cur.getClass(), c)) continue;
                if (x.getType().isPrimitive()) copyPrimitive(u, x.getType(), fresh, live, at);
                else u.putObject(live, at, u.getObject(fresh, at));
            }
        }
    }

    /** A singleton's own worker thread would keep polling the reset instance: it is ended first. */
    private static void stopWorkers(Class<?> c, Object live) throws Exception {
        for (Field x : c.getDeclaredFields()) {
            if (Modifier.isStatic(x.getModifiers()) || x.getType() != android.os.Handler.class) continue;
            x.setAccessible(true);
            android.os.Handler h = (android.os.Handler) x.get(live);
            if (h == null || h.getLooper() == android.os.Looper.getMainLooper()) continue;
            h.getLooper().quit();
            h.getLooper().getThread().join(5000);
        }
    }

    private static boolean boundTo(Class<?> k, Class<?> owner) {
        return k.isHidden() || k.isAnonymousClass() || k.isLocalClass()
                || (k.getEnclosingClass() == owner && !Modifier.isStatic(k.getModifiers()));
    }

    private static void copyPrimitive(sun.misc.Unsafe u, Class<?> t, Object from, Object to, long at) {
        if (t == int.class) u.putInt(to, at, u.getInt(from, at));
        else if (t == long.class) u.putLong(to, at, u.getLong(from, at));
        else if (t == boolean.class) u.putBoolean(to, at, u.getBoolean(from, at));
        else if (t == float.class) u.putFloat(to, at, u.getFloat(from, at));
        else if (t == double.class) u.putDouble(to, at, u.getDouble(from, at));
        else if (t == byte.class) u.putByte(to, at, u.getByte(from, at));
        else if (t == short.class) u.putShort(to, at, u.getShort(from, at));
        else u.putChar(to, at, u.getChar(from, at));
    }

    /** Every class compiled from src/main/java under com.elnebex.coolhome. */
    private static List<Class<?>> appClasses() throws Exception {
        File root = new File(System.getProperty("user.dir"), "target/classes");
        List<Class<?>> out = new ArrayList<>();
        collect(new File(root, "com/elnebex/coolhome"), root.getPath().length() + 1, out);
        return out;
    }

    private static void collect(File dir, int cut, List<Class<?>> out) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) { collect(f, cut, out); continue; }
            String n = f.getPath();
            if (!n.endsWith(".class") || n.endsWith("/R.class") || n.contains("/R$")) continue;
            out.add(Class.forName(n.substring(cut, n.length() - 6).replace('/', '.'), true,
                    AppStatics.class.getClassLoader()));
        }
    }

    private static sun.misc.Unsafe unsafe() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (sun.misc.Unsafe) f.get(null);
    }
}
