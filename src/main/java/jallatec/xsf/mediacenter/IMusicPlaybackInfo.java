/*
 * Binder interface with three string getters — title, full lyrics and current lyric line — plus a
 * Stub for the serving side and a Proxy for callers. The getters map to transaction codes
 * FIRST_CALL_TRANSACTION + 0, 1 and 2 in declaration order, and onTransact and Proxy.call both
 * depend on that order. Stub.asInterface returns the local object in the same process and a Proxy
 * otherwise.
 */
package jallatec.xsf.mediacenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 媒体中心当前播放信息（binder 形式）：歌名、整段歌词、当前逐句。
 */
public interface IMusicPlaybackInfo extends IInterface {

    String getTitle() throws RemoteException;
    String getLyricContent() throws RemoteException;
    String getCurrentLyricSentence() throws RemoteException;

    abstract class Stub extends Binder implements IMusicPlaybackInfo {
        static final String DESCRIPTOR = "jallatec.xsf.mediacenter.IMusicPlaybackInfo";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IMusicPlaybackInfo asInterface(IBinder b) {
            if (b == null) return null;
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMusicPlaybackInfo) return (IMusicPlaybackInfo) local;
            return new Proxy(b);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only FIRST_CALL_TRANSACTION through +2 are handled here; any other code falls
            // through to Binder.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 2)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            // The offset picks the getter: +0 title, +1 lyrics, +2 current line.
            String v = code == FIRST_CALL_TRANSACTION ? getTitle()
                    : code == FIRST_CALL_TRANSACTION + 1 ? getLyricContent() : getCurrentLyricSentence();
            reply.writeNoException();
            // writeString carries null, so a getter may return null and the Proxy reads null back.
            reply.writeString(v);
            return true;
        }

        private static final class Proxy implements IMusicPlaybackInfo {
            private final IBinder remote;
            Proxy(IBinder remote) { this.remote = remote; }
            @Override public IBinder asBinder() { return remote; }
            @Override public String getTitle() throws RemoteException { return call(0); }
            @Override public String getLyricContent() throws RemoteException { return call(1); }
            @Override public String getCurrentLyricSentence() throws RemoteException { return call(2); }
            /**
             * which is the offset from FIRST_CALL_TRANSACTION and must match onTransact: 0 title,
             * 1 lyrics, 2 current line.
             */
            private String call(int which) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION + which, data, reply, 0);
                    // readException rethrows an exception the remote side wrote, before any string
                    // is read.
                    reply.readException();
                    return reply.readString();
                } finally { reply.recycle(); data.recycle(); }
            }
        }
    }
}
