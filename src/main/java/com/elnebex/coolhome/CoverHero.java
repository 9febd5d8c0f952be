/*
 * Renders a music cover card and its playback state. setCover hands trimming (removing flat dark
 * or light borders), blurring and scaling to one background thread, then publishes the bitmaps on
 * the main thread only if the cover has not changed meanwhile. onSizeChanged chooses between a
 * tall full-bleed layout and a wide one with the art on the left. It also sets the art side artPx,
 * moves the text rows and rescales the kept trimmed image. onDraw rebuilds cached paths from the
 * view size and artPx, then paints either the full-bleed art with dark scrims, or the blurred
 * backdrop, white wash, edge, shadow and art.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * 主区封面卡：模糊色温托底 + 玻璃描边 + 左侧封面与落影，右侧来源与播放状态。
 * 窄屏（竖屏）时封面铺满整块、上下暗化抬字。
 */
public class CoverHero extends FrameLayout {

    /**
     * Passed through Ui.px before use, so this is in the same units as the other sizes given to
     * Ui.px.
     */
    private static final float RADIUS = 26f;
    private static final float ART_X = 16f;   // 封面左距
    private static final float ART_R = 22f;   // 封面圆角

    /** 后台线程：裁边、模糊、缩放封面，主线程发布 */
    private static final Handler sBg;

    static {
        // One thread is shared by every instance, started once at class load and never quit, so
        // jobs from all cards run one after another in post order.
        HandlerThread t = new HandlerThread("CoolCoverBlur");
        t.start();
        sBg = new Handler(t.getLooper());
    }

    /**
     * Results are posted back through this handler, so source, art, trimmedSrc and blurred are
     * only ever assigned on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint washPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * Size the paths were last built for; -1 forces buildPaths to rebuild even when the view size
     * is unchanged, which onSizeChanged needs after artPx changes.
     */
    private int pathW = -1, pathH = -1;

    /** 封面落影 */
    private final Neu.NeuDrawable artShadow = new Neu.NeuDrawable(4, ART_R);
    /**
     * Side of the square art in pixels, read by background jobs when they start; this value is
     * only a default until onSizeChanged sets the real one.
     */
    private int artPx;

    private final Drawable placeholder;
    private Bitmap source;       // 原始封面
    private Bitmap blurred;      // 背景：模糊的色温
    private Bitmap trimmedSrc;  // 去边后的原图（换尺寸时重缩放用）
    private Bitmap art;          // 封面：等比缩到目标像素、按位置裁切画
    /**
     * 0x99 is the default used until the first cover's brightness is known.
     */
    private int washAlpha = 0x99; // 托底白纱的不透明度：随封面亮度调整
    private final Paint scrim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean tall;

    public CoverHero(Context c) { this(c, false); }

    /**
     * @param bare 仅展示：去掉彩辉底/边框，只留封面与元信息
     */
    public CoverHero(Context c, boolean bare) {
        super(c);
        this.bare = bare;
        setWillNotDraw(false);
        artPx = Ui.px(180);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(Math.max(1f, Ui.px(1.2f)));
        edgePaint.setDither(true);   // 彩辉低 alpha 渐变抖动防频带
        washPaint.setDither(true);
        scrim.setDither(true);
        placeholder = Ui.icon(c, R.drawable.lu_music, 0x8cffffff);

        // 左上（封面右侧）：来源图标 + 名称
        srcRow = new LinearLayout(c);
        srcRow.setGravity(Gravity.CENTER_VERTICAL);
        srcIcon = new ImageView(c);
        srcIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);   // 源图标：完整显示不裁切
        Ui.round(srcIcon, Ui.px(8));                           // 圆角
        srcRow.addView(srcIcon, new LinearLayout.LayoutParams(Ui.px(28), Ui.px(28)){{rightMargin = Ui.px(10);}});
        // 名称：单行、尾部省略
        srcName = Ui.text(c, "", 17, Theme.TEXT, 600);
        srcName.setSingleLine(true);
        srcName.setEllipsize(TextUtils.TruncateAt.END);
        srcRow.addView(srcName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = Ui.px(218); lp.topMargin = Ui.px(24);
        addView(srcRow, lp);

        // 左下（封面右侧）：状态胶囊（状态点 + 文字）
        LinearLayout pill = new LinearLayout(c);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(Ui.px(14), Ui.px(8), Ui.px(16), Ui.px(8));
        pill.setBackground(Ui.pane(0x8cffffff, 0xb3ffffff, 18));
        dot = new View(c);
        pill.addView(dot, new LinearLayout.LayoutParams(Ui.px(8), Ui.px(8)){{ rightMargin = Ui.px(8); }});
        state = Ui.text(c, "未在播放", 15, Theme.TEXT, 400);
        pill.addView(state, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        lp2.leftMargin = Ui.px(218); lp2.bottomMargin = Ui.px(22);
        addView(pill, lp2);
        pillRow = pill;

        // Starts with the busy colour, which wins over the playing flag.
        setPlaying(false, true);
    }

    /** 状态点颜色：busy 优先，其次播放中 / 未播放 */
    public void setPlaying(boolean playing, boolean busy) {
        dot.setBackground(Ui.circle(busy ? Theme.SUB : (playing ? Theme.OK : Theme.WARN)));
    }

    /** 换封面（null = 清空）。后台裁边、算模糊色温、缩到封面尺寸，主线程发布。 */
    public void setCover(final Bitmap src) {
        // Compared by identity, so passing the same Bitmap object again does nothing even if its
        // pixels changed.
        if (src == source) return;
        source = src;
        trimmedSrc = null;   // 旧封面的去边图不再属于 source，换尺寸时不拿它重缩放
        // Null clears every derived bitmap at once, so onDraw falls back to gradients and the
        // placeholder.
        if (src == null) { blurred = null; art = null; trimmedSrc = null; invalidate(); return; }
        sBg.post(() -> {
            // One-slot array through which blur returns the average brightness from the background
            // job.
            int[] out = new int[1];
            Bitmap t = trim(src);                    // 去黑/白边
            Bitmap b = blur(t, out);                 // 背景：模糊色温（40 列宽）
            // The size is read when the job runs. A resize before publishing finds no trimmed
            // image to rescale, so this art keeps that size and cropShader fits it to the frame.
            final int size = artPx;
            final Bitmap a = Ui.scaleSmooth(t, size, size);   // 封面：缩到封面尺寸
            main.post(() -> {
                // Drops a stale result: if setCover(A) then setCover(B) run before A's job
                // publishes, A's art is discarded here.
                if (this.source != src) return;
                art = a; trimmedSrc = t; blurred = b;
                // 亮封面白纱浅、暗封面白纱深：目标亮度约 0.80，钳在 32-82% 之间
                float l = out[0] / 255f;
                float h = Math.max(0.05f, 1f - l);
                washAlpha = Math.round(255f * Math.max(0.32f, Math.min(0.82f, (0.80f - l) / h)));
                invalidate();
            });
        });
    }

    /** 去掉上下左右的纯黑/白边。整段均匀 + 深/浅 = 边框或留白，裁掉；含饱和色罕见故不误伤 */
    private static Bitmap trim(Bitmap src) {
        try {
            // getPixels cannot read HARDWARE bitmaps, so those are copied to ARGB_8888 first.
            Bitmap b = src.getConfig() == Bitmap.Config.HARDWARE ? src.copy(Bitmap.Config.ARGB_8888, false) : src;
            int w = b.getWidth(), h = b.getHeight();
            // Images under 16 px on either side are returned unchanged.
            if (w < 16 || h < 16) return src;
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            // Each side can shed at most a quarter of that dimension (mx, my), so a flat image can
            // never be cut to nothing.
            int l = 0, r = w, t = 0, btm = h, mx = w / 4, my = h / 4;
            // Left columns are compared with their own top pixel and right columns with their
            // bottom pixel. Top and bottom rows are then tested only across the kept columns [l,
            // r).
            for (; l < mx && uniform(px, w, l, false, 0, h, px[l]); l++) {}
            for (; (w - r) < mx && uniform(px, w, r - 1, false, 0, h, px[(h - 1) * w + r - 1]); r--) {}
            for (; t < my && uniform(px, w, t, true, l, r, px[t * w + l]); t++) {}
            for (; (h - btm) < my && uniform(px, w, btm - 1, true, l, r, px[(btm - 1) * w + l]); btm--) {}
            // When nothing is trimmed, the caller gets the very object it passed in, not the ARGB
            // copy.
            if (l == 0 && t == 0 && r == w && btm == h) return src;
            return Bitmap.createBitmap(b, l, t, r - l, btm - t);
        } catch (Throwable e) { return src; }
    }

    /** 一行/列是否「均匀的深或浅底」（这种才允许裁：含饱和色难免误伤、一概不裁）；允许 3% 偏差如 JPEG 边缘 */
    private static boolean uniform(int[] px, int w, int i, boolean row, int a, int b, int ref) {
        // Tolerance is 3% of the span, at least 1: a 500-pixel column may hold 15 outlying pixels
        // and still count as uniform.
        int tol = Math.max(1, (b - a) * 3 / 100);
        int rr = (ref >> 16) & 0xff, rg = (ref >> 8) & 0xff, rb = ref & 0xff;
        // The reference must be near black (every channel ≤12) or near white (every channel ≥244).
        // Alpha is ignored.
        boolean dark = rr <= 12 && rg <= 12 && rb <= 12, light = rr >= 244 && rg >= 244 && rb >= 244;
        if (!(dark || light)) return false;
        int bad = 0;
        for (int j = a; j < b; j++) {
            int c = row ? px[i * w + j] : px[j * w + i];
            // A pixel counts as an outlier when any channel differs from the reference by more
            // than 22.
            if (Math.abs(((c >> 16) & 0xff) - rr) > 22 || Math.abs(((c >> 8) & 0xff) - rg) > 22
                    || Math.abs((c & 0xff) - rb) > 22) { if (++bad > tol) return false; }
        }
        return true;
    }

    /**
     * 背景模糊：缩到 40 列宽 × 三轮盒模糊，同时求平均亮度写入 lumOut[0]；失败时亮度记 200、返回 null。
     */
    private static Bitmap blur(Bitmap src, int[] lumOut) {
        try {
            Bitmap b = src.getConfig() == Bitmap.Config.HARDWARE ? src.copy(Bitmap.Config.ARGB_8888, false) : src;
            // Height keeps the aspect ratio with a floor of 8: 400×300 gives 40×30, while 1000×100
            // would give 4 and becomes 40×8.
            int W = 40, H = Math.max(8, Math.round(W * b.getHeight() / (float) Math.max(1, b.getWidth())));
            Bitmap small = Bitmap.createScaledBitmap(b, W, H, true);
            int n = W * H;
            int[] px = new int[n], tmp = new int[n];
            small.getPixels(px, 0, W, 0, 0, W, H);
            // Three horizontal-then-vertical passes of a 7-tap box approximate a Gaussian. Each
            // pass reads from one array and writes to the other, so the result ends back in px.
            for (int pass = 0; pass < 3; pass++) {
                box(px, tmp, W, H, 3, true);
                box(tmp, px, W, H, 3, false);
            }
            long lum = 0;
            // Integer luma with weights 0.299, 0.587 and 0.114, averaged over all pixels, giving a
            // value in 0–255.
            for (int i = 0; i < n; i++) lum += (Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000;
            lumOut[0] = (int) (lum / n);   // 平均亮度：调用侧据此定白纱深浅
            return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) { lumOut[0] = 200; return null; }
    }

    /** 盒模糊单遍（半径 r，沿横/纵），src → dst */
    private static void box(int[] src, int[] dst, int w, int h, int r, boolean horiz) {
        int outer = horiz ? w : h, inner = horiz ? h : w;
        for (int i = 0; i < inner; i++) for (int j = 0; j < outer; j++) {
            int sr = 0, sg = 0, sb = 0, cnt = 0;
            for (int k = -r; k <= r; k++) {
                // Out-of-range taps are clamped to the edge pixel, so cnt is always 2r+1 and edges
                // are not darkened.
                int jj = Math.max(0, Math.min(outer - 1, j + k));
                int cc = horiz ? src[i * w + jj] : src[jj * w + i];
                sr += (cc >> 16) & 0xff; sg += (cc >> 8) & 0xff; sb += cc & 0xff; cnt++;
            }
            // Alpha is forced opaque, so the blurred backdrop has no transparency.
            int c = 0xff000000 | ((sr / cnt) << 16) | ((sg / cnt) << 8) | (sb / cnt);
            if (horiz) dst[i * w + j] = c; else dst[j * w + i] = c;
        }
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Tall means height exceeds 60% of width: 1000×600 stays wide, 1000×601 is tall.
        tall = h > w * 0.6f;   // 窄屏（竖屏）：封面全幅铺底
        // Tall art covers the larger side. Wide art is 45% of the width, capped at the height
        // minus 32 and at least 120, in Ui.px units. For example, when Ui.px(n)=n, a 1000×400 view
        // gives min(368, 450)=368.
        int ap = tall ? Math.max(w, h) : Math.max(Ui.px(120), Math.min(h - Ui.px(32), Math.round(w * 0.45f)));
        // An unchanged art size after the first layout skips the margin updates and the rescale
        // below.
        if (ap == artPx && ow > 0) return;
        // buildPaths caches on the view size alone, so it must be told that artPx moved.
        artPx = ap; pathW = -1;   // → buildPaths 重算路径
        // 文字位置：横屏封面在左、字在右；竖屏字压封面上
        int tx = tall ? Ui.px(20) : Ui.px(ART_X) + ap + Ui.px(22);
        ((LayoutParams) srcRow.getLayoutParams()).leftMargin = tx;
        ((LayoutParams) pillRow.getLayoutParams()).leftMargin = tx;
        ((LayoutParams) srcRow.getLayoutParams()).topMargin = tall ? Ui.px(18) : (h - ap) / 2 + Ui.px(8);
        ((LayoutParams) pillRow.getLayoutParams()).bottomMargin = tall ? Ui.px(18) : (h - ap) / 2 + Ui.px(6);
        // In tall mode the name sits over the art, so it turns white with a soft shadow.
        srcName.setTextColor(tall ? 0xffffffff : Theme.TEXT);
        srcName.setShadowLayer(tall ? Ui.px(4) : 0, 0, 0, 0x66000000);
        // Posted so the new margins take effect in a layout pass after the current one.
        post(() -> { srcRow.requestLayout(); pillRow.requestLayout(); });
        // 封面重缩到新尺寸
        Bitmap t = trimmedSrc; final Bitmap src = source;
        // Rescaled on the background thread from the trimmed image. The result is kept only if
        // both the cover and the target size still match.
        if (t != null) sBg.post(() -> {
            Bitmap a = Ui.scaleSmooth(t, ap, ap);
            main.post(() -> { if (source == src && artPx == ap) { art = a; invalidate(); } });
        });
    }

    public final TextView srcName, state;
    public final ImageView srcIcon;
    private final View dot;
    private final LinearLayout srcRow, pillRow;

    private void buildPaths(int w, int h) {
        if (w == pathW && h == pathH) return;
        pathW = w; pathH = h;
        heroPath = Neu.squircle(0, 0, w, h, Ui.px(RADIUS));
        // Art sits ART_X from the left and is centred vertically; the shadow bounds copy this box
        // and onDraw reads them back as the art rectangle.
        float ax = Ui.px(ART_X), ay = (h - artPx) / 2f;
        artPath = Neu.squircle(ax, ay, ax + artPx, ay + artPx, Ui.px(ART_R));
        // 封面落影与封面同框
        artShadow.setBounds(Math.round(ax), Math.round(ay), Math.round(ax + artPx), Math.round(ay + artPx));
        // 玻璃边框：沿表面竖走的不对称渐变（顶明尾暗），贴圆角描边
        float ew = edgePaint.getStrokeWidth() / 2f;
        // The gradient runs the full height: bright white at the top, clear by the middle, and a
        // faint blue-grey at the bottom.
        edgePaint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{ 0xccffffff, 0x00ffffff, 0x143c4a78 },
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        // Inset by half the stroke so the line stays inside the view, with the radius reduced by
        // the same amount so the curve stays concentric.
        edgePath = Neu.squircle(ew, ew, w - ew, h - ew, Math.max(0f, Ui.px(RADIUS) - ew));
    }

    private Path heroPath, artPath, edgePath;
    private final boolean bare;

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Also keeps buildPaths from caching a zero size.
        if (w <= 0 || h <= 0) return;
        buildPaths(w, h);

        if (tall) {   // 窄屏：封面铺满 + 上下暗化（抬字）
            // Without art, a fixed warm gradient fills the card.
            if (art != null) artPaint.setShader(cropShader(art, 0, 0, w, h));
            else artPaint.setShader(new LinearGradient(0, 0, w, h, new int[]{0xffff7a59, 0xffc8315a, 0xff52287a}, null, Shader.TileMode.CLAMP));
            c.drawPath(heroPath, artPaint);
            // Scrims are clipped to the rounded card: 90 px of darkening at the top (alpha 0x59)
            // and at the bottom (0x4d), helping the text stand out.
            c.save(); c.clipPath(heroPath);
            scrim.setShader(new LinearGradient(0, 0, 0, Ui.px(90), 0x59000000, 0x00000000, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, Ui.px(90), scrim);
            scrim.setShader(new LinearGradient(0, h - Ui.px(90), 0, h, 0x00000000, 0x4d000000, Shader.TileMode.CLAMP));
            c.drawRect(0, h - Ui.px(90), w, h, scrim);
            c.restore();
            if (art == null) { int s = Ui.px(96); placeholder.setBounds(w/2-s/2, h/2-s/2, w/2+s/2, h/2+s/2); placeholder.draw(c); }
            c.drawPath(edgePath, edgePaint);
            // Tall mode returns before the bare check, so the edge is still drawn for bare cards.
            return;
        }

        if (!bare) {
            // 「彩辉」：托底（模糊色温 + 白纱）+ 描边
            if (blurred != null) {
                bgPaint.setShader(cropShader(blurred, 0, 0, w, h));
                c.drawPath(heroPath, bgPaint);
                // 白纱浓淡随封面亮度而定
                washPaint.setShader(null);
                // washAlpha becomes the alpha byte over pure white.
                washPaint.setColor((washAlpha << 24) | 0xffffff);
                c.drawPath(heroPath, washPaint);
            } else {
                // 无封面：浅色渐变托底
                washPaint.setShader(new LinearGradient(0, 0, w, h, new int[]{0xfffbe7df, 0xfff1e3f3, 0xffe4e6f8}, null,
                        Shader.TileMode.CLAMP));
                c.drawPath(heroPath, washPaint);
            }
            c.drawPath(edgePath, edgePaint);
        }

        // 封面落影（裁在主区内），再画封面
        c.save(); c.clipPath(heroPath); artShadow.drawShadow(c); c.restore();
        // Relies on buildPaths having set the shadow bounds earlier in this call.
        Rect artRect = artShadow.getBounds();
        if (art != null) artPaint.setShader(cropShader(art, artRect.left, artRect.top, artRect.width(), artRect.height()));
        else artPaint.setShader(new LinearGradient(artRect.left, artRect.top, artRect.right, artRect.bottom,
                new int[]{0xffff7a59, 0xffc8315a, 0xff52287a}, null, Shader.TileMode.CLAMP));
        c.drawPath(artPath, artPaint);
        if (art == null) {
            int s = Ui.px(64);
            placeholder.setBounds(artRect.centerX() - s/2, artRect.centerY() - s/2, artRect.centerX() + s/2, artRect.centerY() + s/2);
            placeholder.draw(c);
        }
    }

    /** 等比放大 + 居中裁切到目标矩形(l,t,w,h) */
    private Shader cropShader(Bitmap bmp, float l, float t, float w, float h) {
        BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger scale fills the target and crops the excess. Example: a 40×30 bitmap in a
        // 300×300 box scales by 10 to 400×300 and is shifted left by 50.
        float s = Math.max(w / bmp.getWidth(), h / bmp.getHeight());
        matrix.reset();
        matrix.setScale(s, s);
        matrix.postTranslate(l + (w - bmp.getWidth() * s) / 2f, t + (h - bmp.getHeight() * s) / 2f);
        sh.setLocalMatrix(matrix);
        return sh;
    }
}
