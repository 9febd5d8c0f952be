/*
 * Picks two display colors from a cover by shrinking it to 24x24, counting opaque, mid-brightness
 * pixels in 4-bit-per-channel buckets, and scoring each bucket by count times saturation plus 0.4.
 * The top bucket becomes the primary unless it is nearly gray, which returns null; the secondary
 * is the best saturated bucket at least 25 degrees of hue away, or the primary rotated 35 degrees
 * when none qualifies. The shared hsv array is overwritten by every helper call.
 */
package com.elnebex.coolhome.music;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * 封面配色提取（纯 Java，无第三方依赖）：量化取色 → 跳过过暗/过亮/低饱和 → 按频次与饱和度打分
 * 选主色 → 再选一个与主色色相距离较远且饱和的副色。
 */
public final class CoverPalette {

    private CoverPalette() {}

    /** @return [primary, secondary] ARGB colors，失败返回 null。 */
    public static int[] extract(Bitmap src) {
        if (src == null || src.isRecycled()) return null;
        int dim = 24;
        // Scaling to 24x24 caps the work at 576 pixels; createScaledBitmap can return src itself,
        // which is why recycling is guarded.
        Bitmap s = Bitmap.createScaledBitmap(src, dim, dim, true);
        int[] px = new int[dim * dim];
        s.getPixels(px, 0, dim, 0, 0, dim, dim);
        if (s != src) s.recycle();

        // 量化 RGB444 统计频次
        HashMap<Integer, Integer> hist = new HashMap<>();
        float[] hsv = new float[3];
        for (int p : px) {
            if (Color.alpha(p) < 200) continue;
            Color.colorToHSV(p, hsv);
            if (hsv[2] < 0.15f || hsv[2] > 0.97f) continue; // 过暗/过亮
            // Keeps the top 4 bits of each channel, packed as 0xRGB; e.g. rgb(200,100,50) gives
            // 0xC63.
            int q = ((Color.red(p) >> 4) << 8) | ((Color.green(p) >> 4) << 4) | (Color.blue(p) >> 4);
            Integer c = hist.get(q);
            hist.put(q, c == null ? 1 : c + 1);
        }
        // 找主色：频次 × (饱和度 + 0.4)
        int qBest = -1, scoreBest = 0;
        for (Map.Entry<Integer, Integer> e : hist.entrySet()) {
            int sc = score(e.getKey(), e.getValue(), hsv);
            if (sc > scoreBest) { scoreBest = sc; qBest = e.getKey(); }
        }
        // qBest stays -1 when every pixel was filtered out or every score rounded to zero.
        if (qBest < 0) return null;
        int primary = color(qBest);
        Color.colorToHSV(primary, hsv);
        float pH = hsv[0];
        if (hsv[1] < 0.10f) return null;

        // 副色：与主色色相距离 ≥25° 且饱和 ≥0.15，取得分最高
        int qSec = -1, scoreSec = 0;
        for (Map.Entry<Integer, Integer> e : hist.entrySet()) {
            Color.colorToHSV(color(e.getKey()), hsv);
            if (hsv[1] < 0.15f) continue;
            if (hueDistance(hsv[0], pH) < 25f) continue;
            int sc = score(e.getKey(), e.getValue(), hsv);
            if (sc > scoreSec) { scoreSec = sc; qSec = e.getKey(); }
        }
        int secondary;
        if (qSec >= 0) {
            secondary = color(qSec);
        } else {
            // 回退：主色色相偏移 35°
            Color.colorToHSV(primary, hsv);
            hsv[0] = (hsv[0] + 35f) % 360f;
            secondary = Color.HSVToColor(hsv);
        }
        return new int[] { primary, secondary };
    }

    private static int score(int q, int freq, float[] hsv) {
        Color.colorToHSV(color(q), hsv);
        return Math.round(freq * (hsv[1] + 0.4f));
    }

    private static int color(int q) {
        // Expands each 4-bit value to 0-255 by multiplying by 17; e.g. 0xC63 becomes
        // rgb(204,102,51).
        int r = ((q >> 8) & 0xF) * 17;
        int g = ((q >> 4) & 0xF) * 17;
        int b = (q & 0xF) * 17;
        return Color.rgb(r, g, b);
    }

    private static float hueDistance(float a, float b) {
        // Shortest way around the hue circle; e.g. 350 and 10 give 340, reduced to 20.
        float d = Math.abs(a - b) % 360f;
        return d > 180f ? 360f - d : d;
    }
}
