package com.elnebex.coolhome.music;

import android.graphics.Bitmap;
import android.media.Rating;
import android.media.session.MediaController;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局媒体状态（进程内单例），状态变化时调 {@link #changed()} 通知订阅者刷新。
 */
public final class MediaState {

    /** 进程内单例 */
    public static final MediaState I = new MediaState();

    /** 当前媒体来源包名（空表示没有） */
    public String pkg = "";
    public String title = "";
    public String artist = "";
    public long duration = 0;
    /** 上次推送时的播放位置（ms），估算进度的锚点 */
    public long position = 0;
    /** {@link #position} 时刻对应的 elapsedRealtime；estimate 用 now - positionAt 算差 */
    public long positionAt = 0;
    /**
     * Playback rate multiplier; estimatePosition treats a negative value as 0.
     */
    public float speed = 0f;
    public boolean playing = false;
    /** 当前会话的 Controller，transport 控制用 */
    public MediaController controller;
    /** 当前封面 Bitmap，可能为 null */
    public volatile Bitmap cover;
    /** 封面调色板 */
    public volatile int[] palette;
    /** 本会话支持的动作位，按钮启用判断 */
    public volatile long actions;
    /** 本曲收藏状态；null = 不支持收藏 */
    public volatile Rating rating;

    /** 外部推送的封面 URL */
    public volatile String pushedCoverUrl = "";
    /** 外部推送封面时对应的歌名 */
    public volatile String pushedCoverTitle = "";
    /** 当前封面 / palette 对应的 key */
    volatile String coverKey = "";

    /**
     * Guarded by the instance monitor through the synchronized methods.
     */
    private final List<Listener> mListeners = new ArrayList<>();

    private MediaState() {}

    /**
     * 订阅状态变化。
     */
    public interface Listener { void onMediaChanged(); }

    /** 注册监听器，立即收当前一次通知（避免错过已发生的变化） */
    public synchronized void addListener(Listener l) {
        // A duplicate add is not stored twice but still gets the immediate callback, which runs
        // while the monitor is held.
        if (!mListeners.contains(l)) mListeners.add(l);
        l.onMediaChanged();
    }

    /** 反注册，幂等 */
    public synchronized void removeListener(Listener l) { mListeners.remove(l); }

    /**
     * 状态变化时调用，通知所有监听器刷新。
     */
    public synchronized void changed() {
        // Iterating a copy lets a listener add or remove listeners during its callback without
        // breaking the loop.
        for (Listener l : new ArrayList<>(mListeners)) l.onMediaChanged();
    }

    /**
     * 清空全部状态并通知监听器。
     */
    public synchronized void clear() {
        // The pushed cover URL and title are left as they are.
        pkg = "";
        title = "";
        artist = "";
        duration = 0;
        position = 0;
        positionAt = 0;
        speed = 0f;
        playing = false;
        controller = null;
        cover = null;
        palette = null;
        actions = 0;
        rating = null;
        coverKey = "";
        changed();
    }

    /**
     * 估算当前播放位置（ms）：playing 时按 {@link #speed} 把 elapsedRealtime 差
     * 累加到上次 {@link #position}，不超过 {@link #duration}。
     *
     * @return 估算的播放位置（ms）
     */
    public long estimatePosition() {
        if (!playing) return position;
        // Example: position 30000, 2000 ms since positionAt, speed 1.0 gives 32000, capped at
        // duration when that is known.
        long dt = SystemClock.elapsedRealtime() - positionAt;
        long est = position + (long) (dt * Math.max(speed, 0));
        if (duration > 0) est = Math.min(est, duration);
        return est;
    }

    /**
     * 把包名映射为用户可见的来源名。
     *
     * @param pkg 包名
     * @return 来源显示名（"QQ音乐"/"网易云音乐"/"多媒体" 等）
     */
    public static String sourceName(String pkg) {
        // Checks run top to bottom and the first substring hit wins; anything unmatched gets the
        // generic label.
        if (pkg == null || pkg.length() == 0) return "媒体中心";
        if (pkg.contains("qqmusiccar") || pkg.contains("qqmusictv") || pkg.contains("qqmusic")) return "QQ音乐";
        if (pkg.contains("cloudmusic")) return "网易云音乐";
        if (pkg.contains("wecarflow")) return "腾讯爱趣听";
        if (pkg.contains("amapauto")) return "高德地图";
        if (pkg.contains("qishui") || pkg.contains("luna")) return "汽水音乐";
        return "多媒体";
    }
}
