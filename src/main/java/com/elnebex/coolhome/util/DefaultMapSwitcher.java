/*
 * Switches the head unit's default map app between the amap and baidumap packages through a bound
 * framework service reached by raw Binder transactions. ensure records the desired target and
 * either switches at once on a worker thread or binds first, after which onServiceConnected runs
 * the same switch. switchTo reads the current default, skips if it already matches, and otherwise
 * sets it and logs a re-read. Each request becomes an EASFrameworkMessage sent through call, and
 * any failure is logged and surfaces as null or false rather than an exception.
 */
package com.elnebex.coolhome.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import b.b.c.b.g;
import b.b.c.b.h;

import com.jallatec.eas.framework.sdk.c.e;
import com.jallatec.sdk.openapi.msg.EASFrameworkMessage;
import com.jallatec.sdk.openapi.msg.EASFrameworkRetMessage;

/**
 * 设置系统默认地图(map)角色 → 百度 / 高德。
 *
 * 机制:绑定车机 openapi(com.jallatec.sdk.openapi/.EASFrameworkService),直接
 * transact 第(4)项调 smartscene/master/{getDefaultApp,setDefaultApp}。
 */
public final class DefaultMapSwitcher {

    private static final String TAG = "MapSwitch";
    private static final String DESCRIPTOR = "com.jallatec.eas.framework.sdk.IEASFrameworkService";
    private static final String SERVICE_NAME = "smartscene";
    private static final String MODULE = "master";
    /**
     * The transaction code sent with every request; it must match the remote interface's method
     * order.
     */
    private static final int TRANSACTION_CALL = 4;

    /**
     * sFwk is null until the service connects and again after it disconnects; call reads it once
     * into a local.
     */
    private static IBinder sFwk;
    /** 绑定完成后要切到的目标地图(baidumap / amap)。 */
    private static volatile String desired = "baidumap";

    private static final ServiceConnection mConn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder s) {
            Log.i(TAG, "EASFrameworkService connected: " + s);
            sFwk = s;
            // The switch runs off the main thread because transact blocks. Reading desired at run
            // time means the most recent ensure target wins.
            new Thread(new Runnable() { public void run() { switchTo(desired); } },
                    "map-switch").start();
        }
        @Override public void onServiceDisconnected(ComponentName n) {
            Log.w(TAG, "EASFrameworkService disconnected");
            sFwk = null;
        }
    };

    private DefaultMapSwitcher() {}

    /** 绑定(若尚未绑定)并尝试把系统默认地图切到所选提供者(2=高德,其他=百度)。尽力而为。 */
    public static void ensure(Context ctx, int provider) {
        // Any provider value other than 2 selects baidumap.
        desired = (provider == 2) ? "amap" : "baidumap";
        // When already bound, the switch starts directly and no second bind is attempted.
        if (sFwk != null) {
            new Thread(new Runnable() { public void run() { switchTo(desired); } },
                    "map-switch").start();
            return;
        }
        try {
            Intent intent = new Intent("com.jallatec.easframework.intent.action.EASFRAMEWORK");
            intent.setComponent(new ComponentName("com.jallatec.sdk.openapi",
                    "com.jallatec.sdk.openapi.EASFrameworkService"));
            // Binding through the application context ties the connection to the process rather
            // than to the caller. The returned flag is only logged, and the actual switch happens
            // in onServiceConnected.
            boolean ok = ctx.getApplicationContext().bindService(intent, mConn, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService -> " + ok);
        } catch (Throwable t) {
            Log.e(TAG, "bindService error", t);
        }
    }

    /**
     * These helpers run synchronously on the caller's thread. Before binding, call returns null,
     * so nothing is changed and only errors are logged.
     */
    public static void switchToBaidu() { switchTo("baidumap"); }
    public static void switchToAmap() { switchTo("amap"); }

    private static void switchTo(String target) {
        try {
            String cur = getDefaultApp("map");
            Log.i(TAG, "getDefaultApp(map) = " + cur);
            // If the read fails, cur is null and the set is still attempted.
            if (target.equals(cur)) {
                Log.i(TAG, "默认地图已是 " + target);
                return;
            }
            boolean success = setDefaultApp("map", target);
            Log.i(TAG, "setDefaultApp(map, " + target + ") -> " + success);
            // 验证落盘
            Log.i(TAG, "verify getDefaultApp(map) = " + getDefaultApp("map"));
        } catch (Throwable t) {
            Log.e(TAG, "switch default map error", t);
        }
    }

    public static String getDefaultApp(String type) {
        h req = new h();
        req.f1954b = type;
        byte[] bytes = rpc("getDefaultApp", e.a(req));
        // Null from rpc, meaning any transport or status failure, becomes a null result.
        return bytes == null ? null : h.a(bytes).f1954b;
    }

    public static boolean setDefaultApp(String type, String packageName) {
        g req = new g();
        req.f1946b = type;
        req.f1947c = packageName;
        // The message is built here rather than through rpc because only the status codes matter,
        // not the response data.
        EASFrameworkMessage msg = new EASFrameworkMessage(SERVICE_NAME, MODULE, "setDefaultApp",
                e.a(req), null);
        EASFrameworkRetMessage ret = call(msg);
        // Success requires both the outer code and the inner mRetMsg code to be 200.
        return ret != null && ret.mCode == 200 && ret.mRetMsg != null && ret.mRetMsg.mCode == 200;
    }

    private static byte[] rpc(String apiName, byte[] data) {
        EASFrameworkMessage msg = new EASFrameworkMessage(SERVICE_NAME, MODULE, apiName, data, null);
        EASFrameworkRetMessage ret = call(msg);
        if (ret == null) { Log.e(TAG, apiName + ": retMessage == null"); return null; }
        // The outer code covers delivery and the inner mRetMsg code covers the API itself; a
        // failure at either level yields null.
        if (ret.mCode != 200 || ret.mRetMsg == null) {
            Log.e(TAG, apiName + ": mCode=" + ret.mCode + " mRetMsg=" + ret.mRetMsg);
            return null;
        }
        if (ret.mRetMsg.mCode != 200) {
            Log.e(TAG, apiName + ": errorCode=" + ret.mRetMsg.mCode + " error=" + ret.mRetMsg.mMsg);
            return null;
        }
        return ret.mRetMsg.mData;
    }

    private static EASFrameworkRetMessage call(EASFrameworkMessage msg) {
        IBinder fwk = sFwk;
        if (fwk == null) { Log.e(TAG, "framework binder == null"); return null; }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Writing 1 marks that a non-null parcelable follows, the usual AIDL convention; the
            // reply's leading int is read the same way.
            data.writeInt(1);
            msg.writeToParcel(data, 0);
            fwk.transact(TRANSACTION_CALL, data, reply, 0);
            // readException rethrows any exception reported by the remote side, which the catch
            // turns into null.
            reply.readException();
            return reply.readInt() != 0 ? EASFrameworkRetMessage.CREATOR.createFromParcel(reply) : null;
        } catch (Throwable t) {
            Log.e(TAG, "transact error", t);
            return null;
        } finally {
            // Both parcels are recycled on every path, including a failed transact.
            reply.recycle();
            data.recycle();
        }
    }
}
