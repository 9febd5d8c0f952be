package com.elnebex.coolhome;

import com.elnebex.coolhome.vehicle.VehicleData;
import android.view.View;
import android.widget.TextView;

import com.jallatec.xui.adaptapi.car.Car;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import static org.robolectric.Shadows.shadowOf;

/** Drives the AdaptAPI car and logcat stand-ins for the vehicle tests. */
final class Cars {
    static final int FUEL = 1050112, TANK = 2097408, RANGE = 1054720, IN_TEMP = 1051648,
            OUT_TEMP = 1051392, ODO = 1050368, BRAKE = 2097920, TEMP = 268828928, FAN = 268566784,
            DOOR = 553779712, WINDOW = 553845504;
    static final int[] DOOR_ZONES = {0x01, 0x04, 0x10, 0x40}, WINDOW_ZONES = {0x10, 0x20, 0x100, 0x200};
    private static final Path LOG = Paths.get("target/logcat.txt");

    private Cars() {}

    /** Fresh app statics, an empty car and log, READ_LOGS granted as on the head unit. */
    static void reset() throws Exception {
        AppStatics.reset();
        clean();
        shadowOf(Screen.app()).grantPermissions("android.permission.READ_LOGS");
    }

    static void clean() throws IOException {
        Car.reset();
        vehicle.AndroidCar.reset();
        Files.deleteIfExists(LOG);
    }

    /** Appends "tag message" lines to the log, stamped ago ms before now. */
    static void log(long ago, String... lines) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append(System.currentTimeMillis() - ago).append(' ').append(l).append('\n');
        Files.write(LOG, b.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void zones(int func, int[] zones, int... raw) {
        for (int i = 0; i < zones.length; i++) Car.FUNCTION.put(Car.key(func, zones[i]), raw[i]);
    }

    static void temp(float t, int fan) {
        Car.CUSTOM.put(Car.key(TEMP, 1), t);
        Car.FUNCTION.put(Car.key(FAN, 0), fan);
    }

    static VehicleData.Val val(String key) { return VehicleData.get().get(key); }

    static double v(String key) {
        VehicleData.Val x = val(key);
        return x == null ? Double.NaN : x.v;
    }

    /** The shown view with this content description. */
    static View desc(View root, String d) {
        for (View v : Screen.all(root, View.class))
            if (d.contentEquals(String.valueOf(v.getContentDescription())) && v.isShown()) return v;
        return null;
    }

    /** The capsule's value text beside one of its arrows. */
    static TextView beside(View arrow) { return Screen.find((View) arrow.getParent(), TextView.class); }

    /** Waits until t shows s. */
    static boolean shows(TextView t, String s) throws InterruptedException {
        return Screen.await(() -> s.contentEquals(t.getText()));
    }

    /** Waits until key holds value (within 0.001). */
    static boolean until(String key, double value) throws InterruptedException {
        return Screen.await(() -> Math.abs(v(key) - value) < 0.001);
    }
}
