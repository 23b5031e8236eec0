package com.apple.cie.rio.servicetrace.sink;

import com.apple.cie.rio.servicetrace.TraceInfo;
import com.apple.cie.rio.servicetrace.TraceInfoSink;

import javax.annotation.Nonnull;

/**
 * A simple sink implementation that adds the current trace key to the name of the current Java {@code Thread}.
 * Specifically, the sink modifies the {@code Thread} name by adding the trace string in parenthesis to the Thread's
 * normal name.
 * <p/>
 * The sink stores the original {@code Thread} name in a thread-local variable.  Do not modify the Thread's name on
 * your own or else the sink will reset it to the name it was before the sink itself modified the name.
 */
public class JavaThreadNameSink implements TraceInfoSink
{
    private final ThreadLocal<String> originalThreadName = new ThreadLocal<>();

    @Override
    public void acceptTraceInfo(@Nonnull TraceInfo traceInfo)
    {
        Thread currentThread = Thread.currentThread();
        // The name is captured only on the first call per thread, so repeated calls replace the
        // trace part instead of stacking "(key)" suffixes.
        String originalName = originalThreadName.get();
        if (originalName == null)
        {
            originalName = currentThread.getName();
            originalThreadName.set(originalName);
        }
        currentThread.setName(String.format("%s (%s)", originalName, traceInfo.getTraceKey().getSequencedTraceString()));
    }

    @Override
    public void clearTraceInfo(@Nonnull TraceInfo traceInfo)
    {
        String originalName = originalThreadName.get();
        if (originalName != null)
        {
            // Removing the stored name makes the next acceptTraceInfo read the thread name afresh;
            // with nothing stored, the thread is not renamed.
            originalThreadName.remove();
            Thread.currentThread().setName(originalName);
        }
    }
}
