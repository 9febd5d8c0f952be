/*
 * Stand-in for the head unit vendor's openapi SDK (not available here): the reply of an
 * EASFrameworkService call, an outer code and the inner result (code, message, data).
 */
package com.jallatec.sdk.openapi.msg;

import android.os.Parcel;
import android.os.Parcelable;

public class EASFrameworkRetMessage {
    public int mCode;
    public RetMsg mRetMsg;

    public static class RetMsg {
        public int mCode;
        public String mMsg;
        public byte[] mData;
    }

    public static final Parcelable.Creator<EASFrameworkRetMessage> CREATOR =
            new Parcelable.Creator<EASFrameworkRetMessage>() {
        @Override public EASFrameworkRetMessage createFromParcel(Parcel p) {
            EASFrameworkRetMessage m = new EASFrameworkRetMessage();
            m.mCode = p.readInt();
            if (p.readInt() != 0) {
                m.mRetMsg = new RetMsg();
                m.mRetMsg.mCode = p.readInt();
                m.mRetMsg.mMsg = p.readString();
                m.mRetMsg.mData = p.createByteArray();
            }
            return m;
        }
        @Override public EASFrameworkRetMessage[] newArray(int n) { return new EASFrameworkRetMessage[n]; }
    };
}
