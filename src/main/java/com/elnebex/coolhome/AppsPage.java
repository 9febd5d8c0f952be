/*
 * Shows the installed launchable apps as a grid of tiles inside a closable panel that fills its
 * size and scrolls when the tiles overflow. reload() increments a generation counter and, on a
 * shared background thread, scans launcher activities, sorts them by Chinese collation and puts a
 * pseudo-entry with a null package first. It posts that list to the main thread for render(), then
 * decodes icons one by one and pushes each into its tile if the generation is still current.
 * render() scores column counts from 4 to 8 against the available area to pick the grid shape. A
 * layout listener re-renders the last list whenever the measured size changes.
 */
package com.elnebex.coolhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** 应用列表页：网格铺满，自动取最适宜列数，挤爆时滚动；后台线程扫描应用、加载图标。 */
public class AppsPage extends FrameLayout {

    /**
     * Package of the stock launcher: it is excluded from the scanned list and is opened directly
     * by the pseudo-entry at the head of the grid.
     */
    private static final String STOCK_LAUNCHER = "jallatec.launcher3";
    // 系统没暴露给第三方桌面的放行白名单（如系统文件浏览）。
    private static final String[][] EXTRA_APPS = {
            {"com.android.documentsui", "com.android.documentsui.LauncherActivity"},
    };
    private static final int GRID_TOP = 0; // 网格区顶部留白

    /**
     * One background thread is shared by all instances, started once at class load and never quit,
     * so scans and icon decoding queued on it run one after another.
     */
    private static final HandlerThread BG = new HandlerThread("CoolApps");
    static { BG.start(); }
    private static final Handler sBg = new Handler(BG.getLooper());

    /**
     * One grid item; a null pkg marks the pseudo-entry that opens the stock launcher. The
     * background thread writes icon and reads view, while the main thread sets view in tile(),
     * hence the volatile fields.
     */
    private static final class Entry {
        String label, pkg, cls; ResolveInfo info;
        int iconRes; // AppIcons 打包的精简图标资源；0=无，回退系统图标
        volatile ImageView view;
        volatile Drawable icon;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScrollView scroll;
    private final LinearLayout grid;
    /**
     * The last list given to render(), reused when the size changes; it stays null until the first
     * scan result lands.
     */
    private List<Entry> current;
    private int laidW = -1, laidH = -1; // 上次实际布局尺寸，用于变化判定
    /**
     * Each reload() increments this, and posted work compares its captured value with it so
     * results from a superseded scan are dropped.
     */
    private int loadGen;

    public AppsPage(Context context, Runnable onClose) {
        super(context);
        Neu.style(this, Neu.PANEL, 34f);
        setPadding(Ui.px(40), Ui.px(32), Ui.px(40), Ui.px(32));
        setClipToPadding(false);
        setClickable(true); // 拦截点击，不穿透到下层

        // 右上角关闭键：外层为点击区，内层为圆形按钮
        FrameLayout close = new FrameLayout(context);
        close.setContentDescription("关闭");
        close.setOnClickListener(v -> onClose.run());
        FrameLayout ball = new FrameLayout(context);
        ball.setBackground(Ui.pressable(Ui.circle(Theme.CHIP), Ui.circle(Theme.HAIR)));
        ball.addView(Ui.iconView(context, R.drawable.lu_close, Theme.TEXT), new FrameLayout.LayoutParams(Ui.px(28), Ui.px(28), Gravity.CENTER));
        close.addView(ball, new FrameLayout.LayoutParams(Ui.px(56), Ui.px(56), Gravity.CENTER));
        // The negative margins push the 68 px touch target out past the panel padding toward the
        // corner, while the 56 px ball stays centred inside it.
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(Ui.px(68), Ui.px(68), Gravity.TOP | Gravity.RIGHT);
        cl.topMargin = -Ui.px(10);
        cl.rightMargin = -Ui.px(18);
        addView(close, cl);

        // 网格区
        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        // fillViewport stretches the grid to the full viewport height when it is shorter than the
        // viewport.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.TOP | Gravity.LEFT);
        scroll.addView(grid, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sp.topMargin = Ui.px(GRID_TOP);
        addView(scroll, sp);

        // 关闭键盖在铺满的网格之上
        close.bringToFront();

        // 确切尺寸就绪/变化才重排
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = r - l, h = b - t;
            // Zero sizes and repeats of the same size are skipped, so the grid is rebuilt only on
            // the first real layout and on real size changes, not on the relayout that render()
            // itself causes.
            if (w > 0 && h > 0 && (w != laidW || h != laidH)) {
                laidW = w; laidH = h;
                List<Entry> cur = current;
                // The rebuild is posted rather than run directly, so children are not replaced in
                // the middle of a layout pass.
                if (cur != null) main.post(() -> render(cur));
            }
        });
    }

    public void reload() {
        final int gen = ++loadGen;
        final Context app = getContext().getApplicationContext();
        // The list is rendered before any icon loads, so tiles appear at once with empty images
        // and each icon fills in as it is decoded.
        sBg.post(() -> {
            List<Entry> list = scan(app);
            // If reload() was called again in the meantime, gen no longer matches and this stale
            // list is ignored.
            main.post(() -> { if (gen == loadGen) render(list); });
            for (Entry e : list) {
                // The pseudo-entry gets its glyph in tile() instead.
                if (e.pkg == null) continue;
                // 优先用自带的精简图标资源；没有才回退系统图标。
                Drawable d = bundled(app, e.iconRes);
                if (d == null) d = loadIcon(app, e.info, e.pkg, e.cls);
                if (d == null) continue;
                // The icon is also stored on the entry, so a tile built later by a re-render picks
                // it up directly; the post covers a tile that is already on screen.
                e.icon = d;
                final Drawable shown = d;
                main.post(() -> { if (gen == loadGen && e.view != null) e.view.setImageDrawable(shown); });
            }
        });
    }

    /**
     * 加载自带的精简图标资源，按不小于 128 像素下采样解码。
     * 四角不透明且偏暗的直角图在此裁成圆角；白色线稿图着 Theme.SUB 色。
     */
    private static Drawable bundled(Context c, int res) {
        if (res == 0) return null;
        try {
            Resources r = c.getResources();
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // The first pass reads only the dimensions.
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(r, res, bo);
            int s = 1;
            while (bo.outWidth / (s * 2) >= 128 && bo.outHeight / (s * 2) >= 128) s *= 2;
            bo.inJustDecodeBounds = false;
            bo.inSampleSize = s;
            Bitmap bm = BitmapFactory.decodeResource(r, res, bo);
            if (bm == null) return null;
            if (hasDarkCorners(bm)) {
                Bitmap rounded = roundCorners(bm);
                if (rounded != null) bm = rounded;
            }
            Drawable d = new BitmapDrawable(r, bm);
            // SRC_IN keeps the icon's alpha but replaces its colour, so the line art is drawn in
            // the theme colour.
            if (isWhiteArtwork(bm)) d.setColorFilter(new PorterDuffColorFilter(Theme.SUB, PorterDuff.Mode.SRC_IN));
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 图标是否"白色线稿"：不透明像素里几乎没有彩色，整体偏白。
     * 多色图标（微信/支付宝等）会带彩色像素，不会被误着色。
     */
    private static boolean isWhiteArtwork(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        if (w <= 0 || h <= 0) return false;
        // Steps are chosen so that roughly 96 samples per axis are taken whatever the size. For
        // example, a width of 300 gives a step of 3 and 100 samples per row.
        int step = Math.max(1, w / 96), stepY = Math.max(1, h / 96);
        int total = 0, opaque = 0, colored = 0, nonWhite = 0, darkDetail = 0, lum = 0;
        for (int y = 0; y < h; y += stepY) for (int x = 0; x < w; x += step) {
            total++;
            int c = bm.getPixel(x, y);
            // Samples with alpha below 80 count only toward total.
            if ((c >>> 24 & 0xFF) < 80) continue;
            opaque++;
            int r = c >>> 16 & 0xFF, g = c >>> 8 & 0xFF, b = c & 0xFF;
            // A spread of more than 25 between the highest and lowest channel marks a sample as
            // coloured.
            if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 25) colored++;
            int l = (r + g + b) / 3;
            lum += l;
            if (l < 235) nonWhite++;
            if (l < 120) darkDetail++;
        }
        if (opaque == 0) return false;
        // 有明显彩色 → 多色图标，不着色
        if (colored > opaque * 3 / 100) return false;
        // 几乎全白，或不透明部分很少 → 视为白色线稿
        if (nonWhite <= opaque * 20 / 100 || opaque <= total * 5 / 100) return true;
        // 否则须少深色细节、整体偏亮且覆盖面积不大
        if (darkDetail > opaque * 10 / 100) return false;
        // This needs an average luminance of at least 170 and opaque samples covering at most 30%
        // of all samples.
        return lum / opaque >= 170 && opaque <= total * 30 / 100;
    }

    /** 四角是否不透明且偏暗。 */
    private static boolean hasDarkCorners(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        // Each corner patch is a square with a side of min(w, h)/24, so images whose shorter side
        // is under 48 px are never rounded.
        int p = Math.min(w, h) / 24;
        if (p < 2) return false;
        int[][] corners = {{0, 0}, {w - p, 0}, {0, h - p}, {w - p, h - p}};
        for (int[] c : corners) {
            long a = 0, l = 0; int n = 0;
            for (int y = c[1]; y < c[1] + p; y++) for (int x = c[0]; x < c[0] + p; x++) {
                int px = bm.getPixel(x, y);
                a += px >>> 24 & 0xFF;
                l += ((px >> 16 & 0xFF) + (px >> 8 & 0xFF) + (px & 0xFF)) / 3;
                n++;
            }
            // A corner fails if its average alpha is below 200 or its average luminance is 80 or
            // more, and any failing corner cancels the rounding.
            if (a / n < 200 || l / n >= 80) return false;
        }
        return true;
    }

    /** 四角抠透明裁圆角，供自带的直角图标用。 */
    private static Bitmap roundCorners(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        try {
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            Path p = new Path();
            // The radius is 18% of the shorter side, e.g. 27 px for a 150 px icon.
            float r = Math.min(w, h) * 0.18f;
            p.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
            // Everything outside the rounded rectangle stays transparent in the new ARGB_8888
            // bitmap.
            cv.clipPath(p);
            cv.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries the resolved activity's icon, then the explicit component's icon, then the application
     * icon. Each exception is swallowed so the next source is tried, and null comes back only when
     * all three fail or are skipped.
     */
    private static Drawable loadIcon(Context c, ResolveInfo ri, String pkg, String cls) {
        PackageManager pm = c.getPackageManager();
        try { if (ri != null) return ri.loadIcon(pm); } catch (Throwable ignored) {}
        try { if (cls != null) return pm.getActivityIcon(new ComponentName(pkg, cls)); } catch (Throwable ignored) {}
        try { return pm.getApplicationIcon(pkg); } catch (Throwable ignored) {}
        return null;
    }

    private static List<Entry> scan(Context c) {
        PackageManager pm = c.getPackageManager();
        // Every MAIN/LAUNCHER activity is returned, so a package with several launcher activities
        // yields several entries.
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(q, 0);
        List<Entry> out = new ArrayList<>();
        for (ResolveInfo ri : infos) {
            String pkg = ri.activityInfo.packageName;
            // This app itself and the stock launcher are left out.
            if (pkg.equals(c.getPackageName()) || pkg.equals(STOCK_LAUNCHER)) continue;
            Entry e = new Entry();
            CharSequence n = ri.loadLabel(pm);
            e.label = n == null ? pkg : n.toString();
            e.pkg = pkg; e.cls = ri.activityInfo.name; e.info = ri;
            e.iconRes = AppIcons.resFor(pkg); // 命中则显示自带精简图标，否则回退系统图标
            out.add(e);
        }
        // 补回系统没暴露给第三方的白名单应用。
        for (String[] ea : EXTRA_APPS) addExtra(pm, out, ea[0], ea[1]);
        // Sorting runs after the extras are added, so they land in label order, and the
        // pseudo-entry is inserted only afterwards so it stays first.
        final Collator col = Collator.getInstance(Locale.CHINA);
        Collections.sort(out, (a, b) -> col.compare(a.label, b.label));
        // 「回车机」项放在开头。
        Entry dash = new Entry(); dash.label = "回车机";
        // The pseudo-entry has only a label; its null pkg is what reload(), tile() and the click
        // handler test for.
        out.add(0, dash);
        return out;
    }

    /** 把白名单应用补进列表（系统没暴露给第三方启动器时靠这里补，如系统文件浏览）。 */
    private static void addExtra(PackageManager pm, List<Entry> out, String pkg, String cls) {
        // Duplicates are matched by package, not class, so any scanned activity of the package
        // makes the extra redundant.
        for (Entry e : out) if (pkg.equals(e.pkg)) return; // 已在列表
        final String label;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0); // 装了就显示，没装自动跳过
            CharSequence n = pm.getApplicationLabel(ai);
            label = n == null ? null : n.toString();
            if (cls != null) {
                // This is called only for its exception: if the activity class does not exist,
                // NameNotFoundException skips the extra.
                pm.getActivityInfo(new ComponentName(pkg, cls), 0);
            } else {
                // Without a class, the package's launch intent supplies one; no intent or no
                // component means nothing is added.
                Intent i = pm.getLaunchIntentForPackage(pkg);
                if (i == null || i.getComponent() == null) return;
                cls = i.getComponent().getClassName();
            }
        } catch (PackageManager.NameNotFoundException ex) {
            return;
        }
        // Extras carry no ResolveInfo, so loadIcon() starts from the component icon.
        Entry e = new Entry();
        e.label = TextUtils.isEmpty(label) ? pkg : label;
        e.pkg = pkg; e.cls = cls;
        e.iconRes = AppIcons.resFor(pkg); // 命中则优先用自带图标
        out.add(e);
    }

    /** 按可用宽高自动定列数与图标大小，铺满；挤爆时滚动。 */
    private void render(List<Entry> list) {
        // The list is saved before the size checks, so the layout listener can render it once a
        // real size arrives.
        current = list;
        grid.removeAllViews();
        int avW = scroll.getWidth(), avH = scroll.getHeight();
        if (avW <= 0 || avH <= 0) { // ScrollView 还没量到：用壳尺寸减内边距兜底
            avW = laidW - getPaddingLeft() - getPaddingRight();
            avH = laidH - getPaddingTop() - getPaddingBottom() - Ui.px(GRID_TOP);
        }
        // An empty list or a still-unknown size leaves the grid empty until the next size change.
        if (avW <= 0 || avH <= 0 || list.isEmpty()) return;
        int N = list.size();
        final int gap = Ui.px(18), iconMax = Ui.px(88);
        int bestCols = 4; double bestScore = Double.MAX_VALUE;
        // With fewer than 4 items the loop never runs and 4 columns are used, leaving one partly
        // filled row.
        for (int cols = 4; cols <= 8 && cols <= N; cols++) { // 靠评分在格子比例/大小/铺满间平衡
            // For example, 20 items at 5 columns give 4 rows; with avW 1000 and an 18 px gap, each
            // cell is (1000-72)/5 = 185 wide.
            int rows = (N + cols - 1) / cols;
            int cw = (avW - gap * (cols - 1)) / cols;
            // Cell height is each row's share of the height, capped at 90% of the cell width and
            // floored at 56 px; once the floor wins, the rows can overflow and scroll.
            int ch = Math.max(Ui.px(56), Math.min((avH - gap * (rows - 1)) / rows, Math.round(cw * 0.9f)));
            int totalH = rows * ch + gap * (rows - 1);
            // The score adds twice the distance of the width-to-height ratio from 1.35, up to 6
            // for cells shorter than 88 px, and either the overflow fraction plus a flat 10 or six
            // times the unused height fraction. The lowest score wins, and ties keep the fewer
            // columns.
            double score = Math.abs((double) cw / ch - 1.35) * 2.0;            // 偏离理想宽高比
            if (ch < iconMax) score += (double) (iconMax - ch) / iconMax * 6;  // 格子过矮
            score += totalH > avH ? (double) (totalH - avH) / avH + 10 : (double) (avH - totalH) / avH * 6; // 铺满
            if (score < bestScore) { bestScore = score; bestCols = cols; }
        }
        int cols = bestCols, rows = (N + cols - 1) / cols;
        int cellW = (avW - gap * (cols - 1)) / cols;
        // The loop's formula is repeated for the chosen columns; it sets the row height, and
        // tile() scales the icon from it.
        int iconSize = Math.max(Ui.px(56), Math.min((avH - gap * (rows - 1)) / rows, Math.round(cellW * 0.9f)));
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, iconSize);
            if (r > 0) rp.topMargin = gap;
            grid.addView(row, rp);
            for (int cidx = 0; cidx < cols; cidx++) {
                // The last row may be only partly filled.
                int idx = r * cols + cidx; if (idx >= N) break;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(cellW, iconSize);
                if (cidx > 0) cp.leftMargin = gap;
                row.addView(tile(list.get(idx), iconSize), cp);
            }
        }
    }

    private View tile(final Entry e, int iconSize) {
        final Context c = getContext();
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackground(Ui.pressable(null, Ui.pane(Theme.CHIP, 0, 26f)));
        // 图标随单元格按比例缩放，限在 48–88 之间。
        iconSize = Math.max(Ui.px(48), Math.min(Ui.px(88), Math.round(iconSize * 0.48f)));
        ImageView iv = new ImageView(c); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ivLp;
        if (e.pkg == null) { // 「回车机」项：点击进原厂桌面
            // The pseudo-entry's glyph is drawn at 68% of the icon size.
            ivLp = new LinearLayout.LayoutParams(Math.round(iconSize * 0.68f), Math.round(iconSize * 0.68f));
            iv.setImageDrawable(Ui.icon(c, R.drawable.lu_launcher, Theme.ACC));
        } else {
            ivLp = new LinearLayout.LayoutParams(iconSize, iconSize);
            if (e.icon != null) iv.setImageDrawable(e.icon);
            // The view is remembered so an icon arriving later from the background lands here; a
            // re-render replaces it with the new tile's view.
            e.view = iv;
        }
        ivLp.bottomMargin = Ui.px(10);
        box.addView(iv, ivLp);
        TextView tv = Ui.text(c, e.label, 22, Theme.TEXT, 400);
        tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END); tv.setGravity(Gravity.CENTER);
        tv.setPadding(Ui.px(4), 0, Ui.px(4), 0);
        box.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        box.setOnClickListener(v -> {
            // 「回车机」：直接拉起原厂桌面；其他应用按启动类拉起。
            Intent li = e.pkg == null
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .setComponent(new ComponentName(STOCK_LAUNCHER, "jallatec.launcher3.Launcher"))
                    : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(e.pkg, e.cls);
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (e.pkg == null) HomeGuardService.allowStock(); // 放行原厂桌面，守卫不拉回
            try { c.startActivity(li); }
            // 普通应用启动失败时静默
            catch (Throwable t) { if (e.pkg == null) Toast.makeText(c, "未找到原厂桌面", Toast.LENGTH_SHORT).show(); }
        });
        return box;
    }
}
