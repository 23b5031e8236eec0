package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Replaces {@link TraceKeySink}. Receives trace information.
 */
@ThreadSafe
public interface TraceInfoSink {
	/**
	 * Notifies the {@link TraceInfoSink} of trace information.
	 * This is guaranteed to be called at least once before
	 * {@link #clearTraceInfo(TraceInfo)} is called.
	 * @param traceInfo trace information, if configured
	 */
	void acceptTraceInfo(@Nonnull TraceInfo traceInfo);
	
	/**
	 * Notifies the {@link TraceInfoSink} that any previously provided trace information
	 * on this thread is no longer valid. If the other information has changed (for example,
	 * another part of the Service Trace API has been called), a new fresh copy is guaranteed
	 * to be provided via a subsequent call to {@link #acceptTraceInfo(TraceInfo)}.
	 * Generally, however, this is expected to be the same instance passed in
	 * {@link #acceptTraceInfo(TraceInfo)} except for the change in
	 * {@link TraceInfo#isTrackingEnabled()}.
	 * @param releasingTraceInfo current trace key, if any
	 */
	void clearTraceInfo(@Nonnull TraceInfo releasingTraceInfo);
}
