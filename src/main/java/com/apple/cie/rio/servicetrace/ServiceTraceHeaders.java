package com.apple.cie.rio.servicetrace;

import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.CALL_PATH_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ORIGINATING_SYSTEM_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.SEQUENCE_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.TRACK_HEADER_NAME;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for reading and writing service trace information in HTTP-ish headers.
 */
public final class ServiceTraceHeaders {
    private static final Logger log = LoggerFactory.getLogger(ServiceTraceHeaders.class);

    private ServiceTraceHeaders() {
    }

    /**
     * An incoming sequence path longer than this is truncated before use.
     */
    static final int MAX_SANE_SEQUENCE_PATH_LENGTH = 4000;
    /**
     * Separates multiple call paths inside the call path header, both when splitting on read and
     * when joining on write.
     */
    static final char MULTI_PATH_SEPARATOR = ';';

    /**
     * Clears the current trace info and loads the tracing context from the headers of an incoming request.
     *
     * @see #obtainFromHeaders(HeaderSource)
     */
    public static void obtainFromHeaders(@Nonnull Map<String, String> headers) {
        obtainFromHeaders(MapHeaderAccessStrategy.INSTANCE, headers);
    }

    /**
     * Clears the current trace info and loads the tracing context from the headers of an incoming request.
     */
    public static void obtainFromHeaders(@Nonnull HeaderSource headers) {
        obtainFromHeaders(HeaderSourceSinkAccessStrategy.INSTANCE, headers);
    }

    /**
     * The tracing context is rebuilt from scratch. A missing trace key becomes a new random key,
     * and a missing tracking flag becomes false. The originating system is set only when present.
     * The call path header is split on the separator, giving one CallPath per part.
     */
    public static <T> void obtainFromHeaders(@Nonnull HeaderGetterStrategy<T> getterStrategy, @Nonnull T headers) {
        log.debug("obtainFromHeaders(): getterStrategy={} headers={}", getterStrategy, headers);

        log.trace("Clearing current trace info.");
        // Cleared first so no value from an earlier trace survives when a header is absent.
        ServiceTrace.clear();

        TraceKeyReference ref = ServiceTrace.getRef();

        log.trace("Extracting trace key.");
        TraceKey traceKey = extractTraceKey(getterStrategy, headers);
        if (traceKey == null) {
            log.trace("No trace key found. Creating new random trace key.");
            traceKey = ServiceTrace.createNewRandomTraceKey();
        }
        log.trace("traceKey={}", traceKey);
        ref.setTraceKey(traceKey);

        log.trace("Extracting tracking flag.");
        Boolean trackingFlag = extractTrackingFlag(getterStrategy, headers);
        if (trackingFlag == null) {
            log.trace("No tracking flag found. Defaulting to false.");
            trackingFlag = false;
        }
        log.trace("trackingFlag={}", trackingFlag);
        ref.setTrackingEnabled(trackingFlag);

        log.trace("Extracting originating system.");
        String originatingSystem = getterStrategy.getHeaderFromSource(headers, ORIGINATING_SYSTEM_HEADER_NAME);
        log.trace("originatingSystem={}", originatingSystem);
        if (originatingSystem != null) {
            ref.setOriginatingSystem(originatingSystem);
        }

        log.trace("Extracting call path.");
        String callPathString = getterStrategy.getHeaderFromSource(headers, CALL_PATH_HEADER_NAME);
        log.trace("callPathString={}", callPathString);
        if (callPathString != null) {
            Util.split(callPathString, MULTI_PATH_SEPARATOR).stream()
                    .map(CallPath::create)
                    .forEach(ref::addCallPath);
        }

        log.trace("Extracting headers for propagation.");
        // Configured names and registered names are both copied; a header absent from the source
        // is skipped.
        propagateHeaders(getterStrategy, headers, ServiceTrace.getCurrentConfig().getOtherPropagatedHeaders());
        propagateHeaders(getterStrategy, headers, ServiceTrace.getRegisteredPropagatedHeaders());

        // Runs only after the reference is fully populated, so external sinks see the complete
        // context.
        ServiceTrace.obtain();
        ServiceTrace.updateExternalSinks(ref);
    }

    private static <T> void propagateHeaders(@Nonnull HeaderGetterStrategy<T> getterStrategy, @Nonnull T headers, @Nonnull Set<String> headerNames) {
        for (String headerName : headerNames) {
            String headerValue = getterStrategy.getHeaderFromSource(headers, headerName);
            if (headerValue != null) {
                log.trace("Storing header for propagation: {}={}", headerName, headerValue);
                ServiceTrace.addPropagatedHeader(headerName, headerValue);
            }
        }
    }

    /**
     * Extracts a {@link TraceKey} from the supplied map of HTTP header names and values, using the first trace key
     * type in the configured preference list whose header parses, and applying the sequence path header if present.
     *
     * @param headers the {@link java.util.Map} of header names and values
     * @return the extracted {@link TraceKey}, or {@code null} if none was found
     */
    @Nullable
    public static TraceKey extractTraceKey(@Nonnull Map<String, String> headers) {
        return extractTraceKey(MapHeaderAccessStrategy.INSTANCE, headers);
    }

    @Nullable
    public static TraceKey extractTraceKey(@Nonnull HeaderSource headers) {
        return extractTraceKey(HeaderSourceSinkAccessStrategy.INSTANCE, headers);
    }

    /**
     * Types are tried in configured preference order. The first header that is non-empty and
     * parses wins, and an unparseable header falls through to the next type. With an empty
     * preference list the result is always null. The sequence path is applied only when a key was
     * found.
     */
    @Nullable
    public static <T> TraceKey extractTraceKey(@Nonnull HeaderGetterStrategy<T> accessStrategy, @Nonnull T headers) {
        Objects.requireNonNull(headers);

        List<TraceKeyType> types = ServiceTrace.getCurrentConfig().getTraceKeyTypePreference();
        TraceKey extractedKey = null;

        if (types.isEmpty()) {
            log.warn("The list of preferred trace key types is empty. All service trace headers are being ignored.");
        }

        for (TraceKeyType type : types) {
            String headerName = type.getHeaderName();
            String headerValue = accessStrategy.getHeaderFromSource(headers, headerName);
            log.trace("Examining for header for trace key type {}: {}", type, headerName);

            if (headerValue == null || headerValue.isEmpty()) {
                continue;
            }

            log.trace("Parsing header {}:{}", headerName, headerValue);
            TraceKey parsedTraceKey = type.getFormat().getFormatter().parseTraceKey(headerValue);
            if (parsedTraceKey != null) {
                log.debug("Successfully parsed trace key type {} from header {}: {} - {}", type, headerName, headerValue, parsedTraceKey);
                extractedKey = parsedTraceKey;
                break;
            }
        }

        if (extractedKey != null) {
            log.trace("Extracting sequence path.");
            String sequencePathValue = accessStrategy.getHeaderFromSource(headers, SEQUENCE_HEADER_NAME);
            if (sequencePathValue != null && !sequencePathValue.isEmpty()) {
                if (sequencePathValue.length() > MAX_SANE_SEQUENCE_PATH_LENGTH) {
                    log.warn("Sequence path header value exceeded MAX_SANE_SEQUENCE_PATH_LENGTH {} and will be truncated.", MAX_SANE_SEQUENCE_PATH_LENGTH);
                    // The substring end is exclusive, so a 5000-character value keeps its first
                    // 4000 characters.
                    sequencePathValue = sequencePathValue.substring(0, MAX_SANE_SEQUENCE_PATH_LENGTH);
                }
                extractedKey = extractedKey.withParentSequencePath(sequencePathValue);
            }
        }

        return extractedKey;
    }

    /**
     * Extracts the tracking flag from the supplied map of HTTP header names and values.
     *
     * @param headers the {@link java.util.Map} of header names and values
     * @return the tracking flag, or {@code null} if the tracking header is absent
     */
    @Nullable
    public static Boolean extractTrackingFlag(@Nonnull Map<String, String> headers) {
        return extractTrackingFlag(MapHeaderAccessStrategy.INSTANCE, headers);
    }

    @Nullable
    public static Boolean extractTrackingFlag(@Nonnull HeaderSource headers) {
        return extractTrackingFlag(HeaderSourceSinkAccessStrategy.INSTANCE, headers);
    }

    @Nullable
    public static <T> Boolean extractTrackingFlag(@Nonnull HeaderGetterStrategy<T> accessStrategy, @Nonnull T headers) {
        Objects.requireNonNull(headers);

        Boolean extractedTrackingFlag = null;
        String headerValue = accessStrategy.getHeaderFromSource(headers, TRACK_HEADER_NAME);
        if (headerValue != null) {
            // Trimmed, then Boolean.parseBoolean: " TRUE " gives true. Any other present value,
            // including empty, gives false. Only an absent header gives null.
            headerValue = headerValue.trim();
            extractedTrackingFlag = Boolean.parseBoolean(headerValue);
        }

        return extractedTrackingFlag;
    }

    /**
     * Adds the service trace headers for the current trace key and tracking flag to the given headers Map.
     * Nothing is added if there is no current trace key.
     *
     * @param headers the Map that receives the header values
     */
    public static void putInto(@Nonnull Map<String, String> headers) {
        putInto(MapHeaderAccessStrategy.INSTANCE, headers);
    }

    public static void putChildInto(@Nonnull Map<String, String> headers) {
        putChildInto(MapHeaderAccessStrategy.INSTANCE, headers);
    }

    /**
     * Adds the service trace headers for the given TraceKey to the supplied Map, with the tracking flag set to false.
     */
    public static void putInto(@Nonnull TraceKey traceKey, @Nonnull Map<String, String> headers) {
        putInto(traceKey, false, MapHeaderAccessStrategy.INSTANCE, headers);
    }

    /**
     * Functions identically to the similarly-defined {@link #putInto(TraceKey, Map)}, but uses the supplied
     * tracking flag instead of false.
     *
     * @see #putInto(TraceKey, Map)
     */
    public static void putInto(@Nonnull TraceKey traceKey, boolean shouldTrack, @Nonnull Map<String, String> headers) {
        putInto(traceKey, shouldTrack, MapHeaderAccessStrategy.INSTANCE, headers);
    }

    /**
     * Adds the service trace headers for the current trace key and tracking flag to the supplied sink.
     * Nothing is added if there is no current trace key.
     *
     * @param headerSink the sink that will receive the trace key's header values
     */
    public static void putInto(@Nonnull HeaderSink headerSink) {
        putInto(HeaderSourceSinkAccessStrategy.INSTANCE, headerSink);
    }

    public static <T> void putChildInto(@Nonnull HeaderSink headerSink) {
        // The headers are written inside runWithChildTraceKey, so they carry a child of the
        // current key rather than the current key itself.
        ServiceTrace.runWithChildTraceKey(() -> putInto(headerSink));
    }

    public static <T> void putInto(@Nonnull HeaderSetterStrategy<T> setterStrategy, @Nonnull T headers) {
        TraceKey traceKey = ServiceTrace.getCurrentTraceKey();
        boolean shouldTrack = ServiceTrace.isTracking();
        // Compared by identity with the EMPTY_TRACE_KEY instance. With no current key nothing at
        // all is written, including tracking and propagated headers.
        if (traceKey != TraceKey.EMPTY_TRACE_KEY) {
            putInto(traceKey, shouldTrack, setterStrategy, headers);
        }
    }

    public static <T> void putChildInto(@Nonnull HeaderSetterStrategy<T> setterStrategy, @Nonnull T headers) {
        ServiceTrace.runWithChildTraceKey(() -> putInto(setterStrategy, headers));
    }

    /**
     * Adds the service trace headers for the supplied {@link TraceKey} to the supplied sink, with the tracking flag
     * set to false. The trace key headers follow the format preference from the current configuration.
     *
     * @param traceKey   the trace key whose values will form the service trace headers in the sink.
     * @param headerSink the sink that will receive the trace key's header values
     */
    public static void putInto(@Nonnull TraceKey traceKey, @Nonnull HeaderSink headerSink) {
        putInto(traceKey, false, headerSink);
    }

    public static void putInto(@Nonnull TraceKey traceKey, boolean shouldTrack, @Nonnull HeaderSink headerSink) {
        putInto(traceKey, shouldTrack, HeaderSourceSinkAccessStrategy.INSTANCE, headerSink);
    }

    /**
     * One header is written per preference type whose formatter gives a non-empty value. The
     * sequence path, tracking flag and originating system are always written. The call path is
     * written only when there is one. Propagated headers come last, after the trace headers.
     */
    public static <T> void putInto(@Nonnull TraceKey traceKey, boolean shouldTrack, @Nonnull HeaderSetterStrategy<T> setterStrategy, @Nonnull T headers) {
        Objects.requireNonNull(traceKey);
        Objects.requireNonNull(setterStrategy);
        Objects.requireNonNull(headers);

        for (TraceKeyType type : ServiceTrace.getCurrentConfig().getTraceKeyTypePreference()) {
            String headerName = type.getHeaderName();
            String headerValue = type.getFormat().getFormatter().formatTraceKey(traceKey);
            if (!headerValue.isEmpty()) {
                log.trace("Inserting service trace header: {}:{}", headerName, headerValue);
                setterStrategy.addHeaderIntoSink(headers, headerName, headerValue);
            }
        }

        String sequencePath = traceKey.getSequencePath();
        log.trace("Inserting sequence path header: {}:{}", SEQUENCE_HEADER_NAME, sequencePath);
        setterStrategy.addHeaderIntoSink(headers, SEQUENCE_HEADER_NAME, sequencePath);

        String shouldTrackString = Boolean.toString(shouldTrack);
        log.trace("Inserting tracking header: {}:{}", TRACK_HEADER_NAME, shouldTrackString);
        setterStrategy.addHeaderIntoSink(headers, TRACK_HEADER_NAME, shouldTrackString);

        String originatingSystem = ServiceTrace.getOriginatingSystem();
        log.trace("Inserting originating system header: {}:{}", ORIGINATING_SYSTEM_HEADER_NAME, originatingSystem);
        setterStrategy.addHeaderIntoSink(headers, ORIGINATING_SYSTEM_HEADER_NAME, originatingSystem);

        List<CallPath> callPaths = ServiceTrace.getCallPaths();
        if (!callPaths.isEmpty()) {
            // Joined with the same separator that obtainFromHeaders splits on, so a value read in
            // can be written out again.
            String callPathString = Util.join(callPaths, MULTI_PATH_SEPARATOR);
            log.trace("Inserting call path header: {}:{}", CALL_PATH_HEADER_NAME, callPathString);
            setterStrategy.addHeaderIntoSink(headers, CALL_PATH_HEADER_NAME, callPathString);
        }

        log.trace("Propagating additional headers.");
        Map<String, String> propagatedHeaders = ServiceTrace.getPropagatedHeaders();
        for (Map.Entry<String, String> entry : propagatedHeaders.entrySet()) {
            String headerName = entry.getKey();
            String headerValue = entry.getValue();
            log.trace("Propagating header: {}={}", headerName, headerValue);
            setterStrategy.addHeaderIntoSink(headers, headerName, headerValue);
        }
    }
}
