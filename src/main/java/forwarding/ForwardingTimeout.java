/*
 * Wraps an okio Timeout and passes every call on to a replaceable delegate, so all timeout and
 * deadline state lives in the delegate. setDelegate changes the target and returns this for
 * chaining; null is rejected there and in the constructor.
 */
package forwarding;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Timeout;

public class ForwardingTimeout extends Timeout {

    private Timeout delegate;

    public ForwardingTimeout(Timeout delegate) {
        if (delegate == null) throw new IllegalArgumentException("delegate == null");
        this.delegate = delegate;
    }

    /** Returns the delegate. */
    public final Timeout delegate() {
        return delegate;
    }

    /** Sets the delegate to {@code delegate}. */
    public final ForwardingTimeout setDelegate(Timeout delegate) {
        if (delegate == null) throw new IllegalArgumentException("delegate == null");
        this.delegate = delegate;
        return this;
    }

    /**
     * Returns what the delegate returns, not this wrapper, so chained calls continue on the
     * delegate.
     */
    @Override public Timeout timeout(long timeout, TimeUnit unit) {
        return delegate.timeout(timeout, unit);
    }

    @Override public long timeoutNanos() {
        return delegate.timeoutNanos();
    }

    @Override public boolean hasDeadline() {
        return delegate.hasDeadline();
    }

    @Override public long deadlineNanoTime() {
        return delegate.deadlineNanoTime();
    }

    @Override public Timeout deadlineNanoTime(long duration) {
        return delegate.deadlineNanoTime(duration);
    }

    @Override public Timeout clearTimeout() {
        return delegate.clearTimeout();
    }

    @Override public Timeout clearDeadline() {
        return delegate.clearDeadline();
    }

    /**
     * Throws whatever the delegate throws, e.g. when its deadline has passed.
     */
    @Override public void throwIfReached() throws IOException {
        delegate.throwIfReached();
    }
}
