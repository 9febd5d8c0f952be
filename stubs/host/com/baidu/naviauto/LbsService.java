/*
 * Stand-in for the Baidu car map app's LBS service (com.baidu.naviauto, action
 * com.baidu.naviauto.imaplbs.lbsservice), which this machine lacks. Written from BaiduLbsBridge and
 * BaiduNavi: transaction 1 carries one string each way (the handshake "on_sync_connect_state", then
 * JSON requests {function, data, requestId, flag, pid} answered with {errorCode, errorMessage,
 * result}); 2 / 3 set / remove the event listener, which gets transaction 1 with
 * {function, result}. With an AES key the handshake answers the key (Base64) and every later
 * message both ways is AES/GCM (IV "7777889654578967") in Base64; without one it answers JSON and
 * all goes plain. Whoever runs it (a test or the start) sets its state (navigating, places, texts)
 * and pushes events with push(); it keeps what it was asked in calls.
 */
package com.baidu.naviauto;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import com.jallatec.sdk.openapi.EASFrameworkService;

import org.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class LbsService extends Binder {
    static final String DESC = "com.baidu.naviauto.imaplbs.IMapAutoAPIService";
    static final String EV_DESC = "com.baidu.naviauto.imaplbs.IEventListener";
    public static final String NAVI_STATUS = "add_on_navi_status_change_listener";

    private final String key;
    private volatile IBinder listener;
    public volatile boolean navigating, tts = true;
    /** POI JSON of home (0) and company (1); null = not set. */
    public final String[] places = new String[2];
    public volatile String lightText = "", roadText = "";
    /** "function(data)" of every request, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Functions the app listens to (flag 1). */
    public final Set<String> registered = new CopyOnWriteArraySet<>();

    /** @param aesKey Base64 AES key, or null for the plain protocol */
    public LbsService(String aesKey) { key = aesKey; }

    /** Binds this service where BaiduLbsBridge looks for it. */
    public static LbsService bind(Application app, LbsService s) {
        ComponentName cn = new ComponentName("com.baidu.naviauto", "com.baidu.naviauto.LbsService");
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.baidu.naviauto.imaplbs.lbsservice").setPackage("com.baidu.naviauto"), cn, s);
        return s;
    }

    /** The start's binding: LBS (home / company names from -DbaiduHome / -DbaiduCompany), map render, EAS. */
    public static void bindForStart(Application app) {
        LbsService lbs = bind(app, new LbsService(null));
        for (int i = 0; i < 2; i++) {
            String name = System.getProperty(i == 0 ? "baiduHome" : "baiduCompany");
            if (name != null) lbs.places[i] = "{\"name\":" + JSONObject.quote(name) + "}";
        }
        MapRenderService.bind(app, new MapRenderService());
        ComponentName eas = new ComponentName("com.jallatec.sdk.openapi", "com.jallatec.sdk.openapi.EASFrameworkService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.jallatec.easframework.intent.action.EASFRAMEWORK").setComponent(eas), eas,
                new EASFrameworkService());
    }

    /** Navigation starts / ends and the status event goes out. */
    public void setNavigating(boolean on) {
        navigating = on;
        push(NAVI_STATUS, on ? "1" : "0");
    }

    /** Pushes an event to the registered listener if the app listens to it. */
    public boolean push(String function, String result) {
        IBinder l = listener;
        if (l == null || !registered.contains(function)) return false;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(EV_DESC);
            data.writeString(seal(new JSONObject().put("function", function).put("result", result).toString()));
            l.transact(1, data, reply, 0);
            reply.readException();
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 1 || code > 3) return false;
        data.enforceInterface(DESC);
        if (code == 2) listener = data.readStrongBinder();
        if (code == 3 && data.readStrongBinder() == listener) listener = null;
        String answer = null;
        if (code == 1) {
            String msg = data.readString();
            try {
                answer = "on_sync_connect_state".equals(msg)
                        ? (key != null ? key : "{\"errorCode\":0}") : seal(answer(new JSONObject(open(msg))));
            } catch (Exception e) {
                answer = "{\"errorCode\":-2,\"errorMessage\":\"bad request\"}";
            }
        }
        reply.writeNoException();
        if (code == 1) reply.writeString(answer);
        return true;
    }

    private String answer(JSONObject req) throws Exception {
        String fn = req.getString("function"), arg = req.optString("data", null);
        calls.add(fn + "(" + (arg == null ? "" : arg) + ")");
        String result = "", error = null;
        if (req.optInt("flag") == 1) registered.add(fn);
        else switch (fn) {
            case "is_in_navi": result = String.valueOf(navigating); break;
            case "is_hcset": result = String.valueOf(places[Integer.parseInt(arg)] != null); break;
            case "get_hcinfo": result = places[Integer.parseInt(arg)] == null ? "" : places[Integer.parseInt(arg)]; break;
            case "get_ahead_traffic_light_text": result = lightText; break;
            case "get_ahead_road_condition_text": result = roadText; break;
            case "open_search_page": break;
            case "set_ttsopen": tts = Boolean.parseBoolean(arg); break;
            case "start_navi_to_homeorcompany":
                if (places[Integer.parseInt(arg)] == null) error = "未设置地址";
                else setNavigating(true);
                break;
            case "stop_navi_without_open_map":
                if (!navigating) error = "当前未在导航";
                else setNavigating(false);
                break;
            default: error = "unknown function " + fn;
        }
        return new JSONObject().put("errorCode", error == null ? 0 : 1)
                .put("errorMessage", error == null ? "" : error).put("result", result).toString();
    }

    private String seal(String text) throws Exception {
        return key == null ? text : Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE)
                .doFinal(text.getBytes("utf-8")), Base64.NO_WRAP);
    }

    private String open(String text) throws Exception {
        return key == null ? text : new String(cipher(Cipher.DECRYPT_MODE)
                .doFinal(Base64.decode(text, Base64.DEFAULT)), "utf-8");
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
                new GCMParameterSpec(128, "7777889654578967".getBytes("utf-8")));
        return c;
    }
}
