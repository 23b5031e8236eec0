package com.apple.cie.rio.servicetrace.sink;

import com.apple.cie.rio.servicetrace.TraceInfo;
import com.apple.cie.rio.servicetrace.TraceInfoSink;

import javax.annotation.Nonnull;

import org.slf4j.MDC;

/**
 * A basic sink implementation that passes the trace key string to an SLF4J MDC context under the key name
 * {@code MDC_KEY}: "correlationKey".
 */
public class Slf4jMdcSink implements TraceInfoSink
{
    public static final String MDC_KEY = "correlationKey";

    @Override
    public void acceptTraceInfo(@Nonnull TraceInfo traceInfo)
    {
        // MDC values are per thread, so only logging on the calling thread carries this key.
        MDC.put(MDC_KEY, traceInfo.getTraceKey().getKeyString());
    }

    @Override
    public void clearTraceInfo(@Nonnull TraceInfo traceInfo)
    {
        // The key is removed whatever traceInfo is passed.
        MDC.remove(MDC_KEY);
    }
}
