/*
 * Serves a short weather line to a listener from a prefs cache and refreshes it on a background
 * thread. load delivers the cached text if it is under three hours old and starts a fetch if the
 * cache is over thirty minutes old and no fetch is running. fetch parses condition and
 * temperature, toChinese maps the condition, and the result is stored with its time and posted on
 * the main thread, so one load can call the listener twice.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elnebex.coolhome.util.Prefs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Fetches the current weather from wttr.in and caches it in prefs. Failures are only logged. */
final class ScenicWeather {

    private static final String TAG = "ScenicWeather";
    /**
     * The stored entry is the text, a '|', then the save time in milliseconds.
     */
    private static final String KEY = "scenic_weather_zh";
    private static final long FRESH_MS = 30 * 60 * 1000L;
    private static final long MAX_MS = 3 * 60 * 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set before the worker starts and cleared once fetch returns; while it is set, load skips
     * starting a fetch.
     */
    private static boolean fetching;

    interface Listener {
        void onWeather(String value);
    }

    private ScenicWeather() {
    }

    static void load(Context context, Listener listener) {
        Context app = context.getApplicationContext();
        String cached = Prefs.get(app, KEY, null);
        String value = null;
        long stamp = 0;
        if (cached != null) {
            // lastIndexOf keeps any '|' inside the text; if the split or the timestamp parse
            // fails, stamp stays 0, so the entry counts as stale and a fetch starts.
            int split = cached.lastIndexOf('|');
            if (split > 0) {
                value = cached.substring(0, split);
                try {
                    stamp = Long.parseLong(cached.substring(split + 1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        long now = System.currentTimeMillis();
        if (value != null && !value.trim().isEmpty() && now - stamp < MAX_MS) {
            deliver(listener, value);
        }
        // A cache between 30 minutes and 3 hours old is both delivered and refreshed; one older
        // than 3 hours is not shown but still triggers a fetch.
        if (now - stamp < FRESH_MS || fetching) {
            return;
        }
        fetching = true;
        new Thread(() -> {
            String fresh = fetch();
            // The flag is cleared even on failure so a later load can retry, and a failed fetch
            // leaves the old cache in place.
            fetching = false;
            if (fresh == null) {
                return;
            }
            Prefs.put(app, KEY, fresh + "|" + System.currentTimeMillis());
            MAIN.post(() -> deliver(listener, fresh));
        }, "ScenicWeather").start();
    }

    private static void deliver(Listener listener, String value) {
        if (listener != null) {
            listener.onWeather(value);
        }
    }

    private static String fetch() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://wttr.in/?format=%C|%t&lang=zh");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("User-Agent", "curl/8.4.0");
            connection.setRequestProperty("Accept", "text/plain");
            if (connection.getResponseCode() != 200) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The length is checked before each append, so reading stops once the body reaches
                // 120 characters, though the last line read can push it past that.
                while ((line = reader.readLine()) != null && body.length() < 120) {
                    body.append(line);
                }
            }
            String[] parts = body.toString().trim().split("\\|");
            if (parts.length < 2) {
                return null;
            }
            String condition = parts[0].trim().replaceAll("\\s+", " ");
            // A body of 'Light snow|-3' gives condition 'Light snow' and temperature '-3', which
            // matches the integer pattern and becomes '-3°C', so the result is 雪 · -3°C.
            String temperature = parts[1].trim().replaceAll("\\s+", "").replace("+", "");
            // A reported unknown condition is dropped just like an empty field.
            if (condition.isEmpty() || temperature.isEmpty() || condition.toLowerCase().contains("unknown")) {
                return null;
            }
            if (temperature.matches("-?\\d+")) {
                temperature += "°C";
            }
            return toChinese(condition) + " · " + temperature;
        } catch (Throwable throwable) {
            Log.i(TAG, "天气获取失败: " + throwable);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Checks run in order and the first substring match wins, so specific phrases come before
     * general ones: 'heavy snow' before 'snow', 'thunder' before 'rain', making 'Patchy rain with
     * thunder' map to 雷阵雨. Text matching nothing is returned unchanged.
     */
    private static String toChinese(String condition) {
        String value = condition.toLowerCase(Locale.US);
        if (value.contains("thunder") || value.contains("storm")) return "雷阵雨";
        if (value.contains("blizzard")) return "暴雪";
        if (value.contains("heavy snow")) return "大雪";
        if (value.contains("snow")) return "雪";
        if (value.contains("sleet") || value.contains("freezing")) return "雨夹雪";
        if (value.contains("hail")) return "冰雹";
        if (value.contains("heavy rain")) return "大雨";
        if (value.contains("drizzle")) return "毛毛雨";
        if (value.contains("rain") || value.contains("shower")) return "阵雨";
        if (value.contains("fog")) return "雾";
        if (value.contains("mist")) return "薄雾";
        if (value.contains("overcast")) return "阴";
        if (value.contains("partly") || value.contains("cloud")) return "多云";
        if (value.contains("clear") || value.contains("sunny")) return "晴";
        if (value.contains("wind")) return "大风";
        if (value.contains("haze") || value.contains("smoke") || value.contains("dust")) return "霾";
        return condition;
    }
}
