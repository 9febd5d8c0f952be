/*
 * Builds a horizontal glass bar of icon buttons, one per row of ITEMS, sized and styled through
 * ScenicScale and ScenicStyle. Each tap goes to onClick, which tries to launch an app through
 * CarApps and falls back to the Host, either for a toast naming the missing entry or for opening
 * the in-app list.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elnebex.coolhome.music.MediaState;
import com.elnebex.coolhome.util.Ui;

/** Native scenic bottom dock; the "主页" entry is shown highlighted. */
public final class ScenicDock extends LinearLayout {

    /**
     * Each row holds a label, a drawable id and a launch target, read by position and cast in the
     * constructor; rows with a null target are routed by label in onClick, so renaming a label
     * changes what it does.
     */
    private static final Object[][] ITEMS = {
            {"电话", R.drawable.lu_phone, CarApps.PHONE},
            {"语音", R.drawable.lu_mic, CarApps.VOICE},
            {"车辆", R.drawable.lu_car, CarApps.VEHICLE},
            {"导航", R.drawable.lu_nav, CarApps.AMAP},
            {"主页", R.drawable.lu_home, null},
            {"音乐", R.drawable.lu_music, null},
            {"CarLink", R.drawable.lu_carlink, CarApps.CARLINK},
            {"全部应用", R.drawable.lu_grid, null},
            {"设置", R.drawable.lu_settings, CarApps.SETTINGS},
    };

    /**
     * Callbacks the dock cannot handle itself: opening the app list when no system list launches,
     * and showing failure messages.
     */
    interface Host {
        void openApps();

        void toast(String message);
    }

    ScenicDock(Context context, ScenicScale scale, Host host) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(scale.d(6), 0, scale.d(6), 0);
        setBackground(ScenicStyle.glass(scale, 28));
        ScenicStyle.shadow(this, scale, 28);

        for (int i = 0; i < ITEMS.length; i++) {
            String label = (String) ITEMS[i][0];
            int icon = (Integer) ITEMS[i][1];
            CarApps.Target target = (CarApps.Target) ITEMS[i][2];
            // The highlight needs both a null target and the home label, and brings a white
            // rounded background plus raised elevation.
            boolean active = target == null && "主页".equals(label);

            FrameLayout item = new FrameLayout(context);
            item.setContentDescription(label);
            if (active) {
                item.setBackground(Ui.roundBg(0xFFFFFFFF, scale.d(22)));
                item.setElevation(scale.d(4));
            }
            item.addView(Ui.iconView(context, icon, ScenicStyle.INK),
                    new FrameLayout.LayoutParams(
                            scale.d(23), scale.d(23), Gravity.CENTER));
            ScenicStyle.pressScale(item);
            item.setOnClickListener(v -> onClick(label, target, host));
            LayoutParams lp = new LayoutParams(scale.d(78), scale.d(44));
            // Items are 78 by 44 design units with a 6-unit gap before every item but the first,
            // so the nine items span 9×78 + 8×6 = 750 units inside the padding.
            if (i > 0) lp.leftMargin = scale.d(6);
            addView(item, lp);
        }
    }

    private void onClick(String label, CarApps.Target target, Host host) {
        // Phone and voice are matched first by identity; voice goes through its own opener rather
        // than the generic one.
        if (target == CarApps.PHONE) {
            if (!CarApps.open(getContext(), CarApps.PHONE)) host.toast("未找到「电话」");
            return;
        }
        if (target == CarApps.VOICE) {
            if (!CarApps.openVoice(getContext())) host.toast("未找到「语音」");
            return;
        }

        if ("主页".equals(label)) {
            // The home entry has no action.
            return;
        }

        if ("音乐".equals(label)) {
            String current = MediaState.I.pkg;
            // The music entry first relaunches the package recorded in MediaState, and falls back
            // to the QQMUSIC target only if that package is empty or fails to launch.
            if (!TextUtils.isEmpty(current) && Ui.launchApp(getContext(), current)) return;
            if (!CarApps.open(getContext(), CarApps.QQMUSIC)) {
                host.toast("未找到「音乐」");
            }
            return;
        }

        if ("全部应用".equals(label)) {
            if (!CarApps.open(getContext(), CarApps.APP_LIST)) host.openApps();
            return;
        }
        if (!CarApps.open(getContext(), target)) host.toast("未找到「" + label + "」");
    }
}
