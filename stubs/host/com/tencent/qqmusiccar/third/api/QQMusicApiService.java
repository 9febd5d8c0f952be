/*
 * Stand-in for QQ Music car's third-party API service (com.tencent.qqmusiccar/
 * .third.api.QQMusicApiService), which this machine lacks. It answers the IQQMusicApi calls that
 * QqLyrics makes: execute "hi" and "getCurrentSong" (the song as JSON), and executeAsync
 * "getLyric", answered through the caller's IQQMusicApiCallback. Whoever runs it (a test or the
 * start) sets the current song and the lyric per song id; every method called is kept in calls.
 */
package com.tencent.qqmusiccar.third.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class QQMusicApiService extends Binder {
    static final String API = "com.tencent.qqmusic.third.api.contract.IQQMusicApi";
    static final String CALLBACK = "com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback";
    /** The song playing; title null while nothing plays. */
    public volatile long songId;
    public volatile String title;
    public final Map<Long, String> lyrics = new ConcurrentHashMap<>();
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** Binds a new one where QqLyrics looks for QQ Music. */
    public static QQMusicApiService bind(Context app) {
        QQMusicApiService s = new QQMusicApiService();
        ComponentName cn = new ComponentName("com.tencent.qqmusiccar", "com.tencent.qqmusiccar.third.api.QQMusicApiService");
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(cn), cn, s);
        return s;
    }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(API);
        String method = data.readString();
        Bundle arg = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        calls.add(method);
        Bundle out = new Bundle();
        if (code == FIRST_CALL_TRANSACTION) {
            String t = title;
            if ("hi".equals(method)) out.putInt("code", 0);
            else if ("getCurrentSong".equals(method) && t != null) {
                out.putInt("code", 0);
                try {
                    out.putString("data", new JSONObject().put("id", String.valueOf(songId)).put("title", t).toString());
                } catch (JSONException e) { throw new IllegalStateException(e); }
            } else out.putInt("code", 1);
            reply.writeNoException();
            reply.writeInt(1);
            out.writeToParcel(reply, 0);
            return true;
        }
        IBinder callback = data.readStrongBinder();
        String lrc = "getLyric".equals(method) && arg != null ? lyrics.get(arg.getLong("songId")) : null;
        out.putInt("code", lrc == null ? 1 : 0);
        out.putString("data", lrc);
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(CALLBACK);
            d.writeInt(1);
            out.writeToParcel(d, 0);
            callback.transact(FIRST_CALL_TRANSACTION, d, r, 0);
        } finally { d.recycle(); r.recycle(); }
        reply.writeNoException();
        return true;
    }
}
