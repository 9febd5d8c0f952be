package com.elnebex.coolhome.util;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.HashMap;

/**
 * Neu — neumorphism (soft UI) rendering. Shadows are pre-rendered into cached
 * bitmaps per (kind, size, radius); fills and edges are drawn from paths at the
 * actual size. Provides:
 *   style(v, kind, radiusDp)  — rest-state background drawable
 *   pressable(v, kind, radius) — rest-state drawable; while pressed it
 *                                switches to INSET
 *   unclipOnAttach(v)          — un-clip ancestors so shadows aren't cut
 *                                (scrollers and keepClip groups are left alone)
 */
public final class Neu {

  private Neu() {}

  // ===== Radius ==================================================
  // Corner curve control points in units of the radius. radius = -1 → circle.
  private static final float[][] CORNER = {
    {1.0884932f, 0.0f}, {0.8684069f, 0.0f}, {0.6699343f, 0.065496f},
    {0.36745924f, 0.175561f}, {0.175561f, 0.36745924f},
    {0.065496f, 0.6699343f}, {0.0f, 0.8684069f}, {0.0f, 1.0884932f}, {0.0f, 1.5286648f}
  };
  public static final float CIRCLE = -1f;
  /**
   * Equals the last CORNER entry, so the lineTo endpoints meet where each corner curve starts and
   * ends.
   */
  private static final float SQUIRCLE_RATIO = 1.5286648f;

  public static Path squircle(float l, float t, float r, float b, float radius) {
    Path p = new Path();
    float w = r - l, h = b - t;
    // Any negative radius, not only CIRCLE, gives a plain oval filling the box.
    if (radius < 0) { p.addOval(l, t, r, b, Path.Direction.CW); return p; }
    // Clamp so the straight run between corners never goes negative: each corner spans radius ×
    // 1.5286648 along both edges. E.g. a 100×40 box with radius 20 clamps to 20 / 2 / 1.5286648 ≈
    // 6.54, so each corner spans 10.
    radius = Math.max(0, Math.min(radius, Math.min(w, h) / 2f / SQUIRCLE_RATIO));
    float off = radius * SQUIRCLE_RATIO;
    p.moveTo(l + off, t);
    p.lineTo(r - off, t); corner(p, r, t, -1, 1, radius, true);   // top right
    p.lineTo(r, b - off);  corner(p, r, b, -1, -1, radius, false); // bottom right
    p.lineTo(l + off, b);  corner(p, l, b, 1, -1, radius, true);   // bottom left
    p.lineTo(l, t + off);  corner(p, l, t, 1, 1, radius, false);   // top left
    p.close();
    return p;
  }

  /**
   * Three cubics through nine precomputed points. horizontal swaps the two axes so the curve
   * leaves the incoming edge tangentially. dx and dy (±1) point from the corner back into the
   * shape.
   */
  private static void corner(Path p, float ox, float oy, int dx, int dy, float r, boolean horizontal) {
    float[] px = new float[9], py = new float[9];
    for (int i = 0; i < 9; i++) {
      float tan = CORNER[i][0], chord = CORNER[i][1];
      float x = horizontal ? tan : chord;
      float y = horizontal ? chord : tan;
      px[i] = ox + dx * x * r;
      py[i] = oy + dy * y * r;
    }
    p.cubicTo(px[0], py[0], px[1], py[1], px[2], py[2]);
    p.cubicTo(px[3], py[3], px[4], py[4], px[5], py[5]);
    p.cubicTo(px[6], py[6], px[7], py[7], px[8], py[8]);
  }

  // ===== Elevation kinds =========================================

  public static final int PANEL = 0;
  public static final int RAISED = 1;
  public static final int INSET = 2;
  public static final int ACCENT = 3;
  public static final int FLOAT = 4;
  public static final int PLATE = 5;
  public static final int GLYPH = 6;

  // ink color used for shadows & edges
  private static final int INK = 0x3C4A78;

  /** A soft drop-shadow recipe: an offset + gaussian blur, in dp. */
  private static final class Shadow {
    final float dx;
    final float dy;
    final float blur;
    final int color;
    Shadow(float dx, float dy, float blur, int color) {
      this.dx = dx;
      this.dy = dy;
      this.blur = blur;
      this.color = color;
    }
  }

  /**
   * Builds a new array on every call. Offsets and blur are in dp and converted with Ui.px when
   * rendered.
   */
  private static Shadow[] outerShadows(int kind) {
    switch (kind) {
      case RAISED:
      case GLYPH:   // tighter, lower shadows
        return new Shadow[]{
          new Shadow(3, 5, 10, 0x223C4A78),        // lower-right shadow
          new Shadow(-3, -3, 8, 0xE6FFFFFF),      // upper-left highlight
        };
      case FLOAT:
        return new Shadow[]{
          new Shadow(0, 8, 20, 0x403C4A78),        // wide drop shadow
          new Shadow(0, 1, 3, 0x1A3C4A78),        // contact shadow
        };
      case PANEL:
      case PLATE:
        return new Shadow[]{
          new Shadow(5, 9, 22, 0x1C3C4A78),        // lower-right shadow
          new Shadow(0, 1, 3, 0x0A3C4A78),        // contact shadow
          new Shadow(-5, -5, 16, 0xB3FFFFFF),      // upper-left highlight
        };
      default:  // INSET is handled by inner(); ACCENT has no shadow
        return null;
    }
  }

  private static int[] fillColors(int kind) {
    switch (kind) {
      case RAISED:
      case FLOAT:
        return new int[]{0xFFFFFFFF, 0xFFF3F5FA};
      case INSET:
        return new int[]{0xFFEEF2F8, 0xFFF5F7FB};
      case ACCENT:
        // Read when build() runs. An existing drawable keeps the old accent until a bounds change
        // or setSolidFill forces a rebuild.
        return new int[]{Theme.ACC, Theme.ACC};
      case PLATE:
      case GLYPH:
        return null;  // transparent
      default:
        return new int[]{0xFFFFFFFF, 0xFFF7F9FC};
    }
  }

  private static int[] edgeColors(int kind) {
    switch (kind) {
      case INSET:
        return new int[]{0x1A3C4A78, 0xCCFFFFFF};
      case ACCENT:
      case PLATE:
      case GLYPH:
        return null;
      default:
        return new int[]{0xF2FFFFFF, 0x1F3C4A78};
    }
  }

  // ===== drawables ===============================================

  public static void style(View v, int kind, float radiusDp) {
    v.setBackground(new NeuDrawable(kind, radiusDp));
    unclipOnAttach(v);
  }

  /** Rest-state kind (negative → transparent), pressed state = inset. */
  public static void pressable(View v, int kind, float radiusDp) {
    StateListDrawable sl = new StateListDrawable();
    // The pressed state must be added first: StateListDrawable picks the first matching entry, and
    // the empty state set below matches every state.
    sl.addState(new int[]{android.R.attr.state_pressed},
      new NeuDrawable(Neu.INSET, radiusDp));
    // A negative kind is only transparent at rest; pressing still shows INSET.
    sl.addState(new int[0], kind < 0 ? new ColorDrawable(0)
      : new NeuDrawable(kind, radiusDp));
    v.setBackground(sl);
    unclipOnAttach(v);
  }

  /**
   * One shared listener instance, so the remove-then-add below can de-duplicate it.
   */
  private static final View.OnAttachStateChangeListener UNCLIP =
    new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) { unclip(v); }
      @Override public void onViewDetachedFromWindow(View v) {}
    };
  private static final Object KEEP_CLIP = new Object();

  public static void unclipOnAttach(View v) {
    // Already attached means no attach callback is coming, so unclip now as well.
    if (v.isAttachedToWindow()) unclip(v);
    // Removing first keeps repeated calls from registering the listener twice.
    v.removeOnAttachStateChangeListener(UNCLIP);
    v.addOnAttachStateChangeListener(UNCLIP);
  }

  /** Marks a group so that unclip() stops there and leaves its clipping on. */
  public static void keepClip(ViewGroup v) {
    // Replaces any existing tag; unclip() matches KEEP_CLIP by identity.
    v.setTag(KEEP_CLIP);
    v.setClipChildren(true);
  }

  /**
   * Walks up from the parent, turning off child and padding clipping so shadows drawn past the
   * bounds stay visible.
   */
  private static void unclip(View v) {
    ViewParent p = v.getParent();
    while (p instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) p;
      // Scrollers and groups marked with keepClip() keep their clipping.
      if (g instanceof ScrollView
        || g instanceof HorizontalScrollView
        || g.getTag() == KEEP_CLIP) break;
      g.setClipChildren(false);
      g.setClipToPadding(false);
      // The Stage itself is unclipped before the walk stops.
      if (g instanceof Stage) break;  // stop at the stage root
      p = g.getParent();
    }
  }

  // ===== render cache + the drawable ==============================
  // The shadow bitmap is pre-rendered once per (kind, size, radius) with a
  // BlurMaskFilter. draw() only blits that bitmap plus the fill and edge paths.
  // Built lazily on first paint and cached.

  private static final HashMap<String, Sprite> CACHE = new HashMap<>();

  /** A pre-rendered shadow bitmap plus its layout offset. */
  private static final class Sprite {
    final Bitmap bitmap;
    final float pad;
    Sprite(Bitmap b, float pad) { this.bitmap = b; this.pad = pad; }
  }

  public static void clearCache() {
    synchronized (CACHE) { CACHE.clear(); }
  }

  /** Outer shadow sprite: full recipe with its own shape knocked out, so only
   *  the highlight rim and the blurred shadow ring remain.
   *  The bitmap carries the shadows but not the fill. */
  private static Sprite outer(int kind, int w, int h, float radius) {
    final Shadow[] sh = outerShadows(kind);
    if (sh == null) return null;
    // Width and height are exact pixels, so every distinct size renders and keeps its own bitmap.
    final String key = "o" + kind + "|" + w + "|" + h + "|" + radius;
    // Lookup and insert are separate locked sections. Two threads that miss together both render,
    // and the later put replaces the earlier.
    synchronized (CACHE) {
      Sprite s = CACHE.get(key); if (s != null) return s;
    }
    // pad covers the largest offset plus blur spread (×1.8) of any layer.
    final float UNIT_SCALE = 1f;
    float r = 0f;
    for (Shadow s : sh) {
      r = Math.max(r, Math.max(Math.abs(Ui.px(s.dx)), Math.abs(Ui.px(s.dy)))
        + Ui.px(s.blur) * 1.8f);
    }
    // For PANEL the lower-right layer dominates: max(|px(5)|, |px(9)|) + px(22) × 1.8. Then 2 px
    // of slack is added and the total rounded up.
    final float pad = (float) Math.ceil(r + 2f);
    int bw = (int) Math.ceil((w + pad * 2f) * UNIT_SCALE);
    int bh = (int) Math.ceil((h + pad * 2f) * UNIT_SCALE);
    // createBitmap rejects zero dimensions, so sizes are floored at 1.
    Bitmap bm = Bitmap.createBitmap(Math.max(1, bw), Math.max(1, bh),
      Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bm);

    c.scale(UNIT_SCALE, UNIT_SCALE);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (Shadow s : sh) {
      float dx = Ui.px(s.dx), dy = Ui.px(s.dy);
      // BlurMaskFilter needs a positive radius.
      float blur = Math.max(1f, Ui.px(s.blur));
      p.setColor(s.color);
      p.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
      c.drawPath(squircle(pad + dx, pad + dy, pad + dx + w, pad + dy + h, radius), p);
    }
    p.setMaskFilter(null);
    // Punch out the exact shape; the fill is drawn separately in draw().
    p.setColor(0xFF000000);
    // CLEAR erases whatever it covers, whatever the paint color. The area under the shape becomes
    // transparent, so a translucent or absent fill shows no shadow through it.
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    c.drawPath(squircle(pad, pad, pad + w, pad + h, radius), p);

    Sprite s = new Sprite(bm, pad);
    synchronized (CACHE) { CACHE.put(key, s); }
    return s;
  }

  /** 內陰影 sprite (INSET): shadows are kept inside the shape only. */
  private static Sprite inner(int kind, int w, int h, float radius) {
    final Shadow[] sh = innerShadows(kind);
    if (sh == null) return null;
    final String key = "i" + kind + "|" + w + "|" + h + "|" + radius;
    synchronized (CACHE) {
      Sprite s = CACHE.get(key); if (s != null) return s;
    }
    final float UNIT_SCALE = 1f;
    // The bitmap matches the bounds exactly. Nothing is drawn outside the shape.
    final float pad = 0f;   // 內陰影 filled exactly inside shape
    int bw = (int) Math.ceil(w * UNIT_SCALE);
    int bh = (int) Math.ceil(h * UNIT_SCALE);
    Bitmap bm = Bitmap.createBitmap(Math.max(1, bw), Math.max(1, bh),
      Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bm);

    c.scale(UNIT_SCALE, UNIT_SCALE);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    float m = Math.max(w, h);
    for (Shadow s : sh) {
      float dx = Ui.px(s.dx), dy = Ui.px(s.dy);
      float blur = Math.max(1f, Ui.px(s.blur));
      // donut:large rect + shape, even-odd hole → shadow only just inside edges
      Path donut = new Path();
      donut.setFillType(Path.FillType.EVEN_ODD);
      // The rect extends m past every side, so the blur near the bitmap edges fades from solid
      // ink, not from an edge. The hole is the shape shifted by (dx, dy), leaving ink just inside
      // the opposite edges.
      donut.addRect(-m, -m, w + m, h + m, Path.Direction.CW);
      donut.addPath(squircle(pad + dx, pad + dy, pad + dx + w, pad + dy + h, radius));
      p.setColor(s.color);
      p.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
      c.drawPath(donut, p);
    }
    p.setMaskFilter(null);
    p.setColor(0xFF000000);
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    Path hole = squircle(0, 0, w, h, radius);
    // Erases everything outside the unshifted shape, so the inner shadow never leaks past the
    // outline.
    hole.setFillType(Path.FillType.INVERSE_WINDING);  // everything outside the shape
    c.drawPath(hole, p);

    Sprite s = new Sprite(bm, 0f);
    synchronized (CACHE) { CACHE.put(key, s); }
    return s;
  }

  /** Render kinds:
   *  - NeuDrawable(…)    shaded surfaces per kind (uses fillColors / edgeColors)
   *  - setSolidFill(…)   flat fill with a fixed color
   *  - ColorDrawable(0)  plain transparent (pressable with a negative kind) */
  public static final class NeuDrawable extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmp = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int kind;
    private final float radius;
    private Sprite outerSprite, innerSprite;
    private Path path, edgePath;
    /**
     * -1 marks cached paths, gradients and sprites as stale.
     */
    private int lastW = -1, lastH = -1, fillOverride;
    private boolean useOverride;
    public NeuDrawable(int kind, float radiusDp) {
      this.kind = kind;
      // Radius is converted to px once, here. Any negative dp value becomes CIRCLE.
      this.radius = radiusDp < 0 ? CIRCLE : Ui.px(radiusDp);
      edge.setStyle(Paint.Style.STROKE);
      fill.setDither(true);
      edge.setDither(true);
    }
    /** Fill with a fixed color for this drawable's lifetime (0 → transparent). */
    public void setSolidFill(int color) {
      // Forces a rebuild so the new fill takes effect on the next draw.
      useOverride = true; fillOverride = color; lastW = -1; invalidateSelf();
    }
    /**
     * Reset on every bounds change, including a pure move. Paths and gradients use absolute bounds
     * coordinates, but build() compares only size.
     */
    @Override protected void onBoundsChange(Rect b) { lastW = -1; }
    /**
     * Both are no-ops, so alpha and color filters have no effect on this drawable.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter f) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    public float radiusPx() { return radius; }

    private void build(Rect r) {
      if (r.width() == lastW && r.height() == lastH) return;
      lastW = r.width(); lastH = r.height();
      // Stroke at least 1 px. The edge path is inset by half the stroke so the stroke stays inside
      // the bounds.
      float sw = Math.max(1f, Ui.px(1.2f));
      float inset = sw / 2f;
      path = squircle(r.left, r.top, r.right, r.bottom, radius);
      int[] fc = useOverride
        ? (fillOverride == 0 ? null : new int[]{fillOverride, fillOverride})
        : fillColors(kind);
      if (fc != null) fill.setShader(new LinearGradient(0, r.top, 0, r.bottom,
        fc[0], fc[1], Shader.TileMode.CLAMP));
      // No fill colors → fill is fully transparent and skipped in draw().
      fill.setAlpha(fc == null ? 0 : 255);
      int[] ec = edgeColors(kind);
      if (ec != null) {                         // meaningful edge
        edge.setStrokeWidth(sw);
        // Top color fades out by 42%, nothing shows between 42% and 62%, then the bottom color
        // fades in. Masking with 0xFFFFFF drops only alpha, so each fade keeps its RGB; 0xF2FFFFFF
        // becomes 0x00FFFFFF.
        edge.setShader(new LinearGradient(0, r.top, 0, r.bottom,
          new int[]{ec[0], ec[0] & 0xFFFFFF, ec[1] & 0xFFFFFF, ec[1]},
          new float[]{0f, 0.42f, 0.62f, 1f},
          Shader.TileMode.CLAMP));
      }
      edgePath = ec == null ? null : squircle(
        r.left + inset, r.top + inset, r.right - inset, r.bottom - inset,
        radius < 0 ? radius : Math.max(0, radius - inset));
      // Either sprite may be null: outer for INSET and ACCENT, inner for every kind but INSET.
      outerSprite = outer(kind, lastW, lastH, radius);
      innerSprite = inner(kind, lastW, lastH, radius);
    }

    /**
     * Outer shadow alone, for callers that paint layers in separate passes.
     */
    public void drawShadow(Canvas c) {
      Rect b = getBounds();
      if (b.isEmpty()) return;
      build(b);
      drawSprite(c, outerSprite, b);
    }

    public void drawEdge(Canvas c) {
      Rect b = getBounds();
      if (b.isEmpty()) return;
      build(b);
      if (edgePath != null) c.drawPath(edgePath, edge);
    }

    private void drawSprite(Canvas c, Sprite s, Rect b) {
      if (s == null) return;
      c.save();
      // Shifting by -pad lines the sprite's shape up with the bounds. The shadow then spills up to
      // pad pixels outside, which is why ancestors are unclipped.
      c.translate(b.left - s.pad, b.top - s.pad);
      c.scale(1f, 1f);
      c.drawBitmap(s.bitmap, 0, 0, bmp);
      c.restore();
    }

    /**
     * The order matters: shadow below the fill, the inner shadow over the fill, the edge on top.
     */
    @Override
    public void draw(Canvas c) {
      Rect b = getBounds();
      if (b.isEmpty()) return;
      build(b);
      drawSprite(c, outerSprite, b);
      if (fill.getAlpha() != 0) c.drawPath(path, fill);
      drawSprite(c, innerSprite, b);
      if (edgePath != null) c.drawPath(edgePath, edge);
    }

  }

  /** Recipe for the inner shadow (carved surface: inner shadow + lower highlight). */
  private static Shadow[] innerShadows(int kind) {
    // Only INSET has an inner shadow; every other kind returns null.
    if (kind != INSET) return null;
    return new Shadow[]{
      new Shadow(2.5f, 3.5f, 6, 0x243C4A78),   // inner dark
      new Shadow(-2.5f, -2.5f, 6, 0xE6FFFFFF), // inner highlight
    };
  }

}
