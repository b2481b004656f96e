/*
 * Client proxy: each method writes its arguments into a parcel from f_, sends it with the same
 * code that xq's switch expects, and reads the reply.
 */
package com.google.android.gms.c;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class xr extends xm implements xp {
    xr(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String a() throws RemoteException {
        Parcel reply = a(1, f_());
        String readString = reply.readString();
        // The reply is recycled only after its value has been read; reading it later would be
        // invalid.
        reply.recycle();
        return readString;
    }

    @Override
    public final boolean a(boolean z) throws RemoteException {
        Parcel data = f_();
        xo.a(data, z);
        Parcel reply = a(2, data);
        boolean result = xo.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String a(String str) throws RemoteException {
        Parcel data = f_();
        data.writeString(str);
        Parcel reply = a(3, data);
        // The string parameter is reused to hold the reply value.
        str = reply.readString();
        reply.recycle();
        return str;
    }

    @Override
    public final void a(String str, boolean z) {
        Parcel data = f_();
        data.writeString(str);
        xo.a(data, z);
        // Code 4 goes through b rather than a and reads no reply.
        b(4, data);
    }
}
