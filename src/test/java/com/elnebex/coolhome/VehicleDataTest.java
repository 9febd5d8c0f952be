/*
 * Tests VehicleData by putting readings into the Car and AndroidCar tables and feeding log lines
 * through Cars.log. Each test then waits with until, v and val for the converted values and their
 * source tags ("adapt", "can", "car"). setUp resets Cars before each test and tearDown cleans up
 * after it. Persistence goes through the "coolhome" shared preferences. The first and fourth tests
 * read those preferences directly, and they outlast a Cars.reset() within a test, which is how
 * restarts are simulated.
 */
package com.elnebex.coolhome;

import android.content.SharedPreferences;

import com.elnebex.coolhome.vehicle.VehicleData;
import com.jallatec.xui.adaptapi.car.Car;

import vehicle.AndroidCar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.elnebex.coolhome.Cars.*;
import static org.junit.Assert.*;

/** V1: VehicleData from the AdaptAPI car, android.car and logcat, persisted and restored; its reading rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class VehicleDataTest {
    @Before public void setUp() throws Exception { Cars.reset(); }
    @After public void tearDown() throws Exception { Cars.clean(); }

    /**
     * Same store VehicleData writes to under "vehicle_last", "lockOk" and "winOk"; mode 0 is the
     * private mode.
     */
    private static SharedPreferences prefs() { return Screen.app().getSharedPreferences("coolhome", 0); }

    @Test public void carAndLogValuesArePersistedAndRestoredAfterRestart() throws Exception {
        // 25500 against a 50 L tank gives the 51 awaited below: 25500 / (50 × 1000) × 100 = 51.
        Car.SENSOR.put(FUEL, 25500f);
        Car.INFO.put(TANK, 50f);
        Car.SENSOR.put(RANGE, 452f);
        // The JSON-shaped TBox line gives odometer 604212 as 60421.2. The CanBus line gives inside
        // temperature 2350 as 23.5, so these fields are read in tenths and hundredths.
        Cars.log(0, "TBox {\"tyreStatusDriver\":184,\"odometer\":604212}",
                "CanBus key = AC_InsideTemperature, data = 2350");
        Screen.start(1, false);
        assertTrue(until(VehicleData.FUEL, 51));
        assertTrue(until(VehicleData.TYRE_FL, 2.52632));
        assertEquals(452, v(VehicleData.RANGE), 0);
        assertEquals(60421.2, v(VehicleData.ODOMETER), 0.001);
        assertEquals(23.5, v(VehicleData.INSIDE_TEMP), 0.001);
        // Advances five seconds so the snapshot is written before "vehicle_last" is checked for
        // the tyre field.
        Screen.idle(5000);
        assertTrue(Screen.await(() -> prefs().getString("vehicle_last", "").contains("tyreFL")));

        Cars.reset();   // the next start: no car, no log
        Screen.start(1, false);
        assertTrue(until(VehicleData.FUEL, 51));
        // A restored value keeps the source tag it was first read with.
        assertEquals("adapt", val(VehicleData.FUEL).src);
        assertEquals(2.52632, v(VehicleData.TYRE_FL), 0.001);
        assertEquals(60421.2, v(VehicleData.ODOMETER), 0.001);
        // Inside temperature is not among the restored values, so without a CanBus line it stays
        // null.
        assertNull("not kept", val(VehicleData.INSIDE_TEMP));
    }

    @Test public void adaptApiReadingsFollowTheirUnitAndRangeRules() throws Exception {
        // 40000 against the 50 L default gives 80.
        Car.SENSOR.put(FUEL, 40000f);
        Car.INFO.put(TANK, 300f);         // out of 5..200 L: the 50 L default
        Car.SENSOR.put(RANGE, -1f);
        Car.SENSOR.put(IN_TEMP, 0f);      // an exact 0 inside is no reading
        Car.SENSOR.put(OUT_TEMP, 0f);
        Car.SENSOR.put(ODO, 0.5f);
        // The two brake event values used in this test map to PARK_BRAKE 1 here and 0 after the
        // change below.
        Car.EVENT.put(BRAKE, 2097921);
        Cars.temp(33.5f, FAN + 10);       // beyond 33 °C; fan raw = base + 10
        VehicleData.get().start(Screen.app());
        // Fuel reaching 80 shows the first read has happened, so the other fields can be checked
        // without waiting.
        assertTrue(until(VehicleData.FUEL, 80));
        assertEquals(8, v(VehicleData.FAN), 0);
        // Unlike the inside sensor, an outside reading of 0 is kept as a value.
        assertEquals(0, v(VehicleData.OUTSIDE_TEMP), 0);
        assertEquals(1, v(VehicleData.PARK_BRAKE), 0);
        assertNull(val(VehicleData.RANGE));
        assertNull(val(VehicleData.INSIDE_TEMP));
        assertNull(val(VehicleData.ODOMETER));
        // AC_TEMP is null because 33.5 lies beyond 33 °C.
        assertNull(val(VehicleData.AC_TEMP));

        // 76000 is 76 L, more than 1.5 × 50 = 75 L, so FUEL stays at 80.
        Car.SENSOR.put(FUEL, 76000f);     // above 1.5 tanks: dropped, not clamped
        Car.EVENT.put(BRAKE, 2097922);
        Cars.temp(20.5f, 3);
        assertTrue(until(VehicleData.AC_TEMP, 20.5));
        assertEquals(3, v(VehicleData.FAN), 0);
        assertEquals(0, v(VehicleData.PARK_BRAKE), 0);
        assertEquals(80, v(VehicleData.FUEL), 0);
    }

    @Test public void logLinesMapTheirFieldsAndAreReadOnwardFromTheLastTime() throws Exception {
        // Each line's leading word decides how its fields are read. Quoted numbers such as "200"
        // still parse, and distanceToEmpty on a Radio line is not taken as range.
        Cars.log(10000,
                "TBox {\"tyreStatusPassenger\":\"200\",\"tyrePreWarningPassenger\":\"1\",\"aveFuelConsumption\":740,\"voltage\":135,\"avgSpeed\":25}",
                "TBox doorLockStatusDriver=0 doorLockStatusPassenger=0 doorLockStatusValidity=1 winStatusDriver=2 winStatusPassenger=1 electricParkBrakeStatus=1",
                "Radio distanceToEmpty=999",
                "CanBus key = AC_BlowerLevel, data = 4",
                "Hvac AC_InsideTemperature: 2150");
        VehicleData.get().start(Screen.app());
        assertTrue(until(VehicleData.TYRE_FR, 2.746));
        assertEquals(1, v(VehicleData.WARN_FR), 0);
        assertEquals(7.4, v(VehicleData.FUEL_CONS), 0.001);
        assertEquals(13.5, v(VehicleData.BATTERY), 0.001);
        assertEquals(25, v(VehicleData.AVG_SPEED), 0);
        assertEquals(1, v(VehicleData.PARK_BRAKE), 0);
        // doorLockStatusValidity=1 is not counted as a door, so both doors at 0 read as all
        // locked.
        assertEquals("all locked, validity left out", 1, v(VehicleData.DOORS_LOCKED), 0);
        // The window values 2 and 1 differ, and 2 is the closed value, so one window counts as
        // open.
        assertEquals("one window open", 0, v(VehicleData.WINDOWS_CLOSED), 0);
        assertEquals(4, v(VehicleData.FAN), 0);
        assertEquals("can", val(VehicleData.FAN).src);
        // The "Hvac" line with a colon form is read as well: 2150 becomes 21.5.
        assertEquals(21.5, v(VehicleData.INSIDE_TEMP), 0.001);
        assertNull("TBox fields only from TBox lines", val(VehicleData.RANGE));

        // A car odometer reading of 5000 is set up first, so the later log line's odometer has
        // something newer to lose to.
        Car.SENSOR.put(ODO, 5000f);
        assertTrue(until(VehicleData.ODOMETER, 5000));
        Car.SENSOR.remove(ODO);
        Cars.log(5000, "TBox voltage=140 odometer=1");   // odometer older than the car's reading
        // Gives the log reader time to pick up the new line; its voltage 140 applies as 14, while
        // its odometer of 1 is ignored.
        Screen.idle(30000);
        assertTrue(until(VehicleData.BATTERY, 14));
        assertEquals(5000, v(VehicleData.ODOMETER), 0);
    }

    @Test public void doorAndWindowRawValuesAreLearnedFromTBoxAndKept() throws Exception {
        // TBox reports both doors locked (0) and both windows closed (2) while the zones report 5
        // and 7. VehicleData stores those zone values as lockOk and winOk.
        Cars.log(0, "TBox doorLockStatusDriver=0 doorLockStatusPassenger=0 winStatusDriver=2 winStatusPassenger=2");
        Cars.zones(DOOR, DOOR_ZONES, 5, 5, 5, 5);
        Cars.zones(WINDOW, WINDOW_ZONES, 7, 7, 7, 7);
        VehicleData.get().start(Screen.app());
        assertTrue(Screen.await(() -> val(VehicleData.DOORS_LOCKED) != null
                && "adapt".equals(val(VehicleData.DOORS_LOCKED).src)));
        assertEquals(5, prefs().getInt("lockOk", 0));
        assertEquals(7, prefs().getInt("winOk", 0));
        // One door zone at 6 no longer matches the learned 5, so the doors read as unlocked.
        Cars.zones(DOOR, DOOR_ZONES, 5, 5, 6, 5);
        assertTrue(until(VehicleData.DOORS_LOCKED, 0));
        assertEquals(1, v(VehicleData.WINDOWS_CLOSED), 0);

        Cars.reset();   // restarted without TBox: the learned values still apply
        Cars.zones(DOOR, DOOR_ZONES, 5, 5, 5, 5);
        // One window zone at 3 differs from the learned 7, so the windows read as not closed.
        Cars.zones(WINDOW, WINDOW_ZONES, 7, 3, 7, 7);
        VehicleData.get().start(Screen.app());
        assertTrue(until(VehicleData.DOORS_LOCKED, 1));
        assertEquals(0, v(VehicleData.WINDOWS_CLOSED), 0);
    }

    @Test public void androidCarGivesHvacOnlyWhileAdaptApiIsDownAndTakesTheDriverStep() throws Exception {
        // Keys combine a property id with an area id; the values 21, 4 and 12345 reappear below as
        // AC temperature, fan and odometer.
        AndroidCar.FLOAT.put(AndroidCar.key(358614275, 49), 21f);
        AndroidCar.INT.put(AndroidCar.key(356517120, 75), 4);
        AndroidCar.FLOAT.put(AndroidCar.key(291504644, 0), 12345f);
        Cars.temp(23f, 2);
        android.view.View root = Screen.root(Screen.start(2, false));
        // The odometer comes from android.car even while AdaptAPI runs, whereas HVAC values stay
        // with AdaptAPI.
        assertTrue("odometer read while AdaptAPI is up", until(VehicleData.ODOMETER, 12345));
        assertEquals("car", val(VehicleData.ODOMETER).src);
        assertEquals("adapt", val(VehicleData.AC_TEMP).src);
        assertEquals(2, v(VehicleData.FAN), 0);

        Car.down = true;
        assertTrue(until(VehicleData.AC_TEMP, 21));
        assertEquals("car", val(VehicleData.AC_TEMP).src);
        assertEquals(4, v(VehicleData.FAN), 0);
        assertEquals("car", val(VehicleData.FAN).src);
        // Before the click, the text next to the "调高" button shows the android.car temperature,
        // 21.0°.
        assertTrue(shows(beside(desc(root, "调高")), "21.0°"));
        // One press steps 0.5 up, writing 21.5 through AndroidCar and nothing through Car.
        desc(root, "调高").performClick();
        assertTrue(Screen.await(() -> AndroidCar.WRITES.contains("358614275/49=21.5")));
        assertTrue(until(VehicleData.AC_TEMP, 21.5));
        assertTrue(Car.WRITES.isEmpty());

        Car.down = false;                // the rebuilds so far found no service: the next one does
        // A minute of idle time lets a later rebuild find the service, after which HVAC switches
        // back to AdaptAPI's 23.
        Screen.idle(60_000);
        assertTrue(until(VehicleData.AC_TEMP, 23));
        assertEquals("adapt", val(VehicleData.AC_TEMP).src);
    }

    @Test public void androidCarGivesHvacWhenNoAdaptApiCarCanBeCreated() throws Exception {
        AndroidCar.FLOAT.put(AndroidCar.key(358614275, 49), 21f);
        AndroidCar.INT.put(AndroidCar.key(356517120, 75), 4);
        Car.down = true;
        // With Car.down set before start, no AdaptAPI car can be created, so HVAC falls back to
        // android.car from the outset.
        VehicleData.get().start(Screen.app());
        assertTrue(until(VehicleData.AC_TEMP, 21));
        assertEquals("car", val(VehicleData.AC_TEMP).src);
    }
}
