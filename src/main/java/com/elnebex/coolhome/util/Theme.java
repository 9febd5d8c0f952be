package com.elnebex.coolhome.util;

import android.graphics.Color;

import java.util.Calendar;

/** Fixed light theme. The dimming factor scales the brightness of BG1, BG2 and MAP_BG only. */
public final class Theme {
  private Theme() {}

  public static int BG1, BG2, PANE, LINE, TILE;
  public static int TEXT, SUB, ACC, INK;
  public static int CHIP, HAIR;
  public static int OK, WARN, RED;
  public static int FLOAT, OVERLAY;
  public static int MAP_BG;
  /** Brightness factor for dimmed colors; values at or near 1 leave colors unchanged. */
  public static float DIM = 1f;

  static {
    // Ensures every color is set before first use.
    apply(1f);
  }

  /** Apply a dimming factor. Only BG1, BG2 and MAP_BG are dimmed; other colors stay fixed. */
  public static void apply(float dimFactor) {
    // Colors already read by other code keep their old values.
    DIM = dimFactor;
    BG1 = dim(0xFFD9E2F6); BG2 = dim(0xFFEBE3F5);
    PANE = 0xC7FFFFFF; LINE = 0xE6FFFFFF;
    TEXT = 0xFF1B2233; SUB = 0xFF56657F;
    ACC = 0xFF3B6CF2; INK = 0xFFFFFFFF;
    CHIP = 0x0F3C508C; HAIR = 0x1C3C466E;
    TILE = 0xCCFFFFFF;
    OK = 0xFF22A867; WARN = 0xFFE8912A; RED = 0xFFE5483F;
    FLOAT = 0xEBFFFFFF; OVERLAY = 0xF7F7F8FD;
    MAP_BG = dim(0xFFC8D5F1);
  }

  /** Dimming factor for the current time of day: 0.72 by day, 1.0 at night. */
  public static float dimForNow() {
    Calendar c = Calendar.getInstance();
    float h = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f;
    if (h >= 7f && h <= 17f) return 0.72f;               // day: fixed factor
    // At 19:00 this gives 0.72 + 2/4 × 0.28 = 0.86.
    if (h > 17f && h < 21f)  return 0.72f + (h - 17f) / 4f * 0.28f; // evening: 0.72 → 1.0
    if (h >= 21f || h < 5f)  return 1f;                  // night: stay at 1.0
    // At 6:00, n = 0.5, giving 0.86.
    float n = (h - 5f) / 2f;                  // 5:00 → 7:00: 1.0 → 0.72
    return 1f - n * 0.28f;
  }
  public static int dim(int c) {
    // Skips the HSV round trip when not dimming.
    if (DIM >= 0.999f) return c;
    float[] hsv = new float[3];
    Color.colorToHSV(c, hsv);
    hsv[2] *= DIM;
    // Only HSV value is scaled; hue, saturation and the original alpha are kept.
    return Color.HSVToColor(c >>> 24, hsv);
  }
}
