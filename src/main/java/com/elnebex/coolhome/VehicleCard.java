/*
 * Builds and refreshes a card of car status: range, a fuel ring, four tyre readouts around a
 * top-down car drawing, a row of four metrics and three status chips. All child views are made
 * once in the constructor and placed at fixed offsets from the top-left through add. On attach the
 * card starts the VehicleData singleton and registers as its listener, and on detach it
 * unregisters. Each onVehicleData call reads every key again and rewrites every view, so a key
 * that has vanished goes back to "--" in grey. Non-demo values older than STALE_SLOW_MS are shown
 * grey instead of in the normal text colour.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.util.Fmt;
import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;
import com.elnebex.coolhome.vehicle.VehicleData;
import com.elnebex.coolhome.vehicle.VehicleData.Val;

/**
 * 车辆状态模块。
 *
 * 灌值：VehicleData.Listener。所有传感器是可选的。
 */
public class VehicleCard extends FrameLayout implements VehicleData.Listener {

    /**
     * Fifteen minutes, or 900,000 ms; stale() compares a value's age against this.
     */
    private static final long STALE_SLOW_MS = 15 * 60_000L;

    /**
     * These three arrays, tyre[], CarView.warn and CarView.WHEELS share one index order: 0
     * front-left, 1 front-right, 2 rear-left, 3 rear-right.
     */
    private static final String[] TYRE_KEYS = {"tyreFL", "tyreFR", "tyreRL", "tyreRR"};
    private static final String[] WARN_KEYS = {"warnFL", "warnFR", "warnRL", "warnRR"};
    private static final String[] TYRE_NAMES = {"左前", "右前", "左后", "右后"};

    private final TextView[] tyre = new TextView[4];
    private final TextView range;
    private final TextView badge;
    private final FuelRing ring;
    private final CarView car;
    private final TextView cons;
    private final TextView avg;
    private final TextView odo;
    private final TextView batt;
    private final Chip doors;
    private final Chip windows;
    private final Chip epb;

    public VehicleCard(Context ctx) {
        super(ctx);
        Neu.style(this, 0, 34);

        // 标题行
        add(Ui.text(ctx, "车辆状态", 22, Theme.TEXT, 600), 26, 24, -2, -2);

        // Starts in the neutral empty state; onVehicleData switches it to normal or abnormal once
        // any tyre key has a value.
        badge = Ui.text(ctx, "胎压 --", 14, Theme.SUB, 400);
        badge.setPadding(Ui.px(12), Ui.px(4), Ui.px(12), Ui.px(4));
        // Placed by hand rather than through add, because add only anchors views to the left and
        // top edges.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.TOP);
        bp.topMargin = Ui.px(22);
        bp.rightMargin = Ui.px(26);
        addView(badge, bp);

        // 续航
        add(Ui.text(ctx, "续航", 14, Theme.SUB, 400), 26, 72, -2, -2);
        range = Ui.text(ctx, "--", 52, Theme.TEXT, 300);
        range.setLetterSpacing(-0.02f);
        add(range, 26, 92, 230, -2);

        ring = new FuelRing(ctx);
        add(ring, 270, 66, 84, 84);

        // 居中俯视车
        car = new CarView(ctx);
        add(car, 150, 168, 80, 172);

        // 四个胎压角标
        for (int i = 0; i < 4; i++) {
            LinearLayout l = new LinearLayout(ctx);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setGravity(Gravity.CENTER_HORIZONTAL);
            tyre[i] = Ui.text(ctx, "--", 24, Theme.TEXT, 300);
            l.addView(tyre[i], new LinearLayout.LayoutParams(-2, -2));
            TextView sub = Ui.text(ctx, TYRE_NAMES[i], 12, Theme.SUB, 400);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
            mp.topMargin = Ui.px(4);
            l.addView(sub, mp);
            // Even indexes go to the left column and odd ones to the right; the first two sit
            // level with the front wheels, e.g. i=0 gives (26, 190) and i=3 gives (250, 272).
            float x = (i % 2 == 0) ? 26 : 250;
            float y = 168 + (i < 2 ? 22 : 104);
            add(l, x, y, 104, 56);
        }

        // 数值栏
        LinearLayout stats = new LinearLayout(ctx);
        stats.setGravity(Gravity.CENTER_VERTICAL);
        Neu.style(stats, 2, 20);
        // Only the first metric gets no separator, so the call order here fixes both the column
        // order and where the hairlines fall.
        cons = metric(ctx, stats, "油耗", false);
        avg = metric(ctx, stats, "均速", true);
        odo = metric(ctx, stats, "总里程", true);
        batt = metric(ctx, stats, "电压", true);
        add(stats, 16, 360, 348, 72);

        // 状态标签行
        LinearLayout chips = new LinearLayout(ctx);
        doors = new Chip(ctx);
        windows = new Chip(ctx);
        epb = new Chip(ctx);
        chips.addView(doors, new LinearLayout.LayoutParams(-2, -2));
        // Zero-width spacers with weight 1 split the spare width evenly, pushing the chips to the
        // left, centre and right.
        chips.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        chips.addView(windows, new LinearLayout.LayoutParams(-2, -2));
        chips.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        chips.addView(epb, new LinearLayout.LayoutParams(-2, -2));
        add(chips, 16, 454, 348, 32);
    }

    /**
     * A negative width or height means wrap content (-2); any other size and the x/y margins are
     * passed through Ui.px.
     */
    private void add(View v, float x, float y, float w, float h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w < 0 ? -2 : Ui.px(w), h < 0 ? -2 : Ui.px(h), Gravity.LEFT | Gravity.TOP);
        lp.leftMargin = Ui.px(x);
        lp.topMargin = Ui.px(y);
        addView(v, lp);
    }

    /** 一项数值：数在上、名称在下；除第一项外左边带一根分隔线。 */
    private TextView metric(Context ctx, LinearLayout row, String name, boolean sep) {
        if (sep) {
            View line = new View(ctx);
            line.setBackgroundColor(Theme.HAIR);
            // Math.max keeps the divider at least one pixel wide if Ui.px(1) rounds down to zero.
            row.addView(line, new LinearLayout.LayoutParams(Math.max(1, Ui.px(1)), Ui.px(40)));
        }
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView v = Ui.text(ctx, "--", 20, Theme.TEXT, 400);
        v.setSingleLine(true);
        col.addView(v, new LinearLayout.LayoutParams(-2, -2));
        TextView label = Ui.text(ctx, name, 12, Theme.SUB, 400);
        LinearLayout.LayoutParams nm = new LinearLayout.LayoutParams(-2, -2);
        nm.topMargin = Ui.px(4);
        col.addView(label, nm);
        // Zero width with weight 1 gives each metric column an equal share of the row.
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        return v;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start runs on every attach, before the listener is added; onDetachedFromWindow removes
        // the listener so a detached card gets no callbacks.
        VehicleData.get().start(getContext());
        VehicleData.get().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        VehicleData.get().removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onVehicleData() {
        VehicleData vd = VehicleData.get();

        // 续航：明示 km 这个单位
        Val r = vd.get("range");
        // Range is rounded to a whole number, e.g. 312.6 becomes "313 km".
        setValue(range, r, r == null ? null : String.valueOf(Math.round(r.v)), "km", 20);

        // 油量环：有数才画弧，没数就空着写空态
        Val fuel = vd.get("fuel");
        // -1 is the no-data marker for the ring; a present fuel value also passes whether it is
        // stale.
        ring.set(fuel == null ? -1 : (float) fuel.v, fuel != null && stale(fuel));

        // 四轮：压力和告警键任一有值就算读到了
        boolean any = false, anyWarn = false;
        for (int i = 0; i < 4; i++) {
            Val pVal = vd.get(TYRE_KEYS[i]);
            Val wVal = vd.get(WARN_KEYS[i]);
            // 告警键非 0 即视为告警
            boolean abn = wVal != null && wVal.v != 0;
            anyWarn |= abn;
            // A wheel counts as read if either its pressure or its warning key exists, so with
            // only warning keys the badge can show a state while the pressure still reads "--".
            any |= pVal != null || wVal != null;
            setValue(tyre[i], pVal, pVal == null ? null : Fmt.num(pVal.v, 1), "bar", 11);
            // Must come after setValue, which sets the text colour itself and would otherwise
            // overwrite the red.
            if (abn) tyre[i].setTextColor(Theme.RED);
            // CarView reads warn only in onDraw; the single invalidate after the loop redraws all
            // four wheels at once.
            car.warn[i] = abn;
        }
        car.invalidate();

        // 胎压角标：没有任何数据时显示中性空态
        if (!any) {
            badge.setText("胎压 --");
            badge.setTextColor(Theme.SUB);
            badge.setBackground(Ui.pane(Theme.CHIP, 0, 14));
        } else {
            badge.setText(anyWarn ? "胎压异常" : "胎压正常");
            badge.setTextColor(anyWarn ? Theme.RED : Theme.OK);
            // tint swaps the alpha for 0x1A, giving a faint background in the state colour behind
            // coloured text.
            badge.setBackground(Ui.pane(tint(anyWarn ? Theme.RED : Theme.OK, 0x1A), 0, 14));
        }

        Val fc = vd.get("fuelCons");
        setValue(cons, fc, fc == null ? null : Fmt.num(fc.v, 1), "L", 11);
        Val as = vd.get("avgSpeed");
        setValue(avg, as, as == null ? null : String.valueOf(Math.round(as.v)), "km/h", 11);
        Val od = vd.get("odo");
        setValue(odo, od, od == null ? null : String.valueOf(Math.round(od.v)), "km", 11);
        Val bt = vd.get("battery");
        setValue(batt, bt, bt == null ? null : Fmt.num(bt.v, 1), "V", 11);

        // 状态标签：没读到 ≠ 异常。没灌就中性灰，灌了才上状态色。
        doors.bind(vd.get("doors"), "车门已锁", "车门未锁", "车门 --");
        windows.bind(vd.get("windows"), "车窗已关", "车窗未关", "车窗 --");
        epb.bind(vd.get("epb"), "手刹已拉起", "手刹未拉起", "手刹 --");
    }

    /** 把颜色的 alpha 换成给定值。 */
    private static int tint(int rgb, int a) { return (a << 24) | (rgb & 0xFFFFFF); }

    /** 非演示数据超过 STALE_SLOW_MS 即视为旧数据。 */
    private static boolean stale(Val v) {
        // Values whose source is "demo" never go stale; any other value is stale once older than
        // 15 minutes, e.g. 16 minutes returns true.
        return !"demo".equals(v.src) && v.age() > STALE_SLOW_MS;
    }

    /**
     * 刷一个数值。没有 → `--`；有但可能是旧的 → 数字变灰。
     * 单位用小字号、灰色；多字母单位和数之间留一个空格。
     */
    private static void setValue(TextView tv, Val val, String num, String unit, float unitSp) {
        // Either a missing value or a missing formatted number shows the placeholder in grey.
        if (val == null || num == null) {
            tv.setText("--");
            tv.setTextColor(Theme.SUB);
            return;
        }
        // A one-character unit sits right against the number ("12.4V"); longer units get a space
        // ("88 km/h"), and the spans start after that space, at index 3 in that example.
        String lead = unit.length() <= 1 ? "" : " ";
        SpannableString s = new SpannableString(num + lead + unit);
        int ui = num.length() + lead.length();
        s.setSpan(new AbsoluteSizeSpan(Ui.px(unitSp)), ui, s.length(), 0);
        s.setSpan(new ForegroundColorSpan(Theme.SUB), ui, s.length(), 0);
        tv.setText(s);
        // This colour only reaches the number, since the unit part keeps its own grey span.
        tv.setTextColor(stale(val) ? Theme.SUB : Theme.TEXT);
    }

    /** 油量环。有数画弧线，没数只画空槽和 `--`。 */
    private static final class FuelRing extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rf = new RectF();
        /**
         * -1 means no reading; set stores both fields and invalidates so the next draw uses them.
         */
        private float pct = -1;
        private boolean old;

        FuelRing(Context ctx) { super(ctx); }

        void set(float pct, boolean old) {
            this.pct = pct;
            this.old = old;
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            float s = getWidth(), th = Ui.px(8);
            // The rectangle is inset by half the stroke so the stroke stays inside the view; width
            // is used for both sides, and the card gives the ring 84 by 84.
            rf.set(th / 2, th / 2, s - th / 2, s - th / 2);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(th);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(Theme.HAIR);
            // The grey track is always drawn in full, even with no data.
            c.drawArc(rf, 0, 360, false, p);

            if (pct >= 0) {
                // 低于 15% 变警告色，旧数据一律灰
                p.setColor(old ? Theme.SUB : pct < 15 ? Theme.WARN : Theme.ACC);
                // The sweep starts at the top and runs clockwise; 42% gives 151.2 degrees, and
                // values above 100 are capped to a full circle.
                c.drawArc(rf, -90, Math.min(100, pct) * 360 / 100, false, p);
            }

            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.LEFT);
            String value = pct < 0 ? "--" : String.valueOf(Math.round(pct));
            String percent = pct < 0 ? "" : "%";
            p.setTypeface(Ui.typeface(400));
            p.setTextSize(Ui.px(22));
            float valueWidth = p.measureText(value);
            p.setTextSize(Ui.px(12));
            float percentWidth = p.measureText(percent);
            // The number and the "%" are measured at their own sizes so the pair is centred
            // together; with no data the "%" is empty and only "--" is centred.
            float x = (s - valueWidth - percentWidth) / 2;
            float y = s / 2 + Ui.px(2);
            p.setTextSize(Ui.px(22));
            // 空数和旧数都灰
            p.setColor(pct < 0 || old ? Theme.SUB : Theme.TEXT);
            c.drawText(value, x, y, p);
            p.setTextSize(Ui.px(12));
            p.setColor(Theme.SUB);
            c.drawText(percent, x + valueWidth, y, p);
            p.setTextAlign(Paint.Align.CENTER);
            // Still the 12-unit size and grey from the "%" step, centred under the value.
            c.drawText("油量", s / 2, y + Ui.px(18), p);
        }
    }

    /** 俯视车：四个圆角矩形做轮子，车身图盖在上面。 */
    private static final class CarView extends View {
        /**
         * Wheel rectangles are in these viewBox units and scaled separately on x and y, so a view
         * with a different aspect stretches them.
         */
        private static final float VW = 120, VH = 258;   // viewBox
        private static final float[][] WHEELS = {         // x,y,w,h
                {4, 50, 14, 40}, {102, 50, 14, 40},
                {4, 178, 14, 40}, {102, 178, 14, 40}};

        final boolean[] warn = new boolean[4];
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bar = new RectF();
        /** 车身本体，取自 car_top；画在四只轮之后，盖在它们上面。 */
        private final Drawable body;

        CarView(Context ctx) {
            super(ctx);
            body = ctx.getDrawable(R.drawable.car_top);
        }

        @Override protected void onDraw(Canvas c) {
            float sx = getWidth() / VW, sy = getHeight() / VH;
            for (int i = 0; i < 4; i++) {
                // A red wheel marks a tyre whose warning key was non-zero in the last update.
                p.setColor(warn[i] ? Theme.RED : 0xFF3A4256);
                float[] w = WHEELS[i];
                bar.set(w[0] * sx, w[1] * sy, (w[0] + w[2]) * sx, (w[1] + w[3]) * sy);
                // The corner radius scales by sx only, so it does not follow vertical stretching.
                c.drawRoundRect(bar, 6 * sx, 6 * sx, p);
            }
            // The body fills the whole view and is drawn last, so it covers the inner parts of the
            // wheels.
            body.setBounds(0, 0, getWidth(), getHeight());
            body.draw(c);
        }
    }

    /** 状态标签：圆点 + 文字，胶囊两态。 */
    private static final class Chip extends LinearLayout {
        private final TextView text;
        private final View dot;

        Chip(Context ctx) {
            super(ctx);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(Ui.px(12), Ui.px(6), Ui.px(12), Ui.px(6));
            dot = new View(ctx);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.px(6), Ui.px(6));
            dp.rightMargin = Ui.px(7);
            addView(dot, dp);
            text = Ui.text(ctx, "--", 14, Theme.TEXT, 400);
            text.setSingleLine(true);
            addView(text, new LinearLayout.LayoutParams(-2, -2));
        }

        /** 值为 1 时显示 onText，其余显示 offText；没有数据时显示 noDataText。 */
        void bind(Val v, String onText, String offText, String noDataText) {
            // col is shared by the text state and the dot, so the dot always matches the chip's
            // state colour.
            int col;
            if (v == null) {
                text.setText(noDataText);
                text.setTextColor(Theme.SUB);
                col = Theme.SUB;
                setBackground(Ui.pane(Theme.CHIP, 0, 14));
            } else {
                // Only exactly 1 is the on state; 0, 2 or any other value shows offText in red.
                boolean isOn = v.v == 1;
                text.setText(isOn ? onText : offText);
                col = isOn ? Theme.OK : Theme.RED;
                // Staleness greys only the on-state text; off text stays red however old the value
                // is.
                text.setTextColor(isOn ? (VehicleCard.stale(v) ? Theme.SUB : Theme.TEXT) : Theme.RED);
                // The on state gets a fainter background (alpha 0x14) than the off state (0x1A).
                setBackground(Ui.pane(VehicleCard.tint(col, isOn ? 0x14 : 0x1A), 0, 14));
            }
            dot.setBackground(Ui.circle(col));
        }
    }
}
