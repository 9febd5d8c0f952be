/*
 * Holds the palette and small helpers that style scenic views: a rounded glass background, an
 * outline-based shadow, a press-shrink animation, scaled tabular-figure text, a circle drawable
 * and alpha rescaling. Sizes are passed in design units and converted through ScenicScale.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import com.elnebex.coolhome.util.Ui;

/** Shared colors and view styling for the scenic screen. */
final class ScenicStyle {

    static final int INK = 0xFF12254A;
    static final int INK2 = 0x9E12254A;
    static final int ACC = 0xFF3F73FF;
    static final int WARN = 0xFFD4761E;
    static final int OK = 0xFF17936A;
    static final int HAIR = 0x2612254A;

    private ScenicStyle() {
    }

    static GradientDrawable glass(ScenicScale scale, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0x8CFFFFFF);
        drawable.setCornerRadius(scale.d(radiusDp));
        // The stroke is kept at least 1 pixel so it stays visible when the scale shrinks it toward
        // zero.
        drawable.setStroke(Math.max(1, scale.d(1)), 0xCCFFFFFF);
        return drawable;
    }

    static void shadow(View view, ScenicScale scale) {
        // A negative radius makes getOutline use half the shorter side, giving a pill or circle
        // shape.
        shadow(view, scale, -1f);
    }

    static void shadow(View view, ScenicScale scale, float radiusDp) {
        view.setElevation(scale.d(6));
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // Before layout the view has no size, so the outline is left untouched instead of
                // getting an empty rect.
                if (v.getWidth() <= 0 || v.getHeight() <= 0) {
                    return;
                }
                float radius = radiusDp > 0 ? scale.d(radiusDp)
                        : Math.min(v.getWidth(), v.getHeight()) / 2f;
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
    }

    static void pressScale(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.985f).scaleY(0.985f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs after the animation starts.
            return false;
        });
    }

    static TextView text(Context context, CharSequence value, float sizePx, int color,
            int style, ScenicScale scale) {
        TextView label = Ui.text(context, value, scale.t(sizePx), color, style);
        // Tabular figures keep every digit the same width, so changing numbers do not shift the
        // text.
        label.setFontFeatureSettings("tnum");
        return label;
    }

    static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    static int alpha(int color, float fraction) {
        // Scales the existing alpha instead of replacing it, clamped to 0..255; alpha(INK, 0.5)
        // gives round(127.5) = 128, so 0x8012254A.
        int alpha = Math.max(0, Math.min(255, Math.round(Color.alpha(color) * fraction)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
