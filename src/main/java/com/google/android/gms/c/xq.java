/*
 * Service side of the advertising-id interface. The static factory gives callers an xp for any
 * binder. onTransact runs xn's system-code and token check first, then maps codes 1 to 4 onto the
 * four methods.
 */
package com.google.android.gms.c;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class xq extends xn implements xp {
    public static xp a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A local interface is only found when the service lives in this process; otherwise the xr
        // proxy marshals each call.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        return queryLocalInterface instanceof xp ? (xp) queryLocalInterface : new xr(iBinder);
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // True only for system codes that Binder handled; after the token check it is false, so
        // the switch runs.
        if (a(i, parcel, parcel2, i2)) {
            return true;
        }
        switch (i) {
            case 1:
                String result = a();
                // The no-exception header must come before any result so the proxy reads them in
                // the same order.
                parcel2.writeNoException();
                parcel2.writeString(result);
                return true;
            case 2:
                boolean flag = a(xo.a(parcel));
                parcel2.writeNoException();
                xo.a(parcel2, flag);
                return true;
            case 3:
                result = a(parcel.readString());
                parcel2.writeNoException();
                parcel2.writeString(result);
                return true;
            // Code 4 reads a string and then a flag, the order xr writes them in, and replies with
            // no value.
            case 4:
                a(parcel.readString(), xo.a(parcel));
                parcel2.writeNoException();
                return true;
            // Unknown codes return false so the binder reports the call as unhandled.
            default:
                return false;
        }
    }
}
