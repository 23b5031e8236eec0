/*
 * Adapts the deprecated key-only sink to TraceInfoSink. The default methods pass on only the trace
 * key, so the tracking flag, headers and call paths never reach these sinks.
 */
package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@Deprecated
@ThreadSafe
public interface TraceKeySink extends TraceInfoSink {
	@Deprecated
	void acceptTraceKey(@Nonnull TraceKey traceKey);

	@Override
	default void acceptTraceInfo(@Nonnull TraceInfo traceInfo) {
		acceptTraceKey(traceInfo.getTraceKey());
	}

	@Deprecated
	void clearTraceKey(@Nonnull TraceKey releasingTraceKey);

	@Override
	default void clearTraceInfo(@Nonnull TraceInfo traceInfo) {
		clearTraceKey(traceInfo.getTraceKey());
	}
}
