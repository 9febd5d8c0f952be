/*
 * Looks up plain LRC lyrics for a title and artist over HTTP on one background thread and
 * remembers the outcome per title and artist. `fetch` checks the cache and otherwise runs `query`.
 * `query` searches up to five songs and scores each by title, artist and duration. It then
 * downloads the lyric of the best credible match and drops credit lines through `clean`. A lookup
 * that finds no lyric is cached as an empty string, while a lookup that throws is not cached.
 * Callbacks run on the network thread, except the blank-title case.
 */
package com.elnebex.coolhome.music;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Online plain-LRC fallback using keyless NetEase endpoints.
 */
final class NetEaseLyrics {
    private static final String TAG = "CoolLyricNet";
    private static final int TIMEOUT_MS = 6000;
    /**
     * Handler on a dedicated `HandlerThread`, so lookups run one at a time in posting order and
     * `Callback.onResult` is invoked on that thread.
     */
    private static final Handler sNet;
    /**
     * Maps "title|artist" to cleaned LRC text, or to "" when no lyric was found; it is accessed
     * only under its own lock.
     */
    private static final Map<String, String> CACHE;

    interface Callback { void onResult(String lrc); }

    private NetEaseLyrics() {}

    static {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        sNet = new Handler(thread.getLooper());
        // Access order (the `true` argument) makes every `get` move an entry to the end. When the
        // 61st entry is put, the least recently used one is evicted.
        CACHE = new LinkedHashMap<String, String>(32, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > 60;
            }
        };
    }

    /** Calls back with null when no lyric is available. */
    static void fetch(String title, String artist, final long durationMs, final Callback callback) {
        // A blank title is answered at once on the caller's thread, without posting to the network
        // thread.
        if (title == null || title.trim().isEmpty()) { callback.onResult(null); return; }
        // The title is not trimmed, so "Song" and "Song " are different keys; a null artist gives
        // "Song|".
        final String key = title + "|" + (artist == null ? "" : artist);
        sNet.post(new Runnable() { @Override public void run() {
            synchronized (CACHE) {
                // `containsKey` separates "looked up, nothing found" (stored "") from "never
                // looked up" (absent).
                String cached = CACHE.containsKey(key) ? CACHE.get(key) : null;
                if (CACHE.containsKey(key)) {
                    // The "" sentinel for a known miss is turned back into null for the caller.
                    callback.onResult(cached == null || cached.isEmpty() ? null : cached);
                    return;
                }
            }
            String result;
            // A thrown exception (timeout, HTTP error, bad JSON) returns before the cache write,
            // so the same song is tried again next time.
            try { result = query(title, artist == null ? "" : artist, durationMs); }
            catch (Throwable t) {
                Log.w(TAG, "在线歌词失败 " + title + ": " + t);
                callback.onResult(null);
                return;
            }
            // A null result is stored as "" so repeated misses skip the network.
            synchronized (CACHE) { CACHE.put(key, result == null ? "" : result); }
            callback.onResult(result);
        }});
    }

    /** Accepts a candidate only when its match score is credible enough. */
    private static String query(String title, String artist, long durationMs) throws Exception {
        // Only the first artist is used, cut at /, 、, comma, & or full-width comma. For example,
        // "Song" with "A/B" searches "Song A". An empty artist splits to "" and the trim leaves
        // just "Song".
        String word = title + " " + artist.split("[/、,&，]")[0].trim();
        word = word.trim();
        String search = get("https://music.163.com/api/search/get/web?s="
                + URLEncoder.encode(word, "UTF-8") + "&type=1&offset=0&limit=5");
        JSONObject result = new JSONObject(search).optJSONObject("result");
        JSONArray songs = result == null ? null : result.optJSONArray("songs");
        if (songs == null || songs.length() == 0) {
            Log.i(TAG, "无搜索结果：" + word);
            return null;
        }
        String wantedTitle = norm(title), wantedArtist = norm(artist);
        // A title made only of bracketed text or punctuation normalises to "", and then no
        // candidate could be matched reliably.
        if (wantedTitle.isEmpty()) return null;

        Long id = null;
        int best = 0;
        // Scoring: exact title 4, partial title 2, otherwise skipped. A matching artist adds 3,
        // counted once. A duration within 3 s adds 2, within 10 s adds 1, and more than 30 s off
        // subtracts 2. So partial title plus artist (2+3=5) passes the threshold of 4, while an
        // exact title 40 s off (4−2=2) fails.
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            String name = norm(song.optString("name"));
            int score;
            if (name.equals(wantedTitle)) score = 4;
            else if (!name.isEmpty()
                    && (name.contains(wantedTitle) || wantedTitle.contains(name))) score = 2;
            else continue;
            JSONArray singers = song.optJSONArray("artists");
            if (singers != null && !wantedArtist.isEmpty()) {
                for (int j = 0; j < singers.length(); j++) {
                    String singer = norm(singers.getJSONObject(j).optString("name"));
                    if (!singer.isEmpty()
                            && (wantedArtist.contains(singer) || singer.contains(wantedArtist))) {
                        score += 3;
                        break;
                    }
                }
            }
            long songMs = song.optLong("duration", 0);
            if (durationMs > 0 && songMs > 0) {
                long diff = Math.abs(songMs - durationMs);
                if (diff < 3000) score += 2; else if (diff < 10000) score += 1;
                else if (diff > 30000) score -= 2;
            }
            // The strict `>` keeps the earliest of equally scored songs. A song without "id"
            // yields -1 here.
            if (score > best) { best = score; id = song.optLong("id", -1); }
        }
        // A best score below 4, or an id of -1, means no candidate is trusted.
        if (id == null || id < 0 || best < 4) {
            Log.i(TAG, "无可信匹配：" + word + " score=" + best);
            return null;
        }

        String lyricJson = get("https://music.163.com/api/song/lyric?id=" + id + "&lv=1&kv=1&tv=-1");
        JSONObject lrc = new JSONObject(lyricJson).optJSONObject("lrc");
        String lyric = lrc == null ? null : lrc.optString("lyric", null);
        // Text without any '[' has no LRC timestamps and is treated as no lyric.
        if (lyric == null || lyric.indexOf('[') < 0) {
            Log.i(TAG, "无歌词：" + word + " id=" + id);
            return null;
        }
        Log.i(TAG, "在线歌词 " + word + " id=" + id + " score=" + best);
        return clean(lyric);
    }

    /**
     * Matches text that starts with a credit label, then at most 8 non-colon characters, then an
     * ASCII or full-width colon. For example, "[00:01.00]作词 : X" becomes "作词 : X" once the tags
     * are stripped, and that text matches.
     */
    private static final Pattern CREDIT = Pattern.compile(
            "^\\s*(作词|作曲|编曲|词|曲|制作人|制作|监制|混音|母带|录音|和声|合声|吉他|贝斯|鼓|键盘|弦乐|出品|发行|企划|统筹|"
                    + "OP|SP|Lyricist|Lyrics|Composer|Arranger|Producer|Mixed|Mastered)[^:：]{0,8}[:：]",
            Pattern.CASE_INSENSITIVE);

    private static String clean(String lrc) {
        StringBuilder out = new StringBuilder(lrc.length());
        for (String line : lrc.split("\n")) {
            // Bracket tags are removed only for the test; a kept line is appended with its
            // timestamps intact.
            String stripped = line.replaceAll("\\[[^\\]]*\\]", "");
            if (!CREDIT.matcher(stripped).find()) out.append(line).append('\n');
        }
        // Each kept line gets a trailing '\n', and any '\r' before it is left in place.
        return out.toString();
    }

    /**
     * Lower-cases with `Locale.ROOT`, removes bracketed segments (ASCII or full-width round
     * brackets, square brackets, 【】) non-greedily, then strips whitespace, ASCII punctuation and
     * the listed dots and dashes. For example, "Hello (Live)!" gives "hello".
     */
    private static String norm(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).replaceAll("[(（\\[【].*?[)）\\]】]", "")
                .replaceAll("[\\s\\p{Punct}·・—–]", "");
    }

    /**
     * Performs a GET with 6 s connect and read timeouts, a browser-like User-Agent and the site
     * Referer. Any status other than 200 throws, and `fetch` catches it. The body is read to the
     * end and decoded as UTF-8, and the connection is always disconnected.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/96 Safari/537.36");
            conn.setRequestProperty("Referer", "https://music.163.com/");
            int code = conn.getResponseCode();
            if (code != 200) throw new IllegalStateException("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
