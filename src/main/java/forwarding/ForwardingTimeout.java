package forwarding;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * Forwards every overridden call unchanged to a replaceable delegate. Both the constructor and
 * setDelegate reject null, so the delegate is never null.
 */
public class ForwardingTimeout extends s {

    private s delegate;

    public ForwardingTimeout(s delegate) {
        if (delegate == null) throw new IllegalArgumentException("delegate == null");
        this.delegate = delegate;
    }

    /** Returns the delegate. */
    public final s a() {
        return delegate;
    }

    /** Sets the delegate to {@code delegate}. */
    public final ForwardingTimeout setDelegate(s delegate) {
        if (delegate == null) throw new IllegalArgumentException("delegate == null");
        this.delegate = delegate;
        return this;
    }

    @Override public s a(long timeout, TimeUnit unit) {
        return delegate.a(timeout, unit);
    }

    @Override public long e_() {
        return delegate.e_();
    }

    @Override public boolean f_() {
        return delegate.f_();
    }

    @Override public long d() {
        return delegate.d();
    }

    @Override public s a(long duration) {
        return delegate.a(duration);
    }

    @Override public s g_() {
        return delegate.g_();
    }

    @Override public s f() {
        return delegate.f();
    }

    @Override public void g() throws InterruptedIOException {
        delegate.g();
    }
}
