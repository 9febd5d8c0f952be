/*
 * Places children at fixed frames given in stage units, converting each LP's x, y, w and h to
 * pixels with Ui.px. Every child is measured EXACTLY at its converted size and laid out at its
 * converted position. A band of height H is centred vertically within whatever size the parent
 * grants. Neu's unclip walk stops at a Stage.
 */
package com.elnebex.coolhome.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Fixed-resolution authoring canvas, scaled into device pixels at layout. */
public class Stage extends ViewGroup {

  public static final int H = 720;
  public static float W = 1920f;

  public Stage(Context c) { super(c); }

  public void add(View v, float x, float y, float w, float h) {
    addView(v, new LP(x, y, w, h));
  }

  /** Move/resize a child in stage units. */
  public void setFrame(View v, float x, float y, float w, float h) {
    // setFrame casts to LP, so the child must already carry stage LayoutParams; setLayoutParams
    // then requests a new layout.
    LP p = (LP) v.getLayoutParams();
    p.x = x; p.y = y; p.w = w; p.h = h;
    v.setLayoutParams(p);
  }

  @Override protected void onMeasure(int wSpec, int hSpec) {
    int w = MeasureSpec.getSize(wSpec);
    int h = MeasureSpec.getSize(hSpec);
    // Takes the parent's spec sizes as they are, whatever the mode.
    setMeasuredDimension(w, h);
    for (int i = 0; i < getChildCount(); i++) {
      View ch = getChildAt(i);
      if (ch.getVisibility() == GONE) continue;
      LP p = (LP) ch.getLayoutParams();
      ch.measure(
        MeasureSpec.makeMeasureSpec(Ui.px(p.w), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Ui.px(p.h), MeasureSpec.EXACTLY));
    }
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Center the stage vertically.
    int yOff = (getHeight() - Ui.px(H)) / 2;
    for (int i = 0; i < getChildCount(); i++) {
      View ch = getChildAt(i);
      if (ch.getVisibility() == GONE) continue;
      LP p = (LP) ch.getLayoutParams();
      // Only y gets the centring offset.
      int x = Ui.px(p.x), y = Ui.px(p.y) + yOff;
      ch.layout(x, y, x + ch.getMeasuredWidth(), y + ch.getMeasuredHeight());
    }
  }

  @Override protected boolean checkLayoutParams(LayoutParams p) {
    // Measuring and layout both cast to LP.
    return p instanceof LP;
  }
  @Override protected LayoutParams generateDefaultLayoutParams() {
    return new LP(0, 0, 0, 0);
  }

  public static class LP extends LayoutParams {
    public float x, y, w, h;
    public LP(float x, float y, float w, float h) {
      super(0, 0);
      this.x = x; this.y = y; this.w = w; this.h = h;
    }
  }

  @Override public boolean shouldDelayChildPressedState() { return false; }
}
