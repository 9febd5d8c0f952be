/*
 * Full-screen lyric overlay that shows the current track's cover, title, artist, favourite state,
 * a progress bar, synced lyrics and a transport row. It only displays state; button taps and lyric
 * seeks go out through `Host`, except the progress bar, which seeks through `MediaState.I`'s
 * controller itself. `show()` binds `MediaState.I`, fades the view in and starts a 50 ms tick that
 * feeds estimated position and `LyricCenter` lines into the lyrics and the bar. `hide()` stops
 * that tick and fades out. `bind()` derives the accent and background tint from the track palette
 * through `TrackTheme`, and the lyrics and the loop icon reuse that accent.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.music.LyricCenter;
import com.elnebex.coolhome.music.MediaState;
import com.elnebex.coolhome.music.TrackTheme;
import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * 全屏歌词页。
 * <p>
 * 配色随当前曲目的调色板变化。
 */
public class LyricPage extends FrameLayout {
    /**
     * Receives user actions. The constructor wires `onTransport` with 0 for previous, 1 for
     * play/pause and 2 for next.
     */
    public interface Host {
        void onClose();

        void onTransport(int action);

        void onLoop();

        void onFav();

        void onList();

        void onSeek(long positionMs);
    }

    private Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final long TICK_MS = 50;
    /**
     * Makes `show()` and `hide()` idempotent and stops a `tick` that runs after `hide()`.
     */
    private boolean showing;

    private final ImageView cover;
    private final TextView title;
    private final TextView artist;
    private final ImageView heart;
    private final Bar bar;
    private final LyricView lyrics;
    private final ImageView playIcon;
    private final ImageView loopIcon;
    private final GradientBackground bg;

    /**
     * The last bitmap shown, compared by identity so the same cover is not scaled again.
     */
    private Bitmap coverArt;
    /**
     * The loop state is kept so `bind()` can recolour the loop icon when the accent changes.
     */
    private int loopRes = R.drawable.lu_repeat;
    private boolean loopOn;
    private int accent = 0xFFFF6A1A;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!showing) return;
            MediaState m = MediaState.I;
            long p = m.estimatePosition();
            lyrics.setLines(LyricCenter.lines());
            lyrics.setPosition(p);
            lyrics.setSingle(LyricCenter.sentence(p));
            // Seeking needs a controller, a positive duration and the `ACTION_SEEK_TO` bit in the
            // reported actions.
            boolean seekable = m.controller != null && m.duration > 0
                    && (m.actions & PlaybackState.ACTION_SEEK_TO) != 0;
            bar.setSeekable(seekable);
            // While the user drags, the bar keeps the finger position instead of playback
            // progress.
            if (!bar.dragging) {
                // For example, a position of 30000 with a duration of 120000 gives 0.25. An
                // estimate past the end clamps to 1, and a zero duration gives 0.
                bar.setFraction(m.duration > 0 ? Math.min(1f, p / (float) m.duration) : 0f);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public LyricPage(Context c) {
        super(c);
        // Hidden until `show()` runs.
        setVisibility(GONE);

        bg = new GradientBackground(c);
        addView(bg, new LayoutParams(-1, -1));

        FrameLayout handle = new FrameLayout(c);
        View pill = new View(c);
        pill.setBackground(Ui.pane(0x331B2233, 0, 2));
        handle.addView(pill, new LayoutParams(Ui.px(36), Ui.px(4), Gravity.CENTER));
        // The handle, cover and title all close the page through `Host.onClose`.
        handle.setOnClickListener(v -> close());
        addView(handle, lp(0, 4, 0, 0, 96, 26, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        cover = new ImageView(c);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.pane(0x143C508C, 0, 14));
        Ui.round(cover, Ui.px(14));
        cover.setOnClickListener(v -> close());
        addView(cover, lp(24, 28, 0, 0, 64, 64, Gravity.TOP | Gravity.LEFT));

        title = Ui.text(c, "未在播放", 22, Theme.TEXT, 700);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setOnClickListener(v -> close());
        addView(title, lp(98, 30, 60, 0, -1, 30, Gravity.TOP));

        heart = addRoundIcon(R.drawable.lu_heart, Theme.TEXT,
                lp(0, 34, 16, 0, 40, 40, Gravity.TOP | Gravity.RIGHT),
                v -> {
                    if (host != null) host.onFav();
                });

        artist = Ui.text(c, "", 16, 0xFF3B4157, 400);
        artist.setSingleLine();
        artist.setEllipsize(TextUtils.TruncateAt.END);
        addView(artist, lp(98, 62, 60, 0, -1, 22, Gravity.TOP));

        bar = new Bar(c);
        addView(bar, lp(24, 106, 24, 0, -1, 18, Gravity.TOP));

        lyrics = new LyricView(c);
        lyrics.setListener(pos -> {
            if (host != null) host.onSeek(pos);
        });
        // A bottom margin of 112 clears the transport row (92 tall plus 16 bottom margin), leaving
        // a gap of 4. A top of 126 sits below the bar at 106 plus 18.
        addView(lyrics, lp(20, 126, 20, 112, -1, -1, Gravity.TOP));

        LinearLayout transport = new LinearLayout(c);
        transport.setGravity(Gravity.CENTER_VERTICAL);
        Neu.style(transport, 2, 30);
        loopIcon = slot(transport, R.drawable.lu_repeat, 30, 64, v -> {
            if (host != null) host.onLoop();
        });
        slot(transport, R.drawable.lu_prev, 30, 64, v -> {
            if (host != null) host.onTransport(0);
        });
        playIcon = slot(transport, R.drawable.lu_pause, 34, 70, true, v -> {
            if (host != null) host.onTransport(1);
        });
        slot(transport, R.drawable.lu_next, 30, 64, v -> {
            if (host != null) host.onTransport(2);
        });
        slot(transport, R.drawable.ic_queue, 30, 64, v -> {
            if (host != null) host.onList();
        });
        addView(transport, lp(16, 0, 16, 16, -1, 92, Gravity.BOTTOM));
    }

    /**
     * A negative width or height means `MATCH_PARENT`; all other sizes and every margin go through
     * `Ui.px`.
     */
    private static LayoutParams lp(float left, float top, float right, float bottom,
                                   float w, float h, int g) {
        LayoutParams p = new LayoutParams(w < 0 ? LayoutParams.MATCH_PARENT : Ui.px(w),
                h < 0 ? LayoutParams.MATCH_PARENT : Ui.px(h), g);
        p.leftMargin = Ui.px(left);
        p.topMargin = Ui.px(top);
        p.rightMargin = Ui.px(right);
        p.bottomMargin = Ui.px(bottom);
        return p;
    }

    private ImageView addRoundIcon(int res, int color, LayoutParams lp, OnClickListener l) {
        FrameLayout btn = new FrameLayout(getContext());
        btn.setBackground(Ui.pressable(null, Ui.circle(Theme.CHIP)));
        btn.setOnClickListener(l);
        ImageView icon = Ui.iconView(getContext(), res, color);
        btn.addView(icon, new LayoutParams(Ui.px(22), Ui.px(22), Gravity.CENTER));
        addView(btn, lp);
        return icon;
    }

    /**
     * Each wrapper gets width 0 and weight 1, so the five buttons share the row equally. The play
     * variant gets its own background pair. The returned icon view lets callers swap the image
     * later.
     */
    private ImageView slot(LinearLayout row, int res, float icon, float size, boolean play,
                           OnClickListener l) {
        FrameLayout wrap = new FrameLayout(getContext());
        FrameLayout btn = new FrameLayout(getContext());
        btn.setBackground(Ui.pressable(play ? Ui.circle(0xFFFFFFFF) : null,
                Ui.circle(play ? Theme.TILE : Theme.CHIP)));
        btn.setOnClickListener(l);
        ImageView iv = Ui.iconView(getContext(), res, Theme.TEXT);
        btn.addView(iv, new LayoutParams(Ui.px(icon), Ui.px(icon), Gravity.CENTER));
        wrap.addView(btn, new LayoutParams(Ui.px(size), Ui.px(size), Gravity.CENTER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
        row.addView(wrap, lp);
        return iv;
    }

    private ImageView slot(LinearLayout row, int res, float icon, float size, OnClickListener l) {
        return slot(row, res, icon, size, false, l);
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * An empty title shows the placeholder. Text is set only when it differs, which avoids
     * redundant updates on every bind.
     */
    public void bind(MediaState m) {
        String name = m.title.isEmpty() ? "未在播放" : m.title;
        if (!name.contentEquals(title.getText())) title.setText(name);
        String who = m.artist;
        if (!who.contentEquals(artist.getText())) artist.setText(who);
        accent = TrackTheme.accent(m.palette);
        lyrics.setAccent(accent);
        bg.setTint(TrackTheme.bg(m.palette));
        // Repainted on every bind so the stored loop state picks up the new accent.
        loopIcon.setImageDrawable(Ui.icon(getContext(), loopRes, loopOn ? accent : Theme.TEXT));
        showCover(m.cover);
    }

    private void showCover(Bitmap bmp) {
        // The same bitmap instance skips rescaling; null clears the cover.
        if (bmp == coverArt) return;
        coverArt = bmp;
        int s = Ui.px(64);
        cover.setImageBitmap(bmp == null ? null : Ui.scaleSmooth(bmp, s, s));
    }

    public void setPlaying(boolean playing) {
        playIcon.setImageDrawable(Ui.icon(getContext(), playing ? R.drawable.lu_pause : R.drawable.lu_play, Theme.TEXT));
    }

    public void setLoop(int res, boolean on) {
        loopRes = res;
        loopOn = on;
        loopIcon.setImageDrawable(Ui.icon(getContext(), res, on ? accent : Theme.TEXT));
    }

    public void setFav(boolean on) {
        heart.setImageDrawable(Ui.icon(getContext(), on ? R.drawable.lu_heart_on : R.drawable.lu_heart,
                on ? Theme.RED : Theme.TEXT));
    }

    private void close() {
        if (host != null) host.onClose();
    }

    /**
     * Binding happens before the view becomes visible, so the first frame already shows current
     * data. The view then slides up 24 while fading in.
     */
    public void show() {
        if (showing) return;
        showing = true;
        bind(MediaState.I);
        setAlpha(0f);
        setTranslationY(Ui.px(24));
        setVisibility(VISIBLE);
        animate().alpha(1f).translationY(0).setDuration(320).start();
        handler.post(tick);
    }

    public void hide() {
        if (!showing) return;
        showing = false;
        handler.removeCallbacks(tick);
        // Visibility turns `GONE` only after the fade finishes, so the exit animation stays
        // visible.
        animate().alpha(0f).translationY(Ui.px(24)).setDuration(240)
                .withEndAction(() -> setVisibility(GONE)).start();
    }

    /**
     * The gradient runs from the two fixed `TrackTheme` colours to the track tint, with stops at
     * 0, 0.45 and 1. The shader is built lazily in `onDraw` and discarded whenever the tint or the
     * size changes.
     */
    private static final class GradientBackground extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Shader shader;
        private int tint = 0xFFC9D6F2;

        GradientBackground(Context c) {
            super(c);
        }

        void setTint(int value) {
            if (value == tint) return;
            tint = value;
            shader = null;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            shader = null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (shader == null) {
                // Clamping to at least 1 keeps the gradient non-degenerate before layout gives a
                // real height.
                float h = Math.max(1f, getHeight());
                shader = new LinearGradient(0, 0, 0, h,
                        new int[]{TrackTheme.BG_TOP, TrackTheme.BG_MID, tint},
                        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            }
            p.setShader(shader);
            float r = Ui.px(34);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, p);
            p.setShader(null);
        }
    }

    private static final class Bar extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fraction;
        private boolean seekable;
        /**
         * Package-visible so the page's `tick` can avoid overwriting the bar during a drag.
         */
        boolean dragging;

        Bar(Context c) {
            super(c);
        }

        void setFraction(float value) {
            // Changes under 0.0005 skip redrawing. On a 240000 ms track each 50 ms tick adds about
            // 0.00021, so a redraw happens about every third tick.
            if (Math.abs(value - fraction) < 0.0005f) return;
            fraction = value;
            invalidate();
        }

        void setSeekable(boolean value) {
            seekable = value;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float th = Ui.px(5);
            float y = h / 2f;
            p.setShader(null);
            p.setColor(0x1F1B2233);
            canvas.drawRoundRect(0, y - th / 2, w, y + th / 2, th / 2, th / 2, p);
            p.setColor(0xFF9AA1AD);
            // The filled part spans `fraction` of the width, drawn over the full-width track.
            canvas.drawRoundRect(0, y - th / 2, w * fraction, y + th / 2, th / 2, th / 2, p);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Returning false when not seekable lets touches pass through to the parent.
            if (!seekable) return false;
            // The touch x is clamped to 0..1 of the width. For example, x = 150 on a 600-wide bar
            // gives 0.25.
            float f = Math.max(0f, Math.min(1f, e.getX() / Math.max(1f, getWidth())));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    // Stops the parent from stealing the gesture mid-drag.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    // 按下后与拖动一样更新进度
                case MotionEvent.ACTION_MOVE:
                    fraction = f;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    MediaState m = MediaState.I;
                    // Seeks to `duration * f`, so 0.25 of 200000 ms becomes 50000. The controller
                    // and duration are rechecked because they may have changed during the drag.
                    if (m.controller != null && m.duration > 0) {
                        m.controller.getTransportControls().seekTo((long) (m.duration * f));
                    }
                    return true;
                // Cancelling ends the drag without seeking. The dragged fraction stays until the
                // next tick overwrites it.
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    return true;
                default:
                    return false;
            }
        }
    }
}
