package com.zalveria.source.rule;

import java.util.concurrent.atomic.AtomicBoolean;

/** Cancelled once the call's flag is set or its owner thread is interrupted. */
public final class CancelToken implements NetworkGuard.CancelSignal {
    public final AtomicBoolean cancelled;
    public final Thread owner;

    public CancelToken(AtomicBoolean cancelled, Thread owner) {
        this.cancelled = cancelled;
        this.owner = owner;
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get() || owner.isInterrupted();
    }
}
