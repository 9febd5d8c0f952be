/*
 * Collects timed lyrics for the current track from several feeds and answers which line to show at
 * a playback position. Broadcast extras, the polled media-center service, the QqLyrics listener
 * and notifyLyric all pass full LRC text to applyLrc. applyLrc parses it into parallel sorted time
 * and text arrays, published through volatile static fields. Single sentences from notifyLine and
 * from the service poll are kept apart and win over the parsed lines. noteTrack records a track
 * switch, clears those sentences and schedules an online lookup. ensure must run first, since it
 * sets the context and background handler the rest relies on.
 */
package com.elnebex.coolhome.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import jallatec.xsf.mediacenter.IMediaCenterWidgetApiSvc;
import jallatec.xsf.mediacenter.IMusicPlaybackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 逐句歌词引擎。
 * <p>歌词来源：媒体 APP 的歌词广播、JALLATEC 媒体中心（整段歌词与当前句）、QQ 音乐歌词服务、外部上报；
 * 本地都没有歌词时才由 {@link NetEaseLyrics} 联网兜底。
 */
public final class LyricCenter {

    private static final String TAG = "CoolLyric";
    /**
     * Matches tags such as [1:02], [01:02.5] or [01:02:500]: any number of minute digits, one or
     * two second digits and an optional 1–3 digit fraction after '.' or ':'.
     */
    private static final Pattern LRC_TIME =
            Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    /**
     * An [offset:N] tag in milliseconds, possibly negative; applyLrc subtracts it from every
     * timestamp.
     */
    private static final Pattern LRC_OFFSET =
            Pattern.compile("\\[offset:\\s*(-?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);
    /** 按时间取句时把播放位置提前的量（ms） */
    private static final long LEAD_MS = 800;

    /**
     * Guards only the one-time setup in ensure.
     */
    private static final Object LOCK = new Object();
    /**
     * sTimes and sTexts are always replaced by fresh arrays, never edited in place. The two writes
     * are not atomic together, so readers copy both references and give up when the lengths
     * differ.
     */
    private static volatile long[] sTimes = new long[0];
    private static volatile String[] sTexts = new String[0];
    /** 当前歌名；用来判定歌词是否属于本曲 */
    private static volatile String sTrack;
    /** 当前歌词来自哪首歌（用于核对，错位就不显示） */
    private static volatile String sLrcTitle;
    /** 当前歌曲时长 ms（联网兜底用） */
    private static volatile long sDuration;

    /**
     * Application context; non-null means ensure has already run.
     */
    private static Context sCtx;
    private static volatile IMediaCenterWidgetApiSvc sSvc;
    /**
     * True from a successful bindService call until a disconnect or binder error clears it, so
     * bindMediaCenter does not bind twice.
     */
    private static volatile boolean sBound;
    /** JALLATEC 媒体中心当前逐句 */
    private static volatile String sMcSentence;
    /** 上次清空逐句时对应的歌名 */
    private static volatile String sMcTrack;
    /**
     * Counts consecutive polls that yielded no sentence; mPoll uses it to pick the polling
     * interval.
     */
    private static int sIdle;
    /**
     * Handler on the "CoolLyric" thread; null until ensure runs, which is why every post site
     * checks it.
     */
    private static Handler sBg;

    private LyricCenter() {}

    /** 初始化一次：注册歌词广播、启动后台线程并连接 JALLATEC 媒体中心 */
    public static void ensure(Context ctx) {
        // Checking sCtx under LOCK means concurrent first calls set up only once; any later call
        // returns straight away.
        synchronized (LOCK) {
            if (sCtx != null) return;
            sCtx = ctx.getApplicationContext();
            registerReceiver();
            HandlerThread t = new HandlerThread("CoolLyric");
            t.start();
            sBg = new Handler(t.getLooper());
            bindMediaCenter();
            // QqLyrics results go through notifyLyric, so they are dropped unless they hold a '['
            // and are at least 8 characters long.
            sQq = new QqLyrics(sCtx, new QqLyrics.Listener() {
                @Override public void onLyrics(String title, String lrc) { notifyLyric(lrc, title); }
                @Override public void onError(String message) {}   // QqLyrics 已记日志
            });
            sQq.start();
        }
    }

    /** QQ 音乐车载歌词服务（ensure 时建立） */
    private static QqLyrics sQq;

    // ---- 广播接收：QQ 音乐等歌词推送 ----

    private static volatile boolean sReceiverRegistered;
    /**
     * On failure the flag stays false, so a later call would try registering again.
     */
    private static void registerReceiver() {
        if (sReceiverRegistered) return;                 // 防多次 registerReceiver 造成广播重复
        IntentFilter f = new IntentFilter();
        f.addAction("com.tencent.qqmusiccar.action.LYRIC_CHANGED");
        f.addAction("com.kugou.android.auto.music.SYNC_LYRIC_DATA");
        f.addAction("music.intent.action.lyric");
        try {
            sCtx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent it) {
                    if (it == null) return;
                    String lrc = pickLrc(it);
                    // Short values cannot be a usable lyric, and the check avoids parsing noise.
                    if (lrc == null || lrc.length() < 8) return;
                    Log.i(TAG, "广播歌词 len=" + lrc.length());
                    // pickTitle may return null, in which case applyLrc keeps whatever title it
                    // already recorded.
                    applyLrc(lrc, pickTitle(it));
                }
            }, f);
            sReceiverRegistered = true;
            Log.i(TAG, "歌词广播已注册");
        } catch (Throwable t) {
            Log.w(TAG, "注册歌词广播失败: " + t);
        }
    }

    /** 从广播extras里找一个键名像“歌名/标题”的字符串（排除歌手/专辑） */
    private static String pickTitle(Intent it) {
        // Returns the first qualifying key in the bundle's key order. For example "songName"
        // qualifies through "song", while "artistName" is excluded despite containing "name".
        Bundle b = it.getExtras();
        if (b == null) return null;
        for (String k : b.keySet()) {
            Object v = b.get(k);
            if (!(v instanceof String)) continue;
            // A null key becomes "", which matches no keyword and is skipped.
            String kl = k == null ? "" : k.toLowerCase();
            if ((kl.contains("title") || kl.contains("song") || kl.contains("name"))
                    && !kl.contains("artist") && !kl.contains("singer") && !kl.contains("album")) {
                String s = (String) v;
                if (s.trim().length() > 0) return s;
            }
        }
        return null;
    }

    /**
     * 歌词广播里取歌词本体：优先取含 '[' 的最长字符串，否则取含换行的最长字符串；
     * 少于 8 个字符的值以及键名像歌名/歌手/专辑/路径的字段都跳过。
     */
    private static String pickLrc(Intent it) {
        Bundle b = it.getExtras();
        if (b == null) return null;
        // A bracketed value wins even when a newline-only value is longer. For extras
        // {a:"[00:01]hello", b:"one\ntwo\nthree"} the result is a's text.
        String timed = null, plain = null;
        for (String k : b.keySet()) {
            Object v = b.get(k);
            if (!(v instanceof String)) continue;
            String s = (String) v;
            // Length is checked on the trimmed value, but the untrimmed string is what gets
            // returned.
            if (s.trim().length() < 8) continue;
            String kl = k == null ? "" : k.toLowerCase();
            // 排除明显非歌词的字段：歌名/歌手/专辑，以及路径/链接
            if (kl.contains("title") || kl.contains("artist") || kl.contains("singer")
                    || kl.contains("album") || kl.contains("path") || kl.contains("uri")) continue;
            if (s.indexOf('[') >= 0) {
                if (timed == null || s.length() > timed.length()) timed = s;
            } else if (s.indexOf('\n') >= 0) {
                if (plain == null || s.length() > plain.length()) plain = s;
            }
        }
        return timed != null ? timed : plain;
    }

    /** 外部传入带时间戳的整段歌词，走同一解析入口 */
    public static void notifyLyric(String lrc, String title) {
        // Requires at least one '[', since text without timestamps would produce no rows in
        // applyLrc anyway.
        if (lrc == null || lrc.length() < 8 || lrc.indexOf('[') < 0) return;
        applyLrc(lrc, title);
    }

    /** 外部上报当前展示的逐句 */
    public static void notifyLine(String line) {
        if (line == null) line = "";
        line = line.trim();
        // A blank value or a credit line clears sLine, so currentSentence falls back to the parsed
        // lyrics.
        sLine = (line.isEmpty() || NOT_LYRIC.matcher(line).find()) ? null : line;
    }

    private static volatile String sLine;

    // ---- JALLATEC 媒体中心：绑定服务轮询歌词 ----

    private static final ServiceConnection sConn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            try {
                // Resetting sIdle returns polling to the 500 ms rate.
                sSvc = IMediaCenterWidgetApiSvc.Stub.asInterface(b);
                sIdle = 0;
                Log.i(TAG, "媒体中心已连接");
                // The poll keeps reposting itself even after the service drops; while sSvc is null,
                // poll() only asks bindMediaCenter to bind again once its backoff has passed.
                if (sBg != null) sBg.post(mPoll);
            } catch (Throwable t) { Log.w(TAG, "onConnected err: " + t); }
        }
        @Override public void onServiceDisconnected(ComponentName n) {
            // The backoff is measured in uptimeMillis; clearing sBound lets bindMediaCenter try
            // again once it expires.
            sSvc = null; sBound = false; sMcSentence = null; sNextBindAt = SystemClock.uptimeMillis() + 3000;
            Log.w(TAG, "媒体中心断开，3s 后重连");
        }
    };
    /**
     * Earliest uptimeMillis at which bindMediaCenter may bind; it starts at 0, so the first bind
     * happens at once.
     */
    private static long sNextBindAt;
    private static void bindMediaCenter() {
        // Skips when already connected or when a bind is still pending.
        if (sSvc != null || sBound) return;
        long now = SystemClock.uptimeMillis();
        if (now < sNextBindAt) return;                 // 失败退避，防绑定风暴
        Log.i(TAG, "绑定 JALLATEC 媒体中心取歌词…");
        Intent i = new Intent("jallatec.xsf.ACTION_MEDIA_CENTER_WIDGET_API_SERVICE");
        i.setComponent(new ComponentName(
                "jallatec.xsf.mediacenter", "jallatec.xsf.mediacenter.MediaCenterService"));
        try {
            // A refused bind waits 60 s before the next try, versus 3–5 s after a drop.
            if (sCtx.bindService(i, sConn, Context.BIND_AUTO_CREATE)) sBound = true;
            else sNextBindAt = now + 60000;
        } catch (Throwable t) {
            Log.w(TAG, "bindService 失败: " + t);
            sNextBindAt = now + 60000;
        }
    }

    private static final Runnable mPoll = new Runnable() {
        @Override public void run() {
            poll();
            // Runs on sBg. After ten empty polls in a row (about 5 s at 500 ms) the interval
            // becomes 2 s until a sentence or a reconnect resets sIdle.
            if (sBg != null) sBg.postDelayed(this, sIdle < 10 ? 500 : 2000);   // 连续空闲 10 次后降为 2s
        }
    };
    /** 拉媒体中心：整段歌词用 LyricContent，逐句用 CurrentLyricSentence */
    private static void poll() {
        IMediaCenterWidgetApiSvc s = sSvc;
        if (s == null) { bindMediaCenter(); return; }   // 断开后：退避期满再绑
        try {
            IMusicPlaybackInfo info = s.getMusicPlaybackInfo();
            // A missing playback info counts as an idle poll.
            if (info == null) { sIdle++; return; }
            String title = info.getTitle();
            // 换歌时清掉旧的逐句
            String myTrack = sTrack;
            // sMcTrack remembers which track the sentence was last cleared for. After noteTrack
            // switches from "A" to "B", the first poll sees "B" ≠ "A", clears the old sentence and
            // records "B".
            if (myTrack != null && !myTrack.isEmpty() && !myTrack.equals(sMcTrack)) {
                sMcTrack = myTrack; sMcSentence = null;
            }
            String lrc = info.getLyricContent();
            if (lrc != null && lrc.length() > 0) {
                // 优先按自己记录的歌名校验，没有才用媒体中心的 title
                applyLrc(lrc, (myTrack != null && !myTrack.isEmpty()) ? myTrack : title);
            }
            String sentence = info.getCurrentLyricSentence();
            sMcSentence = (sentence == null || sentence.isEmpty()) ? null : sentence;
            // A full lyric alone does not reset sIdle; only a non-empty current sentence does.
            sIdle = (sMcSentence != null) ? 0 : sIdle + 1;
        } catch (Throwable t) {
            // Any binder error drops the service and sets a 5 s backoff. Because of that backoff,
            // the bind call below returns without binding; a later poll binds again.
            sSvc = null; sBound = false; sMcSentence = null; sNextBindAt = SystemClock.uptimeMillis() + 5000;
            bindMediaCenter();
        }
    }

    // ---- 联网兜底：仅本地无歌词时才查（尽力而为，查不到就静音）----

    /** 上报当前歌曲；换歌时清空逐句并延迟安排联网查询 */
    public static void noteTrack(String title, String artist, long duration) {
        // Artist and a positive duration are refreshed on every call, even for the same track.
        sArtist = artist == null ? "" : artist;
        if (duration > 0) sDuration = duration;
        // Repeat reports of the same title stop here, so they never reschedule the online lookup.
        if (title == null || title.equals(sTrack)) return;           // 只处理换歌
        sTrack = title;
        sMcSentence = null; sLine = null;
        // Zeroing keeps the previous song's length from being sent with the new title's lookup.
        if (duration <= 0) sDuration = 0;                            // 无新时长，清旧免沿用旧歌
        if (sQq != null && MediaState.I.pkg.contains("qqmusic")) sQq.fetch();   // QQ 音乐在播：向其歌词服务取词
        // Removing first means rapid skipping leaves only the last track's lookup queued. The
        // delay gives local feeds time to deliver; an empty title schedules nothing.
        if (sBg != null && !title.isEmpty()) { sBg.removeCallbacks(sOnline); sBg.postDelayed(sOnline, ONLINE_DELAY_MS); }
    }
    /** 换歌后延迟再联网查 */
    private static final long ONLINE_DELAY_MS = 2500;

    private static volatile String sArtist = "";
    /**
     * Runs on sBg after ONLINE_DELAY_MS.
     */
    private static final Runnable sOnline = () -> {
        final String track = sTrack;             // 捕获歌名；歌已切走就不拿旧结果
        if (track == null || track.isEmpty() || hasLyric(track)) return;
        Log.i(TAG, "本地无歌词，在线查询：" + track + " / " + sArtist);
        NetEaseLyrics.fetch(track, sArtist, sDuration, lrc -> {
            // Rechecked on arrival: the result is applied only if the same track is still current
            // and no local lyric has appeared meanwhile.
            if (lrc != null && track.equals(sTrack) && !hasLyric(track)) applyLrc(lrc, track);
        });
    };

    /** 当前歌曲是否已有歌词（逐句或整段）。 */
    public static boolean hasLyricForCurrent() { return hasLyric(sTrack); }

    private static boolean hasLyric(String track) {
        // Either sentence counts without a title check, because noteTrack clears both on a track
        // switch.
        if (sMcSentence != null || sLine != null) return true;
        if (sTimes.length == 0) return false;
        // Parsed lines with no recorded title count as belonging to any track.
        return sLrcTitle == null || sameTrack(sLrcTitle, track);
    }

    // ---- 解析 ----

    private static volatile String sLrcRaw;
    private static void applyLrc(String text, String title) {
        if (text == null) return;
        String t = title == null ? null : title.trim();
        // Identical text under a compatible title only refreshes the title. This spares reparsing
        // when the poll re-sends the same lyric every 500 ms.
        if (text.equals(sLrcRaw) && (t == null || t.isEmpty() || sLrcTitle == null || sameTrack(t, sLrcTitle))) {
            if (t != null && !t.isEmpty()) sLrcTitle = t;
            return;
        }
        long off = 0;
        Matcher mo = LRC_OFFSET.matcher(text);
        // Only the first offset tag counts; an unparseable (overflowing) value leaves the offset
        // at 0.
        if (mo.find()) { try { off = Long.parseLong(mo.group(1)); } catch (NumberFormatException ignored) {} }

        // 时间戳之后到下一个时间戳（或结尾）的文字作为一行，取前一个时间戳；空行和署名行跳过
        List<long[]> rows = new ArrayList<>();
        List<String> textList = new ArrayList<>();
        Matcher m = LRC_TIME.matcher(text);
        // -1 marks "no timestamp seen yet".
        int last = -1;
        long when = 0;
        boolean more;
        do {
            more = m.find();
            int end = more ? m.start() : text.length();
            // Adjacent tags leave an empty segment between them, so "[00:01][00:02]A" keeps only A
            // at 2000 ms.
            if (last >= 0 && end > last) {
                // Text is tied to the timestamp before it, so "[00:01.50]A[00:03.00]B" gives A at
                // 1500 and B at 3000. Text before the first timestamp is not kept.
                String lyric = strip(text.substring(last, end));
                if (!lyric.isEmpty() && !NOT_LYRIC.matcher(lyric).find()) {
                    textList.add(lyric);
                    // Each row stores its time and an index into textList, so sorting the rows
                    // keeps every text with its time.
                    rows.add(new long[]{when, textList.size() - 1});
                }
            }
            // With [offset:500], a [00:01.50] tag yields 1000 ms; large offsets can make early
            // times negative.
            if (more) { when = parseTimeMs(m) - off; last = m.end(); }
        } while (more);
        // Text with no timed rows records neither itself nor its title, so the lines kept belong
        // to the track they were parsed for.
        if (rows.isEmpty()) return;
        sLrcRaw = text;
        if (t != null && !t.isEmpty()) sLrcTitle = t;
        // Collections.sort is stable, so lines with equal times keep their order in the text.
        Collections.sort(rows, (a, b) -> Long.compare(a[0], b[0]));
        long[] times = new long[rows.size()];
        String[] texts = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            times[i] = rows.get(i)[0];
            texts[i] = textList.get((int) rows.get(i)[1]);
        }
        // 内容完全一致时不替换
        if (sameContent(times, texts)) return;
        sTimes = times;
        sTexts = texts;
        Log.i(TAG, "LRC 解析 " + times.length + " 行 title=" + t);
    }

    /** 新旧歌词逐行是否一致（时间戳和文字都一样） */
    private static boolean sameContent(long[] times, String[] texts) {
        long[] oldT = sTimes;
        String[] oldX = sTexts;
        if (oldT.length != times.length || oldX.length != texts.length) return false;
        for (int i = 0; i < times.length; i++) {
            if (oldT[i] != times[i] || !texts[i].equals(oldX[i])) return false;
        }
        return true;
    }

    private static long parseTimeMs(Matcher m) {
        long min = Long.parseLong(m.group(1));
        long sec = Long.parseLong(m.group(2));
        long frac = m.group(3) == null ? 0 : Long.parseLong(m.group(3));
        // The fraction is scaled to milliseconds by its digit count: [01:02.5] gives 60000 + 2000
        // + 500 = 62500, and .50 or .500 also give 500.
        if (m.group(3) != null && m.group(3).length() == 1) frac *= 100;
        else if (m.group(3) != null && m.group(3).length() == 2) frac *= 10;
        return min * 60_000 + sec * 1000 + frac;
    }

    /** 当前歌的逐行歌词；无歌词或歌词不属于本曲时返回 null */
    public static Lines lines() {
        long[] t = sTimes; String[] x = sTexts;
        if (t.length == 0 || x.length != t.length) return null;
        if (sLrcTitle != null && !sameTrack(sLrcTitle, sTrack)) return null;
        // Lines wraps the published arrays themselves, so a caller changing them would change what
        // currentSentence reads.
        return new Lines(t, x);
    }

    /**
     * 取歌名主干：去掉 " - " 之后的部分和括号（半角/全角）及其后内容，
     * 转小写并删除空格。
     */
    private static String coreTitle(String s) {
        // Example: "Hello (Live) - Singer" is cut at " - " to "Hello (Live)", then at '(' to
        // "Hello", giving "hello"; "A B（伴奏）" gives "ab".
        if (s == null) return "";
        String r = s.trim();
        int dash = r.indexOf(" - ");
        // dash > 0 (and cut > 0 below) leaves a title that starts with " - " or a bracket uncut.
        if (dash > 0) r = r.substring(0, dash).trim();
        int c = r.indexOf('(');
        int fc = r.indexOf('（');
        int cut = c < 0 ? fc : (fc < 0 ? c : Math.min(c, fc));
        if (cut > 0) r = r.substring(0, cut).trim();
        // Locale.ROOT keeps lowercasing independent of the device locale.
        return r.toLowerCase(Locale.ROOT).replace(" ", "");
    }

    /** 是否同一首歌：只比歌名主干；任一方为空时视为相同 */
    private static boolean sameTrack(String a, String b) {
        String ca = coreTitle(a), cb = coreTitle(b);
        // An empty core, for example from a null current track, matches anything.
        if (ca.isEmpty() || cb.isEmpty()) return true;
        return ca.equals(cb);
    }

    /** 这段文本的歌名主干是否与当前歌名相同 */
    private static boolean looksLikeTitle(String s) {
        // With no current track nothing is treated as a title, so no sentence is hidden.
        if (sTrack != null && !sTrack.trim().isEmpty()) {
            String core = coreTitle(s);
            return !core.isEmpty() && core.equals(coreTitle(sTrack));
        }
        return false;
    }

    /** 同 {@link #currentSentence(long)} */
    public static String sentence(long posMs) {
        return currentSentence(posMs);
    }

    /** 现在该显示的逐句：媒体中心逐句优先，其次外部上报的句子，最后按播放位置查解析出的歌词 */
    public static String currentSentence(long posMs) {
        String mcSentence = sMcSentence;
        // Priority is media-center sentence, then notifyLine's sentence, then a lookup by
        // position.
        if (mcSentence != null && !mcSentence.isEmpty()) {
            String mc = strip(mcSentence);
            if (!looksLikeTitle(mc)) return mc;     // 只是歌名的句子不显示
        }
        String line = sLine;
        if (line != null) return strip(line);
        long[] t = sTimes; String[] x = sTexts;
        if (t.length == 0 || x.length != t.length) return null;   // 两数组正在换新：本次不取句
        if (sLrcTitle != null && !sameTrack(sLrcTitle, sTrack)) return null;   // 不属于当前歌的歌词不显示
        // With posMs 10000 the lookup uses 10800; for times {0, 10500, 12000} the line at 10500 is
        // returned.
        long now = posMs + LEAD_MS;                  // 按 LEAD_MS 提前取句
        String cur = null;
        // The scan relies on the ascending sort and stops at the first time after now; before the
        // first line it returns null.
        for (int i = 0; i < t.length && t[i] <= now; i++) cur = x[i];
        return cur == null ? null : strip(cur);
    }

    /**
     * Removes every bracketed span, so "[00:01.00]Hi" becomes "Hi" and section tags like
     * "[Chorus]" vanish too.
     */
    private static String strip(String s) { return s.replaceAll("\\[[^\\]]*\\]", "").trim(); }

    /**
     * 辨认非歌词元信息：作词/作曲等署名行、纯音乐提示。
     */
    private static final Pattern NOT_LYRIC = Pattern.compile(
            "^\\s*((作词|作曲|编曲|词|曲|制作人|制作|监制|混音|母带|录音|和声|合声|吉他|贝斯|鼓|键盘|弦乐|"
          + "出品|发行|企划|统筹|OP|SP|Lyricist|Lyrics|Composer|Arranger|Producer|Mixed|Mastered)[^:：]{0,8}[:：]"
          + "|纯音乐.{0,6}欣赏|此歌曲为没有填词的纯音乐)", Pattern.CASE_INSENSITIVE);

    /** 逐行歌词：时间戳与文字 */
    public static final class Lines {
        /**
         * Ascending times, same length as texts, index for index.
         */
        public final long[] times;
        public final String[] texts;
        Lines(long[] times, String[] texts) { this.times = times; this.texts = texts; }
        public int size() { return times.length; }
    }
}
