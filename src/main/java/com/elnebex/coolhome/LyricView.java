/*
 * Renders time-stamped lyric lines as a vertical list that keeps the line playing at the current
 * position centred, and shows a single placeholder string when there are no lines. setLines,
 * setPosition, setSingle and setAccent store state and invalidate, and onDraw does all layout.
 * onDraw eases the scroll toward the current row and paints the visible rows into an offscreen
 * layer. It enlarges and progressively accent-fills the current row, then masks the layer's top
 * and bottom with DST_IN gradients. Touch drags take over the scroll from position tracking, and a
 * tap reports the tapped line's timestamp through Listener.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elnebex.coolhome.music.LyricCenter;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * 自绘歌词：上下边缘渐隐，当前行按时间进度填充强调色并带缩放过渡，左对齐。
 * 只绘制可见行；拖动时暂停跟随，松手后延时恢复。
 */
public class LyricView extends View {
    public interface Listener { void onLineTap(long lineTimeMillis); }

    private static final float SIZE = 24f;
    private static final float LINE_MULT = 1.45f;
    private static final float LINE_PAD = 16f;
    private static final float CUR_SCALE = 1.24f;
    /**
     * The two span limits bound how long the current line's fill takes, whatever the gap to the
     * next timestamp. RESUME_MS is how long tracking stays off after a drag.
     */
    private static final long CUR_SCALE_MS = 240, MIN_SPAN_MS = 1500, MAX_SPAN_MS = 8000, RESUME_MS = 3000;
    private static final float TOUCH_SLOP = 8f;
    private static final int C_PAST = 0xffa9aeb9, C_NEXT = 0xff9079a3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect clip = new Rect();
    private final PorterDuffXfermode dstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private Shader fadeTop, fadeBottom;
    /**
     * Negative, so the first drawFade always builds the gradients. onSizeChanged resets it because
     * the bottom gradient's coordinates depend on the view height.
     */
    private float fadeSpan = -1f;
    private LyricCenter.Lines lines;
    private String single;
    private int accent = 0xffff6a1a;
    private long position;
    private float scroll, downScroll, lineH;
    /**
     * snap makes the next draw jump straight to the target row instead of easing. follow decides
     * whether onDraw drives scroll from the playback position.
     */
    private boolean snap, follow = true, moved;
    private float downY;
    /**
     * Zero means "show at full scale, no grow animation". It is used for the first current row
     * after setLines.
     */
    private long curChangedAt;
    private int lastCur = -1;
    private Listener listener;
    /**
     * Posted after a drag or cancel, and removed on the next ACTION_DOWN so a new drag is not
     * interrupted.
     */
    private final Runnable resume = () -> { follow = true; invalidate(); };

    public LyricView(Context context) {
        super(context);
        paint.setTypeface(Ui.typeface(500));
        lineH = Ui.px(SIZE) * LINE_MULT + Ui.px(LINE_PAD);
    }

    public void setListener(Listener l) { listener = l; }
    public void setAccent(int color) { if (color != accent) { accent = color; invalidate(); } }

    public void setLines(LyricCenter.Lines value) {
        if (value == lines) return;
        // Arrays are compared by identity, so re-sending the same parsed data keeps the user's
        // scroll and animation state.
        if (value != null && lines != null && value.times == lines.times && value.texts == lines.texts) return;
        lines = value; scroll = 0; snap = true; follow = true; lastCur = -1; curChangedAt = 0;
        invalidate();
    }
    public void setSingle(String text) {
        if (text == null ? single == null : text.equals(single)) return; single = text; invalidate();
    }
    public void setPosition(long p) { if (p != position) { position = p; invalidate(); } }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        lineH = Ui.px(SIZE) * LINE_MULT + Ui.px(LINE_PAD); fadeSpan = -1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = lines == null ? 0 : lines.size();
        if (count == 0) { drawPlaceholder(canvas); return; }
        float width = getWidth();
        float height = getHeight();
        // The y at which row 0 is vertically centred. Row i is then drawn at start + i*lineH -
        // scroll.
        float start = height / 2f - lineH / 2f;
        int cur = indexAt(position);
        if (follow) {
            float target = cur * lineH;
            if (snap) { scroll = target; snap = false; }
            else if (Math.abs(target - scroll) > 0.5f) { scroll += (target - scroll) * 0.24f; postInvalidateOnAnimation(); }
            else scroll = target;
        }
        // Keeps scroll between the first and last row. This also applies to the eased and dragged
        // values.
        scroll = Math.max(0, Math.min((count - 1) * lineH, scroll));

        // 整层 saveLayer，之后用 DST_IN 对图层上下边缘做渐隐
        canvas.saveLayer(0, 0, width, height, null);
        if (cur != lastCur) {
            boolean initial = lastCur == -1; lastCur = cur;
            // Only real line changes start the grow animation, and the first index after a reset
            // appears at full size immediately.
            curChangedAt = initial ? 0 : SystemClock.uptimeMillis();
        }
        float scale = currentScale();
        // The threshold sits just under CUR_SCALE, so frames keep being requested until
        // currentScale returns the full value.
        if (scale < 1.238f) postInvalidateOnAnimation();
        for (int i = 0; i < count; i++) {
            float y = i * lineH + start - scroll;
            // Rows entirely above or below the view are not drawn.
            if (y > height || y + lineH < 0) continue;
            String text = lines.texts[i];
            if (text == null || text.isEmpty()) continue;
            if (i == cur) drawCurrent(canvas, text, y, cur, scale);
            else {
                paint.setShader(null);
                paint.setTypeface(Ui.typeface(500));
                paint.setTextSize(Ui.px(SIZE));
                paint.setColor(i < cur ? C_PAST : C_NEXT);
                // Offsetting by half of ascent plus descent puts the glyphs' vertical middle at
                // the row centre.
                canvas.drawText(text, 0, y + lineH / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }
        drawFade(canvas, width, height);
        canvas.restore();
    }

    private float currentScale() {
        if (curChangedAt == 0) return CUR_SCALE;
        long t = SystemClock.uptimeMillis() - curChangedAt;
        if (t >= CUR_SCALE_MS) return CUR_SCALE; if (t <= 0) return 1f;
        // Quadratic ease-out from 1 to CUR_SCALE. At t = 120ms, k = 0.5 and scale = 1 + 0.24 ×
        // 0.75 = 1.18.
        float k = 1f - t / (float) CUR_SCALE_MS; return 1f + (CUR_SCALE - 1f) * (1f - k * k);
    }

    // 当前行：文字色打底，再按播放进度裁剪填充强调色
    private void drawCurrent(Canvas canvas, String text, float y, int cur, float scale) {
        paint.setShader(null);
        paint.setTypeface(Ui.typeface(700));
        // fitSize leaves the paint at the returned size, so the baseline and measureText below use
        // the shrunken size.
        float size = fitSize(text, getWidth(), Ui.px(SIZE) * scale); paint.setTextSize(size);
        float baseline = y + lineH / 2f - (paint.ascent() + paint.descent()) / 2f;
        // Forces full alpha onto the theme text colour so the base layer is opaque under the
        // accent fill.
        paint.setColor(Theme.TEXT & 0xffffff | 0xff000000);
        canvas.drawText(text, 0, baseline, paint);
        float prog = progress(cur); if (prog <= 0) return;
        float w = paint.measureText(text);
        // The clip width is the measured text width times the progress. The 2px vertical padding
        // keeps antialiased glyph edges from being cut.
        clip.set(0, (int)(baseline + paint.ascent() - 2), Math.round(w * prog), (int)(baseline + paint.descent() + 2));
        canvas.save(); canvas.clipRect(clip);
        paint.setColor(accent); canvas.drawText(text, 0, baseline, paint);
        canvas.restore();
    }

    // 用 DST_IN 线性渐变让图层上下边缘渐隐
    private void drawFade(Canvas canvas, float width, float height) {
        // The fade band is at least 18 units converted by Ui.px, or 14% of the height, whichever
        // is larger.
        float span = Math.max(Ui.px(18f), height * 0.14f);
        if (span != fadeSpan) {
            fadeSpan = span;
            fadeTop = new LinearGradient(0, 0, 0, span, 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);
            fadeBottom = new LinearGradient(0, height - span, 0, height, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        }
        // DST_IN multiplies the layer's alpha by the gradient's alpha, so already drawn text turns
        // transparent toward the edges.
        paint.setXfermode(dstIn);
        paint.setShader(fadeTop); canvas.drawRect(0, 0, width, span, paint);
        paint.setShader(fadeBottom); canvas.drawRect(0, height - span, width, height, paint);
        paint.setShader(null); paint.setXfermode(null);
    }

    private void drawPlaceholder(Canvas canvas) {
        String msg = single == null || single.isEmpty() ? "暂无歌词" : single;
        paint.setTypeface(Ui.typeface(400)); paint.setColor(0x7a56657f); paint.setTextSize(Ui.px(20f));
        canvas.drawText(msg, 0, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // With no lines the view takes no touches, so placeholder mode never changes the scroll.
        if (lines == null || lines.size() == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from stealing the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                removeCallbacks(resume); follow = false; downY = event.getY(); downScroll = scroll; moved = false; return true;
            case MotionEvent.ACTION_MOVE:
                { float dy = event.getY() - downY;
                if (Math.abs(dy) > Ui.px(TOUCH_SLOP)) moved = true;
                // The inner Math.max stops the upper bound going negative, and scroll moves
                // opposite to the finger relative to the down point.
                if (moved) { scroll = Math.max(0, Math.min(Math.max(0, (lines.size() - 1) * lineH), downScroll - dy)); invalidate(); } return true; }
            case MotionEvent.ACTION_UP:
                // A tap without movement reports the timestamp of the row under the finger and
                // restores tracking at once. A drag waits RESUME_MS.
                if (!moved) { int index = indexAtY(event.getY()); if (index >= 0 && listener != null) listener.onLineTap(lines.times[index]); follow = true; }
                else postDelayed(resume, RESUME_MS);
                invalidate(); return true;
            case MotionEvent.ACTION_CANCEL: postDelayed(resume, RESUME_MS); return true;
        }
        return false;
    }

    private int indexAtY(float y) {
        int count = lines.size(); float start = getHeight() / 2f - lineH / 2f;
        // Inverts the row layout formula and rounds to the nearest row. Taps above or below the
        // list clamp to the first or last line.
        return Math.max(0, Math.min(count - 1, Math.round((y - start + scroll - lineH / 2f) / lineH)));
    }
    private int indexAt(long t) {
        // Binary search for the last time at or before t + 200ms, so lines become current slightly
        // early. It returns 0 when t precedes the first time, and it relies on the times being
        // ascending.
        long[] times = lines.times; int lo = 0, hi = times.length - 1, result = 0; long key = t + 200;
        while (lo <= hi) { int mid = (lo + hi) >>> 1; if (times[mid] <= key) { result = mid; lo = mid + 1; } else hi = mid - 1; }
        return result;
    }
    private float progress(int index) {
        // The final line has no successor, so it uses a nominal 4000ms gap.
        long start = lines.times[index]; long next = index + 1 < lines.times.length ? lines.times[index + 1] : start + 4000;
        // For example, a 500ms gap fills over 1500ms and a 20s gap fills over 8000ms.
        long span = Math.max(MIN_SPAN_MS, Math.min(MAX_SPAN_MS, next - start));
        return Math.max(0, Math.min(1, (position - start) / (float) span));
    }

    private float fitSize(String text, float maxW, float max) {
        paint.setTextSize(max);
        float min = max * 0.62f;
        while (max > min && paint.measureText(text) > maxW) { max -= Ui.px(1f); paint.setTextSize(max); } return max;
    }
}
