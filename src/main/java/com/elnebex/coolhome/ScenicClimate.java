/*
 * Holds the driver's set temperature and on/off state for the scenic desktop. seed copies them
 * from VehicleData, and stepDriver moves, snaps, clamps and writes the temperature back through
 * VehicleData. Every change is pushed to the listeners, and a listener also gets one call as soon
 * as it is added.
 */
package com.elnebex.coolhome;

import com.elnebex.coolhome.vehicle.VehicleData;

import java.util.ArrayList;
import java.util.List;

/** 风景桌面空调状态：主驾设定温度与开关，取自 VehicleData，调温经 VehicleData 下发车辆。 */
final class ScenicClimate {

    private static final float STEP = 0.5f;

    interface Listener { void onClimateChanged(); }

    /** 车辆报了设定温度且风量不为 0 */
    boolean power;
    /** 主驾设定温度 °C */
    float driver;
    /** 设定温度的来源（VehicleData.Val.src），未报时为 null */
    private String src;
    private final List<Listener> listeners = new ArrayList<>();

    /** 从 VehicleData 拷贝主驾温度与风量。 */
    void seed() {
        VehicleData vd = VehicleData.get();
        VehicleData.Val temp = vd.get(VehicleData.AC_TEMP), fan = vd.get(VehicleData.FAN);
        // A missing fan reading counts as running; only a reported fan value of exactly 0 turns
        // power off.
        power = temp != null && (fan == null || fan.v != 0);
        if (temp != null) driver = (float) temp.v;
        src = temp == null ? null : temp.src;
        notifyListeners();
    }

    /** 主驾温度按 ±0.5 在读数来源的范围内调节并请车辆执行；车辆未报设定温度时不动。 */
    void stepDriver(float d) {
        if (src == null) return;
        boolean car = "car".equals(src);
        // Rounding to a multiple of STEP snaps odd readings: 22.0+0.5 gives 22.5, while 32.8+0.5 =
        // 33.3, /0.5 = 66.6, rounds to 67, giving 33.5 before the clamp.
        driver = Math.max(car ? VehicleData.CAR_TEMP_MIN : VehicleData.ADAPT_TEMP_MIN,
                Math.min(car ? VehicleData.CAR_TEMP_MAX : VehicleData.ADAPT_TEMP_MAX, Math.round((driver + d) / STEP) * STEP));
        notifyListeners();
        VehicleData.get().setAcTemp(driver);
    }

    void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
        l.onClimateChanged();
    }

    void removeListener(Listener l) { listeners.remove(l); }

    private void notifyListeners() {
        // Iterating over a copy lets a listener add or remove listeners inside its callback.
        for (Listener l : new ArrayList<>(listeners)) l.onClimateChanged();
    }
}
