/*
 * Checks CallPath parsing, equality, extension and parent lookup through the text of its
 * components. The components helper turns each component back into its text, so the results can be
 * compared with plain string lists.
 */
package com.apple.cie.rio.servicetrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CallPathTest {
    private static List<String> components(CallPath callPath) {
        return callPath.getCallPathComponents().stream().map(CallPathComponent::toString).collect(Collectors.toList());
    }

    // Job 11: call path values.
    @Test
    void parsesComponentsBetweenSeparators() {
        // Leading and trailing separators yield no empty components, so "/a/b/" equals "a/b".
        CallPath callPath = CallPath.create("/a/b/");

        assertEquals(Arrays.asList("a", "b"), components(callPath));
        assertEquals("a/b", callPath.toString());
        assertEquals(CallPath.create("a/b"), callPath);
        assertNotEquals(CallPath.create("a/c"), callPath);

        // One withComponent call with multi-part text adds each part as its own component.
        CallPath extended = callPath.withComponent("/c/d");
        assertEquals("a/b/c/d", extended.toString());
        assertEquals(CallPath.create("a/b/c/d"), extended);
        List<String> iterated = new ArrayList<>();
        extended.forEach(component -> iterated.add(component.toString()));
        assertEquals(Arrays.asList("a", "b", "c", "d"), iterated);
        // The parent of a one-step extension is the very same instance, not an equal copy.
        assertSame(callPath, callPath.withComponent("c").getParent());
        assertTrue(CallPath.create("a").getParent().isRoot());
    }

    @Test
    void parentDropsTheMostRecentComponent() {
        // Even though "c/d" was added in one call, the parent drops only "d".
        CallPath parent = CallPath.create("a/b").withComponent("c/d").getParent();

        assertEquals("a/b/c", parent.toString());
        assertEquals(CallPath.create("a/b/c"), parent);
        assertEquals(Arrays.asList("a", "b", "c"), components(parent));
    }
}
