/*
 * Fits the fixed design canvas into a viewport by uniform scaling and centering; design positions
 * go through x and y, which add the offset, while sizes go through d, which does not.
 */
package com.elnebex.coolhome;

import com.elnebex.coolhome.util.Ui;

/** Maps the 1288x495 design layout to the current viewport. */
final class ScenicScale {

    static final float W = 1288f;
    static final float H = 495f;

    final float s;
    final float ox;
    final float oy;

    /**
     * For a 2576x1200 viewport, s = min(2, 2.42) = 2, ox = 0 and oy = (1200 - 990) / 2 = 105,
     * leaving equal bands above and below.
     */
    ScenicScale(float width, float height) {
        s = Math.min(width / W, height / H);
        ox = (width - W * s) / 2f;
        oy = (height - H * s) / 2f;
    }

    int x(float x) {
        return Ui.px(ox + x * s);
    }

    int y(float y) {
        return Ui.px(oy + y * s);
    }

    int d(float dp) {
        return Ui.px(dp * s);
    }

    float p() {
        return s * Ui.scale;
    }

    float t(float value) {
        return value * s;
    }

    /**
     * Turns an offset from the design's right edge into a left position, e.g. right(20, 100) =
     * x(1168).
     */
    int right(float rightOffset, float width) {
        return x(W - rightOffset - width);
    }

    int bottom(float bottomOffset, float height) {
        return y(H - bottomOffset - height);
    }
}
