/*
 * Binds to an external service through an Intent, then runs a handshake on a background handler
 * thread. The first reply of the handshake chooses between plain JSON and AES/GCM-encrypted Base64
 * messages; the handshake then registers a Binder callback and subscribes each listed function
 * before reporting readiness. Callers send JSON requests through call or request, which encrypt
 * with the handshake key when there is one, send a single transaction, and decrypt the reply.
 * Connection state lives in the volatile remote and aesKey fields: both are cleared on disconnect,
 * and isReady needs both to be set. Binding and rebind backoff are driven from the main looper.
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
import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 百度地图车机版 LBS 服务的 Binder 桥：绑定服务、握手取得 AES 密钥（或确认明文模式）、
 * 注册事件监听，并通过 {@link #call} 收发请求。
 *
 * <p>请求 JSON 含 function/requestId/flag(/data)/pid，加密模式下以 AES/GCM/NoPadding 加密后
 * Base64 传输。
 */
public final class BaiduLbsBridge {

    public interface Listener {
        /** 绑定/握手完成、可以 request 了；在 I/O 线程回调，需要 UI 线程自行 post。 */
        void onReady(BaiduLbsBridge bridge);

        /** IPC 断开；在 I/O 线程回调。 */
        void onLost();

        /** 推送事件：function 名及其 result 字符串。 */
        void onEvent(String function, String resultJson);
    }

    public static final class Response {
        public final int errorCode;
        public final String message;
        public final String result;

        /**
         * A null message or result becomes an empty string, so callers never see null fields;
         * errorCode 0 means success.
         */
        Response(int errorCode, String message, String result) {
            this.errorCode = errorCode;
            this.message = message == null ? "" : message;
            this.result = result == null ? "" : result;
        }

        public boolean ok() {
            return errorCode == 0;
        }
    }

    private static final String TAG = "BaiduLBS";
    private static final String PKG = "com.baidu.naviauto";
    private static final String ACTION = "com.baidu.naviauto.imaplbs.lbsservice";
    private static final String DESC = "com.baidu.naviauto.imaplbs.IMapAutoAPIService";
    private static final String EV_DESC = "com.baidu.naviauto.imaplbs.IEventListener";
    private static final String AES_IV = "7777889654578967";
    /**
     * Transaction codes for the remote interface; they must match the service's numbering, or
     * transact reaches the wrong method.
     */
    private static final int TR_SEND = 1;
    private static final int TR_SET_LISTENER = 2;
    private static final int TR_REMOVE_LISTENER = 3;

    private final Listener listener;
    private final String[] listenFunctions;

    // 握手与阻塞的 transact 在 io 线程上执行，不占用主线程。
    private final Handler io;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final String pid;
    private Context appContext;
    private volatile IBinder remote;
    private volatile String aesKey; // 回复非 JSON 即密钥；空串=明文；null=未握手
    private boolean bound;
    /**
     * Sent as requestId on every call, starting at 1 and incremented once per call.
     */
    private int requestSeq = 1;
    /**
     * Backoff for rebinding: it starts at 3000 ms, doubles after each scheduled retry up to 30000
     * ms, and resets to 3000 on a successful connection.
     */
    private long retryDelayMs = 3000;

    /**
     * A single Runnable instance, so scheduleRebind can cancel a pending retry before posting a
     * new one.
     */
    private final Runnable rebind = this::bindNow;
    private final ServiceConnection conn =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                remote = binder;
                retryDelayMs = 3000;
                Log.i(TAG, "LBSApiService 已连接");
                // The handshake does blocking transactions, so it goes to the io thread; passing
                // binder lets it detect that a newer connection replaced this one.
                io.post(() -> handshake(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "LBSApiService 断开");
                remote = null;
                // Clearing the key makes isReady false, and call returns -1 until the next
                // handshake.
                aesKey = null;
                io.post(listener::onLost);
            }

            @Override
            public void onBindingDied(ComponentName name) {
                Log.w(TAG, "LBSApiService 绑定失效，重新绑定");
                remote = null;
                aesKey = null;
                try {
                    // Unbinding lets bound be reset so bindNow will bind again; errors are ignored
                    // because the binding may already be gone.
                    appContext.unbindService(this);
                } catch (Throwable ignore) {
                }
                bound = false;
                io.post(listener::onLost);
                scheduleRebind();
            }
        };

    private final Binder eventStub =
        new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // 回答接口描述查询。
                if (code == INTERFACE_TRANSACTION) {
                    if (reply != null) {
                        reply.writeString(EV_DESC);
                    }
                    return true;
                }
                // Only transaction 1 is handled here; any other code is rejected with false.
                if (code != 1 /* functionFromServer */) {
                    return false;
                }
                try {
                    data.enforceInterface(EV_DESC);
                } catch (Throwable ignore) {
                    return false;
                }
                String raw = data.readString();
                // The reply is written before parsing, so the caller gets a normal reply even when
                // the event cannot be decoded.
                if (reply != null) {
                    reply.writeNoException();
                }
                try {
                    // decrypt returns JSON or keyless input unchanged, so plaintext events parse
                    // directly and encrypted ones are decoded first.
                    JSONObject response = new JSONObject(decrypt(raw));
                    listener.onEvent(
                        response.optString("function", ""), response.optString("result", ""));
                } catch (Throwable t) {
                    Log.w(TAG, "事件解析失败: " + t + " raw=" + abbreviate(raw, 200));
                }
                return true;
            }
        };

    public BaiduLbsBridge(Listener listener, String[] listenFunctions) {
        this.listener = listener;
        this.listenFunctions = listenFunctions;

        // A dedicated looper keeps the blocking handshake and transact calls off the main thread.
        HandlerThread ioThread = new HandlerThread("BaiduLBS");
        ioThread.start();
        io = new Handler(ioThread.getLooper());

        // The process id is sent with listener registration and in every request.
        pid = String.valueOf(android.os.Process.myPid());
    }

    /** 绑定服务并完成握手；结果经 {@link Listener#onReady} 异步回到 I/O 线程。 */
    public void connect(Context context) {
        appContext = context.getApplicationContext();
        // Posting to main keeps bindNow on the same looper as the delayed rebind retries.
        main.post(this::bindNow);
    }

    private void bindNow() {
        // Prevents binding twice; a null appContext means connect has not been called.
        if (bound || appContext == null) {
            return;
        }
        Intent intent = new Intent(ACTION).setPackage(PKG);
        intent.putExtra("package", appContext.getPackageName());
        try {
            bound = appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.w(TAG, "bindService 异常: " + t);
            bound = false;
        }
        Log.i(
            TAG,
            "bindService ok="
                + bound
                + " caller="
                + appContext.getPackageName());
        // A failed bind retries with backoff; a successful bind waits for onServiceConnected.
        if (!bound) {
            scheduleRebind();
        }
    }

    private void scheduleRebind() {
        main.removeCallbacks(rebind);
        main.postDelayed(rebind, retryDelayMs);
        // Example: the delays run 3000, 6000, 12000, 24000, then stay at 30000.
        retryDelayMs = Math.min(retryDelayMs * 2L, 30_000);
    }

    /** 在 I/O 线程执行：明文握手回执（密钥）→ 注册事件 → 用 listenFunctions 通知注册。 */
    private void handshake(IBinder binder) {
        // If the binder is no longer the current remote, this handshake belongs to a dropped
        // connection and stops.
        if (binder != remote) {
            return; // 已再次断开，等下一轮连接重握手
        }
        try {
            // 1) 明文握手回执：非 JSON ⇒ 该回复就是 AES 密钥；JSON ⇒ 该车走明文协议。
            String reply = wireSend(binder, "on_sync_connect_state");
            // A null reply is treated like a JSON reply, so the bridge falls back to plaintext.
            if (reply == null || isJson(reply)) {
                aesKey = "";
                Log.i(TAG, "握手完成：明文模式");
            } else {
                // The trimmed reply is later Base64-decoded into the raw AES key by encrypt and
                // decrypt.
                aesKey = reply.trim();
                Log.i(TAG, "握手完成：加密模式");
            }
            // 2) 注册事件监听。
            Parcel data = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESC);
                data.writeStrongBinder(eventStub);
                data.writeString(pid);
                binder.transact(TR_SET_LISTENER, data, replyParcel, 0);
                // readException rethrows a remote failure, which sends control to the catch block
                // and a retry.
                replyParcel.readException();
            } finally {
                data.recycle();
                replyParcel.recycle();
            }
            // 3) 逐个以 flag=1 注册 listenFunctions 中的 function。
            for (String fn : listenFunctions) {
                // Each subscription uses flag 1 and no data; a failure yields null and is only
                // logged, so later functions are still registered.
                String resultJson = request(fn, null, 1);
                Log.i(TAG, "注册 " + fn + " → " + abbreviate(resultJson, 160));
            }
            listener.onReady(this);
        } catch (Throwable t) {
            Log.w(TAG, "握手/注册失败: " + t);
            aesKey = null;                                      // 未握手：isReady 为假
            // The retry stops by itself once a different binder has become remote, because of the
            // check at the top.
            io.postDelayed(() -> handshake(binder), 3000);      // 同一连接上稍后重握手
        }
    }

    public boolean isReady() {
        return remote != null && aesKey != null;
    }

    /** 在 I/O 线程执行。 */
    public void post(Runnable action) {
        io.post(action);
    }

    public void postDelayed(Runnable action, long delayMs) {
        io.postDelayed(action, delayMs);
    }

    public void removeCallbacks(Runnable action) {
        io.removeCallbacks(action);
    }

    /** 同步请求，阻塞到服务回复。 */
    public Response call(String function, String dataJson, int flag) {
        // Snapshots the volatile fields so a concurrent disconnect cannot change them partway
        // through the request.
        IBinder b = remote;
        String key = aesKey;
        if (b == null || key == null) {
            return new Response(-1, "百度地图未连接", null);
        }
        try {
            JSONObject request = new JSONObject();
            request.put("function", function);
            if (dataJson != null) {
                request.put("data", dataJson);
            }
            // requestSeq is incremented without synchronization; it is only consistent when calls
            // come from one thread, such as the io thread.
            request.put("requestId", requestSeq++);
            request.put("flag", flag);
            request.put("pid", pid);

            // In plaintext mode encrypt returns the JSON unchanged, and decrypt passes a JSON
            // reply through.
            String raw = wireSend(b, encrypt(request.toString()));
            String response = decrypt(raw);
            if (response == null) {
                return new Response(-1, "无响应", null);
            }
            JSONObject object = new JSONObject(response);
            // A missing errorCode is treated as success.
            int code = object.optInt("errorCode", 0);
            String message = object.optString("errorMessage", "");
            if (code != 0) {
                Log.w(TAG, function + " errorCode=" + code + " " + message);
            }
            return new Response(code, message, object.optString("result", ""));
        } catch (Throwable t) {
            Log.w(TAG, "request " + function + " 失败: " + t);
            return new Response(-1, "请求失败", null);
        }
    }

    /** 便捷：只关心 result，失败返回 null。 */
    public String request(String function, String dataJson, int flag) {
        Response response = call(function, dataJson, flag);
        // Any failure, including a nonzero errorCode, collapses to null here.
        return response.ok() ? response.result : null;
    }

    /** 一次完整 IPC：写 token+单字符串 → transact(1) → 读回复字符串。阻塞调用。 */
    private static String wireSend(IBinder b, String message) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESC);
            data.writeString(message);
            // Flags 0 makes the call synchronous, so the reply parcel is filled before it is read.
            b.transact(TR_SEND, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** AES/GCM/NoPadding；IV=AES_IV 常量；密文 Base64(NO_WRAP)；明文 UTF-8。 */
    private String encrypt(String text) throws Exception {
        String key = aesKey;
        // A null or empty key means no encryption, matching the plaintext result of the handshake.
        if (key == null || key.isEmpty()) {
            return text; // 明文模式
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.ENCRYPT_MODE,
            new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
            new IvParameterSpec(AES_IV.getBytes("utf-8")));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("utf-8")), Base64.NO_WRAP);
    }

    /** 失败/明文（JSON 或无密钥）时返回入参原文。 */
    private String decrypt(String text) {
        String key = aesKey;
        // The JSON check lets plaintext replies through even in encrypted mode.
        if (text == null || key == null || key.isEmpty() || isJson(text)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
                new IvParameterSpec(AES_IV.getBytes("utf-8")));
            byte[] plain = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
            return new String(plain, "utf-8");
        } catch (Throwable t) {
            Log.w(TAG, "解密失败: " + t);
            // Returning the ciphertext on failure makes the caller's JSON parse throw, which then
            // reports a failed request.
            return text;
        }
    }

    private static boolean isJson(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        // A cheap prefix check skips a full parse for keys and ciphertext.
        if (!trimmed.startsWith("{")) {
            return false;
        }
        try {
            new JSONObject(trimmed);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    static String abbreviate(String value, int maxLength) {
        if (value == null) {
            return "null";
        }
        // Example: abbreviate("abcdef", 3) returns "abc…", and a string of at most maxLength
        // characters is returned unchanged.
        return value.length() > maxLength ? value.substring(0, maxLength) + "…" : value;
    }
}
