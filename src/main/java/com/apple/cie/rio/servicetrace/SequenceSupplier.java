/*
 * Hands out a run of trace keys: the first get returns the key given to forTraceKey, and each
 * later get returns getNextSequentialTraceKey of the key returned just before. forCurrent and
 * forChildOfCurrent read ServiceTrace once, when the supplier is built, not on each get.
 */
package com.apple.cie.rio.servicetrace;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

class SequenceSupplier implements Supplier<TraceKey>
{
    private Supplier<TraceKey> nextTraceKeySupplier;

    private SequenceSupplier(@Nonnull final Supplier<TraceKey> firstTraceKeySupplier)
    {
        nextTraceKeySupplier = Objects.requireNonNull(firstTraceKeySupplier);
    }

    @Nonnull
    @Override
    public synchronized TraceKey get()
    {
        final TraceKey currentTraceKey = nextTraceKeySupplier.get();
        // The next key is computed only on the following call; synchronized makes this
        // read-and-replace atomic, so two threads never build on the same previous key.
        nextTraceKeySupplier = currentTraceKey::getNextSequentialTraceKey;
        return currentTraceKey;
    }

    @Nonnull
    public static Supplier<TraceKey> forTraceKey(@Nonnull final TraceKey traceKey)
    {
        return new SequenceSupplier(() -> traceKey);
    }

    @Nonnull
    public static Supplier<TraceKey> forCurrent()
    {
        return forTraceKey(ServiceTrace.unsafeCurrent());
    }

    @Nonnull
    public static Supplier<TraceKey> forChildOfCurrent()
    {
        return forTraceKey(ServiceTrace.unsafeCurrentChild());
    }
}
