/*
 * Builds a horizontal dock of launch tiles from one of two fixed tables, chosen by the constructor
 * flag. Each table row becomes a column holding a custom-drawn rounded square and a text label.
 * Weighted spacer views spread the columns evenly across the width. Tapping a column calls
 * CarApps.open for that row's target and reports a false result through the Host. The inner Tile
 * view builds its rounded path and fill shader on first draw and rebuilds them only when its width
 * changes.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * A row of app shortcuts. The {@code amap} variant shows Amap in place of
 * Baidu Maps.
 */
public class AppDock extends LinearLayout {

  /** Receives the dock's "app not found" toast. */
  public interface Host {
    /**
     * Called from a tile's click handler when the launch fails, with a message that quotes that
     * tile's label.
     */
    void toast(String message);
  }

  // ── the row ────────────────────────────────────────────────────────────

  /** {label, target, logoRes, top, bottom, glyphRes, glyphText} */
  private static final Object[][] APPS = {
      {"腾讯爱趣听", CarApps.WECARFLOW, R.drawable.logo_wecarflow, 0, 0, 0, null},
      {"百度地图", CarApps.BAIDU, R.drawable.logo_baidu, 0, 0, 0, null},
      {"电话", CarApps.PHONE, 0, 0xFF22B85A, 0xFF22B85A, R.drawable.lu_phone, null},
      {"QQ音乐", CarApps.QQMUSIC, R.drawable.logo_qqmusic, 0, 0, 0, null},
      {"蓝牙", CarApps.BLUETOOTH, 0, 0xFF1F7BF2, 0xFF1F7BF2, R.drawable.lu_bt, null},
      {"CarLink", CarApps.CARLINK, 0, 0xFF6C5CE7, 0xFF6C5CE7, R.drawable.lu_carlink, null},
      {"360", CarApps.AVM, 0, 0xFFFF7A2E, 0xFFFF7A2E, 0, "360°"},
      {"设置", CarApps.SETTINGS, 0, 0xFF7A8499, 0xFF7A8499, R.drawable.lu_settings, null},
      {"回车机", CarApps.STOCK_LAUNCHER, 0, 0xFF16B07C, 0xFF16B07C, R.drawable.lu_launcher, null},
  };

  /** Same row with Amap in the second slot. */
  private static final Object[][] APPS_AMAP = {
      {"腾讯爱趣听", CarApps.WECARFLOW, R.drawable.logo_wecarflow, 0, 0, 0, null},
      {"高德地图", CarApps.AMAP, R.drawable.logo_amap, 0, 0, 0, null},
      {"电话", CarApps.PHONE, 0, 0xFF22B85A, 0xFF22B85A, R.drawable.lu_phone, null},
      {"QQ音乐", CarApps.QQMUSIC, R.drawable.logo_qqmusic, 0, 0, 0, null},
      {"蓝牙", CarApps.BLUETOOTH, 0, 0xFF1F7BF2, 0xFF1F7BF2, R.drawable.lu_bt, null},
      {"CarLink", CarApps.CARLINK, 0, 0xFF6C5CE7, 0xFF6C5CE7, R.drawable.lu_carlink, null},
      {"360", CarApps.AVM, 0, 0xFFFF7A2E, 0xFFFF7A2E, 0, "360°"},
      {"设置", CarApps.SETTINGS, 0, 0xFF7A8499, 0xFF7A8499, R.drawable.lu_settings, null},
      {"回车机", CarApps.STOCK_LAUNCHER, 0, 0xFF16B07C, 0xFF16B07C, R.drawable.lu_launcher, null},
  };

  /**
   * Side length and corner radius, both passed through Ui.px: every tile body is TILE by TILE, and
   * Tile.build uses TILE_R for its corners.
   */
  private static final float TILE = 52f, TILE_R = 13f;

  /**
   * Uses APPS rather than APPS_AMAP.
   */
  public AppDock(Context ctx, Host host) {
    this(ctx, host, false);
  }

  /** @param amap use the row with Amap instead of Baidu Maps. */
  public AppDock(Context ctx, Host host, boolean amap) {
    super(ctx);
    setGravity(Gravity.CENTER_VERTICAL);
    setPadding(Ui.px(20), 0, Ui.px(20), 0);
    setBackground(Ui.pane(0xF5FFFFFF, Theme.LINE, 34));

    // Cells are read by position: 0 label, 1 target, 2 logo resource, 3 and 4 gradient top and
    // bottom colours, 5 glyph resource, 6 glyph text. A resource of 0 means none, and logo rows
    // carry 0 colours because the gradient is only used when there is no logo.
    for (Object[] a : amap ? APPS_AMAP : APPS) {
      // Copied into locals so the click lambda captures this row's values.
      final String label = (String) a[0];
      final CarApps.Target target = (CarApps.Target) a[1];

      LinearLayout tile = new LinearLayout(ctx);
      tile.setOrientation(VERTICAL);
      tile.setGravity(Gravity.CENTER);
      tile.setBackground(Ui.pressable(null, Ui.pane(Theme.CHIP, 0, 22)));
      // These unboxing casts need Integer cells at indices 2 to 5; any other value throws
      // ClassCastException while the dock is being built.
      View body = new Tile(ctx, (int) a[2], (int) a[3], (int) a[4], (int) a[5], (String) a[6]);
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.px(TILE), Ui.px(TILE));
      bp.bottomMargin = Ui.px(6);
      tile.addView(body, bp);
      tile.addView(Ui.text(ctx, label, 17, Theme.SUB, 400),
          new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      tile.setOnClickListener(v -> {
        // The host is told only when CarApps.open returns false.
        if (!CarApps.open(ctx, target)) host.toast("未找到「" + label + "」");
      });

      // A weight-1 spacer on each side of every tile splits the leftover width. With nine tiles
      // there are 18 equal shares, so each inner gap gets two shares and each outer gap gets one.
      addView(new View(ctx), new LayoutParams(0, 1, 1));
      addView(tile, new LayoutParams(Ui.px(150), Ui.px(84)));
      addView(new View(ctx), new LayoutParams(0, 1, 1));
    }
  }

  /** Rounded square: logo art bleeding to the frame, or a gradient with a glyph or text. */
  private static final class Tile extends View {
    /**
     * Set in build: a bitmap shader for logo tiles, otherwise a vertical gradient. The bitmap
     * filter flag smooths sampling of the scaled logo.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap logo;
    private final int top, bottom;
    private final Drawable glyph;
    private final String text;
    private Path path;
    /**
     * -1 can never equal a real width, so the first draw always builds.
     */
    private int builtW = -1;
    private Bitmap sized;   // logo scaled to the tile size

    Tile(Context ctx, int logoRes, int top, int bottom, int glyphRes, String text) {
      super(ctx);
      // Only a BitmapDrawable yields a logo. Any other drawable leaves logo null, so the tile
      // draws the gradient, which is transparent for rows whose colours are 0.
      Drawable d = logoRes == 0 ? null : ctx.getDrawable(logoRes);
      this.logo = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
      this.top = top;
      this.bottom = bottom;
      this.glyph = glyphRes == 0 ? null : Ui.icon(ctx, glyphRes, 0xFFFFFFFF);
      this.text = text;
      base.setColor(0xFFFFFFFF);
      label.setColor(0xFFFFFFFF);
      label.setTextAlign(Paint.Align.CENTER);
      label.setTypeface(Ui.typeface(700));
    }

    private void build(int w, int h) {
      // The cache is keyed on width alone, so a height change at the same width keeps the old path
      // and shader.
      if (w == builtW) return;
      builtW = w;
      float r = Ui.px(TILE_R);
      path = new Path();
      // The rectangle is inset by 0.75 on each side so the antialiased edge stays inside the view.
      // For example, w = 104 gives 0.75 to 103.25.
      path.addRoundRect(0.75f, 0.75f, w - 0.75f, h - 0.75f, r, r, Path.Direction.CW);
      if (logo != null) {
        // The logo is scaled to exactly w by h, so the shader maps it one-to-one onto the path and
        // CLAMP only affects the outermost pixels.
        sized = Ui.scaleSmooth(logo, w, h);
        fill.setShader(new BitmapShader(sized, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
      } else {
        // Runs from the top colour at y = 0 to the bottom colour at y = h; the current rows use
        // equal colours, which gives a flat fill.
        fill.setShader(new LinearGradient(0, 0, 0, h, top, bottom, Shader.TileMode.CLAMP));
      }
    }

    @Override
    protected void onDraw(Canvas c) {
      int w = getWidth(), h = getHeight();
      // Skips drawing until layout assigns a size, so build never runs with a zero dimension.
      if (w <= 0 || h <= 0) return;
      build(w, h);
      if (logo != null) c.drawPath(path, base);   // white backing under the logo
      c.drawPath(path, fill);
      // A glyph takes priority over text; no table row sets both.
      if (glyph != null) {
        int s = Ui.px(28);
        // Centres an s-by-s square. For example, w = h = 104 and s = 56 give bounds from 24 to 80.
        glyph.setBounds((w - s) / 2, (h - s) / 2, (w + s) / 2, (h + s) / 2);
        glyph.draw(c);
      } else if (text != null) {
        label.setTextSize(Ui.px(17));
        Paint.FontMetrics fm = label.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centres the text
        // vertically. For example, ascent -30 and descent 8 put the baseline at h/2 + 11.
        c.drawText(text, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, label);
      }
    }
  }
}
