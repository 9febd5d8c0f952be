/*
 * Stand-in for the head unit's car service as VehicleData reaches it through the android.car
 * library (android.car.Car, android.car.hardware.property.CarPropertyManager). That library ships
 * in Robolectric's android-all, where createCar gives null without the automotive feature and a car
 * service, so these Robolectric shadows (registered in src/test/resources/robolectric.properties)
 * replace exactly the members VehicleData calls: createCar(Context, ServiceConnection), connect
 * (onServiceConnected follows on the main thread, as the library posts it), disconnect
 * (which, as in the library, only unbinds: the connection hears of it only when the service dies,
 * so a dropped Car's finalize() leaves a live connection alone), getCarManager("property"), and the manager's getFloatProperty,
 * getIntProperty and setFloatProperty. Values are set by whoever runs it (a test) in FLOAT / INT,
 * keyed by key(prop, area); an unset float reads NaN and an unset int -1. Every write is kept in
 * WRITES ("prop/area=value") and becomes the value then reported.
 */
package vehicle;

import android.car.Car;
import android.car.ICar;
import android.car.hardware.property.CarPropertyManager;
import android.car.hardware.property.ICarProperty;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.android.car.internal.ICarBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AndroidCar {
    public static final Map<Long, Float> FLOAT = new ConcurrentHashMap<>();
    public static final Map<Long, Integer> INT = new ConcurrentHashMap<>();
    public static final List<String> WRITES = new CopyOnWriteArrayList<>();
    private static final ComponentName SERVICE = new ComponentName("com.android.car", "com.android.car.CarService");

    private AndroidCar() {}

    public static long key(int prop, int area) { return ((long) prop << 32) | (area & 0xFFFFFFFFL); }

    public static void reset() { FLOAT.clear(); INT.clear(); WRITES.clear(); }

    @Implements(Car.class)
    public static class ShadowCar {
        private ServiceConnection connection;
        private CarPropertyManager property;

        @Implementation
        protected void __constructor__(Context context, ICar service, Handler handler) {}

        @Implementation
        protected static Car createCar(Context context, ServiceConnection connection) {
            Car car = Shadow.newInstance(Car.class, new Class<?>[]{Context.class, ICar.class, Handler.class},
                    new Object[]{context, null, null});
            ShadowCar s = Shadow.extract(car);
            s.connection = connection;
            s.property = Shadow.newInstance(CarPropertyManager.class,
                    new Class<?>[]{ICarBase.class, ICarProperty.class}, new Object[]{null, null});
            return car;
        }

        @Implementation
        protected void connect() {
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(SERVICE, null));
        }

        @Implementation
        protected void disconnect() {}

        @Implementation
        protected Object getCarManager(String name) { return "property".equals(name) ? property : null; }
    }

    @Implements(CarPropertyManager.class)
    public static class ShadowPropertyManager {
        @Implementation
        protected void __constructor__(ICarBase car, ICarProperty service) {}

        @Implementation
        protected float getFloatProperty(int prop, int area) { return FLOAT.getOrDefault(key(prop, area), Float.NaN); }

        @Implementation
        protected int getIntProperty(int prop, int area) { return INT.getOrDefault(key(prop, area), -1); }

        @Implementation
        protected void setFloatProperty(int prop, int area, float value) {
            WRITES.add(prop + "/" + area + "=" + value);
            FLOAT.put(key(prop, area), value);
        }
    }
}
