/*
 * Holds a static map from package name to a bundled drawable resource. The static initializer
 * fills it once, and it is read only through resFor. Null and unknown packages both return 0, so
 * callers can treat 0 as having no bundled icon.
 */
package com.elnebex.coolhome;

import java.util.HashMap;
import java.util.Map;

/**
 * Bundled tile icons for apps, mapped by package name. A package without an
 * entry has no bundled icon.
 */
final class AppIcons {

  /**
   * Several keys can share one drawable, as two of the settings keys do.
   */
  private static final Map<String, Integer> IDS = new HashMap<>();
  static {
    IDS.put("com.tencent.qqmusiccar", R.drawable.app_qqmusic);
    IDS.put("com.autonavi.amapauto", R.drawable.app_amap);
    IDS.put("com.baidu.naviauto", R.drawable.app_baidu);
    IDS.put("com.jallatec.carmedia", R.drawable.app_carmedia);
    IDS.put("com.jallatec.multimedia", R.drawable.app_multimedia);
    IDS.put("com.edog.car", R.drawable.app_yunting);
    IDS.put("com.tencent.wecarflow", R.drawable.app_wecarflow);
    IDS.put("com.jallatec.btphone", R.drawable.app_phone);
    IDS.put("jallatec.settings", R.drawable.app_carsettings);
    IDS.put("com.jallatec.settings", R.drawable.app_carsettings);
    IDS.put("com.android.settings", R.drawable.app_settings);
    IDS.put("jallatec.hvac.app", R.drawable.app_hvac);
    IDS.put("jallatec.gallery", R.drawable.app_gallery);
    IDS.put("jallatec.calendar", R.drawable.app_calendar);
    IDS.put("com.jallatec.thememanager", R.drawable.app_theme);
    IDS.put("com.jallatec.magicbook", R.drawable.app_magicbook);
    IDS.put("com.jallatec.smartcloud", R.drawable.app_smartcloud);
    IDS.put("com.jallatec.xiaokagui", R.drawable.app_xiaokagui);
    IDS.put("jallatec.membercenter", R.drawable.app_member);
    IDS.put("jallatec.camera.calibration", R.drawable.app_360);
    IDS.put("com.android.documentsui", R.drawable.ic_folder);
  }

  /**
   * Private constructor, so the class is never instantiated.
   */
  private AppIcons() {
  }

  /** Bundled tile icon for {@code pkg}, or 0 when none ships. */
  static int resFor(String pkg) {
    // A null package returns null here without a map lookup.
    Integer r = pkg == null ? null : IDS.get(pkg);
    // 0 is never a valid Android resource id, so it works as the "none" value.
    return r == null ? 0 : r;
  }
}
