/*
 * Draws a row of lane slots, each with one arrow for every set direction bit of its Lane, in the
 * accent colour for recommended lanes and the secondary colour otherwise. setLanes swaps the array
 * and asks for a new measure and draw. onMeasure sizes the width from the lane count. onDraw walks
 * lanes and bits and hands each set bit to drawDir, which strokes the shaft and fills a triangular
 * head.
 */
package com.elnebex.coolhome.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/** 横排车道条：每条车道一个槽位，按方向位画箭头；推荐车道用强调色。 */
public class LaneStripView extends View {

    /** 单条车道槽宽 / 槽间距（设计单位） */
    private static final float SLOT_W = 40f, SLOT_GAP = 6f;
    private final Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Lane[] lanes = new Lane[0];

    public LaneStripView(Context c) {
        super(c);
        arrow.setStyle(Paint.Style.STROKE);
        arrow.setStrokeCap(Paint.Cap.ROUND);
        arrow.setStrokeJoin(Paint.Join.ROUND);
        head.setStyle(Paint.Style.FILL);
    }

    public void setLanes(Lane[] lanes) {
        // null is stored as an empty array, so onMeasure and onDraw never see null.
        this.lanes = lanes == null ? new Lane[0] : lanes;
        // The width depends on the lane count, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override protected void onMeasure(int ws, int hs) {
        int n = lanes.length;
        // n slots plus n-1 gaps, e.g. 3 lanes: 3*40+2*6 = 132 design units before Ui.px; an empty
        // strip is 0 wide. The width spec is not consulted.
        int w = n == 0 ? 0 : Ui.px(n * SLOT_W + (n - 1) * SLOT_GAP);
        // Height follows the parent's size unless the spec is unspecified, in which case it falls
        // back to 56 design units.
        int h = MeasureSpec.getMode(hs) == MeasureSpec.UNSPECIFIED ? Ui.px(56) : MeasureSpec.getSize(hs);
        setMeasuredDimension(w, h);
    }

    @Override protected void onDraw(Canvas canvas) {
        float slot = Ui.px(SLOT_W), gap = Ui.px(SLOT_GAP), h = getHeight();
        // Stroke is 9% of the slot width, but at least 2 px.
        arrow.setStrokeWidth(Math.max(2f, slot * 0.09f));
        for (int i = 0; i < lanes.length; i++) {
            Lane lane = lanes[i];
            int color = lane.recommended ? Theme.ACC : Theme.SUB;
            arrow.setColor(color);
            head.setColor(color);
            // Slot centre is i*(slot+gap)+slot/2, so lane 0 is centred at slot/2.
            float cx = i * (slot + gap) + slot / 2f;
            // Only bits 0–5 are drawn; several set bits overlay their arrows in one slot.
            for (int b = 0; b < 6; b++) {
                if ((lane.mask & Lane.bit(b)) != 0) drawDir(canvas, b, cx, h, slot);
            }
        }
    }

    /** 以槽底中点为起点画一个方向：0 直 1 左 2 右 3 掉头 4 左前 5 右前。 */
    private void drawDir(Canvas c, int bit, float cx, float h, float slot) {
        // Points are fractions of view height h and slot width: the shaft starts at 88% of the
        // height, bends at 45% and tops out at 14%.
        float bottom = h * 0.88f, mid = h * 0.45f, top = h * 0.14f, side = slot * 0.34f;
        float ex, ey, ang;
        path.reset();
        path.moveTo(cx, bottom);
        switch (bit) {
            case 1: path.lineTo(cx, mid); ex = cx - side; ey = mid - h * 0.12f;
                path.quadTo(cx, ey, ex, ey); ang = 180; break;
            case 2: path.lineTo(cx, mid); ex = cx + side; ey = mid - h * 0.12f;
                path.quadTo(cx, ey, ex, ey); ang = 0; break;
            case 3: path.lineTo(cx, mid); path.quadTo(cx, top, cx - side * 0.5f, top);
                // U-turn: up the shaft, over the top to the left, and back down to mid height, so
                // the head points down (90).
                ex = cx - side; ey = mid; path.quadTo(ex, top, ex, ey); ang = 90; break;
            case 4: path.lineTo(cx, mid); ex = cx - side; ey = top; path.lineTo(ex, ey); ang = 225; break;
            case 5: path.lineTo(cx, mid); ex = cx + side; ey = top; path.lineTo(ex, ey); ang = 315; break;
            // Bit 0, and any bit not listed above, draws a straight arrow up.
            default: ex = cx; ey = top; path.lineTo(ex, ey); ang = 270; break;
        }
        c.drawPath(path, arrow);
        // 箭头：沿 ang 方向（屏幕坐标，270 朝上）的小三角
        double a = Math.toRadians(ang), s = slot * 0.16f;
        path.reset();
        // Head triangle: the tip lies s ahead of the end point along ang, and the two base corners
        // lie at ±2.2 rad from it, at the same distance s.
        path.moveTo((float) (ex + Math.cos(a) * s), (float) (ey + Math.sin(a) * s));
        path.lineTo((float) (ex + Math.cos(a + 2.2) * s), (float) (ey + Math.sin(a + 2.2) * s));
        path.lineTo((float) (ex + Math.cos(a - 2.2) * s), (float) (ey + Math.sin(a - 2.2) * s));
        path.close();
        c.drawPath(path, head);
    }
}
