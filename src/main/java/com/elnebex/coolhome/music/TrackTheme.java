/*
 * Derives UI colours for the current track from extracted colour swatches. The accent takes the
 * first swatch, raises its saturation, clamps its brightness and then adjusts that brightness into
 * a luminance band. The background takes the second swatch, or else the first, and blends it
 * strongly toward white. Each function has a fixed fallback when no swatches are given.
 */
package com.elnebex.coolhome.music;

import android.graphics.Color;

import com.elnebex.coolhome.util.Theme;

/** Derives a calm, readable palette for the current track and stable backplate. */
public final class TrackTheme {
    private TrackTheme() {}

    public static final int BG_TOP = 0xFFE8ECEF;
    public static final int BG_MID = 0xFFECEAEE;
    /**
     * Background returned when no swatches are available.
     */
    private static final int FALLBACK_BG = 0xFFC9D6F2;

    public static int accent(int[] colors) {
        if (colors == null || colors.length == 0) return Theme.ACC;
        float[] hsv = new float[3];
        Color.colorToHSV(colors[0], hsv);
        // Saturation is raised to at least 0.68, and value is clamped to 0.45–0.80.
        hsv[1] = Math.max(0.68f, hsv[1]);
        hsv[2] = Math.max(0.45f, Math.min(0.80f, hsv[2]));
        int accent = Color.HSVToColor(hsv);
        // Darkens value by 12% per step, up to 8 times, while luminance is above 0.58. For
        // example, pure yellow at value 0.80 has luminance of about 0.71, drops to about 0.62
        // after one step and about 0.55 after two, so the loop stops there.
        for (int i = 0; i < 8 && luminance(accent) > 0.58f; i++) {
            hsv[2] *= 0.88f;
            accent = Color.HSVToColor(hsv);
        }
        // Brightens value by 10% per step, capped at 1, up to 8 times, while luminance is below
        // 0.22. Pure blue starting at 0.45 still ends at about 0.11 after all 8 steps, so the band
        // is not guaranteed.
        for (int i = 0; i < 8 && luminance(accent) < 0.22f; i++) {
            hsv[2] = Math.min(1f, hsv[2] * 1.10f);
            accent = Color.HSVToColor(hsv);
        }
        return accent;
    }

    public static int bg(int[] colors) {
        if (colors == null || colors.length == 0) return FALLBACK_BG;
        // Prefer the second extracted swatch and blend it strongly toward white.
        int source = colors.length > 1 ? colors[1] : colors[0];
        // Keeps 18% of the swatch. For example, black gives 0.82 × 255 ≈ 209 per channel, which is
        // 0xFFD1D1D1.
        return mix(source, 0xFFFFFFFF, 0.82f);
    }

    /**
     * Interpolates each channel linearly, alpha included: t = 0 returns `a`, t = 1 returns `b`,
     * and each result is rounded.
     */
    static int mix(int a, int b, float t) {
        float s = 1f - t;
        return Color.argb(
                Math.round(Color.alpha(a) * s + Color.alpha(b) * t),
                Math.round(Color.red(a) * s + Color.red(b) * t),
                Math.round(Color.green(a) * s + Color.green(b) * t),
                Math.round(Color.blue(a) * s + Color.blue(b) * t));
    }

    /**
     * Weighted RGB sum using BT.601 luma weights on the raw channel values, scaled to 0–1.
     */
    private static float luminance(int c) {
        return (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f;
    }
}
