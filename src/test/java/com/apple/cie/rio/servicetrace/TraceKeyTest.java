package com.apple.cie.rio.servicetrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TraceKeyTest {
    private static final byte[] UUID_BYTES = {
            0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc, (byte) 0xde, (byte) 0xf0,
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef};

    @Test
    void base32FormatRoundTripsAndRejectsForeignText() {
        TraceKey key = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});
        TraceKeyFormatter formatter = StandardTraceKeyFormats.BASE32.getFormatter();

        assertEquals("AEBAGBAFAYDQ", key.getKeyString(StandardTraceKeyFormats.BASE32));
        assertEquals(key, formatter.parseTraceKey("AEBAGBAFAYDQ"));
        assertEquals(key, formatter.parseTraceKey("aebagbafaydq"));
        assertEquals("", TraceKey.EMPTY_TRACE_KEY.getKeyString(StandardTraceKeyFormats.BASE32));
        assertNull(formatter.parseTraceKey(""));
        assertNull(formatter.parseTraceKey("12345678-9abc-def0-0123-456789abcdef"));
        assertNull(formatter.parseTraceKey("AEBAGBAFAYDQ===="));
    }

    @Test
    void uuidFormatsRoundTripAndRejectForeignText() {
        TraceKey key = TraceKey.createNewTraceKey(UUID_BYTES);
        TraceKeyFormatter formatter = StandardTraceKeyFormats.UUID.getFormatter();

        assertEquals("12345678-9abc-def0-0123-456789abcdef", key.getKeyString(StandardTraceKeyFormats.UUID));
        assertEquals(key, formatter.parseTraceKey("12345678-9ABC-DEF0-0123-456789ABCDEF"));
        assertEquals("", TraceKey.createNewTraceKey(new byte[8]).getKeyString(StandardTraceKeyFormats.UUID));
        assertNull(formatter.parseTraceKey("CI2FM6E2XTPPAARDIVTYTK6N54"));
        assertNull(formatter.parseTraceKey("web-12345678-9abc-def0-0123-456789abcdef"));

        TraceKeyFormatter prefixed = StandardTraceKeyFormats.UUID_WITH_PREFIX_OR_SUFFIX.getFormatter();
        TraceKey parsed = prefixed.parseTraceKey("web-12345678-9abc-def0-0123-456789abcdef-r1");
        assertEquals("web", parsed.getExtraInfo("trace-key-prefix"));
        assertEquals("r1", parsed.getExtraInfo("trace-key-suffix"));
        assertEquals("web-12345678-9abc-def0-0123-456789abcdef-r1", prefixed.formatTraceKey(parsed));
    }
}
