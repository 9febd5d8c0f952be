/*
 * Stand-in for the Baidu car map app's map render service (com.baidu.naviauto, action
 * com.baidu.naviauto.imaplbs.aidlservice), which this machine lacks. Written from BaiduMapBridge:
 * one binder with two interfaces told apart by their token. IMapAidlService: 10 draw (tag, Surface,
 * size, dpi ... : draws a frame onto the Surface, then calls the tag's callback 16 map-loaded),
 * 12 destroy, 13 touch, 14 pause, 15 resume. ICoDriveMapAidlApi: 6 back to car, 10 level,
 * 13 view mode, 22 follow, 24 register callback. Whoever runs it sets whether the engine is up
 * (engineUp: draw refused with an exception) and whether it renders (renders: map-loaded called),
 * and reads what each map instance was told in maps.
 */
package com.baidu.naviauto;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class MapRenderService extends Binder {
    static final String MAP = "com.baidu.naviauto.imaplbs.IMapAidlService";
    static final String CODRIVE = "com.baidu.naviauto.imaplbs.ICoDriveMapAidlApi";

    /** One map instance, by tag. */
    public static final class MapInstance {
        public volatile int width, height, dpi, frames, viewMode = -1, backToCar;
        public volatile float level = -1;
        public volatile boolean following, paused;
        public final List<Integer> touches = new CopyOnWriteArrayList<>();
        IBinder callback;
    }

    public volatile boolean engineUp = true, renders = true;
    /** Live instances by tag; destroy removes one. */
    public final Map<String, MapInstance> maps = new ConcurrentHashMap<>();
    /** Tags drawn, in order. */
    public final List<String> drawn = new CopyOnWriteArrayList<>();

    public static MapRenderService bind(Application app, MapRenderService s) {
        ComponentName cn = new ComponentName("com.baidu.naviauto", "com.baidu.naviauto.MapRenderService");
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.baidu.naviauto.imaplbs.aidlservice").setPackage("com.baidu.naviauto"), cn, s);
        return s;
    }

    /** The instance last drawn, or null. */
    public MapInstance last() {
        return drawn.isEmpty() ? null : maps.get(drawn.get(drawn.size() - 1));
    }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        int start = data.dataPosition();
        boolean map;
        try {
            data.enforceInterface(MAP);
            map = true;
        } catch (SecurityException e) {
            data.setDataPosition(start);
            data.enforceInterface(CODRIVE);
            map = false;
        }
        String tag = data.readString();
        MapInstance m = tag == null ? null : maps.computeIfAbsent(tag, t -> new MapInstance());
        IBinder loaded = null;
        if (map && code == 10) {
            if (!engineUp) {
                maps.remove(tag);
                reply.writeException(new IllegalStateException("map engine not running"));
                return true;
            }
            data.readInt();
            Surface s = Surface.CREATOR.createFromParcel(data);
            data.readInt();
            m.width = data.readInt();
            m.height = data.readInt();
            data.readInt();
            m.dpi = data.readInt();
            Canvas c = s.lockCanvas(null);
            c.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
            s.unlockCanvasAndPost(c);
            m.frames++;
            drawn.add(tag);
            if (renders) loaded = m.callback;
        } else if (map && code == 12) maps.remove(tag);
        else if (map && code == 13) {
            data.readInt();
            m.touches.add(MotionEvent.CREATOR.createFromParcel(data).getActionMasked());
        } else if (map && (code == 14 || code == 15)) m.paused = code == 14;
        else if (!map && code == 6) m.backToCar++;
        else if (!map && code == 10) m.level = data.readFloat();
        else if (!map && code == 13) m.viewMode = data.readInt();
        else if (!map && code == 22) m.following = true;
        else if (!map && code == 24) m.callback = data.readStrongBinder();
        else return false;
        reply.writeNoException();
        if (loaded != null) call(loaded, 16);
        return true;
    }

    private static void call(IBinder cb, int code) {
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken("com.baidu.naviauto.imaplbs.ICoDriveMapCallback");
            cb.transact(code, d, r, 0);
        } catch (Exception ignored) {
        } finally {
            d.recycle();
            r.recycle();
        }
    }
}
