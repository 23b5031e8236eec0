/*
 * Holds a trace key, a tracking flag, an optional originating system, a list of call paths and a
 * map of other propagated headers as one fixed-value TraceInfo. Each static with overload fills in
 * defaults and hands off to a wider one until the five-argument form reaches the private
 * constructor. That constructor rejects a null key or originating system and stores both
 * collections through Util.unmodifiableCopy. copyOf brings any other TraceInfo through the same
 * constructor, and equals and hashCode cover all five fields so instances can serve as map keys.
 */
package com.apple.cie.rio.servicetrace;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class ImmutableTraceInfo implements TraceInfo
{
    private final TraceKey               traceKey;
    private final boolean                trackingEnabled;
    private final Optional<String>       originatingSystem;
    private final Map<String, String>    otherPropagatedHeaders;
    private final List<CallPath>         callPaths;


    /**
     * Reads the five values through the TraceInfo getters and passes them to the main constructor,
     * so a null key or originating system from the source fails there with NullPointerException.
     */
    private ImmutableTraceInfo(@Nonnull final TraceInfo original)
    {
        this(original.getTraceKey(),
             original.isTrackingEnabled(),
             original.getOriginatingSystem(),
             original.getCallPaths(),
             original.getOtherPropagatedHeaders());
    }

    private ImmutableTraceInfo(@Nonnull final TraceKey traceKey,
                               final boolean trackingEnabled,
                               @Nonnull final Optional<String> originatingSystem,
                               @Nonnull final List<CallPath> callPaths,
                               @Nonnull final Map<String, String> otherPropagatedHeaders)
    {
        this.traceKey = Objects.requireNonNull(traceKey);
        this.trackingEnabled = trackingEnabled;
        this.originatingSystem = Objects.requireNonNull(originatingSystem);
        // The getters hand out exactly the collections produced here, and equals and hashCode
        // compare them.
        this.callPaths = Util.unmodifiableCopy(callPaths);
        this.otherPropagatedHeaders = Util.unmodifiableCopy(otherPropagatedHeaders);
    }

    @Nonnull
    public static ImmutableTraceInfo copyOf(@Nonnull final TraceInfo original)
    {
        // An ImmutableTraceInfo is returned as the same object rather than rebuilt; only other
        // TraceInfo implementations go through the constructor.
        return (original instanceof ImmutableTraceInfo)
            ? (ImmutableTraceInfo)original
            : new ImmutableTraceInfo(original);
    }

    @Nonnull
    public static ImmutableTraceInfo with(@Nonnull final TraceKey traceKey)
    {
        // Defaults are tracking off, no originating system and no extra headers; a later step in
        // the chain adds the empty call-path list.
        return with(traceKey,
                    false,
                    Optional.empty(),
                    Collections.emptyMap());
    }

    @Nonnull
    public static ImmutableTraceInfo with(@Nonnull final TraceKey traceKey,
                                          final boolean enabled,
                                          @Nonnull final String originatingSystem)
    {
        // Optional.of throws NullPointerException for a null originatingSystem, so a caller
        // without a system must use an Optional overload.
        return with(traceKey, enabled, Optional.of(originatingSystem));
    }

    @Nonnull
    public static ImmutableTraceInfo with(@Nonnull final TraceKey traceKey,
                                          final boolean enabled,
                                          @Nonnull final String originatingSystem,
                                          @Nonnull final Map<String, String> otherPropagatedHeaders)
    {
        return with(traceKey, enabled, Optional.of(originatingSystem), otherPropagatedHeaders);
    }

    @Nonnull
    public static ImmutableTraceInfo with(@Nonnull final TraceKey traceKey,
                                          final boolean enabled,
                                          @Nonnull final Optional<String> originatingSystem)
    {
        return with(traceKey, enabled, originatingSystem, Collections.emptyMap());
    }

    @Nonnull
    public static ImmutableTraceInfo with(@Nonnull final TraceKey traceKey,
                                          final boolean enabled,
                                          @Nonnull final Optional<String> originatingSystem,
                                          @Nonnull final Map<String, String> otherPropagatedHeaders)
    {
        // Supplies the empty call-path list, the last default before the five-argument form.
        return with(traceKey, enabled, originatingSystem, Collections.emptyList(), otherPropagatedHeaders);
    }

    @Nonnull
    public static ImmutableTraceInfo with(@Nonnull final TraceKey traceKey,
                                          final boolean enabled,
                                          @Nonnull final Optional<String> originatingSystem,
                                          @Nonnull final List<CallPath> callPaths,
                                          @Nonnull final Map<String, String> otherPropagatedHeaders)
    {
        // Every overload ends here, so the constructor's null checks and collection handling apply
        // to all of them.
        return new ImmutableTraceInfo(traceKey, enabled, originatingSystem, callPaths, otherPropagatedHeaders);
    }

    @Nonnull
    @Override
    public TraceKey getTraceKey()
    {
        return traceKey;
    }

    @Override
    public boolean isTrackingEnabled()
    {
        return trackingEnabled;
    }

    @Nonnull
    @Override
    public Optional<String> getOriginatingSystem()
    {
        return originatingSystem;
    }

    @Nonnull
    @Override
    public List<CallPath> getCallPaths()
    {
        return callPaths;
    }

    @Nonnull
    @Override
    public Map<String, String> getOtherPropagatedHeaders()
    {
        return otherPropagatedHeaders;
    }

    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
        {
            return true;
        }
        // Comparing getClass makes any other TraceInfo implementation unequal even with the same
        // values; pass it through copyOf first to compare.
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        final ImmutableTraceInfo that = (ImmutableTraceInfo)o;

        // The flag is checked first because it is the cheapest comparison; the order of the checks
        // does not change the result.
        if(trackingEnabled != that.trackingEnabled)
        {
            return false;
        }
        if(!traceKey.equals(that.traceKey))
        {
            return false;
        }
        if(!originatingSystem.equals(that.originatingSystem))
        {
            return false;
        }
        if(!otherPropagatedHeaders.equals(that.otherPropagatedHeaders))
        {
            return false;
        }
        return callPaths.equals(that.callPaths);

    }

    @Override
    public int hashCode()
    {
        int result = traceKey.hashCode();
        // Folds in the same fields equals compares, using the usual 31 multiplier; for a key
        // hashing to 7 with tracking on, the running value after this line is 31 * 7 + 1 = 218.
        result = 31 * result + (trackingEnabled ? 1 : 0);
        result = 31 * result + originatingSystem.hashCode();
        result = 31 * result + otherPropagatedHeaders.hashCode();
        result = 31 * result + callPaths.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // The Optional prints in its own form, so a missing system shows as Optional.empty.
        return "ImmutableTraceInfo{" +
            "traceKey=" + traceKey +
            ", trackingEnabled=" + trackingEnabled +
            ", originatingSystem=" + originatingSystem +
            ", otherPropagatedHeaders=" + otherPropagatedHeaders +
            ", callPaths=" + callPaths +
            '}';
    }
}
