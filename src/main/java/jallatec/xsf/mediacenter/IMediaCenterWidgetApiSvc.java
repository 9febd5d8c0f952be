/*
 * Binder interface with one call, getMusicPlaybackInfo, plus the Stub and Proxy that carry it
 * between processes in the usual AIDL layout. Stub.asInterface returns the local object when the
 * binder lives in this process and a Proxy otherwise. The Proxy writes the interface token, sends
 * transaction FIRST_CALL_TRANSACTION and wraps the returned binder as an IMusicPlaybackInfo. A
 * server subclasses Stub and answers that code in onTransact.
 */
package jallatec.xsf.mediacenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * JALLATEC 媒体中心小部件接口（binder 形式），只含 LyricCenter 用到的取播放信息。
 */
public interface IMediaCenterWidgetApiSvc extends IInterface {

    IMusicPlaybackInfo getMusicPlaybackInfo() throws RemoteException;

    abstract class Stub extends Binder implements IMediaCenterWidgetApiSvc {
        /**
         * Must equal the remote interface name, or enforceInterface on the serving side rejects
         * the call.
         */
        static final String DESCRIPTOR = "jallatec.xsf.mediacenter.IMediaCenterWidgetApiSvc";
        static final int TRANSACTION_getMusicPlaybackInfo = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IMediaCenterWidgetApiSvc asInterface(IBinder b) {
            if (b == null) return null;
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMediaCenterWidgetApiSvc) return (IMediaCenterWidgetApiSvc) local;
            return new Proxy(b);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Other codes, including system ones such as INTERFACE_TRANSACTION, go to Binder's
            // default handling.
            if (code != TRANSACTION_getMusicPlaybackInfo) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            IMusicPlaybackInfo info = getMusicPlaybackInfo();
            reply.writeNoException();
            // A null result travels as a null binder, which asInterface on the reading side turns
            // back into null.
            reply.writeStrongBinder(info == null ? null : info.asBinder());
            return true;
        }

        private static final class Proxy implements IMediaCenterWidgetApiSvc {
            private final IBinder remote;
            Proxy(IBinder remote) { this.remote = remote; }
            @Override public IBinder asBinder() { return remote; }
            @Override public IMusicPlaybackInfo getMusicPlaybackInfo() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getMusicPlaybackInfo, data, reply, 0);
                    reply.readException();
                    return IMusicPlaybackInfo.Stub.asInterface(reply.readStrongBinder());
                } finally { reply.recycle(); data.recycle(); }
            }
        }
    }
}
