/*
 * Loads cover bitmaps for http(s), content, file and android.resource URLs off the main thread:
 * load() posts each request to one background looper, which checks the in-memory LruCache, then
 * the disk copy for remote URLs, then downloads or reads through the ContentResolver. All decoding
 * goes through decode(), which caps the width at MAX_PX. Remote bytes are written by save() into
 * the covers cache directory, named by the MD5 of the URL, and trimmed to DISK_MAX files by
 * modification time. The directory is set by the first load(), so fromDisk and save depend on that
 * call having run.
 */
package com.elnebex.coolhome.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 封面图片加载器（纯 Java + LruCache，无第三方依赖）。
 *
 * 能力：
 *  - http/https：HttpURLConnection 下载
 *  - content:// / file:// / android.resource://：通过 ContentResolver 读取
 * 两级缓存：
 *  - 内存：LruCache 最近 12 张，进程内复用
 *  - 磁盘：/data/data/.../cache/covers/{md5}，最多 80 张，按修改时间 LRU 清理
 * 单线程 HandlerThread 串行加载，避免阻塞主线程。
 */
final class CoverLoader {

    /**
     * Called on the loader's background thread, not the main thread; bitmap is null when every
     * source failed, and url lets the caller match the result to its request.
     */
    interface Callback {
        void onCover(String url, Bitmap bitmap);
    }

    private static final String TAG = "CoolCover";
    private static final int MAX_PX = 640;           // 解码后最大边长，节省内存
    private static final int DISK_MAX = 80;          // 磁盘缓存最多张数

    private static final Handler sNet;
    /**
     * Keyed by the raw URL string; capacity counts entries, not bytes, because sizeOf is not
     * overridden.
     */
    private static final LruCache<String, Bitmap> MEM = new LruCache<>(12);
    private static File sDir;

    static {
        // One thread serves every request, so loads run one at a time in post order and disk cache
        // reads and writes happen on that thread.
        HandlerThread t = new HandlerThread("CoolCoverNet");
        t.start();
        sNet = new Handler(t.getLooper());
    }

    private CoverLoader() {}

    /** 判断 URL 是否可由本加载器处理（http(s) / content / file / android.resource）。 */
    static boolean isLoadable(String url) {
        if (url == null) return false;
        return url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("content://") || url.startsWith("file://")
                || url.startsWith("android.resource://");
    }

    private static boolean isRemote(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** 命中内存缓存则返回，否则 null（不触发异步）。 */
    static Bitmap cached(String url) {
        if (url == null) return null;
        return MEM.get(url);
    }

    /** 异步加载。内存 → 磁盘(仅远程) → 网络 / ContentResolver。回调带回 url。 */
    static void load(final Context ctx, final String url, final Callback cb) {
        if (!isLoadable(url)) return;
        // Set only on the first call; later calls reuse this directory even when given a different
        // Context.
        if (sDir == null) {
            sDir = new File(ctx.getApplicationContext().getCacheDir(), "covers");
            sDir.mkdirs();
        }
        final Context app = ctx.getApplicationContext();
        sNet.post(() -> {
            // Checked again on the worker because an earlier queued request for the same URL may
            // have filled the cache after the caller looked.
            Bitmap bmp = MEM.get(url);
            // Local URIs skip the disk cache: their bytes are already on the device, and save() is
            // called only from download().
            if (bmp == null && isRemote(url)) {
                bmp = fromDisk(url);
            }
            if (bmp == null) {
                if (isRemote(url)) {
                    bmp = download(url);
                } else {
                    bmp = fromUri(app, url);
                }
            }
            if (bmp != null) MEM.put(url, bmp);
            cb.onCover(url, bmp);
        });
    }

    private static Bitmap fromDisk(String url) {
        File f = new File(sDir, md5(url));
        if (!f.exists()) return null;
        // The file holds the original bytes, which are downsampled to MAX_PX like a download.
        byte[] data = new byte[(int) f.length()];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.readFully(data);
        } catch (Throwable t) {
            return null;
        }
        Bitmap bmp = decode(data);
        // Touching the file marks it recently used, so the oldest-first trim in save() keeps
        // covers that are still being read.
        if (bmp != null) f.setLastModified(System.currentTimeMillis());
        return bmp;
    }

    private static Bitmap fromUri(Context ctx, String uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri))) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The limit is checked after each chunk, so up to one 16 KB buffer past 6 MB can
                // be read before giving up.
                if (out.size() > 6 * 1024 * 1024) return null;  // 超 6MB 放弃
            }
            Bitmap bmp = decode(out.toByteArray());
            if (bmp != null) Log.i(TAG, "封面已读取 " + bmp.getWidth() + "x" + bmp.getHeight());
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG, "封面读取失败 " + uri + ": " + t);
            return null;
        }
    }

    private static Bitmap download(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            // Only a final 200 is accepted; any other code returns null and nothing is written to
            // disk.
            if (c.getResponseCode() != 200) {
                Log.w(TAG, "封面 HTTP " + c.getResponseCode() + " " + url);
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 6 * 1024 * 1024) return null;  // 超 6MB 放弃
            }
            byte[] data = out.toByteArray();
            Bitmap bmp = decode(data);
            if (bmp == null) return null;
            // The original encoded bytes are saved, not the scaled bitmap, and only after they
            // decode, so bytes that fail to decode are not cached.
            save(url, data);
            Log.i(TAG, "封面已下载 " + bmp.getWidth() + "x" + bmp.getHeight());
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG, "封面下载失败: " + t);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 解码并按 MAX_PX 降采样。 */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // This pass reads only the dimensions, without allocating pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        int sample = 1;
        while (opt.outWidth / (sample * 2) >= MAX_PX) sample *= 2;
        opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        if (bmp == null) return null;
        int w = bmp.getWidth();
        // The power-of-two sample only gets near MAX_PX, so this scales the width to exactly 640
        // and keeps the aspect ratio; e.g. 750x750 becomes 640x640.
        if (w > MAX_PX) {
            int h = Math.max(1, bmp.getHeight() * MAX_PX / w);
            bmp = Bitmap.createScaledBitmap(bmp, MAX_PX, h, true);
        }
        return bmp;
    }

    private static void save(String url, byte[] data) {
        // A failed write is ignored; the decoded bitmap is still returned by the caller.
        try (FileOutputStream o = new FileOutputStream(new File(sDir, md5(url)))) {
            o.write(data);
        } catch (Throwable ignored) {}
        // LRU 清理
        File[] files = sDir.listFiles();
        // Deletes the oldest-modified files until DISK_MAX remain; e.g. 83 files sorted ascending
        // lose the first 3.
        if (files != null && files.length > DISK_MAX) {
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < files.length - DISK_MAX; i++) files[i].delete();
        }
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            // Fallback file name when MD5 or UTF-8 is unavailable.
            return String.valueOf(s.hashCode());
        }
    }
}
