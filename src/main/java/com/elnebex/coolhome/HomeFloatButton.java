/*
 * Shows a round home button as an accessibility overlay window that can be dragged, snaps to the
 * nearer side edge, fades after a few idle seconds, and on a tap hides itself and starts
 * HomeActivity. Its size, icon and margins scale with the real display size. The position is kept
 * and saved in screen coordinates and clamped to the display. Because the window can land
 * somewhere other than its layout parameters say, realign measures that gap after each show and
 * converts through screenX/screenY from then on.
 */
package com.elnebex.coolhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elnebex.coolhome.util.Prefs;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

final class HomeFloatButton {

    private static final String TAG = "HomeFloat";
    private static final String KEY_X = "float_btn_x";
    private static final String KEY_Y = "float_btn_y";

    /**
     * Distance in pixels from the down point, measured with hypot, below which a touch still
     * counts as a tap rather than a drag.
     */
    private static final float CLICK_SLOP = 10;
    private static final long IDLE_MS = 3000;
    private static final float IDLE_ALPHA = 0.6f;

    private final Context context;
    private final WindowManager wm;
    private final WindowManager.LayoutParams lp;
    private final View view;
    /**
     * Ratio to a 1500x720 reference, taking the smaller axis ratio and never going below 0.5.
     */
    private final float scale;
    private final int size;
    private final int margin;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable idle;

    /**
     * Gap between where the window really appears and lp.x/lp.y, measured by realign; zero until
     * then, so screen position = lp + offset.
     */
    private int offsetX;
    private int offsetY;
    /**
     * True only between a successful addView and hide; idle, move and realign do nothing while it
     * is false.
     */
    private boolean attached;
    private boolean dragging;
    /**
     * Raw touch point and lp position at ACTION_DOWN; drag moves are applied relative to these.
     */
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;

    HomeFloatButton(Context context) {
        this.context = context;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point real = realSize();
        // Example: 1920x720 gives min(1.0, 1.28) = 1.0, so size 64 and margin 8; 1280x480 gives
        // 0.667, so size max(44, 43) = 44 and margin 5.
        scale = Math.max(0.5f, Math.min(real.y / 720f, real.x / 1500f));
        size = Math.max(44, Math.round(64 * scale));
        margin = Math.max(2, Math.round(8 * scale));

        FrameLayout wrap = new FrameLayout(context);
        GradientDrawable bg = Ui.circle(Color.WHITE);
        bg.setStroke(Math.max(1, Math.round(1.2f * scale)), Theme.HAIR);
        wrap.setBackground(bg);
        ImageView icon = Ui.iconView(context, R.drawable.lu_home, Theme.ACC);
        int is = Math.round(28 * scale);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(is, is, Gravity.CENTER);
        wrap.addView(icon, ip);
        wrap.setContentDescription("回到桌面");
        wrap.setOnTouchListener(this::onTouch);
        view = wrap;

        // 闲置一段时间后半透明
        idle = () -> {
            // Skipped while detached or mid-drag so the button stays fully opaque while it is
            // held.
            if (!attached || dragging) return;
            // Cancelling first stops an earlier fade from running alongside this one.
            view.animate().cancel();
            view.animate().alpha(IDLE_ALPHA).setDuration(350).start();
        };

        // The overlay type is one an accessibility service can add. Not focusable, so keys and
        // input go to the app below.
        lp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setTitle("CoolHome 回桌面");
        // Default spot is the right edge, vertically centred; e.g. 1920x720 with size 64 and
        // margin 8 gives (1848, 328).
        int defX = real.x - size - margin;
        int defY = (real.y - size) / 2;
        String sx = Prefs.get(context, KEY_X, null);
        String sy = Prefs.get(context, KEY_Y, null);
        // Both keys must exist. If only the y value fails to parse, the parsed x is kept and y
        // stays at its default.
        if (sx != null && sy != null) {
            try {
                defX = Integer.parseInt(sx);
                defY = Integer.parseInt(sy);
            } catch (NumberFormatException ignored) {
            }
        }
        lp.x = defX;
        lp.y = defY;
        // Offsets are still zero here, so lp equals screen coordinates; clamping pulls back a
        // position saved on a larger display.
        clamp();
    }

    void show() {
        // Already shown: restore opacity, restart the idle timer and measure the offset again.
        if (attached) {
            view.setAlpha(1f);
            scheduleIdle();
            ui.post(this::realign);
            return;
        }
        try {
            wm.addView(view, lp);
            attached = true;
            view.setAlpha(1f);
            scheduleIdle();
            // Measured once on the next loop pass and again 350 ms later, in case the window's
            // place settles after the first layout.
            ui.post(this::realign);
            ui.postDelayed(this::realign, 350);
        } catch (Throwable t) {
            Log.w(TAG, "添加悬浮按钮失败: " + t);
            try {
                // Undo a partial add; a failure here is ignored because the view may never have
                // been added.
                wm.removeViewImmediate(view);
            } catch (Throwable ignored) {
            }
            attached = false;
        }
    }

    void hide() {
        // Removed even when detached so a pending fade cannot fire later.
        ui.removeCallbacks(idle);
        if (!attached) return;
        try {
            wm.removeViewImmediate(view);
        } catch (Throwable t) {
            Log.w(TAG, "移除悬浮按钮失败: " + t);
        }
        attached = false;
    }

    private void scheduleIdle() {
        ui.removeCallbacks(idle);
        ui.postDelayed(idle, IDLE_MS);
    }

    private boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ui.removeCallbacks(idle);
                view.animate().cancel();
                view.setAlpha(1f);
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                downX = lp.x;
                downY = lp.y;
                dragging = false;
                // Consuming ACTION_DOWN is what lets this listener receive the MOVE and UP events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getRawX() - downRawX;
                float dy = e.getRawY() - downRawY;
                // Once crossed, dragging stays true for the rest of the gesture; e.g. dx 6 and dy
                // 8 give exactly 10, which starts a drag.
                if (!dragging && Math.hypot(dx, dy) >= CLICK_SLOP) {
                    dragging = true;
                }
                if (dragging) {
                    // Position comes from the down position plus the total displacement, not step
                    // by step, so rounding does not build up.
                    lp.x = downX + Math.round(dx);
                    lp.y = downY + Math.round(dy);
                    clamp();
                    move();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    snapToEdge();
                    savePosition();
                    scheduleIdle();
                } else {
                    // Hidden before the launch, so the button is gone as home comes to the front.
                    hide();
                    launchHome();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still snaps and saves, but never launches home.
                if (dragging) {
                    snapToEdge();
                    savePosition();
                }
                dragging = false;
                scheduleIdle();
                return true;
            default:
                return false;
        }
    }

    private void move() {
        if (!attached) return;
        try {
            wm.updateViewLayout(view, lp);
        } catch (Throwable ignored) {
        }
    }

    private void snapToEdge() {
        Point real = realSize();
        // Compares the button centre with the screen middle; on 1920 wide with size 64, x 900
        // gives centre 932 < 960, so x becomes 8, otherwise 1848.
        float center = screenX() + size / 2f;
        setScreenX(center < real.x / 2f ? margin : real.x - size - margin);
        clamp();
        move();
    }

    private int screenX() {
        return lp.x + offsetX;
    }

    private int screenY() {
        return lp.y + offsetY;
    }

    private void setScreenX(int x) {
        lp.x = x - offsetX;
    }

    private void setScreenY(int y) {
        lp.y = y - offsetY;
    }

    /**
     * Keeps the whole button on the display in screen coordinates; max(0, …) keeps a display
     * smaller than the button from giving a negative limit.
     */
    private void clamp() {
        Point real = realSize();
        int maxX = Math.max(0, real.x - size);
        int maxY = Math.max(0, real.y - size);
        setScreenX(Math.max(0, Math.min(maxX, screenX())));
        setScreenY(Math.max(0, Math.min(maxY, screenY())));
    }

    private void realign() {
        if (!attached) return;
        int[] loc = new int[2];
        try {
            view.getLocationOnScreen(loc);
        } catch (Throwable t) {
            return;
        }
        // A (0,0) reading while lp.x is nonzero is treated as not yet laid out and ignored.
        if (loc[0] == 0 && loc[1] == 0 && lp.x != 0) return;
        // Example: lp (1848, 328) but view at (1848, 352) gives offset (0, 24); screen y 328 is
        // kept, so lp.y becomes 304.
        int dx = loc[0] - lp.x;
        int dy = loc[1] - lp.y;
        if (dx == 0 && dy == 0) return;
        // The screen position lp stood for is kept; only its lp form moves by the new offset.
        int x = screenX(), y = screenY();
        offsetX = dx;
        offsetY = dy;
        setScreenX(x);
        setScreenY(y);
        clamp();
        move();
        savePosition();
        Log.i(TAG, "坐标原点偏移 " + dx + "," + dy + " 修正后 lp=" + lp.x + "," + lp.y);
    }

    private void savePosition() {
        // Saved in screen coordinates, which the constructor reads back into lp with zero offset
        // until realign corrects it.
        Prefs.put(context, KEY_X, String.valueOf(screenX()));
        Prefs.put(context, KEY_Y, String.valueOf(screenY()));
    }

    private void launchHome() {
        try {
            context.startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setComponent(new ComponentName(context, HomeActivity.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        } catch (Throwable t) {
            Log.w(TAG, "回桌面失败: " + t);
        }
    }

    private Point realSize() {
        Point p = new Point();
        try {
            wm.getDefaultDisplay().getRealSize(p);
        } catch (Throwable t) {
            // Fallback when the real size cannot be read from the default display.
            p.set(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        }
        return p;
    }
}
