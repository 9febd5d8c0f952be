/*
 * Stores and reads string, boolean and int settings in one private SharedPreferences file named
 * "coolhome", opened on first use and then shared by every accessor. The plain put methods queue
 * their writes with apply() and return at once, while putSync and putIntSync block on commit() and
 * report whether the write reached disk.
 */
package com.elnebex.coolhome.util;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences wrapper + global keys. */
public final class Prefs {

  private Prefs() {}

  // global settings keys
  public static final String DESKTOP_STYLE = "desktop_style";
  public static final String POLICY_CONTROL_BACKUP = "policy_control_backup";
  public static final String HIDE_SYS_DOCK_GLOBAL = "hide_sys_dock_global";
  public static final String CUSTOM_DOCK = "custom_dock";

  /**
   * Filled from the application context on the first call, so the Context passed to any later call
   * is used only to reach this cached instance.
   */
  private static SharedPreferences sPrefs;
  private static SharedPreferences prefs(Context c) {
    if (sPrefs == null)
      sPrefs = c.getApplicationContext().getSharedPreferences("coolhome", Context.MODE_PRIVATE);
    return sPrefs;
  }

  public static String get(Context c, String key, String dflt) {
    return prefs(c).getString(key, dflt);
  }
  public static void put(Context c, String key, String val) {
    prefs(c).edit().putString(key, val).apply();
  }
  /** Synchronous version; returns whether the write succeeded. */
  public static boolean putSync(Context c, String key, String val) {
    // commit() writes on the calling thread and returns false when the write fails.
    return prefs(c).edit().putString(key, val).commit();
  }

  public static boolean getBool(Context c, String key, boolean dflt) {
    return prefs(c).getBoolean(key, dflt);
  }
  public static void putBool(Context c, String key, boolean val) {
    prefs(c).edit().putBoolean(key, val).apply();
  }

  public static int getInt(Context c, String key, int dflt) {
    return prefs(c).getInt(key, dflt);
  }
  public static void putInt(Context c, String key, int val) {
    prefs(c).edit().putInt(key, val).apply();
  }
  /** Synchronous version; returns whether the write succeeded. */
  public static boolean putIntSync(Context c, String key, int val) {
    return prefs(c).edit().putInt(key, val).commit();
  }

  public static void remove(Context c, String key) {
    prefs(c).edit().remove(key).apply();
  }
}
