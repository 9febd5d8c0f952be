/*
 * Binds the vehicle stand-ins for the start: READ_LOGS granted as on the head unit (so VehicleData
 * reads the logcat stand-in, stubs/host/bin/logcat, lines from $LOGCAT_LINES or target/logcat.txt),
 * the AdaptAPI car's readings from the file named by -Dcar (one a line: "sensor|event|info id value"
 * or "function|custom func zone value"), and wttr.in answering -Dweather ("condition|temperature")
 * through the local web stand-in.
 */
package vehicle;

import android.app.Application;

import com.jallatec.xui.adaptapi.car.Car;

import java.nio.file.Files;
import java.nio.file.Paths;

import web.WebStandIn;

import static org.robolectric.Shadows.shadowOf;

public final class VehicleStandIns {
    private VehicleStandIns() {}

    public static void bindForStart(Application app) throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_LOGS");
        String weather = System.getProperty("weather");
        if (weather != null) {
            WebStandIn.start();
            WebStandIn.route("wttr.in", q -> WebStandIn.Reply.text(weather));
        }
        String file = System.getProperty("car");
        if (file == null) return;
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] p = line.trim().split("\\s+");
            if (p.length < 3) continue;
            int id = Integer.parseInt(p[1]);
            String v = p[p.length - 1];
            switch (p[0]) {
                case "sensor": Car.SENSOR.put(id, Float.parseFloat(v)); break;
                case "event": Car.EVENT.put(id, Integer.parseInt(v)); break;
                case "info": Car.INFO.put(id, Float.parseFloat(v)); break;
                case "function": Car.FUNCTION.put(Car.key(id, Integer.parseInt(p[2])), Integer.parseInt(v)); break;
                case "custom": Car.CUSTOM.put(Car.key(id, Integer.parseInt(p[2])), Float.parseFloat(v)); break;
                default: break;
            }
        }
    }
}
