/*
 * Shows a map centred on the latest location. Each frame draws a hand-drawn placeholder
 * background, then any cached 256-px tiles at zoom 16 from a remote tile server, then a position
 * marker and a hint pill. updateLocation stores a WGS-84 fix, and maybeFetch converts it to GCJ-02
 * and decides whether to start a background thread. That thread downloads missing tiles into the
 * cache directory and posts redraws, while onDraw only reads those files. A generation counter
 * makes an older thread stop once a newer fetch starts, and an offline flag limits retries when
 * nothing can be downloaded.
 */
package com.elnebex.coolhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import com.elnebex.coolhome.util.Theme;
import com.elnebex.coolhome.util.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 静态地图：高德瓦片（wprd0x.is.autonavi.com/appmaptile?style=7）缓存到 cacheDir 后按当前位置居中拼贴，
 * 底下先画一层示意底图。定位做 wgs84→gcj02 偏移补偿；位置偏差超阈值才重拉瓦片。
 */
public class StaticMapView extends View {

    /**
     * Both the tile file names and the URLs include this zoom.
     */
    private static final int TILE_ZOOM = 16;
    private static final float REFETCH_DISTANCE_M = 120f;

    private double lat, lon;                       // 最新定位（wgs84）
    /**
     * NaN means no fetch has started yet, and onDraw then skips the tiles and the marker. These
     * fields hold the centre of the last fetch that started, not the last one that finished.
     */
    private double renderedLat = Double.NaN;       // 当前 tiles 中心（gcj02）
    private double renderedLon = Double.NaN;
    private int generation;                        // 每次重拉瓦片+1，旧线程回写前自检是否作废
    /**
     * Time in milliseconds when the last fetch started, used by both the 120 s refresh window and
     * the 60 s offline backoff.
     */
    private long lastFetchAt;
    private boolean offline;                       // 瓦片拉不到且无缓存 → 退避，不连打
    private String hint = "正在加载百度地图…";       // 居中显示的提示文字
    private final File tileDir;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StaticMapView(Context c) {
        super(c);
        tileDir = new File(c.getCacheDir(), "amaptiles");   // cacheDir：可清，不占持久配额
        tileDir.mkdirs();
    }

    public void setHint(String text) {
        // Null is ignored, and text equal to the current hint causes no redraw.
        if (text != null && !text.equals(hint)) { hint = text; invalidate(); }
    }

    /** 更新定位；移动超阈值才拉新瓦片。 */
    public void updateLocation(Location fix) {
        // The raw WGS-84 values are stored here and converted in maybeFetch. postInvalidate rather
        // than invalidate allows a call from any thread.
        lat = fix.getLatitude();
        lon = fix.getLongitude();
        maybeFetch(false);
        postInvalidate();
    }

    private void maybeFetch(boolean forceCheck) {
        // A fix of exactly 0,0 is treated as no location yet.
        if (lat == 0 && lon == 0) return;
        double[] gcj = wgs2gcj(lat, lon);
        long now = System.currentTimeMillis();
        // Skips only when all of these hold: not forced, a centre exists, the move is under 120 m,
        // and under 120 s have passed since the last fetch. Moving 80 m after 30 s is skipped,
        // while moving 80 m after 130 s refetches.
        if (!forceCheck && !Double.isNaN(renderedLat)
                && distanceM(renderedLat, renderedLon, gcj[0], gcj[1]) < REFETCH_DISTANCE_M
                && now - lastFetchAt < 120_000) return;
        // The offline backoff also applies to forced checks, so there is at most one attempt per
        // 60 s while offline.
        if (offline && now - lastFetchAt < 60_000) return;   // 离线退避：免连打
        // The centre is stored before the thread starts, so onDraw recentres at once using
        // whatever tiles are already cached for the new point.
        renderedLat = gcj[0];
        renderedLon = gcj[1];
        lastFetchAt = now;
        // Incrementing here changes the generation that an older running thread compares against,
        // so it stops before its next tile.
        final int myGen = ++generation;
        final double fLat = renderedLat, fLon = renderedLon;
        new Thread(() -> fetchTiles(myGen, fLat, fLon), "maptile").start();
    }

    private void fetchTiles(int myGen, double lat, double lon) {
        int vw = getWidth(), vh = getHeight();
        if (vw <= 0 || vh <= 0) {     // 尚未布局 → 算不出瓦片范围，稍后重试
            // Retries on the UI thread with forceCheck. Without it the stored centre and time
            // would match the 120 m and 120 s skip rule and suppress the retry.
            post(() -> maybeFetch(true));
            return;
        }
        int z = TILE_ZOOM;
        double cxW = lonToWorldX(lon, z), cyW = latToWorldY(lat, z);
        // For a view 800 px wide and cxW 12800: tx0 = floor(12400/256) = 48 and tx1 =
        // floor(13200/256) = 51, which gives four columns.
        int tx0 = (int) Math.floor((cxW - vw / 2) / 256), tx1 = (int) Math.floor((cxW + vw / 2) / 256);
        int ty0 = (int) Math.floor((cyW - vh / 2) / 256), ty1 = (int) Math.floor((cyW + vh / 2) / 256);
        // Tiles per axis, which is 65536 at zoom 16.
        int n = 1 << z;
        boolean any = false, failed = false;
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int ty = ty0; ty <= ty1; ty++) {
                if (myGen != generation) return;          // 位置又变了 → 作废这轮
                if (ty < 0 || ty >= n) continue;          // 南北越界：跳过
                // For example, tx -1 wraps to 65535 and tx 65536 wraps to 0.
                int wx = ((tx % n) + n) % n;              // 经度方向环回
                File f = tileFile(wx, ty);
                // Any non-empty file counts as cached, so a saved tile is never downloaded again.
                if (f.isFile() && f.length() > 0) continue;   // 已缓存：跳过下载
                if (downloadTile(wx, ty, f)) any = true; else failed = true;
                postInvalidate();                         // 逐块刷新，先出一块是一块
            }
        }
        // One success clears offline. offline is set only when nothing succeeded, a download
        // failed, and no tile file exists in range. A cancelled round returns early and leaves the
        // flag unchanged.
        if (any) offline = false;
        else if (failed && !hasAnyTile(tx0, tx1, ty0, ty1, n)) offline = true;   // 全部失败且无缓存 → 退避重试
        postInvalidate();
    }

    private File tileFile(int wx, int ty) { return new File(tileDir, TILE_ZOOM + "_" + wx + "_" + ty + ".png"); }

    private boolean hasAnyTile(int tx0, int tx1, int ty0, int ty1, int n) {
        for (int tx = tx0; tx <= tx1; tx++)
            for (int ty = ty0; ty <= ty1; ty++)
                if (ty >= 0 && ty < n && tileFile(((tx % n) + n) % n, ty).isFile()) return true;
        return false;
    }

    private boolean downloadTile(int wx, int ty, File out) {
        // For example, wx 3 and ty 2 give 1 + 5 % 4 = 2.
        int sub = 1 + (wx + ty) % 4;    // wprd01..wprd04 轮询分担
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                    "https://wprd0" + sub + ".is.autonavi.com/appmaptile?lang=zh_cn"
                            + "&size=1&style=7&x=" + wx + "&y=" + ty + "&z=" + TILE_ZOOM).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            byte[] buf = new byte[8192];
            // try-with-resources closes both streams before returning true, and the copy ends when
            // read returns 0 or -1.
            try (InputStream in = conn.getInputStream(); FileOutputStream os = new FileOutputStream(out)) {
                int len; while ((len = in.read(buf)) > 0) os.write(buf, 0, len);
            }
            return true;
        } catch (Throwable t) {
            out.delete();   // 残缺文件不留，下轮重试才不被当缓存命中跳过
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        drawVectorMap(canvas, w, h);
        // credited is true only if at least one tile bitmap was drawn, and short-circuiting skips
        // drawTiles before the first fetch.
        boolean credited = !Double.isNaN(renderedLat) && drawTiles(canvas, w, h);
        if (!Double.isNaN(renderedLat)) drawMarker(canvas, w, h);
        drawHint(canvas, h, credited);
    }

    /** 以 renderedLat/Lon 为中心贴出覆盖视图的缓存瓦片；没有的格子留底图。 */
    private boolean drawTiles(Canvas canvas, float w, float h) {
        int z = TILE_ZOOM;
        // Computes the tile range the same way fetchTiles does, but from the stored centre, so for
        // the same view size it covers the tiles that were fetched.
        double cxW = lonToWorldX(renderedLon, z), cyW = latToWorldY(renderedLat, z);
        int tx0 = (int) Math.floor((cxW - w / 2) / 256), tx1 = (int) Math.floor((cxW + w / 2) / 256);
        int ty0 = (int) Math.floor((cyW - h / 2) / 256), ty1 = (int) Math.floor((cyW + h / 2) / 256);
        int n = 1 << z;
        paint.setFilterBitmap(true);                // 绘制瓦片时临时开启过滤
        boolean any = false;
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int ty = ty0; ty <= ty1; ty++) {
                if (ty < 0 || ty >= n) continue;
                // Every frame decodes each tile from disk and recycles it right after drawing, so
                // no bitmaps are kept between frames.
                Bitmap tile = BitmapFactory.decodeFile(tileFile(((tx % n) + n) % n, ty).getAbsolutePath());
                if (tile == null) continue;          // 未拉到：留底图
                // The tile's left edge in world pixels is tx*256, which is shifted so the centre
                // lands mid-view. With tx 48, cxW 12800 and w 800: 12288 − 12800 + 400 = −112, so
                // the tile is partly off the left edge.
                canvas.drawBitmap(tile, (float) (tx * 256 - cxW + w / 2),
                        (float) (ty * 256 - cyW + h / 2), paint);
                tile.recycle();
                any = true;
            }
        }
        paint.setFilterBitmap(false);
        return any;
    }

    /** 位置 marker：半透明外圈 + 蓝色圆 + 白心。 */
    private void drawMarker(Canvas canvas, float w, float h) {
        // The marker always sits at the view centre, because the tiles are offset around the
        // stored centre.
        float mx = w / 2, my = h / 2;
        paint.setColor(0x331F8E82);
        canvas.drawCircle(mx, my, Ui.px(34), paint);
        paint.setColor(0xFF2E7CF6);
        canvas.drawCircle(mx, my, Ui.px(15), paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(mx, my, Ui.px(6), paint);
    }

    private void drawHint(Canvas canvas, float h, boolean credited) {
        paint.setTextSize(Ui.px(20));
        float tw = paint.measureText(hint);
        float padX = Ui.px(16), bh = Ui.px(38);
        float bw = tw + padX * 2;
        // The pill is as wide as the text plus 16 scaled px on each side and is centred
        // horizontally. Its top is 52 scaled px below the centre, so it sits under the marker.
        float bx = (getWidth() - bw) / 2, by = h / 2 + Ui.px(52);
        paint.setColor(Theme.FLOAT);
        canvas.drawRoundRect(bx, by, bx + bw, by + bh, bh / 2, bh / 2, paint);
        paint.setColor(Theme.SUB);
        Rect r = new Rect();
        paint.getTextBounds(hint, 0, hint.length(), r);
        // The baseline is placed so the text's measured bounds are centred vertically inside the
        // pill.
        canvas.drawText(hint, bx + padX, by + (bh + r.height()) / 2 - r.bottom, paint);
        if (credited) {   // 铺上高德瓦片后在底部右侧显示署名
            paint.setTextSize(Ui.px(14));
            paint.setColor(0x665A636E);
            canvas.drawText("© 高德地图", getWidth() - paint.measureText("© 高德地图") - Ui.px(14), h - Ui.px(10), paint);
        }
    }

    /** 无 SDK 的示意底图：底色 + 水域 + 圆角地块 + 网格路 + 两条主干道。 */
    private void drawVectorMap(Canvas canvas, float w, float h) {
        // Drawn first in every frame using only fractions of the view size, so it scales with the
        // view and shows through wherever a tile is missing.
        paint.setColor(0xFFEAECDF);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(0xFFBFD8E8);
        Path water = new Path();
        water.moveTo(w * 0.62f, h);
        water.quadTo(w * 0.78f, h * 0.82f, w, h * 0.72f);
        water.lineTo(w, h);
        water.close();
        canvas.drawPath(water, paint);
        paint.setColor(0xFFD9E6C6);
        canvas.drawRoundRect(w * 0.06f, h * 0.1f, w * 0.34f, h * 0.34f, Ui.px(24), Ui.px(24), paint);
        canvas.drawRoundRect(w * 0.55f, h * 0.08f, w * 0.92f, h * 0.26f, Ui.px(24), Ui.px(24), paint);
        paint.setColor(0xFFF6F7EF);
        paint.setStrokeWidth(Ui.px(6));
        for (int i = 1; i <= 3; i++) {   // 两簇微偏斜向=城市网格
            float y = h * i / 4f;
            canvas.drawLine(0, y + h * 0.06f, w, y - h * 0.04f, paint);
        }
        for (int i = 1; i <= 4; i++) {
            float x = w * i / 5f;
            canvas.drawLine(x, 0, x - w * 0.05f, h, paint);
        }
        paint.setColor(Color.WHITE);   // 主干道：更宽更白，给视觉锚点
        paint.setStrokeWidth(Ui.px(16));
        canvas.drawLine(0, h * 0.56f, w, h * 0.44f, paint);
        canvas.drawLine(w * 0.38f, 0, w * 0.46f, h, paint);
    }

    // ── 经纬度/墨卡托换算 ────
    private static double latToWorldY(double lat, int zoom) {
        double s = Math.sin(lat * Math.PI / 180.0);
        // Web Mercator in world pixels. Latitude 0 gives y = 0.5, which is 8388608 at zoom 16, and
        // y decreases northward as tile rows do.
        double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        return y * (1 << zoom) * 256;
    }

    /** wgs84 → gcj02：高德瓦片使用 gcj02 坐标系；中国范围外原样返回 */
    private static double[] wgs2gcj(double lat, double lon) {
        // Coordinates outside this fixed bounding box are returned unchanged.
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{ lat, lon };
        // The offsets are computed by tLat and tLon from the differences to 105, 35, then scaled
        // to degrees with latitude-dependent factors.
        double dLat = tLat(lon - 105, lat - 35), dLon = tLon(lon - 105, lat - 35);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - 0.006691421369623243 * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = dLat * 180.0 / (6335565.475106307 / (magic * sqrtMagic) * Math.PI);
        dLon = dLon * 180.0 / (6378245.0 / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{ lat + dLat, lon + dLon };
    }

    /**
     * Polynomial plus sine terms giving the raw latitude offset, which wgs2gcj later scales to
     * degrees.
     */
    private static double tLat(double x, double y) {
        double ret = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        ret += (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3;
        ret += (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
        return ret;
    }

    /**
     * The longitude counterpart of tLat, with its own polynomial and sine terms.
     */
    private static double tLon(double x, double y) {
        double ret = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        ret += (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3;
        ret += (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
        return ret;
    }

    private static double lonToWorldX(double lon, int zoom) {
        // For example, longitude 0 gives 8388608 world px at zoom 16, and 180 gives 16777216, one
        // past the last pixel.
        return (lon + 180) / 360 * (1 << zoom) * 256;
    }

    /** 两点间大圆距离（米，haversine）。 */
    private static float distanceM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine with an Earth radius of 6371000 m. maybeFetch compares the result to the 120 m
        // refetch threshold.
        return (float) (6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
