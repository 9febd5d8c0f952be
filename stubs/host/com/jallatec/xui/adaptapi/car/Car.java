/*
 * Stand-in for the head unit's JALLATEC AdaptAPI car (com.jallatec.xui.adaptapi.car.Car), which
 * VehicleData finds by Class.forName and calls by reflection: create, IConnectable, the sensor /
 * car-info / function managers. Its readings are the one car's, set by whoever runs it (a test, or
 * the start through vehicle.VehicleStandIns); what the app writes (setCustomizeFunctionValue) is
 * kept in WRITES and becomes the value the car then reports. While `down` is set the service is
 * gone: create, fetching a manager or a sensor value throw DeadObjectException, and connect()
 * reports nothing.
 */
package com.jallatec.xui.adaptapi.car;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;

import com.jallatec.xui.adaptapi.binder.IConnectable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Car implements IConnectable {
    /** sensor id → latest value (getSensorLatestValue) */
    public static final Map<Integer, Float> SENSOR = new ConcurrentHashMap<>();
    /** sensor id → event (getSensorEvent) */
    public static final Map<Integer, Integer> EVENT = new ConcurrentHashMap<>();
    /** info id → value (getCarInfoFloat) */
    public static final Map<Integer, Float> INFO = new ConcurrentHashMap<>();
    /** key(func, zone) → value (getFunctionValue / getCustomizeFunctionValue) */
    public static final Map<Long, Integer> FUNCTION = new ConcurrentHashMap<>();
    public static final Map<Long, Float> CUSTOM = new ConcurrentHashMap<>();
    /** "func/zone=value" for every write, in order */
    public static final List<String> WRITES = new CopyOnWriteArrayList<>();
    /** the AdaptAPI service is down */
    public static volatile boolean down;

    private IConnectWatcher watcher;
    private final Sensor sensor = new Sensor();
    private final Info info = new Info();
    private final Function function = new Function();

    public static long key(int func, int zone) { return ((long) func << 32) | (zone & 0xFFFFFFFFL); }

    public static void reset() {
        SENSOR.clear(); EVENT.clear(); INFO.clear(); FUNCTION.clear(); CUSTOM.clear(); WRITES.clear(); down = false;
    }

    private static void live() throws DeadObjectException { if (down) throw new DeadObjectException(); }

    public static Car create(Context context, Handler handler, long flags) throws DeadObjectException { live(); return new Car(); }

    public static Car create(Context context) throws DeadObjectException { live(); return new Car(); }

    @Override public void registerConnectWatcher(IConnectWatcher w) { watcher = w; }
    @Override public void unregisterConnectWatcher() { watcher = null; }
    @Override public void connect() { if (watcher != null && !down) watcher.onConnected(); }
    @Override public void disconnect() { if (watcher != null) watcher.onDisConnected(); }

    public Sensor getSensorManager() throws DeadObjectException { live(); return sensor; }
    public Info getCarInfoManager() throws DeadObjectException { live(); return info; }
    public Function getICarFunction() throws DeadObjectException { live(); return function; }

    public static final class Sensor {
        public float getSensorLatestValue(int id) throws DeadObjectException { live(); return SENSOR.getOrDefault(id, Float.NaN); }
        public int getSensorEvent(int id) { return EVENT.getOrDefault(id, -1); }
    }

    public static final class Info {
        public float getCarInfoFloat(int id) { return INFO.getOrDefault(id, Float.NaN); }
    }

    public static final class Function {
        public int getFunctionValue(int func, int zone) { return FUNCTION.getOrDefault(key(func, zone), -1); }
        public float getCustomizeFunctionValue(int func, int zone) {
            return CUSTOM.getOrDefault(key(func, zone), Float.NaN);
        }
        public void setCustomizeFunctionValue(int func, int zone, float value) {
            WRITES.add(func + "/" + zone + "=" + value);
            CUSTOM.put(key(func, zone), value);
        }
    }
}
