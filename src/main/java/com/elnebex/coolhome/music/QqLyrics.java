/*
 * Gets the current song's lyric from the QQ Music car app by binding its API service and writing
 * raw Binder parcels. The flow is `start` (bind), then `onServiceConnected` (a "hi" handshake on
 * the worker), then `fetch`. `fetch` reads the current song's id and title, then sends "getLyric"
 * with a callback `Binder`. The lyric arrives on that callback rather than in the reply. A
 * generation counter, bumped by every `fetch` and by `stop`, discards stale lyric results. Results
 * and errors reach the `Listener` on the main thread.
 */
package com.elnebex.coolhome.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QQ Music car-service lyric source. Lifecycle: bind → handshake → query current song
 * → request lyric.
 */
public final class QqLyrics {
    public interface Listener { void onLyrics(String title, String lrc); void onError(String message); }
    private static final String API = "com.tencent.qqmusic.third.api.contract.IQQMusicApi";
    private static final String CALLBACK = "com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback";
    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set on connection and cleared on disconnect or `stop`; the worker reads it without locking.
     */
    private volatile IBinder remote;
    /**
     * Each request captures the value current when it starts and drops its lyric result once the
     * value has moved on.
     */
    private volatile int generation;
    /**
     * Touched only by `start` and `stop`.
     */
    private boolean bound;

    public QqLyrics(Context context, Listener listener) { this.context = context; this.listener = listener; }

    public void start() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.tencent.qqmusiccar",
                "com.tencent.qqmusiccar.third.api.QQMusicApiService"));
        try {
            // A false return from `bindService` and a `SecurityException` both report an error,
            // each with its own message.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) error("QQ 音乐歌词服务不可用");
        } catch (SecurityException e) { Log.w("CoolHomeQQ", "无法绑定 QQ 音乐服务", e); error("QQ 音乐歌词服务拒绝连接"); }
    }

    public void fetch() {
        final int request = ++generation;
        worker.execute(() -> {
            IBinder binder = remote;
            // Before the service connects, `remote` is null and the task does nothing. The
            // handshake calls `fetch` again once it succeeds.
            if (binder == null || request != generation) return;
            try {
                Bundle current = execute(binder, "getCurrentSong", null);
                // Code 0 is success, code 5 is reported as missing authorisation, and a missing
                // Bundle counts as -1.
                int code = current == null ? -1 : current.getInt("code", -1);
                if (code != 0) {
                    error(code == 5 ? "QQ 音乐未授权歌词访问" : "QQ 音乐歌曲查询失败：" + code);
                    return;
                }
                String data = current.getString("data");
                // The song JSON is scanned with regexes instead of a parser. The first "id" with a
                // quoted digit string and the first "title" are taken; the title ends at its next
                // double quote. For example, {"id":"123","title":"Song"} gives 123 and "Song".
                Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)").matcher(data);
                Matcher title = Pattern.compile("\\\"title\\\":\\\"([^\\\"]+)").matcher(data);
                if (!id.find() || !title.find()) { error("QQ 音乐未返回歌曲信息"); return; }
                final String songTitle = title.group(1);
                Bundle songBundle = new Bundle();
                songBundle.putLong("songId", Long.parseLong(id.group(1)));
                // Incoming parcel layout: interface token, a presence int, then the result Bundle.
                // Other transaction codes go to the default handling.
                final Binder callback = new Binder() {
                    @Override protected boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags)
                            throws RemoteException {
                        if (transactionCode != IBinder.FIRST_CALL_TRANSACTION) return super.onTransact(transactionCode, data, reply, flags);
                        data.enforceInterface(CALLBACK);
                        Bundle result = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                        int lyricCode = result == null ? -1 : result.getInt("code", -1);
                        String lyric = result == null ? null : result.getString("data");
                        // The generation is checked here on the Binder thread and again on the
                        // main thread, because a new `fetch` or `stop` can run between the post
                        // and its execution.
                        if (request == generation) {
                            if (lyricCode == 0 && lyric != null && !lyric.isEmpty()) main.post(() -> {
                                if (request == generation) listener.onLyrics(songTitle, lyric);
                            });
                            else error("QQ 音乐歌词查询失败：" + lyricCode);
                        }
                        // `reply` is null for one-way calls, so the no-exception header is written
                        // only when a reply parcel exists.
                        if (reply != null) reply.writeNoException();
                        return true;
                    }
                };
                // "getLyric" uses transaction FIRST_CALL_TRANSACTION + 1 with a presence flag of
                // 1, the song Bundle and the callback `Binder`. The reply carries only a possible
                // exception.
                Parcel data2 = Parcel.obtain(), reply2 = Parcel.obtain();
                try {
                    data2.writeInterfaceToken(API);
                    data2.writeString("getLyric");
                    data2.writeInt(1);
                    songBundle.writeToParcel(data2, 0);
                    data2.writeStrongBinder(callback);
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data2, reply2, 0);
                    // Rethrows an exception reported by the service, which lands in the catch
                    // below.
                    reply2.readException();
                } finally { data2.recycle(); reply2.recycle(); }
            } catch (Exception e) {
                Log.w("CoolHomeQQ", "获取歌词失败", e);
                error("QQ 音乐歌词请求失败");
            }
        });
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored before the handshake, but any queued `fetch` task still runs after it,
            // because the single worker runs tasks in order.
            remote = service;
            worker.execute(() -> {
                try {
                    Bundle hello = new Bundle();
                    hello.putInt("sdkVersionCode", 10000);
                    Bundle reply = execute(service, "hi", hello);
                    int code = reply == null ? -1 : reply.getInt("code", -1);
                    if (code != 0) { error("QQ 音乐服务握手失败：" + code); return; }
                    // Called on the worker, so the lyric request is queued behind this task.
                    fetch();
                } catch (Exception e) { Log.w("CoolHomeQQ", "连接失败", e); error("QQ 音乐服务连接失败"); }
            });
        }
        // Clearing `remote` makes later `fetch` tasks exit early.
        @Override public void onServiceDisconnected(ComponentName name) { remote = null; error("QQ 音乐服务已断开"); }
    };

    /**
     * Request layout: interface token, method name, a 0/1 presence flag, then the Bundle. The
     * reply carries the exception header, a presence flag, then an optional Bundle. Both parcels
     * are recycled even when the call throws.
     */
    private Bundle execute(IBinder service, String method, Bundle payload) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(API);
            data.writeString(method);
            data.writeInt(payload == null ? 0 : 1);
            if (payload != null) payload.writeToParcel(data, 0);
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally { data.recycle(); reply.recycle(); }
    }

    /**
     * Logs and posts to the main thread without any generation check.
     */
    private void error(String message) { Log.w("CoolHomeQQ", message); main.post(() -> listener.onError(message)); }

    public void stop() {
        // The bump comes first so any in-flight callback sees a newer generation and posts
        // nothing.
        generation++;
        if (bound) context.unbindService(connection);
        bound = false; remote = null;
        // `shutdownNow` drops queued tasks, and the executor accepts no new ones afterwards, so
        // this instance is not reused after `stop`.
        worker.shutdownNow();
    }
}
