/*
 * Abstract task: subclasses report success, result and failure and take listeners run on an
 * executor. The complete-listener overloads throw unless a subclass overrides them, as r does.
 */
package com.google.android.gms.d;

import java.util.concurrent.Executor;

public abstract class e<TResult> {
    public abstract boolean a();

    public abstract TResult b();

    public abstract Exception c();

    public abstract e<TResult> a(Executor executor, c<? super TResult> listener);

    public abstract e<TResult> a(Executor executor, b_2 listener);

    /**
     * Without an executor argument, r picks g.a.
     */
    public e<TResult> a(a_2<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    public e<TResult> a(Executor executor, a_2<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }
}
