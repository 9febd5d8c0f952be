/*
 * Draws a traffic-light glyph: a rounded outlined box with three filled dots stacked red, amber
 * and green from top to bottom. The view always measures itself from the fixed constants W and H
 * passed through Ui.px, and onDraw scales the stroke, corner radius and dot radius from the actual
 * width.
 */
package com.elnebex.coolhome.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.elnebex.coolhome.util.Ui;

/** 绘制一枚红绿灯图标（描边灯箱 + 三色灯珠）。 */
public class LightGlyphView extends View {

    private static final float W = 18f, H = 32f;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public LightGlyphView(Context c) {
        super(c);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(0xFF56657F);
        dot.setStyle(Paint.Style.FILL);
    }

    @Override protected void onMeasure(int ws, int hs) {
        // Both measure specs are ignored, so parent constraints and layout params cannot change
        // the size.
        setMeasuredDimension(Ui.px(W), Ui.px(H));
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The stroke is 10% of the width but never thinner than 1.5 px.
        float sw = Math.max(1.5f, w * 0.10f);
        stroke.setStrokeWidth(sw);
        float r = w * 0.32f;
        // A stroke is centred on its path, so insetting by half the stroke keeps the outline
        // inside the view bounds.
        box.set(sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f);
        canvas.drawRoundRect(box, r, r, stroke);

        float cx = w / 2f, dr = w * 0.185f;
        // top is the first dot's centre, one stroke plus one radius down, and span runs from the
        // first centre to the last. For example, width 36 and height 64 give sw 3.6, dr 6.66, top
        // 10.26 and span 43.48, so the centres sit at 10.26, 32 and 53.74.
        float top = sw + dr, span = h - 2f * top;
        int[] cols = {0xFFE5483F, 0xFFE8912A, 0xFF22A867};
        for (int i = 0; i < 3; i++) {
            dot.setColor(cols[i]);
            canvas.drawCircle(cx, top + i * span / 2f, dr, dot);
        }
    }
}
