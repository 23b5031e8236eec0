/*
 * Pins down trace key values and their text forms. It covers the BASE32 and UUID formatters,
 * including one that keeps a prefix and suffix as extra info, and the parsing of key strings that
 * carry a dotted sequence path. It also checks the relations between parent, child and sibling
 * paths, how extra info counts in equality but not in ordering, and Java serialization. Keys are
 * built from fixed byte arrays, so the expected strings are exact and can be compared with keys
 * made directly through TraceKey's factories.
 */
package com.apple.cie.rio.servicetrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TraceKeyTest extends TraceTestSupport {
    /**
     * Seven fixed bytes whose BASE32 text the format tests assert to be AEBAGBAFAYDQ.
     */
    private static final TraceKey KEY = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});

    /**
     * Sixteen bytes, which the UUID format turns into hyphenated text. The 8-byte case below shows
     * that another length formats as an empty string.
     */
    private static final byte[] UUID_BYTES = {
            0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc, (byte) 0xde, (byte) 0xf0,
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef};

    // Job 9: trace key text formats.
    @Test
    void base32FormatRoundTripsAndRejectsForeignText() {
        TraceKey key = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});
        TraceKeyFormatter formatter = StandardTraceKeyFormats.BASE32.getFormatter();

        assertEquals("AEBAGBAFAYDQ", key.getKeyString(StandardTraceKeyFormats.BASE32));
        assertEquals(key, formatter.parseTraceKey("AEBAGBAFAYDQ"));
        // Lower-case input parses to the same key, so BASE32 parsing ignores case.
        assertEquals(key, formatter.parseTraceKey("aebagbafaydq"));
        assertEquals("", TraceKey.EMPTY_TRACE_KEY.getKeyString(StandardTraceKeyFormats.BASE32));
        assertNull(formatter.parseTraceKey(""));
        // UUID-shaped text, padded text, and text differing from the valid string only in its last
        // character all parse to null rather than throwing.
        assertNull(formatter.parseTraceKey("12345678-9abc-def0-0123-456789abcdef"));
        assertNull(formatter.parseTraceKey("AEBAGBAFAYDQ===="));
        assertNull(formatter.parseTraceKey("AEBAGBAFAYDR"));
    }

    @Test
    void uuidFormatsRoundTripAndRejectForeignText() {
        TraceKey key = TraceKey.createNewTraceKey(UUID_BYTES);
        TraceKeyFormatter formatter = StandardTraceKeyFormats.UUID.getFormatter();

        assertEquals("12345678-9abc-def0-0123-456789abcdef", key.getKeyString(StandardTraceKeyFormats.UUID));
        assertEquals(key, formatter.parseTraceKey("12345678-9ABC-DEF0-0123-456789ABCDEF"));
        // An 8-byte key formats as empty text in the UUID format instead of failing.
        assertEquals("", TraceKey.createNewTraceKey(new byte[8]).getKeyString(StandardTraceKeyFormats.UUID));
        assertNull(formatter.parseTraceKey("CI2FM6E2XTPPAARDIVTYTK6N54"));
        // The plain UUID formatter rejects a prefix; only the prefix-or-suffix formatter below
        // accepts one.
        assertNull(formatter.parseTraceKey("web-12345678-9abc-def0-0123-456789abcdef"));

        TraceKeyFormatter prefixed = StandardTraceKeyFormats.UUID_WITH_PREFIX_OR_SUFFIX.getFormatter();
        // The text before the UUID and the text after it are kept as extra info under the two
        // names read below. Formatting puts them back in place, so the round trip gives the same
        // string.
        TraceKey parsed = prefixed.parseTraceKey("web-12345678-9abc-def0-0123-456789abcdef-r1");
        assertEquals("web", parsed.getExtraInfo("trace-key-prefix"));
        assertEquals("r1", parsed.getExtraInfo("trace-key-suffix"));
        assertEquals("web-12345678-9abc-def0-0123-456789abcdef-r1", prefixed.formatTraceKey(parsed));
    }

    @Test
    void parsesKeyStringsWithSequencePathInPreferenceOrder() {
        assertEquals("AEBAGBAFAYDQ", KEY.getKeyString());
        // Text after the key string becomes the sequence path; without it, the parsed key equals
        // KEY.
        assertEquals(KEY.withSequencePath("1.2"), TraceKey.parseTraceKeyString("AEBAGBAFAYDQ.1.2"));
        assertEquals(KEY, TraceKey.parseTraceKeyString("AEBAGBAFAYDQ"));
        // A prefixed UUID string also parses. Since extra info counts in equality, the result
        // equalling a key without a prefix shows this parser does not keep the prefix.
        assertEquals(TraceKey.createNewTraceKey(UUID_BYTES).withSequencePath("3"),
                TraceKey.parseTraceKeyString("web-12345678-9abc-def0-0123-456789abcdef.3"));
        assertNull(TraceKey.parseTraceKeyString(""));
        // Empty or unrecognised text gives null rather than an exception.
        assertNull(TraceKey.parseTraceKeyString("not a key"));
    }

    // Job 10: trace key values.
    @Test
    void sequencePathsRelateParentsChildrenAndSiblings() {
        // For path 1.2 the parent is 1 and the current sequence is 2. The next sibling bumps the
        // last number to give 1.3, and a child appends .0 to give 1.2.0.
        TraceKey key = KEY.withSequencePath("1.2");
        assertEquals("1", key.getParentSequencePath());
        assertEquals(2, key.getCurrentSequence());
        assertEquals("AEBAGBAFAYDQ.1.2", key.getSequencedTraceString());
        assertTrue(KEY.isRootKey());
        assertFalse(key.isRootKey());

        TraceKey next = key.getNextSequentialTraceKey();
        TraceKey child = key.getChildTraceKey();
        assertEquals("1.3", next.getSequencePath());
        assertEquals("1.2.0", child.getSequencePath());
        assertEquals(child, KEY.withParentSequencePath("1.2"));
        assertTrue(key.isSiblingTo(next));
        assertTrue(key.isParentOf(child));
        assertTrue(child.isChildOf(key));
        assertFalse(next.isParentOf(child));
        // A key is not its own child, and a key built from other bytes is not a sibling.
        assertFalse(KEY.isChildOf(KEY));
        assertFalse(key.isSiblingTo(TraceKey.createNewTraceKey(new byte[] {9}, "1")));
        // Each path part must be numeric, so 1.x makes withSequencePath throw
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> KEY.withSequencePath("1.x"));
    }

    @Test
    void extraInfoTakesPartInEqualityButNotInOrder() {
        TraceKey tagged = KEY.withExtraInfo("region", "eu");
        assertEquals("eu", tagged.getExtraInfo("region"));
        assertEquals(tagged, TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7}, Collections.singletonMap("region", "eu")));
        assertEquals("us", tagged.withExtraInfo(Collections.singletonMap("region", "us")).getExtraInfo("region"));
        // Merging an empty map returns the very same instance.
        assertSame(tagged, tagged.withExtraInfo(Collections.emptyMap()));
        assertEquals(KEY, tagged.withoutExtraInfo("region"));
        assertNotEquals(KEY, tagged);
        // compareTo ignores extra info, returning 0 for KEY against the tagged key even though
        // equals is false.
        assertEquals(0, KEY.compareTo(tagged));
        // Path 10 orders before path 9, so sequence paths are not compared by numeric value.
        assertTrue(KEY.withSequencePath("10").compareTo(KEY.withSequencePath("9")) < 0);
        // Keys made separately from equal bytes share a hash code, as their equality requires.
        assertEquals(KEY.hashCode(), TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7}).hashCode());
    }

    @Test
    void serializedKeysKeepTheirValueAndTheEmptyKeyItsIdentity() throws Exception {
        TraceKey key = KEY.withSequencePath("1.2").withExtraInfo("region", "eu");

        assertEquals(key, roundTrip(key));
        assertEquals("AEBAGBAFAYDQ.1.2", roundTrip(key).getSequencedTraceString());
        // Deserializing the empty key yields the shared constant itself, so identity checks
        // against it still hold. Once extra info is added, only value equality is expected.
        assertSame(TraceKey.EMPTY_TRACE_KEY, roundTrip(TraceKey.EMPTY_TRACE_KEY));
        TraceKey emptyWithExtraInfo = TraceKey.EMPTY_TRACE_KEY.withExtraInfo("region", "eu");
        assertEquals(emptyWithExtraInfo, roundTrip(emptyWithExtraInfo));
    }

    /**
     * Serializes the key into memory and reads it back. The first try block closes the output
     * stream, which flushes it, so the byte array is complete before reading.
     */
    private static TraceKey roundTrip(TraceKey key) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(key);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (TraceKey) in.readObject();
        }
    }
}
