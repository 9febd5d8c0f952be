/*
 * Exchanges broadcasts with the QQ Music car app. Play-mode, lyric and favourite updates come in,
 * and loop-mode commands go out. State lives in static volatile fields. `ensure` registers the
 * receiver once on the application context and asks for the current state. The receiver updates
 * the fields and calls `MediaState.I.changed()` so the UI redraws. `cycle` advances the mode
 * locally before sending it, so `mode()` reflects the choice at once until a later echo overwrites
 * it.
 */
package com.elnebex.coolhome.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * QQ 音乐车载端广播桥接：接收播放模式、歌词与收藏状态回传，并发送循环模式指令。
 * 收藏状态只来自回传。
 */
public final class QQMusicBridge {
    private static final String TAG = "QQMusicBridge";
    private static final String ACTION_SEND_FOR_THIRD =
            "com.tencent.qqmusiccar.action.PLAY_COMMAND_SEND_FOR_THIRD";
    private static final String EXTRA_COMMAND_DATA =
            "com.tencent.qqmusiccar.EXTRA_COMMAND_DATA";
    private static final ComponentName QQ_RECEIVER = new ComponentName("com.tencent.qqmusiccar",
            "com.tencent.qqmusiccar.app.reciver.BroadcastReceiverCenterForThird");

    // update_play_mode 的 play_mode 取值
    public static final int MODE_SONG_REPEAT = 101, MODE_LIST_REPEAT = 103, MODE_SONG_SHUFFLE = 105;

    private static volatile int sMode = MODE_LIST_REPEAT;        // 默认列表循环
    /**
     * `sFavTitle` and `sFavOn` form a pair: the flag only means something for the song whose title
     * is stored here.
     */
    private static volatile String sFavTitle = "";               // 该收藏状态对应的歌名
    private static volatile boolean sFavOn;
    /**
     * Read and written only inside the class lock in `ensure`.
     */
    private static volatile boolean sRegistered;

    private QQMusicBridge() {}

    public static int mode() { return sMode; }
    /** 当前歌曲的收藏状态；仅当回传标题与 {@code title} 一致时有效，否则 null。 */
    public static Boolean favState(String title) {
        // A null or empty title, or a title other than the last echoed one, gives null, meaning
        // the state is unknown.
        if (title == null || title.length() == 0 || !title.equals(sFavTitle)) return null;
        return sFavOn;
    }

    /** 注册全局播放状态广播接收器（幂等）。 */
    public static void ensure(Context c) {
        synchronized (QQMusicBridge.class) {
            // The check under the class lock stops concurrent callers from registering the
            // receiver twice.
            if (sRegistered) return;
            try {
                IntentFilter f = new IntentFilter();
                f.addAction(ACTION_SEND_FOR_THIRD);
                // Registers on the application context rather than the passed context, so the
                // receiver is not tied to the caller's lifetime. If this throws, `sRegistered`
                // stays false and the next call retries.
                c.getApplicationContext().registerReceiver(mReceiver, f);
                sRegistered = true;
                // 主动请求一次当前状态，以便尽早收到循环模式与收藏回传。
                send(c, "action=100");
            } catch (Throwable t) { Log.w(TAG, "注册状态广播失败: " + t); }
        }
    }

    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (intent == null) return;
            // The extra holds JSON shaped as {"command":{"method":…,"data":{…}}}; anything missing
            // makes the receiver return.
            String cd = intent.getStringExtra(EXTRA_COMMAND_DATA);
            if (cd == null || cd.isEmpty()) return;
            try {
                JSONObject j = new JSONObject(cd);
                JSONObject command = j.optJSONObject("command");
                if (command == null) return;
                String m = command.optString("method");
                JSONObject d = command.optJSONObject("data");
                if (d == null) return;
                if ("update_play_mode".equals(m)) {
                    int pm = d.optInt("play_mode", -1);
                    // Values outside the three modes, including the -1 used when "play_mode" is
                    // absent, leave `sMode` unchanged.
                    if (pm == MODE_SONG_REPEAT || pm == MODE_LIST_REPEAT || pm == MODE_SONG_SHUFFLE) {
                        sMode = pm;
                        Log.i(TAG, "播放模式回传 " + pm);
                        MediaState.I.changed();           // 通知界面按钮原地更新
                    }
                } else if ("update_lyric".equals(m)) {
                    // QQ 车载端经广播推送当前歌词（LRC 原文），交给本地歌词接入。
                    String lrc = d.optString("lyric", null);
                    // Only text at least 8 characters long that contains '[' is forwarded,
                    // together with "song_name", which may be null.
                    if (lrc != null && lrc.length() >= 8 && lrc.indexOf('[') >= 0)
                        LyricCenter.notifyLyric(lrc, d.optString("song_name", null));
                } else if ("update_fav".equals(m) || "update_song".equals(m)) {
                    // 两者都携带 key_title 与 key_is_fav，统一落缓存。
                    String t = d.optString("key_title", "");
                    // -1 means "key_is_fav" was absent, and then the update is ignored. Any value
                    // above 0 means favourite.
                    int f = d.optInt("key_is_fav", -1);
                    if (t.length() > 0 && f >= 0) {
                        // True when either the flag or the title differs from the stored pair. For
                        // example, the same title going from 0 to 1 counts as a change.
                        boolean changed = !(f > 0 == sFavOn && t.equals(sFavTitle));
                        sFavTitle = t;
                        sFavOn = f > 0;
                        Log.i(TAG, "收藏态回传 " + t + " fav=" + sFavOn);
                        if (changed) MediaState.I.changed();   // 仅真变化才通知界面，免重复刷新
                    }
                }
            } catch (Throwable ignore) {}
        }
    };

    /** 切到下一个循环模式（101→105→103→101），并发送给 QQ。 */
    public static void cycle(Context c) {
        // 101 goes to 105, 105 goes to 103, and anything else goes to 101.
        int next = sMode == MODE_SONG_REPEAT ? MODE_SONG_SHUFFLE
                : sMode == MODE_SONG_SHUFFLE ? MODE_LIST_REPEAT : MODE_SONG_REPEAT;
        sMode = next;
        setMode(c, next);
    }

    /** 向 QQ 音乐发送循环模式。 */
    public static void setMode(Context c, int mode) {
        send(c, "action=20&m0=" + mode);
        Log.i(TAG, "发送循环模式 " + mode);
    }

    private static void send(Context c, String body) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("qqmusiccar://qqmusic?" + body));
            i.setComponent(QQ_RECEIVER);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            c.sendBroadcast(i);
        } catch (Throwable t) { Log.w(TAG, "发送广播失败: " + t); }
    }
}
