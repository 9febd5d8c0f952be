/*
 * Renders a home-screen header row: a weighted clock/date group on the left, then cabin
 * temperature text and Bluetooth and Wi-Fi icons. While attached to a window, a main-thread
 * handler repaints the clock every ten seconds. A broadcast receiver dims or restores the link
 * icons on connectivity and Bluetooth changes, and VehicleData callbacks update the temperature.
 * All of this starts in onAttachedToWindow and is torn down in onDetachedFromWindow.
 */
package com.elnebex.coolhome;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnebex.coolhome.util.Fmt;
import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;
import com.elnebex.coolhome.vehicle.VehicleData;

import java.util.Calendar;
import java.util.Locale;

/** 首页顶部状态条：时间 + 日期 + 车内温度 + 蓝牙/WiFi 状态。 */
public class HeaderBar extends LinearLayout implements VehicleData.Listener {

    /**
     * Indexed by DAY_OF_WEEK minus one; Calendar numbers Sunday as 1, so index 0 is Sunday.
     */
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final TextView time;
    private final TextView date;
    private final TextView inside;
    private final ImageView bt;
    private final ImageView wifi;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Repaints both texts from the current time, then re-posts itself, so a minute change can show
     * up to ten seconds late.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Calendar c = Calendar.getInstance();
            time.setText(String.format(Locale.US, "%02d:%02d",
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
            // MONTH is zero-based, so March yields 2 + 1 = 3.
            date.setText((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH)
                    + "日 周" + WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]);
            // Keeps the loop alive until onDetachedFromWindow removes the pending callback.
            handler.postDelayed(this, 10000L);
        }
    };

    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refreshLinks(); }
    };

    public HeaderBar(Context context) { this(context, null); }

    /** onSettings：长按时间区域时执行（传 null 则不可长按）。 */
    public HeaderBar(Context context, Runnable onSettings) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);

        // Baseline alignment keeps the smaller date text level with the larger time digits.
        LinearLayout timeBox = new LinearLayout(context);
        timeBox.setBaselineAligned(true);
        time = Ui.text(context, "", 36f, Theme.TEXT, 600);
        time.setLetterSpacing(0.03f);
        if (onSettings != null) {
            time.setLongClickable(true);
            time.setOnLongClickListener(v -> { onSettings.run(); return true; });
        }
        timeBox.addView(time);
        date = Ui.text(context, "", 19f, Theme.SUB, 400);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dp.leftMargin = Ui.px(16);
        timeBox.addView(date, dp);
        // Zero width with weight 1 gives the time group all leftover width, which pushes the
        // fixed-size items to the right edge.
        addView(timeBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        inside = Ui.text(context, "车内 --", 19f, Theme.SUB, 400);
        addView(inside, gap(LayoutParams.WRAP_CONTENT));
        bt = Ui.iconView(context, R.drawable.lu_bt, Theme.TEXT);
        addView(bt, gap(Ui.px(24)));
        wifi = Ui.iconView(context, R.drawable.lu_wifi, Theme.TEXT);
        addView(wifi, gap(Ui.px(24)));
    }

    /**
     * Square params of the given size for both width and height, with a fixed left margin that
     * spaces the right-hand items.
     */
    private LayoutParams gap(int size) {
        LayoutParams lp = new LayoutParams(size, size);
        lp.leftMargin = Ui.px(22);
        return lp;
    }

    private void refreshLinks() {
        // Disconnected links stay visible but drop to 35% opacity.
        bt.setAlpha(btConnected() ? 1f : 0.35f);
        wifi.setAlpha(wifiConnected() ? 1f : 0.35f);
    }

    private boolean wifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi is checked by network type; a missing service, no info or any exception
            // reports disconnected.
            NetworkInfo ni = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return false; }
    }

    /** 蓝牙连接检测：优先反射 getConnectionState()==STATE_CONNECTED(2)，
     *  回退 getProfileConnectionState(A2DP/HEADSET)==CONNECTED。 */
    private static boolean btConnected() {
        try {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null || !ad.isEnabled()) return false;
            try {
                // If the call returns a non-Integer, control falls through to the profile checks.
                Object st = ad.getClass().getMethod("getConnectionState").invoke(ad);
                if (st instanceof Integer) return (Integer) st == BluetoothAdapter.STATE_CONNECTED;
            } catch (Throwable ignore) {
                // 反射失败时退回 profile 查询
            }
            // Reports connected when either the A2DP or the HEADSET profile is connected.
            return ad.getProfileConnectionState(BluetoothProfile.A2DP)
                    == BluetoothProfile.STATE_CONNECTED
                    || ad.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED;
        } catch (Throwable t) { return false; }
    }

    /**
     * A missing "inTemp" value shows "--" instead of a number.
     */
    @Override public void onVehicleData() {
        VehicleData.Val iv = VehicleData.get().get("inTemp");
        inside.setText("车内 " + (iv == null ? "--" : Fmt.num(iv.v, 1) + "°C"));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting immediately fills the clock now rather than after the first ten-second delay.
        handler.post(tick);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        getContext().registerReceiver(netReceiver, filter);
        // Sets the icons once now, because the receiver only fires on later state changes.
        refreshLinks();
        // The data source is started before this view subscribes to it.
        VehicleData.get().start(getContext());
        VehicleData.get().addListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        // unregisterReceiver throws if the receiver is not registered, so any failure here is
        // ignored.
        try { getContext().unregisterReceiver(netReceiver); } catch (Throwable ignored) {}
        VehicleData.get().removeListener(this);
        super.onDetachedFromWindow();
    }
}
