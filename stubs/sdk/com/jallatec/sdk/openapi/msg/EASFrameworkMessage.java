/*
 * Stand-in for the head unit vendor's openapi SDK (not available here): the call message that
 * DefaultMapSwitcher writes into the EASFrameworkService transaction.
 */
package com.jallatec.sdk.openapi.msg;

import android.os.Parcel;
import android.os.Parcelable;

public class EASFrameworkMessage implements Parcelable {
    public final String mService, mModule, mMethod;
    public final byte[] mParam, mAttach;

    public EASFrameworkMessage(String service, String module, String method, byte[] param, byte[] attach) {
        mService = service; mModule = module; mMethod = method; mParam = param; mAttach = attach;
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel p, int flags) {
        p.writeString(mService);
        p.writeString(mModule);
        p.writeString(mMethod);
        p.writeByteArray(mParam);
        p.writeByteArray(mAttach);
    }
}
