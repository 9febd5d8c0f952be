/*
 * Static helpers for building a scaled Android UI. A shared scale factor, set from the screen
 * size, turns reference-layout units into pixels through px, which the text and pane helpers use.
 * Typefaces come from a bundled variable font that needs initFonts to store an asset manager
 * first; before that, or whenever building fails, system faces are used instead, and each snapped
 * weight is cached after its first build. The other helpers create rounded, gradient, state-list,
 * glass and ambient drawables, clip views to rounded outlines, crop and downscale bitmaps in
 * halving steps, and launch the first launchable package from a list.
 */
package com.elnebex.coolhome.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Holder of static helpers that cannot be instantiated; all state is static and shared by every
 * caller.
 */
public final class Ui {
    private static final String FONT = "fonts/coolhome_sans.ttf";
    /**
     * Cache keyed by snapped weight, so it holds at most five entries; it is never cleared, so a
     * system fallback cached before initFonts stays for that weight.
     */
    private static final HashMap<Integer, Typeface> sFaces = new HashMap<>();
    /**
     * Application-level asset manager stored by initFonts; while null, typeface goes straight to
     * system faces.
     */
    private static AssetManager sAssets;

    /** Scale factor against a 1500x720 reference layout. */
    public static float scale = 1f;

    private Ui() {}

    /**
     * Starts the first package that has a launchable activity: its launch
     * intent, its leanback launch intent, or any MAIN/LAUNCHER activity.
     */
    public static boolean launchApp(Context context, String... packages) {
        // Packages are tried in order, and for each one the regular launch intent, then the
        // leanback one, then the first MAIN/LAUNCHER match. Returns true on the first successful
        // start and false if every package fails or none are given.
        PackageManager pm = context.getPackageManager();
        for (String pkg : packages) {
            // Null or empty entries are skipped, so callers can pass optional candidates.
            if (pkg == null || pkg.isEmpty()) continue;
            Intent intent = pm.getLaunchIntentForPackage(pkg);
            if (intent == null) intent = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (intent == null) {
                try {
                    // Any exception from the query is swallowed and leaves intent null, so the
                    // loop moves on.
                    List<ResolveInfo> list = pm.queryIntentActivities(
                            new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .setPackage(pkg), 0);
                    if (!list.isEmpty()) {
                        // Only the first resolved activity is used; its package and class name
                        // build an explicit intent.
                        ActivityInfo ai = list.get(0).activityInfo;
                        intent = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .setClassName(ai.packageName, ai.name);
                    }
                } catch (Throwable ignored) {
                }
            }
            if (intent != null) {
                // NEW_TASK lets the start succeed when context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failed start falls through to the next package instead of aborting the whole
                // call.
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    public static void setScale(int widthPx, int heightPx) {
        // The smaller ratio keeps the reference layout fitting both dimensions. For example,
        // 1920x1080 gives min(1.5, 1.28) = 1.28. Until this is called, scale stays 1.
        scale = Math.min(heightPx / 720f, widthPx / 1500f);
    }

    public static int px(float v) {
        // At scale 1.28, px(10) = round(12.8) = 13. Small inputs can round to 0.
        return Math.round(v * scale);
    }

    /** Text view sized in layout units, with the bundled font at {@code weight}. */
    public static TextView text(Context context, CharSequence s, float size, int color, int weight) {
        TextView v = new TextView(context);
        v.setText(s);
        // The size is set in raw pixels after px scaling, so the system font-scale setting does
        // not change it.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        v.setPaintFlags(v.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        v.setTypeface(typeface(weight));
        return v;
    }

    public static void initFonts(Context context) {
        sAssets = context.getApplicationContext().getAssets();
    }

    public static Typeface typeface(int weight) {
        // Weights round up to the next bundled step: 450 becomes 500, 601 becomes 700, and
        // anything at or below 300 becomes 300.
        int w; // snap to the bundled weights: 300 / 400 / 500 / 600 / 700
        if (weight <= 300) w = 300;
        else if (weight <= 400) w = 400;
        else if (weight <= 500) w = 500;
        else if (weight <= 600) w = 600;
        else w = 700;
        Typeface cached = sFaces.get(w);
        if (cached != null) return cached;
        Typeface built = null;
        if (sAssets != null) {
            try {
                // Sets both the variable font's 'wght' axis and the declared weight. A throw is
                // swallowed and leaves built null.
                built = new Typeface.Builder(sAssets, FONT)
                        .setFontVariationSettings("'wght' " + w)
                        .setWeight(w)
                        .build();
            } catch (Throwable ignored) {
                // asset missing or variable fonts unsupported -> system fallback
            }
        }
        // Fallback mapping: 300 is light, 400 is the default, 500 and 600 are medium, and 700 is
        // bold.
        if (built == null) {
            // closest system faces
            if (w <= 300) built = Typeface.create("sans-serif-light", Typeface.NORMAL);
            else if (w <= 400) built = Typeface.DEFAULT;
            else if (w <= 600) built = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            else built = Typeface.DEFAULT_BOLD;
        }
        // Fallback faces are cached as well, so later calls for this weight skip the asset
        // attempt.
        sFaces.put(w, built);
        return built;
    }

    /** Rounded pane; a non-zero {@code strokeColor} adds a hairline border. */
    public static GradientDrawable pane(int color, int strokeColor, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(radius));
        // A strokeColor of 0 means no border. The width is at least one pixel, so at scale 0.4,
        // where px(1f) is 0, the border still shows.
        if (strokeColor != 0) g.setStroke(Math.max(1, px(1f)), strokeColor);
        return g;
    }

    public static GradientDrawable circle(int color) {
        GradientDrawable g = new GradientDrawable();
        // The oval fills its bounds, so it is a circle only on square views.
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    public static GradientDrawable roundBg(int color, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // Unlike pane, the radius is used as given, so callers pass pixels.
        g.setCornerRadius(radiusPx);
        return g;
    }

    public static GradientDrawable strokeBg(int color, int strokeColor, float radiusPx, float strokePx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusPx);
        // The width is truncated, so 1.9 becomes 1 and anything below 1 becomes 0.
        g.setStroke((int) strokePx, strokeColor);
        return g;
    }

    /** Vertical gradient top to bottom: {@code top}, {@code mid}, then {@code base}. */
    public static GradientDrawable topSheen(int base, int top, int mid, float radiusPx) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, mid, base});
        g.setCornerRadius(radiusPx);
        return g;
    }

    /** Clips the view to a rounded rectangle. */
    public static void round(View view, float radiusPx) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The outline is rebuilt from the view's current size each time it is requested,
                // so it follows resizes.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
            }
        });
        // Without clipping, the outline would only shape shadows and would not clip the drawn
        // content.
        view.setClipToOutline(true);
    }

    /** Drawable tinted by {@code tintColor}; 0 leaves it untinted. */
    public static Drawable icon(Context context, int resId, int tintColor) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        Drawable d = context.getDrawable(resId).mutate();
        // SRC_IN keeps the icon's alpha and replaces its color, so a fully transparent tint cannot
        // be requested.
        if (tintColor != 0) d.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static ImageView iconView(Context context, int resId, int tintColor) {
        ImageView v = new ImageView(context);
        v.setImageDrawable(icon(context, resId, tintColor));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return v;
    }

    /** Stateful drawable: {@code pressed} while pressed, {@code normal} otherwise. */
    public static StateListDrawable pressable(Drawable normal, Drawable pressed) {
        StateListDrawable s = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty set matches every state,
        // so pressed must be added first.
        s.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // A null normal drawable becomes transparent.
        s.addState(new int[]{}, normal != null ? normal : new ColorDrawable(Color.TRANSPARENT));
        return s;
    }

    /**
     * Center-crops to the target aspect ratio, halves while still at least
     * twice the target size, then scales to the exact size.
     */
    public static Bitmap scaleSmooth(Bitmap src, int w, int h) {
        // Invalid sizes or a null source return src unchanged.
        if (src == null || w <= 0 || h <= 0) return src;
        Bitmap b = src;
        // Hardware bitmaps cannot be read by the software scaling calls, so they are copied to
        // ARGB_8888 first.
        if (b.getConfig() == Bitmap.Config.HARDWARE) b = b.copy(Bitmap.Config.ARGB_8888, false);
        float target = (float) w / h;
        float aspect = (float) b.getWidth() / b.getHeight();
        // Crops only when the ratios differ by more than 0.01. For example, 1920x1080 to 400x400:
        // aspect exceeds target, so cw = 1080 with an x offset of 420, giving 1080x1080.
        if (Math.abs(target - aspect) > 0.01f) {
            int cw = b.getWidth();
            int ch = b.getHeight();
            if (aspect > target) cw = Math.round(ch * target);
            else ch = Math.round(cw / target);
            b = Bitmap.createBitmap(b, (b.getWidth() - cw) / 2, (b.getHeight() - ch) / 2, cw, ch);
        }
        // Continuing the example: 1080 halves to 540 because 540 >= 400, then stops because 270 <
        // 400. Gradual halving avoids one large filtered jump.
        while (b.getWidth() / 2 >= w && b.getHeight() / 2 >= h) {
            b = Bitmap.createScaledBitmap(b, b.getWidth() / 2, b.getHeight() / 2, true);
        }
        // When no crop or scaling was needed, the original bitmap itself is returned.
        if (b.getWidth() != w || b.getHeight() != h) b = Bitmap.createScaledBitmap(b, w, h, true);
        return b;
    }

    /** White top-half highlight drawn into the canvas. */
    public static void drawSheen(Canvas canvas, float pillW, float pillH, float radiusPx) {
        GradientDrawable sheen = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x14FFFFFF, 0x05FFFFFF, 0x00000000});
        sheen.setCornerRadius(radiusPx);
        // Covers only the top 45% of the pill, anchored at the canvas origin; float sizes are
        // truncated.
        sheen.setBounds(0, 0, (int) pillW, (int) (pillH * 0.45f));
        sheen.draw(canvas);
    }

    /**
     * Frosted glass: translucent white fill with a hairline stroke, plus a
     * diagonal white light layer.
     */
    public static Drawable glassBg(float radiusPx) {
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE9FFFFFF, 0xD2FFFFFF});
        fill.setCornerRadius(radiusPx);
        // The stroke grows with the radius: 20 px gives 1 and 60 px gives 3, with a minimum of 1.
        fill.setStroke(Math.max(1, (int) (radiusPx / 20f)), 0x40FFFFFF);
        GradientDrawable light = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0x30FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x16FFFFFF});
        light.setCornerRadius(radiusPx);
        return new LayerDrawable(new Drawable[]{fill, light});
    }

    /** Light background with soft radial color glows. */
    public static Drawable ambientBg() {
        // A single Paint is reused for the base fill and all three glows on every draw.
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                // Dithering reduces banding in the radial gradients.
                p.setDither(true);
            }

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.isEmpty()) return;
                // Clears the shader left by the previous draw's last glow so the base is painted
                // as a solid color.
                p.setShader(null);
                p.setColor(0xFFF3F4F6); // light grey base
                canvas.drawRect(b, p);
                // three soft radial glows
                glow(canvas, b.left + b.width() * 0.06f, b.top + b.height() * 0.08f, b.width() * 0.55f, 0x3027A599);
                // Centers are placed relative to the bounds' corners and radii scale with the
                // width, so glows can extend past the bounds.
                glow(canvas, b.right - b.width() * 0.08f, b.bottom - b.height() * 0.12f, b.width() * 0.52f, 0x26E9AE66);
                glow(canvas, b.right - b.width() * 0.3f, b.top + b.height() * 0.4f, b.width() * 0.42f, 0x1C5B8DEF);
            }

            private void glow(Canvas canvas, float cx, float cy, float r, int color) {
                // The glow fades from its color at the center to transparent at r. CLAMP extends
                // the transparent edge, and the square drawn is exactly the circle's bounding box.
                p.setShader(new RadialGradient(cx, cy, r, color, 0x00000000, Shader.TileMode.CLAMP));
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, p);
            }

            // Alpha and color-filter requests are ignored; drawing always uses the fixed colors
            // above.
            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

}
