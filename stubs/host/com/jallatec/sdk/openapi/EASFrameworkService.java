/*
 * Stand-in for the head unit's vendor EAS framework service (com.jallatec.sdk.openapi/
 * .EASFrameworkService), which this machine lacks. It answers the transaction that
 * DefaultMapSwitcher sends (code 4): smartscene/master getDefaultApp and setDefaultApp, keeping the
 * default app per type. Whoever runs it (a test or the start) seeds and reads `defaults`; the
 * methods called are kept in `calls`.
 */
package com.jallatec.sdk.openapi;

import android.os.Binder;
import android.os.Parcel;

import b.b.c.b.g;
import b.b.c.b.h;
import com.jallatec.eas.framework.sdk.c.e;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EASFrameworkService extends Binder {
    public static final String DESCRIPTOR = "com.jallatec.eas.framework.sdk.IEASFrameworkService";
    /** type (e.g. "map") → package */
    public final Map<String, String> defaults = new ConcurrentHashMap<>();
    /** method of every call, in order */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 4) return false;
        data.enforceInterface(DESCRIPTOR);
        if (data.readInt() == 0) { reply.writeNoException(); reply.writeInt(0); return true; }
        String service = data.readString(), module = data.readString(), method = data.readString();
        byte[] param = data.createByteArray();
        calls.add(method);
        data.createByteArray();
        int inner = 200;
        String msg = "ok";
        byte[] out = null;
        if (!"smartscene".equals(service) || !"master".equals(module)) {
            inner = 404; msg = "no such service " + service + "/" + module;
        } else if ("getDefaultApp".equals(method)) {
            h req = h.a(param);
            h ret = new h();
            ret.f1954b = defaults.get(req.f1954b);
            out = e.a(ret);
        } else if ("setDefaultApp".equals(method)) {
            g req = e.read(param, new g());
            defaults.put(req.f1946b, req.f1947c);
        } else {
            inner = 404; msg = "no such method " + method;
        }
        reply.writeNoException();
        reply.writeInt(1);
        reply.writeInt(200);
        reply.writeInt(1);
        reply.writeInt(inner);
        reply.writeString(msg);
        reply.writeByteArray(out);
        return true;
    }
}
