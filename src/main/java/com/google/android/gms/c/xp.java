/*
 * Four calls of the advertising-id binder interface; xq serves them and xr sends them.
 */
package com.google.android.gms.c;

import android.os.IInterface;
import android.os.RemoteException;

public interface xp extends IInterface {
    String a() throws RemoteException;

    String a(String str) throws RemoteException;

    void a(String str, boolean z);

    boolean a(boolean z) throws RemoteException;
}
