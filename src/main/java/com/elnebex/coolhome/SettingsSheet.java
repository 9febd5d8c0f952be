/*
 * Builds a modal sheet over root for picking the desktop style and the two dock switches, keeping
 * the choices in fields until Apply. The constructor builds the scrim, panel, chip rows and action
 * buttons, paints the chips with refresh, then adds the scrim to root and fades it in. Chip clicks
 * only change fields and call refresh. Apply dismisses and reports the values once. Tapping the
 * scrim, Cancel or dismiss fades the scrim out and removes it; dismissImmediately removes it at
 * once.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

/**
 * 首页设置面板：桌面风格（卡片 / 风景）、自定义 dock、隐藏系统 dock（仅自定义 dock 下有效）。
 * 盖在 root 上；点「应用」回调一次，点遮罩或「取消」关闭。
 */
final class SettingsSheet {

    interface Callback { void onApply(int style, boolean customDock, boolean hideSysDock); }

    private final FrameLayout root;
    private final FrameLayout scrim;
    private boolean showing = true;
    private int style;
    private boolean customDock, hideSysDock;
    private TextView cardChip, scenicChip, dockChip, hideChip;

    static SettingsSheet show(FrameLayout root, int style, boolean customDock, boolean hideSysDock,
                              Callback cb) {
        return new SettingsSheet(root, style, customDock, hideSysDock, cb);
    }

    private SettingsSheet(FrameLayout root, int style, boolean customDock, boolean hideSysDock,
                          Callback cb) {
        this.root = root;
        // Any style other than 2 becomes 1 (card), so exactly one style chip is selected.
        this.style = style == 2 ? 2 : 1;
        this.customDock = customDock;
        // Hiding the system dock only counts with a custom dock, so hideSysDock=true with
        // customDock=false starts as off.
        this.hideSysDock = customDock && hideSysDock;
        Context ctx = root.getContext();
        scrim = new FrameLayout(ctx);
        scrim.setBackgroundColor(0x66000000);
        scrim.setClickable(true);
        // A clickable scrim swallows touches outside the panel and dismisses instead of letting
        // them reach the views below.
        scrim.setOnClickListener(v -> dismiss());

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Ui.pane(Theme.OVERLAY, Theme.HAIR, 24));
        panel.setPadding(Ui.px(28), Ui.px(24), Ui.px(28), Ui.px(24));
        panel.setClickable(true);   // 面板内点击不落到遮罩
        panel.addView(Ui.text(ctx, "首页设置", 26, Theme.TEXT, 600));

        cardChip = chip(ctx, "卡片桌面", v -> { this.style = 1; refresh(); });
        scenicChip = chip(ctx, "风景桌面", v -> { this.style = 2; refresh(); });
        panel.addView(row(ctx, "桌面风格", cardChip, scenicChip));
        dockChip = chip(ctx, "", v -> {
            this.customDock = !this.customDock;
            // Turning the custom dock off also clears the hide switch, keeping hideSysDock true
            // only while customDock is true.
            if (!this.customDock) this.hideSysDock = false;
            refresh();
        });
        panel.addView(row(ctx, "自定义 Dock", dockChip));
        hideChip = chip(ctx, "", v -> { this.hideSysDock = !this.hideSysDock; refresh(); });
        panel.addView(row(ctx, "隐藏系统 Dock", hideChip));

        LinearLayout actions = new LinearLayout(ctx);
        actions.setGravity(Gravity.END);
        TextView cancel = chip(ctx, "取消", v -> dismiss());
        TextView apply = chip(ctx, "应用", v -> {
            // dismiss sets showing to false before the callback, so a second tap during the
            // fade-out cannot call onApply again.
            if (!showing) return;
            dismiss();
            cb.onApply(this.style, this.customDock, this.customDock && this.hideSysDock);
        });
        apply.setBackground(Ui.pane(Theme.ACC, 0, 18));
        apply.setTextColor(Theme.INK);
        actions.addView(cancel);
        actions.addView(apply);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = Ui.px(20);
        panel.addView(actions, alp);

        // The panel is 560 design units wide after Ui.px, wraps its height, and is centred in the
        // full-screen scrim.
        scrim.addView(panel, new FrameLayout.LayoutParams(Ui.px(560), -2, Gravity.CENTER));
        refresh();
        // Alpha is set to 0 before addView so the scrim never shows a frame at full opacity before
        // the 200 ms fade-in.
        scrim.setAlpha(0f);
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        scrim.animate().alpha(1f).setDuration(200).start();
    }

    boolean isShowing() { return showing; }

    /** 淡出后移除。 */
    void dismiss() {
        // Only the first call starts the fade. Cancelling first stops a running fade-in, so the
        // fade-out starts from the current alpha.
        if (!showing) return;
        showing = false;
        scrim.animate().cancel();
        // The scrim stays in root until the fade ends and is removed only by the end action.
        scrim.animate().alpha(0f).setDuration(200).withEndAction(() -> root.removeView(scrim)).start();
    }

    /**
     * No showing check, so this also works after dismiss has begun a fade. cancel keeps that
     * fade's end action from running, and the scrim is removed here instead.
     */
    void dismissImmediately() {
        showing = false;
        scrim.animate().cancel();
        root.removeView(scrim);
    }

    private void refresh() {
        mark(cardChip, style == 1, true);
        mark(scenicChip, style == 2, true);
        dockChip.setText(customDock ? "开" : "关");
        mark(dockChip, customDock, true);
        hideChip.setText(hideSysDock ? "开" : "关");
        // The hide chip is greyed to 40% and disabled while the custom dock is off.
        mark(hideChip, hideSysDock, customDock);
    }

    /** 选中：强调底白字；未选：浅底深字；不可用时半透明且不响应。 */
    private static void mark(TextView chip, boolean on, boolean enabled) {
        chip.setBackground(Ui.pane(on ? Theme.ACC : Theme.CHIP, on ? 0 : Theme.HAIR, 18));
        chip.setTextColor(on ? Theme.INK : Theme.TEXT);
        chip.setEnabled(enabled);
        chip.setAlpha(enabled ? 1f : 0.4f);
    }

    private static TextView chip(Context ctx, String label, View.OnClickListener l) {
        TextView t = Ui.text(ctx, label, 20, Theme.TEXT, 500);
        t.setGravity(Gravity.CENTER);
        t.setMinWidth(Ui.px(96));
        t.setPadding(Ui.px(18), Ui.px(10), Ui.px(18), Ui.px(10));
        t.setOnClickListener(l);
        return t;
    }

    private static LinearLayout row(Context ctx, String label, TextView... chips) {
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 lets the label fill the free space and push the chips to the
        // right end.
        r.addView(Ui.text(ctx, label, 20, Theme.SUB, 400), new LinearLayout.LayoutParams(0, -2, 1));
        for (TextView c : chips) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = Ui.px(10);
            r.addView(c, lp);
        }
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = Ui.px(16);
        // The row carries its own params with a 16-unit top margin; panel.addView(row) passes
        // none, so these are kept.
        r.setLayoutParams(rlp);
        return r;
    }
}
