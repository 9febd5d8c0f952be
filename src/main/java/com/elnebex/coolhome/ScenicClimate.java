package com.elnebex.coolhome;

import com.elnebex.coolhome.vehicle.VehicleData;

import java.util.ArrayList;
import java.util.List;

/** 风景桌面空调状态：主驾设定温度与开关，取自 VehicleData，调温经 VehicleData 下发车辆。 */
final class ScenicClimate {

    /** AdaptAPI 接受的设定温度范围（VehicleData 同样只收此范围内的读数） */
    private static final float MIN = 16.5f, MAX = 33f, STEP = 0.5f;

    interface Listener { void onClimateChanged(); }

    /** 车辆报了设定温度且风量不为 0 */
    boolean power;
    /** 主驾设定温度 °C */
    float driver;
    private final List<Listener> listeners = new ArrayList<>();

    /** 从 VehicleData 拷贝主驾温度与风量。 */
    void seed() {
        VehicleData vd = VehicleData.get();
        VehicleData.Val temp = vd.get(VehicleData.AC_TEMP), fan = vd.get(VehicleData.FAN);
        power = temp != null && (fan == null || fan.v != 0);
        if (temp != null) driver = (float) temp.v;
        notifyListeners();
    }

    /** 主驾温度按 ±0.5 调节并请车辆执行。 */
    void stepDriver(float d) {
        driver = Math.max(MIN, Math.min(MAX, Math.round((driver + d) / STEP) * STEP));
        notifyListeners();
        VehicleData.get().setAcTemp(driver);
    }

    void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
        l.onClimateChanged();
    }

    void removeListener(Listener l) { listeners.remove(l); }

    private void notifyListeners() {
        for (Listener l : new ArrayList<>(listeners)) l.onClimateChanged();
    }
}
