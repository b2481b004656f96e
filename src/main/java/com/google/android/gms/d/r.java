package com.google.android.gms.d;

import com.google.android.gms.common.internal.ad;

import java.util.concurrent.Executor;

final class r<TResult> extends e<TResult> {
    private Exception e;
    private final p<TResult> b = new p<>();
    private final Object a = new Object();
    private TResult d;
    private boolean c;

    private final void d() {
        ad.a(this.c, "Task is not yet complete");
    }

    private final void e() {
        ad.a(!this.c, "Task is already complete");
    }

    private final void f() {
        synchronized (this.a) {
            if (!this.c) {
                return;
            }
        }
        this.b.a(this);
    }

    @Override
    public final e<TResult> a(Executor executor, b_2 listener) {
        this.b.a(new k(executor, listener));
        f();
        return this;
    }

    @Override
    public final e<TResult> a(Executor executor, c<? super TResult> listener) {
        this.b.a(new m(executor, listener));
        f();
        return this;
    }

    @Override
    public final e<TResult> a(a_2<TResult> listener) {
        return a(g.a, listener);
    }

    @Override
    public final e<TResult> a(Executor executor, a_2<TResult> listener) {
        this.b.a(new i(executor, listener));
        f();
        return this;
    }

    @Override
    public final boolean a() {
        boolean successful;
        synchronized (this.a) {
            successful = this.c && this.e == null;
        }
        return successful;
    }

    @Override
    public final TResult b() {
        TResult tResult;
        synchronized (this.a) {
            d();
            if (this.e != null) {
                throw new d(this.e);
            }
            tResult = this.d;
        }
        return tResult;
    }

    @Override
    public final Exception c() {
        Exception exception;
        synchronized (this.a) {
            exception = this.e;
        }
        return exception;
    }

    public final void a(TResult tResult) {
        synchronized (this.a) {
            e();
            this.c = true;
            this.d = tResult;
        }
        this.b.a(this);
    }

    public final void a(Exception exception) {
        ad.a(exception, "Exception must not be null");
        synchronized (this.a) {
            e();
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
    }

    public final boolean b(Exception exception) {
        ad.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
        return true;
    }
}
