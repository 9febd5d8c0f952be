/*
 * Binds to a remote map service over raw Binder transactions, so a map can be rendered into a
 * local Surface and driven from this app. Every call reads the volatile remote binder once; if it
 * is null, the call is skipped. Otherwise the call writes an interface token and its arguments
 * into a Parcel and calls transact. Connection loss is detected through ServiceConnection
 * callbacks and a death recipient, and both lead to an unbind and a delayed rebind with a doubling
 * delay. Touch events go through a dedicated HandlerThread, while every other call blocks the
 * calling thread until the reply arrives.
 */
package com.elnebex.coolhome.baidu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * 百度地图投屏桥接（{@code com.baidu.naviauto.imaplbs.aidlservice}）。
 *
 * <p><b>两套接口</b>：</p>
 * <ul>
 *   <li>{@code IMapAidlService}：绘制/触摸/暂停/恢复/销毁，走 {@link #remote}</li>
 *   <li>{@code ICoDriveMapAidlApi}：回车位/跟车/缩放/视图模式/回调注册</li>
 * </ul>
 *
 * <p><b>断连兜底</b>：绑定失效或进程死亡（{@link IBinder#linkToDeath}）时解绑，
 * 并按指数退避重新绑定。</p>
 */
public final class BaiduMapBridge {

    private static final String TAG = "BaiduMapBridge";

    // 百度地图 AIDL 服务
    public static final String BAIDU_PKG = "com.baidu.naviauto";
    private static final String ACTION = "com.baidu.naviauto.imaplbs.aidlservice";

    /**
     * Every outgoing parcel is written with one of these interface tokens, and the callback stub
     * checks incoming parcels against DESC_CALLBACK.
     */
    private static final String DESC_MAP = "com.baidu.naviauto.imaplbs.IMapAidlService";
    private static final String DESC_CODRIVE = "com.baidu.naviauto.imaplbs.ICoDriveMapAidlApi";
    private static final String DESC_CALLBACK = "com.baidu.naviauto.imaplbs.ICoDriveMapCallback";

    // IMapAidlService 事务码
    private static final int TR_DRAW = 10;
    /**
     * These codes go straight to transact, so each one must match the numbering that the remote
     * side dispatches on.
     */
    private static final int TR_DESTROY = 12;
    private static final int TR_TOUCH = 13;
    private static final int TR_PAUSE = 14;
    private static final int TR_RESUME = 15;

    // ICoDriveMapAidlApi 事务码
    private static final int CD_BACK_TO_CAR = 6;
    private static final int CD_SET_LEVEL = 10;
    private static final int CD_SET_VIEW_MODE = 13;
    private static final int CD_ENABLE_FOLLOW = 22;
    private static final int CD_REGISTER_CALLBACK = 24;

    // ICoDriveMapCallback 事务码
    private static final int CB_BROWSE_STATE = 14;
    /**
     * Only these two callback codes trigger the Listener; the stub acknowledges any other code
     * under the callback token without acting on it.
     */
    private static final int CB_MAP_LOADED = 16;

    // 地图视图模式（setViewMode）
    public static final int VIEW_NORTHUP = 0;
    /**
     * These values are passed unchanged to setViewMode, which does no range check.
     */
    public static final int VIEW_BIRDVIEW = 1;
    public static final int VIEW_HEADUP = 2;
    public static final int VIEW_NORTHUP_3D = 3;

    /**
     * The connected and disconnected callbacks arrive through ServiceConnection or through a post
     * to main. Together with the posts in the stub, every Listener method therefore runs on the
     * main thread.
     */
    public interface Listener {
        void onServiceConnected();
        void onServiceDisconnected();

        /** 浏览态变化，在主线程回调。 */
        void onBrowseStateChanged(String mapTag, boolean inBrowse);

        /** 地图加载完成，在主线程回调。 */
        void onMapLoaded(String mapTag);
    }

    private final Listener listener;

    /**
     * Null means disconnected. The field is volatile because it is read from both the main thread
     * and the touch thread, and each call copies it to a local before using it.
     */
    private volatile IBinder remote;
    /**
     * This is true only while bindService has succeeded and has not yet been undone. It stops a
     * second bind and decides whether unbindService is called.
     */
    private boolean bound;
    /**
     * This holds the binder that currently carries deathRecipient, so it can be unlinked before
     * another binder is watched.
     */
    private IBinder watched;                       // 当前 linkToDeath 的 remote
    private Context appContext;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler io;                      // 专跑触摸事件的 transact，不阻塞主线程

    /**
     * The retry delay doubles after each scheduled rebind and returns to 3000 ms once a connection
     * succeeds.
     */
    private long retryDelayMs = 3000;              // 指数退避起始

    /**
     * Each instance starts its own thread for touch transactions, and only unbind stops it.
     */
    public BaiduMapBridge(Listener l) {
        this.listener = l;
        HandlerThread t = new HandlerThread("BaiduCoDrive");
        t.start();
        this.io = new Handler(t.getLooper());
    }

    public boolean isConnected() { return remote != null; }

    // ═══════════════════════════════════════════════════════════════
    // 服务连接与断连兜底
    // ═══════════════════════════════════════════════════════════════

    /** 绑定百度地图服务；绑定失败时按退避重试。 */
    public void bind(Context ctx) {
        // The context is stored even when already bound, so the rebind runnable always has one to
        // use.
        appContext = ctx.getApplicationContext();

        if (bound) return;

        Intent intent = new Intent(ACTION).setPackage(BAIDU_PKG);
        try {
            // bindService returns false when no service matches the intent, and exceptions such as
            // SecurityException are caught here. Both cases lead to a retry.
            bound = appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.w(TAG, "bindService 异常: " + t);
            bound = false;
        }
        Log.i(TAG, "bindService ok=" + bound);
        if (!bound) scheduleRebind();
    }

    public void unbind() {
        // The pending rebind is removed first, so that a queued retry cannot bind again after this
        // teardown.
        main.removeCallbacks(rebind);
        stopWatchingDeath();
        if (bound && appContext != null) {
            try { appContext.unbindService(conn); } catch (Throwable ignored) {}
        }
        bound = false;
        remote = null;
        // Once the looper quits, touch runnables posted by dispatchTouch no longer run.
        io.getLooper().quitSafely();   // 桥随 MapPane 脱离窗口而弃用：结束触摸线程
    }

    private void scheduleRebind() {
        main.removeCallbacks(rebind);
        // Only one rebind is ever pending, because any earlier one is removed before posting.
        // Starting from 3000, successive delays are 3000, 6000, 12000, 24000 and then 30000 ms,
        // and the cap keeps the doubling from growing further.
        main.postDelayed(rebind, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 30_000);   // 翻倍，30s 封顶
    }

    private final Runnable rebind = () -> { if (appContext != null) bind(appContext); };

    private void watchDeath(IBinder r) {
        stopWatchingDeath();
        try {
            // linkToDeath throws if the binder is already dead. In that case watched stays null,
            // and the ServiceConnection callbacks still report the loss.
            r.linkToDeath(deathRecipient, 0);
            watched = r;
        } catch (Throwable t) {
            Log.w(TAG, "linkToDeath 失败: " + t);
        }
    }

    private void stopWatchingDeath() {
        IBinder w = watched;
        watched = null;
        if (w == null) return;
        try { w.unlinkToDeath(deathRecipient, 0); } catch (Throwable ignored) {}
    }

    /** 强制重连：解绑后以较短延迟重新绑定。 */
    public void reconnect() {
        Log.w(TAG, "强制重新绑定 MapAidlService");
        stopWatchingDeath();
        // remote is cleared before unbinding, so calls made from now on return false instead of
        // reaching the old binder.
        remote = null;
        if (bound && appContext != null) {
            try { appContext.unbindService(conn); } catch (Throwable ignored) {}
        }
        bound = false;
        // With a 1000 ms start, the retries come after 1 s, 2 s, 4 s and so on.
        retryDelayMs = 1000;                                 // 快速重试
        scheduleRebind();
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName cn, IBinder binder) {
            remote = binder;
            // A successful connection resets the backoff, so the next failure starts again at 3000
            // ms.
            retryDelayMs = 3000;
            watchDeath(binder);
            Log.i(TAG, "MapAidlService 已连接");
            listener.onServiceConnected();
        }

        @Override public void onServiceDisconnected(ComponentName cn) {
            Log.w(TAG, "MapAidlService 断开（百度进程退出）");
            // This path does not rebind and keeps bound true. Android may reconnect the binding by
            // itself, and the death recipient handles the full unbind and rebind.
            stopWatchingDeath();
            remote = null;
            listener.onServiceDisconnected();
        }

        // A binding that has died will not reconnect until it is unbound, so this handler unbinds
        // and schedules a fresh bind.
        @Override public void onBindingDied(ComponentName cn) {
            Log.w(TAG, "MapAidlService 绑定失效，重新绑定");
            stopWatchingDeath();
            remote = null;
            bound = false;
            try { appContext.unbindService(this); } catch (Throwable ignored) {}
            listener.onServiceDisconnected();
            scheduleRebind();
        }
    };

    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override public void binderDied() {
            // 回主线程做 unbind/重连
            main.post(() -> {
                Log.w(TAG, "MapAidlService 进程死亡（linkToDeath），重新绑定");
                stopWatchingDeath();
                remote = null;
                bound = false;
                if (appContext != null) {
                    try { appContext.unbindService(conn); } catch (Throwable ignored) {}
                }
                listener.onServiceDisconnected();
                retryDelayMs = 1000;
                scheduleRebind();
            });
        }
    };

    // ═══════════════════════════════════════════════════════════════
    // 绘制 / 跟随 / 销毁
    // ═══════════════════════════════════════════════════════════════

    /** drawCoDriveMap：把百度地图渲染进给定 Surface，视图参数传 -1。 */
    public boolean draw(String tag, Surface surface, int width, int height, int dpi) {
        return draw(tag, surface, width, height, dpi, -1);
    }

    /**
     * drawCoDriveMap：把百度地图渲染进给定 Surface。
     *
     * @param type 在宽高之后、dpi 之前写入的参数；-1 表示默认
     */
    public boolean draw(String tag, Surface surface, int width, int height, int dpi, int type) {
        IBinder r = remote;
        // With no connection or an unusable Surface, the method returns false without any
        // transaction.
        if (r == null || surface == null || !surface.isValid()) return false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESC_MAP);
            data.writeString(tag);
            // Writing 1 before the Surface marks a non-null parcelable, following the convention
            // of AIDL-generated code.
            data.writeInt(1);
            surface.writeToParcel(data, 0);
            data.writeInt(1);
            data.writeInt(width);
            data.writeInt(height);
            data.writeInt(type);
            data.writeInt(dpi);
            // The remaining fixed values are sent unchanged on every draw call.
            data.writeFloat(-1f);
            data.writeFloat(-1f);
            data.writeInt(-1);
            data.writeInt(20);
            data.writeInt(16);
            data.writeInt(10);
            data.writeInt(20);
            data.writeInt(20);
            data.writeInt(20);
            r.transact(TR_DRAW, data, reply, 0);
            // readException rethrows any exception the remote side reported, and the catch turns
            // it into a false result.
            reply.readException();
            Log.i(TAG, "drawCoDriveMap tag=" + tag + " " + width + "x" + height + " dpi=" + dpi);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "drawCoDriveMap 失败: " + t);
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** destroyCoDriveMap：销毁该 tag 的地图；tag 为空时不调用。 */
    public void destroy(String tag) {
        // A null tag is filtered out here. backToCar and the other co-drive calls pass their tag
        // through unchecked.
        if (tag == null) return;
        callMap(TR_DESTROY, (d) -> d.writeString(tag), "destroyCoDriveMap");
    }

    /** pauseCoDriveMap / resumeCoDriveMap：暂停/恢复该 tag 的渲染；tag 为空时不调用。 */
    public void pause(String tag) {
        if (tag == null) return;
        callMap(TR_PAUSE, (d) -> d.writeString(tag), "pauseCoDriveMap");
    }

    public void resume(String tag) {
        if (tag == null) return;
        callMap(TR_RESUME, (d) -> d.writeString(tag), "resumeCoDriveMap");
    }

    /** coDriveBackToCarPosition：地图回到车位。 */
    public boolean backToCar(String tag) {
        return callCoDrive(CD_BACK_TO_CAR, (d) -> {
            d.writeString(tag);
            d.writeInt(1);
            d.writeInt(1);
        }, "coDriveBackToCarPosition");
    }

    /** 开启跟车模式。 */
    public boolean enableFollowingCar(String tag) {
        return callCoDrive(CD_ENABLE_FOLLOW, (d) -> d.writeString(tag), "coDriveEnableFollowingCar");
    }

    /** 设置地图缩放级别。 */
    public boolean setLevel(String tag, float level) {
        return callCoDrive(CD_SET_LEVEL, (d) -> {
            d.writeString(tag);
            d.writeFloat(level);
            d.writeInt(1);
        }, "coDriveSetMapLevel");
    }

    /** 设置地图视图模式（{@link #VIEW_NORTHUP} 等）。 */
    public boolean setViewMode(String tag, int mapType) {
        return callCoDrive(CD_SET_VIEW_MODE, (d) -> {
            d.writeString(tag);
            d.writeInt(mapType);
        }, "coDriveSetMapViewMode");
    }

    /**
     * 注册地图回调（地图加载完成、浏览态变化），回调转到主线程交给 {@link Listener}。
     * Binder 桩对 INTERFACE_TRANSACTION 返回回调描述符。
     */
    public boolean registerCallback(String tag) {
        // Each registration creates a new stub, and the tag captured here is the one reported to
        // the Listener.
        IBinder stub = new Binder() {
            @Override protected boolean onTransact(int c, Parcel data, Parcel reply, int f) {
                // The interface query carries no token, so it is answered before enforceInterface
                // runs.
                if (c == INTERFACE_TRANSACTION) {
                    if (reply != null) reply.writeString(DESC_CALLBACK);
                    return true;
                }
                // Returning false reports the transaction as unhandled to the caller.
                try { data.enforceInterface(DESC_CALLBACK); } catch (Throwable t) { return false; }
                if (c == CB_MAP_LOADED) {
                    main.post(() -> listener.onMapLoaded(tag));
                } else if (c == CB_BROWSE_STATE) {
                    // Any nonzero int means the map is in the browse state.
                    boolean inBrowse = data.readInt() != 0;
                    main.post(() -> listener.onBrowseStateChanged(tag, inBrowse));
                }
                // A reply parcel is present only for two-way calls; one-way calls pass null.
                if (reply != null) reply.writeNoException();
                return true;
            }
        };
        return callCoDrive(CD_REGISTER_CALLBACK, (d) -> {
            d.writeString(tag);
            d.writeStrongBinder(stub);
        }, "registerCoDriveMapCallback");
    }

    /**
     * The parcel is filled on the caller's thread because the MotionEvent may be reused after this
     * method returns. Only the transact call runs on the touch thread, and that thread recycles
     * the parcel.
     */
    public void dispatchTouch(String tag, MotionEvent ev) {
        IBinder r = remote;
        if (r == null || tag == null || ev == null) return;

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESC_MAP);
        data.writeString(tag);
        data.writeInt(1);
        ev.writeToParcel(data, 0);

        io.post(() -> {
            Parcel reply = Parcel.obtain();
            try {
                // This uses the binder captured at post time. If the connection dropped in
                // between, transact throws and the failure is only logged.
                r.transact(TR_TOUCH, data, reply, 0);
                reply.readException();
            } catch (Throwable t) {
                Log.w(TAG, "dispatchCoDriveTouchEvent 失败: " + t);
            } finally {
                data.recycle();
                reply.recycle();
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // 内部
    // ═══════════════════════════════════════════════════════════════

    private interface Args { void write(Parcel d); }

    private boolean callMap(int code, Args a, String name) {
        return call(DESC_MAP, code, a, name);
    }

    private boolean callCoDrive(int code, Args a, String name) {
        return call(DESC_CODRIVE, code, a, name);
    }

    /**
     * The result is true only when both transact and readException succeed. Flag 0 makes a
     * blocking two-way call on the caller's thread.
     */
    private boolean call(String desc, int code, Args a, String name) {
        IBinder r = remote;
        if (r == null) return false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(desc);
            a.write(data);
            r.transact(code, data, reply, 0);
            reply.readException();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, name + " 失败: " + t);
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
