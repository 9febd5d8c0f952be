/*
 * Exchanges broadcasts with the music app at PKG. ensure registers one receiver that takes in play
 * mode, favourite state and cover URL and stores them in static volatile fields; cycle and
 * setFavor send requests addressed to that package. Mode and favourite changes are announced with
 * MediaState.I.changed. A cover is stored on MediaState.I and then
 * MusicListenerService.refreshCover is called. Sending never changes local state: mode and
 * favourite move only when the app reports back.
 */
package com.elnebex.coolhome.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 爱趣听（com.tencent.wecarflow）广播桥接：接收播放模式、收藏状态与封面地址回传，并发送循环模式与收藏指令。
 * 收藏状态只来自回传。
 * <p>爱趣听没有公开的广播协议：下面的 action / extra 名是本类自定的，放在爱趣听的包名空间下。
 */
public final class WeCarFlowBridge {
    private static final String TAG = "WeCarFlowBridge";
    private static final String PKG = "com.tencent.wecarflow";
    // 回传（爱趣听 → 桌面）
    static final String ACTION_PLAY_MODE = PKG + ".action.PLAY_MODE_CHANGED";
    static final String ACTION_FAVOR = PKG + ".action.FAVOR_CHANGED";
    static final String ACTION_COVER = PKG + ".action.COVER_CHANGED";
    // 指令（桌面 → 爱趣听）
    static final String ACTION_SET_PLAY_MODE = PKG + ".action.SET_PLAY_MODE";
    static final String ACTION_SET_FAVOR = PKG + ".action.SET_FAVOR";
    static final String EXTRA_PLAY_MODE = PKG + ".extra.PLAY_MODE";
    static final String EXTRA_TITLE = PKG + ".extra.TITLE";
    static final String EXTRA_FAVOR = PKG + ".extra.FAVOR";
    static final String EXTRA_COVER_URL = PKG + ".extra.COVER_URL";

    // 播放模式取值
    public static final int MODE_LIST = 0, MODE_SINGLE = 1, MODE_SHUFFLE = 2;

    private static volatile int sMode = MODE_LIST;               // 默认列表循环
    /**
     * Pairs with sFavOn, so that favState answers only for this title, and a report about the
     * previous song is not shown for the next.
     */
    private static volatile String sFavTitle = "";               // 该收藏状态对应的歌名
    private static volatile boolean sFavOn;
    private static volatile boolean sRegistered;

    private WeCarFlowBridge() {}

    public static int mode() { return sMode; }
    /** 当前歌曲的收藏状态；仅当回传标题与 {@code title} 一致时有效，否则 null。 */
    public static Boolean favState(String title) {
        // A null, empty or different title gives null, meaning unknown, rather than false.
        if (title == null || title.length() == 0 || !title.equals(sFavTitle)) return null;
        return sFavOn;
    }

    /** 注册回传广播接收器（幂等）。 */
    public static void ensure(Context c) {
        // The class lock makes check-and-register one step, so two callers cannot register twice;
        // if registering throws, sRegistered stays false and a later call tries again.
        synchronized (WeCarFlowBridge.class) {
            if (sRegistered) return;
            try {
                IntentFilter f = new IntentFilter();
                f.addAction(ACTION_PLAY_MODE);
                f.addAction(ACTION_FAVOR);
                f.addAction(ACTION_COVER);
                // The application context keeps the receiver from being tied to an Activity or
                // Service that may be destroyed.
                c.getApplicationContext().registerReceiver(mReceiver, f);
                sRegistered = true;
            } catch (Throwable t) { Log.w(TAG, "注册回传广播失败: " + t); }
        }
    }

    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            // The title is used by the favourite and cover cases; the play mode case ignores it.
            String t = intent.getStringExtra(EXTRA_TITLE);
            switch (intent.getAction()) {
                case ACTION_PLAY_MODE: {
                    int pm = intent.getIntExtra(EXTRA_PLAY_MODE, -1);
                    // Values outside 0..2, including the missing-extra default -1, are dropped,
                    // and a repeat of the current mode does not notify.
                    if (pm >= MODE_LIST && pm <= MODE_SHUFFLE && pm != sMode) {
                        sMode = pm;
                        Log.i(TAG, "播放模式回传 " + pm);
                        MediaState.I.changed();
                    }
                    break;
                }
                case ACTION_FAVOR: {
                    // Without the extra, the default false could not be told apart from a real
                    // "not favourite", so such intents are ignored.
                    if (t == null || t.isEmpty() || !intent.hasExtra(EXTRA_FAVOR)) return;
                    boolean f = intent.getBooleanExtra(EXTRA_FAVOR, false);
                    // Notifies when either the state or the title differs; for example, the same
                    // false state for a new title still notifies, because favState now answers for
                    // that title.
                    boolean changed = !(f == sFavOn && t.equals(sFavTitle));
                    sFavTitle = t;
                    sFavOn = f;
                    Log.i(TAG, "收藏态回传 " + t + " fav=" + f);
                    if (changed) MediaState.I.changed();
                    break;
                }
                case ACTION_COVER: {
                    String url = intent.getStringExtra(EXTRA_COVER_URL);
                    if (t == null || t.isEmpty() || url == null || url.isEmpty()) return;
                    MediaState st = MediaState.I;
                    // The same URL for the same title is dropped so that the cover is not
                    // reloaded.
                    if (url.equals(st.pushedCoverUrl) && t.equals(st.pushedCoverTitle)) return;
                    st.pushedCoverUrl = url;
                    st.pushedCoverTitle = t;
                    Log.i(TAG, "封面回传 " + t);
                    MusicListenerService.refreshCover();
                    break;
                }
                default:
            }
        }
    };

    /** 请爱趣听切到下一个循环模式（列表→单曲→随机→列表）；模式以其回传为准。 */
    public static void cycle(Context c) {
        // Next mode comes from the last reported one: 0→1, 1→2, 2→0. sMode is untouched until the
        // app reports back, so two quick taps send the same value.
        int next = (sMode + 1) % 3;
        send(c, new Intent(ACTION_SET_PLAY_MODE).putExtra(EXTRA_PLAY_MODE, next));
        Log.i(TAG, "发送循环模式 " + next);
    }

    /** 请爱趣听收藏 / 取消收藏当前歌曲。 */
    public static void setFavor(Context c, boolean fav) {
        send(c, new Intent(ACTION_SET_FAVOR).putExtra(EXTRA_FAVOR, fav));
    }

    private static void send(Context c, Intent i) {
        try {
            // setPackage limits the broadcast to that one app, and FLAG_INCLUDE_STOPPED_PACKAGES
            // lets it reach the app while it is in the stopped state.
            i.setPackage(PKG);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            c.sendBroadcast(i);
        } catch (Throwable t) { Log.w(TAG, "发送广播失败: " + t); }
    }
}
