/*
 * Base binder stub: its helper hands system transaction codes to Binder and checks the interface
 * token on all others, so a subclass can go on to dispatch them.
 */
package com.google.android.gms.c;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class xn extends Binder implements IInterface {
    protected final boolean a(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above 0x00ffffff are reserved for the system, so Binder's own onTransact handles
        // them.
        if (i > 16777215) {
            return super.onTransact(i, parcel, parcel2, i2);
        }
        // Throws if the caller wrote a different descriptor; returning false lets the subclass
        // dispatch the code.
        parcel.enforceInterface(getInterfaceDescriptor());
        return false;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
