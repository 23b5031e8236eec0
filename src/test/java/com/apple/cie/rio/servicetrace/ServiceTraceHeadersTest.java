/*
 * Checks how ServiceTraceHeaders reads a trace from incoming header maps and sources and writes it
 * into outgoing maps and sinks. Most tests start from incomingHeaders, which carries a Base32 key,
 * a parent sequence, the tracking flag, the originator, two call paths and two custom headers.
 * Loading sets thread-wide trace state that the assertions then read, while the extract methods
 * only return values. A custom header is carried only when registered, so the unregistered X-Other
 * is always dropped.
 */
package com.apple.cie.rio.servicetrace;

import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.CALL_PATH_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ICLOUD_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ITUNES_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ORIGINATING_SYSTEM_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.SEQUENCE_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.TRACK_HEADER_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceTraceHeadersTest extends TraceTestSupport {
    /**
     * The text form of KEY, as the lower-case lookup test asserts.
     */
    private static final String KEY_TEXT = "AEBAGBAFAYDQ";
    private static final TraceKey KEY = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});
    private static final String UUID_TEXT = "12345678-9abc-def0-0123-456789abcdef";

    /**
     * Builds a fresh mutable map on each call, so a test may change its copy without affecting the
     * others.
     */
    private static Map<String, String> incomingHeaders() {
        Map<String, String> incoming = new HashMap<>();
        incoming.put(ITUNES_HEADER_NAME, KEY_TEXT);
        incoming.put(SEQUENCE_HEADER_NAME, "1.2");
        incoming.put(TRACK_HEADER_NAME, "true");
        incoming.put(ORIGINATING_SYSTEM_HEADER_NAME, "web");
        incoming.put(CALL_PATH_HEADER_NAME, "gw/api;gw/batch");
        incoming.put("X-Custom", "v1");
        incoming.put("X-Other", "ignored");
        return incoming;
    }

    private static void assertLoadedFromIncomingHeaders() {
        // The incoming sequence "1.2" becomes the parent path, and the loaded key starts its own
        // sequence at 0 under it, giving "1.2.0". The call path header splits at ';' into two
        // paths, and only the registered custom header survives.
        assertEquals(KEY_TEXT + ".1.2.0", ServiceTrace.getCurrentTraceKey().getSequencedTraceString());
        assertTrue(ServiceTrace.isTracking());
        assertEquals("web", ServiceTrace.getOriginatingSystem());
        assertEquals(Arrays.asList(CallPath.create("gw/api"), CallPath.create("gw/batch")), ServiceTrace.getCallPaths());
        assertEquals(Collections.singletonMap("X-Custom", "v1"), ServiceTrace.getCurrentTraceInfo().getOtherPropagatedHeaders());
    }

    // Job 7: loading the trace from an incoming request.
    @Test
    void obtainFromHeadersLoadsTheWholeTrace() {
        ServiceTrace.registerPropagatedHeader("X-Custom");

        ServiceTraceHeaders.obtainFromHeaders(incomingHeaders());
        assertLoadedFromIncomingHeaders();
        // One load counts as one reference, so a single release leaves no trace on the thread.
        ServiceTrace.release();
        assertFalse(ServiceTrace.hasTraceKey());

        // The source form and the strategy form load the same state as the plain map form.
        ServiceTraceHeaders.obtainFromHeaders(new MapHeaderSource(incomingHeaders()));
        assertLoadedFromIncomingHeaders();
        ServiceTraceHeaders.obtainFromHeaders(MapHeaderAccessStrategy.INSTANCE, incomingHeaders());
        assertLoadedFromIncomingHeaders();

        // extractTraceKey leaves the thread alone and returns KEY with "1.2" as its parent path.
        assertEquals(KEY.withParentSequencePath("1.2"), ServiceTraceHeaders.extractTraceKey(incomingHeaders()));
        assertTrue(ServiceTraceHeaders.extractTrackingFlag(incomingHeaders()));
        assertTrue(ServiceTraceHeaders.extractTrackingFlag(new MapHeaderSource(incomingHeaders())));
    }

    @Test
    void obtainFromHeadersWithoutTraceStartsANewOne() {
        // Sets up state that the header load has to overwrite completely. With no headers, a new
        // trace starts at sequence 0, untracked, with the unknown originator and no call paths.
        ServiceTrace.obtain(true);
        ServiceTrace.setOriginatingSystem("old");

        ServiceTraceHeaders.obtainFromHeaders(Collections.emptyMap());

        assertTrue(ServiceTrace.hasTraceKey());
        assertEquals("0", ServiceTrace.getCurrentTraceKey().getSequencePath());
        assertFalse(ServiceTrace.isTracking());
        assertEquals(ServiceTraceConstants.ORIGINATING_SYSTEM_UNKNOWN, ServiceTrace.getOriginatingSystem());
        assertTrue(ServiceTrace.getCallPaths().isEmpty());
    }

    @Test
    void unparseableKeyHeaderFallsThroughToTheNextType() {
        Map<String, String> incoming = new HashMap<>();
        // The space and '!' fail the Base32 pattern, so the next header type is tried. The iCloud
        // value carries a "web-" prefix yet still yields the UUID key.
        incoming.put(ITUNES_HEADER_NAME, "not base32!");
        incoming.put(ICLOUD_HEADER_NAME, "web-" + UUID_TEXT);

        TraceKey key = ServiceTraceHeaders.extractTraceKey(incoming);

        assertEquals(UUID_TEXT, key.getKeyString(StandardTraceKeyFormats.UUID));
        // When no configured header parses, the result is null rather than a new key.
        incoming.put(ICLOUD_HEADER_NAME, "neither");
        assertNull(ServiceTraceHeaders.extractTraceKey(incoming));
        // An empty type preference means no header is read at all, so even valid headers yield
        // null.
        ServiceTrace.setCurrentConfig(new ServiceTraceConfig() {
            @Override
            public List<TraceKeyType> getTraceKeyTypePreference() {
                return Collections.emptyList();
            }
        });
        assertNull(ServiceTraceHeaders.extractTraceKey(incomingHeaders()));
    }

    @Test
    void trackingFlagIsNullOnlyWhenAbsent() {
        // Only an absent header gives null. The value is trimmed and compared ignoring case, and
        // any other text, such as "yes", gives false.
        assertNull(ServiceTraceHeaders.extractTrackingFlag(Collections.emptyMap()));
        assertTrue(ServiceTraceHeaders.extractTrackingFlag(Collections.singletonMap(TRACK_HEADER_NAME, " TRUE ")));
        assertFalse(ServiceTraceHeaders.extractTrackingFlag(Collections.singletonMap(TRACK_HEADER_NAME, "yes")));
    }

    @Test
    void serviceTraceHeadersAreNeverPropagatedAsOtherHeaders() {
        // Registering a trace header's own name, even in another case, does not make it an other
        // propagated header.
        ServiceTrace.registerPropagatedHeader(ORIGINATING_SYSTEM_HEADER_NAME.toUpperCase());

        ServiceTraceHeaders.obtainFromHeaders(incomingHeaders());

        assertTrue(ServiceTrace.getCurrentTraceInfo().getOtherPropagatedHeaders().isEmpty());
    }

    // Job 8: writing the trace into an outgoing request.
    @Test
    void putIntoWritesTheCurrentTrace() {
        ServiceTrace.registerPropagatedHeader("X-Custom");
        ServiceTraceHeaders.obtainFromHeaders(incomingHeaders());

        Map<String, String> outgoing = new HashMap<>();
        // putInto writes back every loaded header except the unregistered X-Other, with the
        // current sequence "1.2.0". It does not move the sequence, so the sink receives the same
        // headers.
        ServiceTraceHeaders.putInto(outgoing);
        Map<String, String> expected = incomingHeaders();
        expected.remove("X-Other");
        expected.put(SEQUENCE_HEADER_NAME, "1.2.0");
        assertEquals(expected, outgoing);

        MapHeaderSink sink = new MapHeaderSink();
        ServiceTraceHeaders.putInto(sink);
        assertEquals(expected, sink.getHeadersMap());

        Map<String, String> child = new HashMap<>();
        ServiceTraceHeaders.putChildInto(child);
        expected.put(SEQUENCE_HEADER_NAME, "1.2.0.0");
        assertEquals(expected, child);
        MapHeaderSink childSink = new MapHeaderSink();
        ServiceTraceHeaders.putChildInto(childSink);
        expected.put(SEQUENCE_HEADER_NAME, "1.2.1.0");
        assertEquals(expected, childSink.getHeadersMap());
        assertEquals("1.2.2", ServiceTrace.getCurrentTraceKey().getSequencePath());
    }

    @Test
    void putIntoWritesAGivenKey() {
        TraceKey uuidKey = StandardTraceKeyFormats.UUID.getFormatter().parseTraceKey(UUID_TEXT);
        Map<String, String> outgoing = new HashMap<>();

        // A given key is written in each configured format: the default text in the iTunes header
        // and the UUID form in the iCloud header. Tracking is written as false, with the unknown
        // originator and no call path header.
        ServiceTraceHeaders.putInto(uuidKey.withSequencePath("4.5"), outgoing);
        assertEquals(uuidKey.getKeyString(), outgoing.get(ITUNES_HEADER_NAME));
        assertEquals(UUID_TEXT, outgoing.get(ICLOUD_HEADER_NAME));
        assertEquals("4.5", outgoing.get(SEQUENCE_HEADER_NAME));
        assertEquals("false", outgoing.get(TRACK_HEADER_NAME));
        assertEquals(ServiceTraceConstants.ORIGINATING_SYSTEM_UNKNOWN, outgoing.get(ORIGINATING_SYSTEM_HEADER_NAME));
        assertFalse(outgoing.containsKey(CALL_PATH_HEADER_NAME));

        MapHeaderSink sink = new MapHeaderSink(new HashMap<>());
        // KEY has 7 bytes, so the UUID formatter gives an empty string and no iCloud header is
        // written.
        ServiceTraceHeaders.putInto(KEY, true, sink);
        assertEquals("true", sink.getHeadersMap().get(TRACK_HEADER_NAME));
        assertFalse(sink.getHeadersMap().containsKey(ICLOUD_HEADER_NAME));
    }

    @Test
    void putIntoWithNoTraceWritesNothing() {
        Map<String, String> outgoing = new HashMap<>();

        // With no trace, putInto writes nothing. putChildInto still writes a child of a temporary
        // trace and leaves no trace behind.
        ServiceTraceHeaders.putInto(outgoing);

        assertTrue(outgoing.isEmpty());
        ServiceTraceHeaders.putChildInto(outgoing);
        assertNotEquals(Collections.emptyMap(), outgoing);
        assertFalse(ServiceTrace.hasTraceKey());
    }

    @Test
    void nestedChildScopeKeepsCallPathsAndPropagatedHeaders() {
        ServiceTrace.registerPropagatedHeader("X-Custom");
        Map<String, String> incoming = new HashMap<>();
        incoming.put(CALL_PATH_HEADER_NAME, "a/b");
        incoming.put("X-Custom", "v1");
        ServiceTraceHeaders.obtainFromHeaders(incoming);

        // The child scope leaves the parent's call paths and propagated headers in place for later
        // outgoing calls.
        ServiceTrace.runWithChildTraceKey(() -> ServiceTraceHeaders.putChildInto(new HashMap<>()));

        assertEquals(Collections.singletonList(CallPath.create("a/b")), ServiceTrace.getCallPaths());
        Map<String, String> outgoing = new HashMap<>();
        ServiceTraceHeaders.putInto(outgoing);
        assertEquals("a/b", outgoing.get(CALL_PATH_HEADER_NAME));
        assertEquals("v1", outgoing.get("X-Custom"));
    }

    @Test
    void mapHeaderSourceIgnoresHeaderNameCase() {
        // The header name arrives in lower case, and MapHeaderSource still finds it.
        Map<String, String> incoming = Collections.singletonMap(ITUNES_HEADER_NAME.toLowerCase(), KEY_TEXT);

        assertEquals(KEY, ServiceTraceHeaders.extractTraceKey(new MapHeaderSource(incoming)));
        ServiceTraceHeaders.obtainFromHeaders(new MapHeaderSource(incoming));
        assertEquals(KEY, ServiceTrace.getCurrentTraceKey());
    }

    @Test
    void overLongSequencePathKeepsTheSaneLength() {
        Map<String, String> incoming = new HashMap<>();
        incoming.put(ITUNES_HEADER_NAME, KEY_TEXT);
        // A 5000-digit sequence is cut to MAX_SANE_SEQUENCE_PATH_LENGTH rather than rejected.
        incoming.put(SEQUENCE_HEADER_NAME, String.join("", Collections.nCopies(5000, "1")));

        TraceKey key = ServiceTraceHeaders.extractTraceKey(incoming);

        assertEquals(ServiceTraceHeaders.MAX_SANE_SEQUENCE_PATH_LENGTH, key.getParentSequencePath().length());
    }
}
