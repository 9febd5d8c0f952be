/*
 * Robolectric tests for the scenic desktop's climate capsule on a 2400x1080 dp landscape screen.
 * Each test resets app statics and the fake car, seeds a set temperature and fan through Cars, and
 * starts the screen. It then clicks the arrows, found by content description, and waits for the
 * fake car's write log and the shown text. Text sizes are checked against the capsule's scaling
 * formula.
 */
package com.elnebex.coolhome;

import android.view.View;
import android.widget.TextView;

import com.elnebex.coolhome.util.Stage;
import com.elnebex.coolhome.util.Ui;
import com.elnebex.coolhome.vehicle.VehicleData;
import com.jallatec.xui.adaptapi.car.Car;
import vehicle.AndroidCar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.elnebex.coolhome.Cars.*;
import static org.junit.Assert.*;

/** V4: the scenic climate capsule, on a screen whose Ui.scale is not 1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class ClimateCapsuleTest {
    private View root;

    @Before public void setUp() throws Exception { Cars.reset(); }
    @After public void tearDown() throws Exception { Cars.clean(); }

    private TextView start(float temp, int fan) {
        Cars.temp(temp, fan);
        root = Screen.root(Screen.start(2, false));
        return Cars.beside(Cars.desc(root, "调高"));
    }

    /** The capsule's text size for a design size, as ScenicStyle.text gives it. */
    private static float size(float design) {
        // Mirrors the capsule's text scaling: the smaller of the width ratio Stage.W/ScenicScale.W
        // and the height ratio 720/ScenicScale.H, times the design size, then passed through
        // Ui.px.
        return Ui.px(design * Math.min(Stage.W / ScenicScale.W, 720f / ScenicScale.H));
    }

    @Test public void arrowsStepTheDriverTemperatureAndTheCarReceivesIt() throws Exception {
        TextView value = start(22f, 3);
        assertTrue(shows(value, "22.0°"));
        Cars.desc(root, "调高").performClick();
        assertTrue(Screen.await(() -> Car.WRITES.contains(TEMP + "/1=22.5")));
        assertTrue(until(VehicleData.AC_TEMP, 22.5));
        assertTrue(shows(value, "22.5°"));
        assertEquals(size(24), value.getTextSize(), 0.01);
    }

    @Test public void stepsSnapToHalfDegreesWithinBoundsAndFanOffShowsOff() throws Exception {
        // Both presses should write 33.0: 32.8 snaps upward and is held at the car's upper bound,
        // and the second press starts from that bound.
        TextView value = start(32.8f, 3);
        assertTrue(shows(value, "32.8°"));
        Cars.desc(root, "调高").performClick();
        Cars.desc(root, "调高").performClick();
        assertTrue(Screen.await(() -> Car.WRITES.size() == 2));
        assertEquals(List.of(TEMP + "/1=33.0", TEMP + "/1=33.0"), Car.WRITES);
        Cars.temp(16.5f, 3);
        assertTrue(shows(value, "16.5°"));
        // Stepping down from 16.5 writes 16.5 again, so 16.5 is expected as that source's lower
        // bound.
        Cars.desc(root, "调低").performClick();
        assertTrue(Screen.await(() -> Car.WRITES.size() == 3));
        assertEquals(TEMP + "/1=16.5", Car.WRITES.get(2));
        // Fan 0 turns power off, and the capsule then shows "关" at the smaller design size 20.
        Cars.temp(16.5f, 0);
        assertTrue(shows(value, "关"));
        assertEquals(size(20), value.getTextSize(), 0.01);
    }

    @Test public void noReadingWritesNothingAndAndroidCarStepsWithinItsOwnRange() throws Exception {
        root = Screen.root(Screen.start(2, false));
        TextView value = beside(desc(root, "调低"));
        // No temperature is reported yet, so stepDriver returns early; the single write asserted
        // below shows that this press sent nothing.
        desc(root, "调低").performClick();
        Cars.temp(22f, 3);
        assertTrue(shows(value, "22.0°"));
        desc(root, "调高").performClick();
        assertTrue(Screen.await(() -> Car.WRITES.contains(TEMP + "/1=22.5")));
        assertEquals(1, Car.WRITES.size());

        // Readings now come from the AndroidCar fake. A step down there writes 15.5, below the
        // 16.5 the first source stopped at, so each source keeps its own bounds.
        Car.down = true;
        AndroidCar.FLOAT.put(AndroidCar.key(358614275, 49), 16f);
        AndroidCar.INT.put(AndroidCar.key(356517120, 75), 2);
        assertTrue(shows(value, "16.0°"));
        desc(root, "调低").performClick();
        assertTrue(Screen.await(() -> AndroidCar.WRITES.contains("358614275/49=15.5")));
    }
}
