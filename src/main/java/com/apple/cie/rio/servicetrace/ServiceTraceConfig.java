package com.apple.cie.rio.servicetrace;

import com.apple.cie.rio.servicetrace.sink.JavaThreadNameSink;
import com.apple.cie.rio.servicetrace.sink.Slf4jMdcSink;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Every method has a default, so an implementation overrides only what differs. ServiceTrace reads
 * the current config on each use rather than caching its values.
 */
public interface ServiceTraceConfig {
    
    /**
     * The frequency at which new artificial trace info should automatically have the tracking
     * enabled.  A value less than or equal to zero is "don't track", a value >= 1 will always enable
     * tracking, and a value between 0 and 1 will use that value to compare against a generated random
     * number to determine tracking (e.g. 0.2 will track 1 out of every 5 traces).
     * <p>
     * Default: 0
     *
     * @return A value less than or equal to zero is "don't track", a values >= 1 always tracks.
     */
    @Nonnegative
    default float getTrackingFrequency() {
        // Zero means new traces are never sampled for tracking unless the caller forces it.
        return 0;
    }
    
    /**
     * The number of bytes to use when the SDK generates a new ServiceTrace trace. This is
     * not the number of bytes used when creating new-sequence trace identifiers since those
     * are based on the parent. The configured value is only used when a new trace key
     * has to be created.
     * <p>
     * Default: 16
     *
     * @return Positive integer
     * @see ServiceTrace
     */
    @Nonnegative
    default int getTraceKeySizeBytes() {
        // Only fresh random keys use this size; child and next-sequence keys derive from their
        // parent.
        return 16;
    }
    
    /**
     * The primary trace key format to use.
     * <p>
     * Default: {@link StandardTraceKeyFormats#BASE32}
     *
     * @return {@link TraceKeyFormat} to use for the primary format
     */
    @Nonnull
    default TraceKeyFormat getPrimaryTraceKeyFormat() {
        return StandardTraceKeyFormats.BASE32;
    }
    
    /**
     * The set of trace info sinks active. This is _not_ the set of sinks which were manually
     * registered with the framework.
     * <p>
     * Default: {@link JavaThreadNameSink} then {@link Slf4jMdcSink}
     *
     * @return A {@link List} of {@link TraceInfoSink} to notify when creating or clearing a
     * trace info reference.
     */
    @Nonnull
    default List<TraceInfoSink> getSinks() {
        // Delegates to DEFAULT_CONFIG, which overrides this method; without that override this
        // call would recurse forever.
        return ServiceTraceConfig.DEFAULT_CONFIG.getSinks();
    }
    
    /**
     * Returns a list of supported trace key types to support. If a trace key of one of these types is
     * found, it will be preferred as the "current" trace key.
     * <p>
     * Default: {@link #DEFAULT_CONFIG}
     *
     * @return A list of {@link TraceKeyType}s this SDK supports.
     */
    @Nonnull
    default List<TraceKeyType> getTraceKeyTypePreference() {
        // Delegates to DEFAULT_CONFIG, which must keep its override for the same reason as
        // getSinks.
        return DEFAULT_CONFIG.getTraceKeyTypePreference();
    }
    
    /**
     * Supplies the originating system string when trace info is created.
     * <p>
     * Default is "UnknownOriginatingSystem". Modifications to this field MUST follow the same rules
     * as the value for the originating-system field.
     *
     * @return Supplier of originating system String.
     */
    @Nonnull
    default Supplier<String> getOriginatingSystemSupplier() {
        return () -> ServiceTraceConstants.ORIGINATING_SYSTEM_UNKNOWN;
    }
    
    /**
     * Returns a set of header names which we should watch for to propagate to outgoing HTTP
     * responses and calls or asynchronous trace-info messages. The header names are case insensitive.
     * This list should exclude any known ServiceTrace headers.
     * <p>
     * Default is an empty set
     *
     * @return Never {@code null}, though may be empty.
     */
    @Nonnull
    default Set<String> getOtherPropagatedHeaders() {
        return Collections.emptySet();
    }
    
    default boolean isDebugEnabled() {
        return false;
    }
    
    /**
     * Default config for ServiceTrace configuration.
     */
    ServiceTraceConfig DEFAULT_CONFIG = new ServiceTraceConfig() {
        @Nonnull
        @Override
        public List<TraceInfoSink> getSinks() {
            return DEFAULT_SINKS;
        }
        
        @Nonnull
        @Override
        public List<TraceKeyType> getTraceKeyTypePreference() {
            return DEFAULT_PREFERENCE;
        }
        
        // Built once and unmodifiable, so every config that keeps the default getSinks shares
        // these two sink instances and callers cannot alter the list.
        private final List<TraceInfoSink> DEFAULT_SINKS = Collections.<TraceInfoSink>unmodifiableList(
                Arrays.asList(
                        new JavaThreadNameSink(),
                        new Slf4jMdcSink()
                )
        );
        
        // Order matters: earlier types are preferred when choosing the current key.
        private final List<TraceKeyType> DEFAULT_PREFERENCE = Collections.unmodifiableList(
                Arrays.asList(StandardTraceKeyTypes.ITUNES,
                        StandardTraceKeyTypes.ICLOUD)
        );
    };
}
