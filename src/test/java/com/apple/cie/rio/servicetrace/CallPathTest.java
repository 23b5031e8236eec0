package com.apple.cie.rio.servicetrace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CallPathTest {
    private static List<String> components(CallPath callPath) {
        return callPath.getCallPathComponents().stream().map(CallPathComponent::toString).collect(Collectors.toList());
    }

    @Test
    void parsesComponentsBetweenSeparators() {
        CallPath callPath = CallPath.create("a/b");

        assertEquals(Arrays.asList("a", "b"), components(callPath));
        assertEquals("a/b", callPath.toString());
    }

    @Test
    void parentDropsTheMostRecentComponent() {
        CallPath parent = CallPath.create("a/b").withComponent("c/d").getParent();

        assertEquals("a/b/c", parent.toString());
        assertEquals(CallPath.create("a/b/c"), parent);
        assertEquals(Arrays.asList("a", "b", "c"), components(parent));
    }
}
