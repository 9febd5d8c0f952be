/*
 * Builds a vertical rounded panel of five keys, and each key's click calls one method of the
 * Actions object passed to the constructor. The climate key has no icon or label. It holds a
 * temperature text and a row of seven bars, which are refreshed from the shared VehicleData
 * instance whenever that instance notifies this view. The view subscribes when attached and
 * unsubscribes when detached, and setPage controls which of the home and apps keys is highlighted.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.util.Fmt;
import com.elnebex.coolhome.util.Neu;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;
import com.elnebex.coolhome.vehicle.VehicleData;

/**
 * 左侧纵向侧栏：车辆 / 空调 / 语音 / 应用 / 主页。
 * 空调键显示实时车内设定温度 + 风量格。
 */
public class SideDock extends LinearLayout implements VehicleData.Listener {

    /**
     * All five keys are created once in the constructor, and only home and apps are ever
     * re-highlighted by setPage.
     */
    private final Button car, climate, voice, apps, home;
    private final TextView temp;
    /**
     * One view per fan level, so a level of n lights the first n bars.
     */
    private final View[] fan = new View[7];

    /** 侧栏全部动作收口于此。 */
    public interface Actions {
        void onVehicle();       // 车辆
        void onClimate();       // 空调
        void onVoice();         // 语音
        void onApps();          // 应用
        void onHome();          // 主页
    }

    public SideDock(Context c, Actions a) {
        super(c);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(0, Ui.px(16), 0, Ui.px(16));
        Neu.style(this, Neu.PANEL, 34);

        // 车辆：图标 + 小字
        car = new Button(c, R.drawable.lu_car, "车辆");
        car.setOnClickListener(v -> a.onVehicle());

        // 空调：顶部数字为空调温度，下方风量格显示风档
        climate = new Button(c, 0, null);
        temp = Ui.text(c, "--", 32, Theme.TEXT, 500);
        climate.body.addView(temp, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout bars = new LinearLayout(c);
        for (int i = 0; i < 7; i++) {
            fan[i] = new View(c);
            LayoutParams lp = new LayoutParams(Ui.px(6), Ui.px(13));
            // The max keeps at least 1 px of margin on each side of a bar even if the scaled 1.5
            // comes out as 0.
            lp.leftMargin = lp.rightMargin = Math.max(1, Ui.px(1.5f));
            bars.addView(fan[i], lp);
        }
        LayoutParams bp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.px(9);
        climate.body.addView(bars, bp);
        climate.setOnClickListener(v -> a.onClimate());

        voice = new Button(c, R.drawable.lu_mic, "语音");
        voice.setOnClickListener(v -> a.onVoice());

        apps  = new Button(c, R.drawable.lu_grid, "应用");
        apps.setOnClickListener(v -> a.onApps());
        home  = new Button(c, R.drawable.lu_home, "主页");
        home.setOnClickListener(v -> a.onHome());

        // 车辆 / 空调 / 语音 / 应用 / 主页，自上而下
        Button[] all = { car, climate, voice, apps, home };
        for (int i = 0; i < all.length; i++) {
            // Spacers go only between keys, which gives four equal weighted gaps for five keys,
            // while the first and last keys sit against the panel padding.
            if (i > 0)
                addView(new View(c), new LayoutParams(1, 0, 1));   // 按权重均分按键间的留白
            addView(all[i], new LayoutParams(Ui.px(80), Ui.px(92)));
        }
        // Starts with home highlighted and apps not, until a caller sets the page.
        setPage(true, false);
    }

    /** 当前页高亮：home=主页页、apps=应用页 */
    public void setPage(boolean isHome, boolean isApps) {
        // Only these two keys have a selected state, and the other three keep their unselected
        // look.
        home.setOn(isHome);
        apps.setOn(isApps);
    }

    @Override
    public void onVehicleData() {
        // Missing readings show "--" and unlit bars instead of stale values. For example, a fan
        // value of 3.6 rounds to 4, so bars 0–3 use TEXT and bars 4–6 use HAIR. Any value of 7 or
        // more lights all seven bars, and a negative value lights none.
        VehicleData d = VehicleData.get();
        VehicleData.Val t = d.get("acTemp");
        temp.setText(t == null ? "--" : Fmt.num(t.v, 1) + "°");
        VehicleData.Val f = d.get("fan");
        int lvl = f == null ? 0 : (int) Math.round(f.v);
        for (int i = 0; i < fan.length; i++)
            fan[i].setBackground(Ui.pane(i < lvl ? Theme.TEXT : Theme.HAIR, 0, 2));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start runs on every attach, before this view subscribes for updates.
        VehicleData.get().start(getContext());
        VehicleData.get().addListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        // Unsubscribes before super, so no further updates reach a detached view.
        VehicleData.get().removeListener(this);
        super.onDetachedFromWindow();
    }

    /** 纵向 dock 键：大图标 + 小字；传 0 iconRes 表示自定义内容（空调键放数字）。 */
    private static final class Button extends FrameLayout {
        final LinearLayout body;
        private final ImageView icon;
        private final TextView label;
        private final int iconRes;

        /**
         * The body fills the frame, and the icon and label are optional. When one is omitted its
         * final field is null, which setOn checks.
         */
        Button(Context c, int iconRes, String text) {
            super(c);
            this.iconRes = iconRes;
            body = new LinearLayout(c);
            body.setOrientation(VERTICAL);
            body.setGravity(Gravity.CENTER);
            addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (iconRes != 0) {
                icon = Ui.iconView(c, iconRes, Theme.TEXT);
                LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(Ui.px(40), Ui.px(40));
                il.bottomMargin = Ui.px(6);
                body.addView(icon, il);
            } else {
                icon = null;
            }
            if (text != null) {
                label = Ui.text(c, text, 16, Theme.SUB, 400);
                body.addView(label, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                label = null;
            }
            // Gives every key its unselected background as soon as it is created.
            setOn(false);
        }

        void setOn(boolean on) {
            // The selected background keeps the accent's RGB and forces the alpha to 0x1F, so an
            // accent of 0xFF112233 becomes 0x1F112233. Only the unselected background is wrapped
            // by Ui.pressable.
            setBackground(on ? Ui.pane((Theme.ACC & 0xFFFFFF) | 0x1F000000, 0, 26)
                    : Ui.pressable(null, Ui.pane(Theme.CHIP, 0, 26)));
            // The icon is fetched again from iconRes in the new tint, which is why iconRes is
            // stored.
            if (icon != null) icon.setImageDrawable(Ui.icon(getContext(), iconRes, on ? Theme.ACC : Theme.TEXT));
            if (label != null) {
                label.setTextColor(on ? Theme.ACC : Theme.SUB);
                label.setTypeface(Ui.typeface(on ? 600 : 400));
            }
        }
    }
}
