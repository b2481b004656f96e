package com.google.android.gms.c;

import android.os.Parcel;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name: a boolean
 * is written to a parcel as the int 1 or 0.
 */
final class xo {

    static boolean a(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    static void a(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
