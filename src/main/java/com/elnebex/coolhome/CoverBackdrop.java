/*
 * Draws a backdrop from five colors: a diagonal two-color linear gradient plus three soft radial
 * glows near the top-left, bottom-right and right-middle. setPalette turns a vibrant and a muted
 * color into those five colors; the first call applies them at once, and later calls animate cur
 * from its present values toward the new ones, invalidating this drawable and every registered
 * view on each frame. draw rebuilds its shaders lazily, only when the bounds or the colors in cur
 * differ from those the cached shaders were built with.
 */
package com.elnebex.coolhome;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.elnebex.coolhome.util.Theme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Full-screen gradient backdrop with soft glows that crossfades to a given palette. */
public class CoverBackdrop extends Drawable {

    /**
     * Crossfade length in milliseconds for every palette change after the first.
     */
    private static final long FADE_MS = 1600L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator argb = new ArgbEvaluator();
    private final List<WeakReference<View>> targets = new ArrayList<>();
    private final Rect shaderBounds = new Rect();
    /**
     * Copy of cur at the last shader rebuild; draw compares against it to detect color changes
     * during a fade.
     */
    private final int[] shaderColors = new int[5];
    private final Shader[] glowShaders = new Shader[3];
    private Shader bgShader;
    private boolean shaderReady;

    /**
     * Live colors, changed in place by setPalette and the animator; always five entries in the
     * layout documented on defaults.
     */
    private final int[] cur = defaults();
    private int[] from = cur.clone();
    private int[] to = cur.clone();
    private ValueAnimator anim;
    /**
     * False until the first setPalette call, which snaps to the new colors instead of fading.
     */
    private boolean paletteSet;
    private int[] lastPalette;

    /** index: 0 bg0, 1 bg1, 2 mesh1, 3 mesh2, 4 mesh3 */
    private int[] defaults() {
        return new int[]{Theme.BG1, Theme.BG2, 0, 0, 0};
    }

    public void addTarget(View view) { targets.add(new WeakReference<>(view)); }

    /**
     * Expects palette[0] as the vibrant and palette[1] as the muted color; null restores the
     * default backdrop with all three glows transparent. A palette equal in content to the last
     * one is ignored.
     */
    public void setPalette(int[] palette) {
        if (paletteSet && samePalette(palette, lastPalette)) return;
        boolean first = !paletteSet;
        paletteSet = true;
        lastPalette = palette;
        int[] target = palette == null ? defaults() : build(palette[0], palette[1]);
        if (first) { System.arraycopy(target, 0, cur, 0, cur.length); invalidateAll(); return; }
        // Starting from a clone of cur lets a new fade begin at whatever mid-fade colors are
        // showing, with no jump; the old animator is cancelled so only one animator writes cur.
        from = cur.clone(); to = target;
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(FADE_MS);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            for (int i = 0; i < cur.length; i++)
                cur[i] = (int) argb.evaluate(t, from[i], to[i]);
            invalidateAll();
        });
        anim.start();
    }

    /**
     * Keeps each input hue but forces low saturation and high brightness, e.g. a vibrant color
     * with saturation 0.8 gives background saturation min(0.08, 0.144) = 0.08 and glow saturation
     * clamp(0.4, 0.15, 0.30) = 0.30.
     */
    private int[] build(int vibrant, int muted) {
        float[] hsvA = new float[3], hsvB = new float[3];
        Color.colorToHSV(vibrant, hsvA);
        Color.colorToHSV(muted, hsvB);
        float m1HueA = hsvA[0];
        float m1SatA = clamp(hsvA[1] * 0.5f, 0.15f, 0.30f);
        float m1HueB = hsvB[0];
        float m1SatB = clamp(hsvB[1] * 0.5f, 0.12f, 0.26f);
        float m3Hue = mixHue(hsvA[0], hsvB[0]);

        int[] c = new int[5];
        int bg0 = Color.HSVToColor(new float[]{hsvA[0], Math.min(0.08f, hsvA[1] * 0.18f), 0.96f});
        int bg1 = Color.HSVToColor(new float[]{hsvB[0], Math.min(0.07f, hsvB[1] * 0.16f), 0.97f});
        c[0] = Theme.dim(bg0);
        c[1] = Theme.dim(bg1);
        // Glow alphas of 56, 46 and 34 out of 255 keep the glows faint over the background.
        c[2] = Theme.dim(withAlpha(Color.HSVToColor(new float[]{m1HueA, m1SatA, 0.95f}), 56));
        c[3] = Theme.dim(withAlpha(Color.HSVToColor(new float[]{m1HueB, m1SatB, 0.96f}), 46));
        c[4] = Theme.dim(withAlpha(Color.HSVToColor(new float[]{m3Hue, 0.14f, 0.98f}), 34));
        return c;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        // Shaders bake in their colors, so rebuilding whenever cur changes is what makes the fade
        // visible.
        if (!shaderReady || !shaderBounds.equals(b) || !sameColors(shaderColors, cur)) rebuildShaders(b);

        paint.setShader(bgShader);
        canvas.drawRect(b, paint);
        // Centers and radii must match those in rebuildShaders, as each glow draws a square of
        // side twice the radius under its prebuilt shader.
        glow(canvas, b.left + b.width() * 0.06f, b.top + b.height() * 0.08f, b.width() * 0.72f, cur[2], glowShaders[0]);
        glow(canvas, b.right - b.width() * 0.08f, b.bottom - b.height() * 0.12f, b.width() * 0.68f, cur[3], glowShaders[1]);
        glow(canvas, b.right - b.width() * 0.30f, b.top + b.height() * 0.40f, b.width() * 0.60f, cur[4], glowShaders[2]);
    }

    private void rebuildShaders(Rect b) {
        bgShader = new LinearGradient(b.left, b.top, b.right, b.bottom,
                new int[]{cur[0], cur[1], cur[0]}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
        glowShaders[0] = radial(b.left + b.width() * 0.06f, b.top + b.height() * 0.08f, b.width() * 0.72f, cur[2]);
        glowShaders[1] = radial(b.right - b.width() * 0.08f, b.bottom - b.height() * 0.12f, b.width() * 0.68f, cur[3]);
        glowShaders[2] = radial(b.right - b.width() * 0.30f, b.top + b.height() * 0.40f, b.width() * 0.60f, cur[4]);
        System.arraycopy(cur, 0, shaderColors, 0, cur.length);
        shaderBounds.set(b);
        shaderReady = true;
    }

    private static Shader radial(float x, float y, float radius, int color) {
        // A fully transparent glow gets no shader, so glow skips it; this is the case for all
        // three default glows.
        if (Color.alpha(color) == 0) return null;
        // The gradient ends in the same RGB with alpha 0, so the glow keeps its hue while fading;
        // CLAMP keeps the square's corners beyond the radius transparent.
        return new RadialGradient(x, y, radius, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP);
    }

    private void glow(Canvas canvas, float cx, float cy, float radius, int color, Shader shader) {
        if (Color.alpha(color) == 0 || shader == null) return;
        paint.setShader(shader);
        canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, paint);
    }

    private void invalidateAll() {
        invalidateSelf();
        // Walks backwards so removing a cleared reference does not shift entries not yet visited.
        for (int i = targets.size() - 1; i >= 0; i--) {
            View v = targets.get(i).get();
            if (v == null) targets.remove(i); else v.invalidate();
        }
    }

    private static boolean samePalette(int[] a, int[] b) {
        if (a == b) return true;
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /**
     * Assumes both arrays share a length, which holds for shaderColors and cur at five entries.
     */
    private static boolean sameColors(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Midpoint along the shorter arc of the hue circle; e.g. a=350, b=20 gives diff -330, adjusted
     * to 30, and (350 + 15 + 360) % 360 = 5.
     */
    private static float mixHue(float a, float b) {
        float diff = b - a;
        if (diff > 180f) diff -= 360f;
        if (diff < -180f) diff += 360f;
        return (a + diff / 2f + 360f) % 360f;
    }

    /**
     * Replaces the alpha byte and keeps RGB, e.g. alpha 56 becomes 0x38 in the top byte.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
