package com.apple.cie.rio.servicetrace;

import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.CALL_PATH_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ITUNES_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.SEQUENCE_HEADER_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceTraceHeadersTest extends TraceTestSupport {
    private static final String KEY_TEXT = "AEBAGBAFAYDQ";
    private static final TraceKey KEY = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});

    @Test
    void nestedChildScopeKeepsCallPathsAndPropagatedHeaders() {
        ServiceTrace.registerPropagatedHeader("X-Custom");
        Map<String, String> incoming = new HashMap<>();
        incoming.put(CALL_PATH_HEADER_NAME, "a/b");
        incoming.put("X-Custom", "v1");
        ServiceTraceHeaders.obtainFromHeaders(incoming);

        ServiceTrace.runWithChildTraceKey(() -> ServiceTraceHeaders.putChildInto(new HashMap<>()));

        assertEquals(Collections.singletonList(CallPath.create("a/b")), ServiceTrace.getCallPaths());
        Map<String, String> outgoing = new HashMap<>();
        ServiceTraceHeaders.putInto(outgoing);
        assertEquals("a/b", outgoing.get(CALL_PATH_HEADER_NAME));
        assertEquals("v1", outgoing.get("X-Custom"));
    }

    @Test
    void mapHeaderSourceIgnoresHeaderNameCase() {
        Map<String, String> incoming = Collections.singletonMap(ITUNES_HEADER_NAME.toLowerCase(), KEY_TEXT);

        assertEquals(KEY, ServiceTraceHeaders.extractTraceKey(new MapHeaderSource(incoming)));
        ServiceTraceHeaders.obtainFromHeaders(new MapHeaderSource(incoming));
        assertEquals(KEY, ServiceTrace.getCurrentTraceKey());
    }

    @Test
    void overLongSequencePathKeepsTheSaneLength() {
        Map<String, String> incoming = new HashMap<>();
        incoming.put(ITUNES_HEADER_NAME, KEY_TEXT);
        incoming.put(SEQUENCE_HEADER_NAME, String.join("", Collections.nCopies(5000, "1")));

        TraceKey key = ServiceTraceHeaders.extractTraceKey(incoming);

        assertEquals(ServiceTraceHeaders.MAX_SANE_SEQUENCE_PATH_LENGTH, key.getParentSequencePath().length());
    }
}
