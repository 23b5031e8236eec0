/*
 * Describes an immutable snapshot of the trace key, tracking flag, optional originating system,
 * call paths and propagated headers; copyOf delegates to ImmutableTraceInfo, which the Immutables
 * library generates from @Value.Immutable.
 */
package com.apple.cie.rio.servicetrace;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.immutables.value.Value;

@Value.Immutable
public interface TraceInfo {
    @Nonnull TraceKey getTraceKey();
    boolean isTrackingEnabled();
    @Nonnull Optional<String> getOriginatingSystem();
    @Nonnull List<CallPath> getCallPaths();
    @Nonnull Map<String,String> getOtherPropagatedHeaders();

    static @Nonnull TraceInfo copyOf(@Nonnull TraceInfo traceInfo) {
        return ImmutableTraceInfo.copyOf(traceInfo);
    }
}
