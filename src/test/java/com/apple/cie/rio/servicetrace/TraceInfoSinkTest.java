/*
 * Checks how sinks are told about changes to the current thread's trace key. It covers registered
 * sinks, sinks supplied by the current config, the default sinks that rename the thread and fill
 * the SLF4J MDC, and the deprecated key-only sink. Each test drives ServiceTrace through set,
 * scoped run, increment and release while sinks append text to a shared list, then compares that
 * list with the exact expected order.
 */
package com.apple.cie.rio.servicetrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.apple.cie.rio.servicetrace.sink.Slf4jMdcSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class TraceInfoSinkTest extends TraceTestSupport {
    /**
     * Seven fixed bytes whose key string the assertions expect to be AEBAGBAFAYDQ. A sink sees the
     * key with its sequence path appended, starting at .0.
     */
    private static final TraceKey KEY = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});

    /**
     * The sinks append to this list in call order, so each assertion checks both which
     * notifications happened and their sequence.
     */
    private final List<String> events = new ArrayList<>();

    private final TraceInfoSink recordingSink = new TraceInfoSink() {
        @Override
        public void acceptTraceInfo(TraceInfo traceInfo) {
            events.add("accept " + traceInfo.getTraceKey());
        }

        @Override
        public void clearTraceInfo(TraceInfo traceInfo) {
            events.add("clear " + traceInfo.getTraceKey());
        }
    };

    // Job 6: sinks told of every change.
    @Test
    void registeredSinksAreToldOfEveryChange() {
        // The sink is registered twice, yet the expected events show one notification per change,
        // so a duplicate registration does not double the calls.
        ServiceTrace.registerSink(recordingSink);
        ServiceTrace.registerSink(recordingSink);

        ServiceTrace.setCurrentTraceKey(KEY);
        // The scoped run clears .0 and accepts .5, then on return clears .5 and accepts .0 again.
        // The increment that follows accepts .1 with no clear of .0 before it.
        ServiceTrace.runWithTraceKey(KEY.withSequencePath("5"), () -> { });
        ServiceTrace.incrementSequence();
        ServiceTrace.release();
        assertEquals(Arrays.asList("accept AEBAGBAFAYDQ.0", "clear AEBAGBAFAYDQ.0", "accept AEBAGBAFAYDQ.5",
                "clear AEBAGBAFAYDQ.5", "accept AEBAGBAFAYDQ.0", "accept AEBAGBAFAYDQ.1", "clear AEBAGBAFAYDQ.1"), events);

        // Once the sink is unregistered, and once the registry is cleared before release, no
        // notification reaches the recording sink.
        events.clear();
        ServiceTrace.unregisterSink(recordingSink);
        ServiceTrace.obtain();
        ServiceTrace.registerSink(recordingSink);
        ServiceTrace.clearRegisteredSinks();
        ServiceTrace.release();
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    void configuredSinksFollowRegisteredOnesAndAFailingSinkIsSkipped() {
        ServiceTrace.setCurrentConfig(new ServiceTraceConfig() {
            @Override
            public List<TraceInfoSink> getSinks() {
                return Collections.singletonList(recordingSink);
            }
        });
        // This registered sink throws on accept, but the configured sink still accepts. On
        // release, this sink is cleared before the configured one.
        ServiceTrace.registerSink(new TraceInfoSink() {
            @Override
            public void acceptTraceInfo(TraceInfo traceInfo) {
                throw new IllegalStateException("accept");
            }

            @Override
            public void clearTraceInfo(TraceInfo traceInfo) {
                events.add("failing sink cleared");
            }
        });

        ServiceTrace.setCurrentTraceKey(KEY);
        ServiceTrace.release();

        assertEquals(Arrays.asList("accept AEBAGBAFAYDQ.0", "failing sink cleared", "clear AEBAGBAFAYDQ.0"), events);
    }

    @Test
    void defaultSinksNameTheThreadAndFillTheMdc() {
        String threadName = Thread.currentThread().getName();

        // The default config must be current here; the inherited cleanup restores it. Its sinks
        // append the sequenced key to the thread name and put only the unsequenced key into the
        // MDC.
        ServiceTrace.setCurrentTraceKey(KEY);
        assertEquals(threadName + " (AEBAGBAFAYDQ.0)", Thread.currentThread().getName());
        assertEquals("AEBAGBAFAYDQ", MDC.get(Slf4jMdcSink.MDC_KEY));
        ServiceTrace.incrementSequence();
        assertEquals(threadName + " (AEBAGBAFAYDQ.1)", Thread.currentThread().getName());

        ServiceTrace.release();
        assertEquals(threadName, Thread.currentThread().getName());
        assertNull(MDC.get(Slf4jMdcSink.MDC_KEY));
    }

    @Test
    @SuppressWarnings("deprecation")
    void traceKeySinkAdapterForwardsTheKey() {
        // A deprecated key-only sink goes through registerSink and receives the sequenced key on
        // both accept and clear.
        ServiceTrace.registerSink(new TraceKeySink() {
            @Override
            public void acceptTraceKey(TraceKey traceKey) {
                events.add("key " + traceKey);
            }

            @Override
            public void clearTraceKey(TraceKey releasingTraceKey) {
                events.add("cleared key " + releasingTraceKey);
            }
        });

        ServiceTrace.setCurrentTraceKey(KEY);
        ServiceTrace.release();

        assertEquals(Arrays.asList("key AEBAGBAFAYDQ.0", "cleared key AEBAGBAFAYDQ.0"), events);
    }
}
