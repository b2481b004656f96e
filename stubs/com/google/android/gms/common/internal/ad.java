package com.google.android.gms.common.internal;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name: argument and
 * state checks, handed on to the served Preconditions.
 */
public final class ad {

    public static <T> T a(T reference, Object message) {
        return Preconditions.checkNotNull(reference, message);
    }

    public static void a(boolean expression, Object message) {
        Preconditions.checkState(expression, message);
    }
}
