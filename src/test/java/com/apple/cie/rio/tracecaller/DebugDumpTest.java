/*
 * Exercises the leak debugging that ServiceTrace keeps while its config enables debug. Debug is
 * enabled before each test, and the tests drive obtain, release, clear and set from known call
 * sites, then read back the debug dump. dumpFor picks out the warnings block whose header names
 * this file and a given key string, so an empty result means nothing was reported for that key.
 */
package com.apple.cie.rio.tracecaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.cie.rio.servicetrace.ServiceTrace;
import com.apple.cie.rio.servicetrace.ServiceTraceConfig;
import com.apple.cie.rio.servicetrace.TraceKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Lies outside the library's package because the leak debugging skips the library's own stack
 * frames when it looks for the caller.
 */
class DebugDumpTest {
    /**
     * Runs before each test, and the last test also calls it directly after obtaining under the
     * default config.
     */
    @BeforeEach
    void enableDebugging() {
        ServiceTrace.setCurrentConfig(new ServiceTraceConfig() {
            @Override
            public boolean isDebugEnabled() {
                return true;
            }
        });
    }

    @AfterEach
    void restoreServiceTrace() {
        // Clears the trace and restores the default config so that debug state does not reach
        // later tests.
        ServiceTrace.clear();
        ServiceTrace.setCurrentConfig(ServiceTraceConfig.DEFAULT_CONFIG);
    }

    private static List<String> dumpFor(String traceKeyString) {
        List<String> lines = new ArrayList<>();
        ServiceTrace.debugDump(lines::add);
        List<String> block = new ArrayList<>();
        boolean inBlock = false;
        for (String line : lines) {
            // The header line turns collection on before it is added, and the end line turns it
            // off only after it is added, so both bracket lines land in the block. If no header
            // matches, the result is an empty list.
            inBlock |= line.equals("********* Warnings: DebugDumpTest.java - " + traceKeyString + " *********");
            if (inBlock) {
                block.add(line);
            }
            inBlock &= !line.startsWith("***** End Warnings: ");
        }
        return block;
    }

    /**
     * Obtain and release live in separate helpers so they happen at different call sites, which
     * the first test expects to be reported as a possible leak.
     */
    private static String obtainSomewhere() {
        return ServiceTrace.obtain().getKeyString();
    }

    private static void releaseElsewhere() {
        ServiceTrace.release();
    }

    // Job 14: reference-leak debugging.
    @Test
    void debugDumpReportsUnbalancedObtainAndRelease() {
        String leaked = obtainSomewhere();
        releaseElsewhere();

        List<String> dump = dumpFor(leaked);
        assertTrue(dump.size() > 2, String.valueOf(dump));
        assertTrue(dump.get(1).startsWith("*\tPossible trace key leak."), dump.get(1));
        // The end line repeats the key string, followed by four asterisks.
        assertEquals("***** End Warnings: " + leaked + " ****", dump.get(dump.size() - 1));
    }

    @Test
    void balancedObtainAndReleaseAreNotReported() {
        String balanced = ServiceTrace.obtain().getKeyString();
        try {
            // A nested obtain and release inside callWithObtainUnchecked is also balanced, so the
            // outer key gets no block.
            ServiceTrace.callWithObtainUnchecked(ServiceTrace::getCurrentTraceKey);
        } finally {
            ServiceTrace.release();
        }

        assertEquals(new ArrayList<>(), dumpFor(balanced));
    }

    @Test
    void releaseWithNoTraceIsReportedAsOverRelease() {
        String overReleased = obtainSomewhere();
        // Clearing drops the trace, so the release that follows finds none. It is recorded as an
        // over-release under the key obtained before.
        ServiceTrace.clear();
        ServiceTrace.release();

        assertTrue(dumpFor(overReleased).stream().anyMatch(line -> line.startsWith("*\tTrace key over-released.")));
    }

    @Test
    void aKeySetAgainAfterItsTraceIsClearedStartsAFreshRecord() {
        TraceKey key = ServiceTrace.obtain();
        ServiceTrace.obtain();
        ServiceTrace.clear();
        List<String> afterClear = dumpFor(key.getKeyString());

        // Setting the key again after clear and then releasing it leaves the dump for that key
        // unchanged.
        ServiceTrace.setCurrentTraceKey(key);
        ServiceTrace.release();

        assertEquals(afterClear, dumpFor(key.getKeyString()));
    }

    @Test
    void clearingATraceObtainedBeforeDebuggingWasEnabledStillClearsIt() {
        // Obtains with debug off, so no debug record exists, then turns debug on; clear must still
        // remove the trace.
        ServiceTrace.setCurrentConfig(ServiceTraceConfig.DEFAULT_CONFIG);
        ServiceTrace.obtain();
        enableDebugging();

        ServiceTrace.clear();

        assertFalse(ServiceTrace.hasTraceKey());
    }
}
