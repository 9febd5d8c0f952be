/*
 * Watches the device's active media sessions through the notification-listener permission, picks
 * one session to show, and copies its metadata, playback state, rating, cover and any lyrics into
 * MediaState.I. It calls changed() when a visible field moves. Session callbacks, the 3-second
 * poll, cover callbacks and retries all run on one shared HandlerThread, so the controller maps
 * and mCurrent are only touched there. An audio consensus built from AudioManager.isMusicActive
 * overrides a session's claim to be playing when no music is heard, and can switch the display
 * back to playing when sound returns. Covers come from embedded bitmaps or are fetched by URL, and
 * a key of package, title, artist and payload prevents repeated work.
 */
package com.elnebex.coolhome.music;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lifecycle: onListenerConnected starts session binding and the poll on the worker, and onDestroy
 * queues the teardown on that same worker.
 */
public class MusicListenerService extends NotificationListenerService {

    private static final String TAG = "CoolHomeMusic";

    private static final boolean ENABLED = true;

    /** 所有实例共用的串行工作线程。 */
    private static final Handler sWorker;

    /**
     * 音频共识(sWorker 维护)：系统是否确有音乐在响。
     * 为 false 时即使会话报告播放，也按暂停态显示。
     */
    private static volatile boolean sAudioOn = true;
    /**
     * Counts consecutive poll ticks with music active (sSound) and with music silent (sSilence).
     * Each tick resets the other counter, and onUserTransport zeroes both.
     */
    private static volatile int sSound, sSilence;

    /**
     * This is the static worker handler, so every instance posts to the same single thread.
     */
    private final Handler mHandler = sWorker;
    /** 已注册回调的会话(sWorker-only)。每个活动会话都监听。 */
    private final Map<MediaSession.Token, MediaController> mRegistered = new HashMap<>();
    /** 各会话最近一次处于播放态的时刻(elapsedRealtime)，供选目标时比较。 */
    private final HashMap<MediaSession.Token, Long> mLastPlayingAt = new HashMap<>();
    /**
     * Stays null until connectSessions succeeds; the poll skips rebinding while it is null.
     */
    private MediaSessionManager mMsm;
    /**
     * The controller shown in MediaState. Callbacks from any registered session push this one, not
     * the session that fired.
     */
    private MediaController mCurrent;
    /**
     * Starts at -1 so the first bind always logs the session count, even when it is zero.
     */
    private int mRegisteredCount = -1;

    /**
     * Registered with mHandler, so bind runs on the worker like every other caller.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener mSessionsChanged =
            controllers -> bind(controllers);

    /** 会话回调：元数据/播放态变化即重推当前源；会话事件中带歌词则转交 LyricCenter。 */
    private final MediaController.Callback mCb = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // A change in a background session only re-pushes the current one. Switching to that
            // session waits for the next bind, which comes from the poll or a session-list change.
            push(mCurrent);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            push(mCurrent);
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            if (event == null || extras == null) return;
            try {
                if ("wt_music_lyric".equals(event)) {
                    // A missing state key defaults to 1, so the lyric is forwarded unless the
                    // state says otherwise.
                    if (extras.getInt("wt_music_lyric_state", 1) == 1) {
                        LyricCenter.notifyLyric(extras.getString("wt_music_lyric_obj"), MediaState.I.title);
                    }
                } else if ("get_lyric_action".equals(event)) {
                    // Only index 1 is forwarded, so the array needs at least two entries; with
                    // three entries, lines[1] is sent.
                    String[] lines = extras.getStringArray("lyric");
                    if (lines != null && lines.length > 1) {
                        LyricCenter.notifyLine(lines[1]);
                    }
                }
            } catch (Throwable t) {
                // Any throwable from bad extras is logged here, so it cannot escape a worker
                // callback.
                Log.w(TAG, "会话事件解析失败 " + event + ": " + t);
            }
        }
    };

    private static volatile Context sSelf;

    /** 封面异步拉取失败后的延迟重试间隔(毫秒)。 */
    private static final long[] COVER_RETRY_MS = {5000L, 15000L};

    static {
        HandlerThread ht = new HandlerThread("CoolMusic");
        ht.start();
        sWorker = new Handler(ht.getLooper());
    }

    @Override
    public void onListenerConnected() {
        // The application context is kept statically so the static cover loader can use it;
        // applyRemoteCover skips fetching while it is null.
        sSelf = getApplicationContext();
        Log.i(TAG, "NotificationListener 已连接");
        // Posted so that session setup runs on the worker, like every later bind.
        mHandler.post(this::connectSessions);
    }

    @Override
    public void onListenerDisconnected() {
        // Only stops the poll; session callbacks and the sessions listener stay registered.
        mHandler.removeCallbacks(mPoll);
    }

    /** 在 sWorker 串行线程执行：拉会话→注册监听→启动保活轮询。 */
    private void connectSessions() {
        try {
            mMsm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            ComponentName cn = new ComponentName(this, MusicListenerService.class);
            // Binding before adding the listener shows the current sessions immediately. A failure
            // here, such as a missing permission, is logged, and the poll is still scheduled
            // below.
            bind(mMsm.getActiveSessions(cn));
            mMsm.addOnActiveSessionsChangedListener(mSessionsChanged, cn, mHandler);
        } catch (Throwable t) {
            Log.w(TAG, "getActiveSessions failed: " + t);
        }
        // Removing first keeps a repeated connection from running two polls at once.
        mHandler.removeCallbacks(mPoll);
        mHandler.postDelayed(mPoll, 3000);
    }

    // ---- 保活轮询：周期重查会话并校准音频共识 ----

    private final Runnable mPoll = new Runnable() {
        @Override public void run() {
            try {
                if (mMsm != null) {
                    // Rebinding on every tick catches playback changes in sessions whose list did
                    // not change.
                    bind(mMsm.getActiveSessions(
                            new ComponentName(MusicListenerService.this, MusicListenerService.class)));
                }
            } catch (Throwable ignored) {}
            reconcileAudio();
            // The poll reposts itself every 3000 ms until removeCallbacks stops it.
            mHandler.postDelayed(this, 3000);
        }
    };

    /**
     * 音频共识步进(sWorker-only)：有声一次即置 true；连续两次静默才置 false。
     */
    private void reconcileAudio() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        boolean b;
        // If the query throws, the counters are left untouched for this tick.
        try { b = am.isMusicActive(); } catch (Throwable t) { return; }
        if (b) {
            sSilence = 0;
            // One active tick restores sound, but silence needs two ticks in a row, about 6 s at
            // the poll rate. For example, silent, active, silent never flips to false, because the
            // active tick resets sSilence.
            if (++sSound >= 1) setAudioConsensus(true);
        } else {
            sSound = 0;
            if (++sSilence >= 2) setAudioConsensus(false);
        }
    }

    /** 置共识，仅在变化时校准。 */
    private static void setAudioConsensus(boolean on) {
        // Acting only on a change keeps repeated polls from logging again or calling changed()
        // again.
        if (sAudioOn == on) return;
        sAudioOn = on;
        applyConsensus();
    }

    /** 按当前共识校准 MediaState 的播放态与位置。 */
    private static void applyConsensus() {
        MediaState st = MediaState.I;
        // Locks the same object that push and the cover callbacks lock, so the playback fields
        // change together.
        synchronized (st) {
            if (st.pkg.isEmpty()) return;       // 无源不校准
            final long now = SystemClock.elapsedRealtime();
            if (!sAudioOn && st.playing) {
                // Freezes the position at its estimate and stamps the time, so the paused display
                // shows where playback stopped.
                st.position = st.estimatePosition(); st.positionAt = now;
                st.speed = 0f; st.playing = false;
                st.changed();
                Log.i(TAG, "音频静默校准 → 暂停态 pos=" + st.position);
            } else if (sAudioOn && !st.playing && st.controller != null) {
                PlaybackState ps = st.controller.getPlaybackState();
                // A session that reports itself paused stays paused: the sound is someone else's.
                if (ps != null && ps.getState() == PlaybackState.STATE_PAUSED) return;
                st.position = ps != null ? ps.getPosition() : st.position;
                st.positionAt = now;
                // A speed of zero or less, or a missing state, becomes 1f. For example, a reported
                // speed of 0 still resumes at 1f.
                st.speed = (ps != null && ps.getPlaybackSpeed() > 0) ? ps.getPlaybackSpeed() : 1f;
                st.playing = true;
                st.changed();
                Log.i(TAG, "音频恢复校准 → 播放态");
            }
        }
    }

    /** 用户操作传输控制后：直接置共识、清零计数，再在 sWorker 上校准。 */
    public static void onUserTransport(boolean on) {
        // The consensus is set at once from any thread; both fields are volatile. Zeroing the
        // counts means the poll again needs two silent ticks before it forces a pause.
        sAudioOn = on;
        sSilence = 0;
        sSound = 0;
        sWorker.post(MusicListenerService::applyConsensus);
    }

    // ---- 会话绑定与优选 ----

    private void bind(List<MediaController> controllers) {
        if (controllers == null) return;
        // Holds the registered controllers in the system's session order, which is the order used
        // by the first-session fallback below.
        List<MediaController> list = new ArrayList<>(controllers.size());
        // 补注册：所有活动源均监听
        Set<MediaSession.Token> activeTokens = new HashSet<>();
        for (MediaController c : controllers) {
            if (c == null) continue;
            MediaSession.Token token = c.getSessionToken();
            if (token == null) continue;
            activeTokens.add(token);
            // The system returns fresh controller objects on each call. Reusing the one stored per
            // token keeps one callback per session.
            MediaController registered = mRegistered.get(token);
            if (registered == null) {
                registered = c;
                // The token is recorded before registering, so it stays in the map whether or not
                // registration succeeds.
                mRegistered.put(token, registered);
                try { registered.registerCallback(mCb, mHandler); }
                catch (Throwable t) { Log.w(TAG, "registerCallback 失败: " + t); }
            }
            list.add(registered);
            PlaybackState ps = registered.getPlaybackState();
            if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) {
                // Refreshed on each bind that sees the session playing, so it records the last
                // bind at which it played, not the moment it stopped.
                mLastPlayingAt.put(token, SystemClock.elapsedRealtime());
            }
        }
        // 清死源：不在活动集合即注销并弃置
        List<MediaSession.Token> registeredTokens = new ArrayList<>(mRegistered.keySet());
        for (MediaSession.Token token : registeredTokens) {
            if (!activeTokens.contains(token)) {
                MediaController ctrl = mRegistered.remove(token);
                mLastPlayingAt.remove(token);
                if (ctrl != null) {
                    try { ctrl.unregisterCallback(mCb); } catch (Throwable ignored) {}
                }
            }
        }
        // Logs only when the count changes, since the poll calls bind every 3 s.
        if (mRegistered.size() != mRegisteredCount) {
            mRegisteredCount = mRegistered.size();
            Log.i(TAG, "已注册会话 " + mRegisteredCount + " 个");
        }
        // 选"正在播"目标：优先 PLAYING；皆停播→最近曾播；再退当前显示源；再退首个
        MediaController target = null;
        for (MediaController c : list) {
            PlaybackState ps = c.getPlaybackState();
            // The first playing session in list order wins.
            if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) { target = c; break; }
        }
        if (target == null) {
            // Starting at -1 with a strict greater-than gives a tie to the earlier session in the
            // list.
            long best = -1;
            for (MediaController c : list) {
                Long t = mLastPlayingAt.get(c.getSessionToken());
                if (t != null && t > best) { best = t; target = c; }
            }
        }
        // Compared by token, because mCurrent may be a different object for the same session.
        if (target == null && contains(list, mCurrent)) target = mCurrent;
        if (target == null && !list.isEmpty()) target = list.get(0);
        // setCurrent pushes even when the target is already current, which refreshes the state on
        // every bind.
        if (target != null) setCurrent(target);
        else {
            // Reached only when no active session has a token, because a non-empty list always
            // yields a target.
            if (mCurrent != null) {
                try { mCurrent.unregisterCallback(mCb); } catch (Throwable ignored) {}
                MediaSession.Token token = mCurrent.getSessionToken();
                if (token != null) mRegistered.remove(token);
            }
            mCurrent = null;
            Log.i(TAG, "媒体会话已消失，清空状态");
            // With no session left, the shared state is cleared.
            MediaState.I.clear();
        }
    }

    private boolean contains(List<MediaController> list, MediaController target) {
        // Returns false for a null target, a null list or a tokenless target.
        if (target == null || list == null) return false;
        MediaSession.Token token = target.getSessionToken();
        if (token == null) return false;
        for (MediaController c : list) {
            if (c != null && token.equals(c.getSessionToken())) return true;
        }
        return false;
    }

    private void setCurrent(MediaController c) {
        mCurrent = c;
        push(c);
    }

    // ---- 状态推送 ----

    private void push(MediaController c) {
        if (c == null) return;
        MediaState st = MediaState.I;
        boolean changedKey = false;
        synchronized (st) {
            String oldPkg = st.pkg, oldTitle = st.title, oldArtist = st.artist;
            // The old values are saved so that, after the update, changedKey can tell whether
            // anything visible moved.
            long oldDur = st.duration; boolean oldPlaying = st.playing; Bitmap oldCover = st.cover;

            // The package is set first, so the title choice and the cover keys below use the new
            // source.
            st.pkg = c.getPackageName() == null ? "" : c.getPackageName();

            MediaMetadata md = c.getMetadata();
            if (md != null) {
                // wecarflow：DISPLAY_TITLE 为歌名；与 TITLE 不同时 TITLE 即当前歌词行
                String rawTitle = text(md.getString(MediaMetadata.METADATA_KEY_TITLE));
                String displayTitle = text(md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE));
                boolean wecar = st.pkg.contains("wecarflow");
                // For a package whose name contains that string, a non-empty display title becomes
                // the song name. For example, TITLE "a lyric line" with DISPLAY_TITLE "Song" gives
                // title "Song", and "a lyric line" is forwarded as the current line.
                st.title = (wecar && !displayTitle.isEmpty()) ? displayTitle : rawTitle;
                if (wecar && !displayTitle.isEmpty() && !rawTitle.isEmpty() && !rawTitle.equals(displayTitle)) {
                    LyricCenter.noteTrack(displayTitle, text(md.getString(MediaMetadata.METADATA_KEY_ARTIST)),
                            md.getLong(MediaMetadata.METADATA_KEY_DURATION));
                    LyricCenter.notifyLine(rawTitle);
                }
                st.artist = text(md.getString(MediaMetadata.METADATA_KEY_ARTIST));
                st.duration = md.getLong(MediaMetadata.METADATA_KEY_DURATION);

                // 用户喜爱：优先 用户评分，退服务端评分(仅心形样式计)
                Rating rating = md.getRating(MediaMetadata.METADATA_KEY_USER_RATING);
                // Falls back to the server rating only when the user rating is absent or unrated,
                // and only if that rating uses the heart style.
                if (rating == null || !rating.isRated()) {
                    Rating r2 = md.getRating(MediaMetadata.METADATA_KEY_RATING);
                    if (r2 != null && r2.getRatingStyle() == Rating.RATING_HEART) rating = r2;
                }
                st.rating = rating;

                // Runs after the title and artist are updated, so the cover keys describe the new
                // track.
                updateCover(st, md);

                // 元数据自带歌词则交给 LyricCenter
                final String[] lyricKeys = {"android.media.metadata.LYRIC", "android.media.metadata.lyrics"};
                for (String mk : lyricKeys) {
                    String lr = md.getString(mk);
                    // Strings shorter than 8 characters are skipped, and the first key holding a
                    // long enough value wins.
                    if (lr != null && lr.length() >= 8) { LyricCenter.notifyLyric(lr, st.title); break; }
                }
            }

            PlaybackState ps = c.getPlaybackState();
            // With no playback state, the previous playing, speed and position values are kept.
            if (ps != null) {
                st.actions = ps.getActions();
                st.position = ps.getPosition();
                st.positionAt = SystemClock.elapsedRealtime();
                st.speed = ps.getPlaybackSpeed();
                int s = ps.getState();
                // A positive speed counts as playing, whatever the state code says.
                boolean playingNow = s == PlaybackState.STATE_PLAYING
                        || s == PlaybackState.STATE_BUFFERING
                        || ps.getPlaybackSpeed() > 0f;
                if (!playingNow) {
                    // 停止类清空全部状态；其余非播放态保留快照，置播放=false
                    if (s == PlaybackState.STATE_NONE || s == PlaybackState.STATE_STOPPED
                            || s == PlaybackState.STATE_ERROR) {
                        // Stop-like states wipe everything, call changed() directly and return
                        // before the changedKey check.
                        st.pkg = ""; st.title = ""; st.artist = ""; st.duration = 0;
                        st.position = 0; st.playing = false; st.controller = null;
                        st.cover = null; st.palette = null; st.coverKey = "";
                        st.actions = 0; st.rating = null;
                        st.changed();
                        Log.i(TAG, "会话已停止，清空状态");
                        return;
                    }
                    // Other non-playing states, such as paused, keep the track snapshot.
                    st.playing = false;
                    st.speed = 0f;
                } else {
                    // 会话称播放但音频共识为静默时按暂停显示
                    st.playing = sAudioOn;
                    st.speed = sAudioOn ? ps.getPlaybackSpeed() : 0f;
                }
            }
            st.controller = c;

            // Position, speed, actions and rating are not compared, so a seek alone does not
            // trigger changed(). The cover is compared by reference.
            changedKey = !st.pkg.equals(oldPkg) || !st.title.equals(oldTitle)
                    || !st.artist.equals(oldArtist) || st.duration != oldDur
                    || st.playing != oldPlaying || st.cover != oldCover;
        }

        if (changedKey) {
            // changed() is called outside the lock.
            st.changed();
            Log.i(TAG, "media: " + st.pkg + " | " + st.title + " / " + st.artist
                    + " playing=" + st.playing + " pos=" + st.position + "/" + st.duration);
        }
    }

    private static String text(String s) { return s == null ? "" : s; }

    /**
     * 专辑封面：优先内嵌位图；无则取可加载的封面 URI 异步拉取。
     */
    private static void updateCover(MediaState st, MediaMetadata md) {
        Bitmap bitmap = null; String artUrl = null;
        try {
            // Looks in this order: album art bitmap, art bitmap, then the first loadable URI in
            // the listed order.
            bitmap = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (bitmap == null) bitmap = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (bitmap == null) {
                for (String k : new String[]{MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
                        MediaMetadata.METADATA_KEY_ART_URI,
                        MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI}) {
                    String u = md.getString(k);
                    if (CoverLoader.isLoadable(u)) { artUrl = u; break; }
                }
            }
        } catch (Throwable ignored) {}
        // 元数据无封面时，若推送的封面属于当前歌曲则用之
        if (bitmap == null && artUrl == null && CoverLoader.isLoadable(st.pushedCoverUrl)
                && st.title.equals(st.pushedCoverTitle)) {
            // The pushed URL is used only when its recorded title matches the current title.
            artUrl = st.pushedCoverUrl;
        }

        if (bitmap == null && artUrl == null) diagnoseNoCover(st, md);

        if (bitmap == null && artUrl != null) {
            // The URL path returns here; applyRemoteCover manages the cover key itself.
            applyRemoteCover(st, artUrl);
            return;
        }
        // The same track with no cover produces the same "none" key every time, so repeated pushes
        // skip setCoverBitmap.
        String sig = coverKey(st, bitmap == null ? "none" : bitmapFingerprint(bitmap));
        if (sig.equals(st.coverKey)) return;
        st.coverKey = sig;
        setCoverBitmap(st, bitmap);
    }

    private static String coverKey(MediaState st, String payload) {
        return st.pkg + "|" + st.title + "|" + st.artist + "|" + payload;
    }

    /**
     * 位图指纹：宽高加 8×8 网格采样像素的哈希。
     */
    private static String bitmapFingerprint(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int hash = 1;
        try {
            for (int j = 0; j < 8; j++) {
                // Samples run from 0 to size-1 on both axes. For a width of 100, x is 0, 14, 28,
                // 42, 56, 70, 84 and 99. The hash wraps on int overflow.
                int y = (h - 1) * j / 7;
                for (int i = 0; i < 8; i++) {
                    hash = hash * 31 + b.getPixel((w - 1) * i / 7, y);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "封面指纹计算失败: " + t);
            // If pixel reads fail, the fingerprint falls back to the size only, so same-size
            // bitmaps share a key.
            return w + "x" + h + "|0";
        }
        return w + "x" + h + "|" + Integer.toHexString(hash);
    }

    /** 无封面诊断的去重键：每首歌只记一次。 */
    private static String sDiagKey = "";

    private static void diagnoseNoCover(MediaState st, MediaMetadata md) {
        String fp = coverKey(st, "none");
        // sDiagKey is only touched from push on the worker, so no lock is used.
        if (fp.equals(sDiagKey)) return;   // 高频推送去抖：同键单轮
        sDiagKey = fp;
        StringBuilder sb = new StringBuilder("无封面诊断: ").append(st.pkg).append(" | ").append(st.title);
        String[] bitKeys = {MediaMetadata.METADATA_KEY_ALBUM_ART, MediaMetadata.METADATA_KEY_ART,
                MediaMetadata.METADATA_KEY_DISPLAY_ICON};
        for (String k : bitKeys) sb.append(" | ").append(shortKey(k)).append('=')
                .append(md.containsKey(k) ? "有" : "无");
        String[] uriKeys = {MediaMetadata.METADATA_KEY_ALBUM_ART_URI, MediaMetadata.METADATA_KEY_ART_URI,
                MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI};
        for (String k : uriKeys) sb.append(" | ").append(shortKey(k)).append('=')
                .append(schemeOf(md.getString(k)));
        Log.i(TAG, sb.toString());
    }

    /** METADATA_KEY_ALBUM_ART → "ALBUM_ART"(诊断用，省行宽)。 */
    private static String shortKey(String k) {
        // 23 is the length of the "android.media.metadata." prefix.
        return k.startsWith("android.media.metadata.") ? k.substring(23) : k;
    }

    /** 取 URI 的 scheme(诊断只记类型不记地址本身)。 */
    private static String schemeOf(String u) {
        if (u == null) return "无";
        int c = u.indexOf(':');
        return c > 0 ? u.substring(0, c) : "无scheme";
    }

    /** 处理 Bitmap：缩放≤640 + 取色。 */
    private static void setCoverBitmap(MediaState st, Bitmap bitmap) {
        if (bitmap == null) {
            st.cover = null;
            st.palette = null;
        } else {
            try {
                if (bitmap.getWidth() > 640) {
                    // Keeps the aspect ratio with integer math: 1280x720 becomes 640x360. The
                    // Math.max keeps a very wide image from getting a height of 0.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 640,
                            Math.max(1, bitmap.getHeight() * 640 / bitmap.getWidth()), true);
                }
                // If palette extraction or scaling throws, both the cover and the palette end up
                // null.
                st.palette = CoverPalette.extract(bitmap);
                st.cover = bitmap;
            } catch (Throwable t) {
                Log.w(TAG, "封面处理失败: " + t);
                st.cover = null;
                st.palette = null;
            }
        }
    }

    private static void applyRemoteCover(MediaState st, String url) {
        String sig = coverKey(st, url);
        if (sig.equals(st.coverKey)) return;   // 同歌同 URL 不重复处理
        Bitmap cached = CoverLoader.cached(url);
        if (cached != null) {       // 缓存命中直接使用
            // On a cache hit the cover is set synchronously; changed() is left to push's
            // changedKey check.
            st.coverKey = sig;
            setCoverBitmap(st, cached);
            return;
        }
        // 先落键再拉取：拉取期间换歌则回调因键不符而丢弃
        st.coverKey = sig;
        // The key is already set, so while sSelf is null the same URL for the same track is not
        // tried again.
        if (sSelf == null) return;
        loadCover(st, url, sig, 0);
    }

    /** 异步拉取封面，attempt 为已重试次数；失败按 COVER_RETRY_MS 延迟重试。 */
    private static void loadCover(MediaState st, String url, String sig, int attempt) {
        // The load result is reposted to the worker and checked under the lock before touching
        // MediaState.
        CoverLoader.load(sSelf, url, (loadedUrl, bmp) -> sWorker.post(() -> {
            synchronized (st) {
                if (!sig.equals(st.coverKey)) return;          // 去过时：期间已换歌
                if (bmp != null) {
                    setCoverBitmap(st, bmp);
                    // changed() is called here because push's change check finished long before
                    // this callback.
                    st.changed(); return;
                }
            }
            // A failed first load retries after 5000 ms, a failed second load retries after 15000
            // ms, and a third failure stops, for three loads in all.
            if (attempt < COVER_RETRY_MS.length) {
                final int next = attempt + 1;
                sWorker.postDelayed(() -> {
                    synchronized (st) {
                        if (!sig.equals(st.coverKey)) return;  // 复查：等重试期间已换歌
                    }
                    loadCover(st, url, sig, next);
                }, COVER_RETRY_MS[attempt]);
            }
        }));
    }

    /**
     * 重新取封面：仅在 wecarflow 缺封面且推送封面属于当前歌曲时，按推送的 URL 拉取。
     */
    static void refreshCover() {
        sWorker.post(() -> {
            MediaState st = MediaState.I;
            synchronized (st) {
                // Acts only when no cover is shown, the package matches and the pushed title
                // matches. applyRemoteCover then skips a URL whose key is already set.
                if (st.cover != null || !st.pkg.contains("wecarflow")) return;
                if (!st.title.equals(st.pushedCoverTitle)) return;
                applyRemoteCover(st, st.pushedCoverUrl);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Torn down on sWorker, after a poll or bind already running there, so nothing reposts
        // the poll or touches the worker-only maps afterwards.
        mHandler.post(() -> {
            mHandler.removeCallbacks(mPoll);
            try {
                if (mMsm != null) mMsm.removeOnActiveSessionsChangedListener(mSessionsChanged);
                for (MediaController c : mRegistered.values()) {
                    try { c.unregisterCallback(mCb); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            // The maps are cleared even if unregistering threw, so no stale controllers remain.
            mRegistered.clear();
            mLastPlayingAt.clear();
            mCurrent = null;
        });
        // Runs right away, while the teardown above is still queued on the worker.
        super.onDestroy();
    }
}
