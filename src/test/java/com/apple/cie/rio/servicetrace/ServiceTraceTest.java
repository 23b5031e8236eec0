/*
 * Checks the thread-bound trace kept by ServiceTrace. It covers reference-counted obtain and
 * release, scoped calls that restore the previous trace even when they fail, and child keys with
 * their sequence numbers. It also covers trace info set and captured by hand, the tracking flag,
 * the originating system, call paths and configuration overrides. KEY is a fixed 7-byte key used
 * wherever a known key is needed.
 */
package com.apple.cie.rio.servicetrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ServiceTraceTest extends TraceTestSupport {
    private static final TraceKey KEY = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});

    /**
     * An anonymous ServiceTraceConfig that overrides only the tracking frequency and keeps every
     * other default. The tests use 1 for tracked new traces and 0 for untracked ones.
     */
    private static void useConfig(float trackingFrequency) {
        ServiceTrace.setCurrentConfig(new ServiceTraceConfig() {
            @Override
            public float getTrackingFrequency() {
                return trackingFrequency;
            }
        });
    }

    // Job 1: a reference-counted trace on the current thread.
    @Test
    void obtainAndReleaseCountReferences() {
        assertFalse(ServiceTrace.hasTraceKey());
        // With no trace, the getter returns the EMPTY_TRACE_KEY sentinel, not null.
        assertSame(TraceKey.EMPTY_TRACE_KEY, ServiceTrace.getCurrentTraceKey());

        TraceKey key = ServiceTrace.obtain();
        assertTrue(ServiceTrace.hasTraceKey());
        // The default configuration makes 16-byte keys.
        assertEquals(16, key.getKeyBytesLength());
        assertSame(key, ServiceTrace.getCurrentTraceKey());
        assertEquals(key.getKeyString(), ServiceTrace.getCurrentTraceKeyString());
        // A second obtain returns the same key and raises the count to two, so two releases are
        // needed below.
        assertSame(key, ServiceTrace.obtain());

        ServiceTrace.release();
        assertSame(key, ServiceTrace.getCurrentTraceKey());
        ServiceTrace.release();
        assertFalse(ServiceTrace.hasTraceKey());

        ServiceTrace.obtain();
        ServiceTrace.obtain();
        // clear drops the trace at once, whatever the count.
        ServiceTrace.clear();
        assertFalse(ServiceTrace.hasTraceKey());

        TraceKey first = ServiceTrace.obtain();
        TraceKey second = ServiceTrace.clearAndObtain();
        assertNotEquals(first, second);
        assertSame(second, ServiceTrace.getCurrentTraceKey());

        // createNewRandomTraceKey makes a key without installing it.
        TraceKey independent = ServiceTrace.createNewRandomTraceKey();
        assertNotEquals(second, independent);
        assertSame(second, ServiceTrace.getCurrentTraceKey());
    }

    @Test
    void releaseWithNoTraceOnlyWarns() {
        // A release with no trace neither throws nor pushes the count below zero, since a later
        // single obtain is undone by a single release.
        ServiceTrace.release();

        assertFalse(ServiceTrace.hasTraceKey());
        ServiceTrace.obtain();
        ServiceTrace.release();
        assertFalse(ServiceTrace.hasTraceKey());
    }

    // Job 2: scoped calls restore the previous trace.
    @Test
    void scopedCallsRestoreThePreviousTrace() throws Exception {
        TraceKey outer = ServiceTrace.obtain();

        // Each scoped form installs the given or supplied key or info for the call only.
        // callWithNewTraceKey uses a fresh key, and callWithObtain reuses the outer one.
        assertSame(KEY, ServiceTrace.callWithTraceKey(KEY, ServiceTrace::getCurrentTraceKey));
        assertSame(KEY, ServiceTrace.callWithTraceKey(() -> KEY, ServiceTrace::getCurrentTraceKey));
        assertEquals("billing", ServiceTrace.callWithTraceInfo(ImmutableTraceInfo.with(KEY, true, "billing"),
                ServiceTrace::getOriginatingSystem));
        assertTrue(ServiceTrace.callWithTraceInfo(() -> ImmutableTraceInfo.with(KEY, true, "billing"),
                ServiceTrace::isTracking));
        TraceKey fresh = ServiceTrace.callWithNewTraceKey(ServiceTrace::getCurrentTraceKey);
        assertNotEquals(outer, fresh);
        assertSame(outer, ServiceTrace.callWithObtain(ServiceTrace::getCurrentTraceKey));

        List<TraceKey> seen = new ArrayList<>();
        ServiceTrace.runWithTraceKey(KEY, () -> seen.add(ServiceTrace.getCurrentTraceKey()));
        ServiceTrace.runWithTraceInfo(ImmutableTraceInfo.with(KEY), () -> seen.add(ServiceTrace.getCurrentTraceKey()));
        ServiceTrace.runWithTraceInfo(() -> ImmutableTraceInfo.with(KEY), () -> seen.add(ServiceTrace.getCurrentTraceKey()));
        ServiceTrace.runWithNewTraceKey(() -> seen.add(ServiceTrace.getCurrentTraceKey()));
        ServiceTrace.runWithObtain(() -> seen.add(ServiceTrace.getCurrentTraceKey()));
        assertEquals(Arrays.asList(KEY, KEY, KEY), seen.subList(0, 3));
        assertNotEquals(outer, seen.get(3));
        assertSame(outer, seen.get(4));

        // After all the scopes, the outer key is current with its count still one, so one release
        // clears it.
        assertSame(outer, ServiceTrace.getCurrentTraceKey());
        ServiceTrace.release();
        assertFalse(ServiceTrace.hasTraceKey());
    }

    @Test
    void uncheckedFormsWrapCheckedExceptionsAndStillRestore() {
        TraceKey outer = ServiceTrace.obtain();
        Callable<Object> failing = () -> {
            throw new IOException("boom");
        };

        // Each unchecked form wraps the checked IOException in a RuntimeException with it as the
        // cause, and still restores the outer trace. Comparing key strings keeps the check
        // independent of the sequence step that the child form makes.
        for (Callable<Object> call : Arrays.<Callable<Object>>asList(
                () -> ServiceTrace.callWithTraceKeyUnchecked(KEY, failing),
                () -> ServiceTrace.callWithTraceInfoUnchecked(ImmutableTraceInfo.with(KEY), failing),
                () -> ServiceTrace.callWithTraceInfoUnchecked(() -> ImmutableTraceInfo.with(KEY), failing),
                () -> ServiceTrace.callWithNewTraceKeyUnchecked(failing),
                () -> ServiceTrace.callWithObtainUnchecked(failing),
                () -> ServiceTrace.callWithChildTraceKeyUnchecked(failing))) {
            RuntimeException thrown = assertThrows(RuntimeException.class, call::call);
            assertTrue(thrown.getCause() instanceof IOException);
            assertEquals(outer.getKeyString(), ServiceTrace.getCurrentTraceKey().getKeyString());
        }
        // A runtime exception passes through as the same instance, not wrapped.
        IllegalStateException runtime = new IllegalStateException();
        assertSame(runtime, assertThrows(IllegalStateException.class,
                () -> ServiceTrace.runWithTraceKey(KEY, () -> {
                    throw runtime;
                })));
        assertEquals(outer.getKeyString(), ServiceTrace.getCurrentTraceKeyString());
    }

    @Test
    void supplierGivingNoKeyThrowsBeforeTheCall() {
        AtomicBoolean called = new AtomicBoolean();
        Callable<Object> callable = () -> called.getAndSet(true);
        // A supplier returning null makes the call throw IllegalStateException before the callable
        // runs.
        Supplier<TraceKey> noKey = () -> null;
        Supplier<TraceInfo> noInfo = () -> null;

        assertThrows(IllegalStateException.class, () -> ServiceTrace.callWithTraceKey(noKey, callable));
        assertThrows(IllegalStateException.class, () -> ServiceTrace.callWithTraceInfo(noInfo, callable));
        assertFalse(called.get());
    }

    @Test
    void callWithObtainRestoresAnUnbalancedReferenceCount() throws Exception {
        ServiceTrace.obtain();

        // The callable's extra obtain is undone when callWithObtain returns, so the count is back
        // to one and one release clears it.
        ServiceTrace.callWithObtain(ServiceTrace::obtain);
        ServiceTrace.release();
        assertFalse(ServiceTrace.hasTraceKey());

        // With no trace, callWithObtain creates one for the call and removes it afterwards.
        assertTrue(ServiceTrace.callWithObtain(ServiceTrace::hasTraceKey));
        assertFalse(ServiceTrace.hasTraceKey());
    }

    // Job 3: child keys and sequence numbers.
    @Test
    void childScopesUseChildKeysAndAdvanceTheSequence() throws Exception {
        TraceKey parent = ServiceTrace.obtain();

        // A child scope runs under the parent's path plus ".0" and advances the parent by one.
        // Traced through: the child at 0.0 leaves the parent at 1, runWithChildTraceKey runs at
        // 1.0 and leaves 2, and incrementSequence gives 3. Wrapping the callable then takes 3 and
        // wrapping the runnable takes 4, leaving 5.
        TraceKey child = ServiceTrace.callWithChildTraceKey(ServiceTrace::getCurrentTraceKey);
        assertTrue(child.isChildOf(parent));
        assertEquals("0.0", child.getSequencePath());
        assertEquals("1", ServiceTrace.getCurrentTraceKey().getSequencePath());

        List<String> paths = new ArrayList<>();
        ServiceTrace.runWithChildTraceKey(() -> paths.add(ServiceTrace.getCurrentTraceKey().getSequencePath()));
        assertEquals("3", ServiceTrace.incrementSequence().getSequencePath());

        Callable<String> callable = ServiceTrace.childSequenceCallable(
                () -> ServiceTrace.getCurrentTraceKey().getSequencePath());
        Runnable runnable = ServiceTrace.childSequenceRunnable(
                () -> paths.add(ServiceTrace.getCurrentTraceKey().getSequencePath()));
        assertEquals("5", ServiceTrace.getCurrentTraceKey().getSequencePath());
        // The wrapped tasks keep their captured child even after the thread is cleared. Each
        // callable call takes the next child, 3.0 then 3.1, and the runnable runs at 4.0.
        ServiceTrace.clear();
        paths.add(callable.call());
        paths.add(callable.call());
        runnable.run();

        assertEquals(Arrays.asList("1.0", "3.0", "3.1", "4.0"), paths);
        assertFalse(ServiceTrace.hasTraceKey());
    }

    @Test
    void childScopeWithNoTraceLeavesNone() throws Exception {
        // A child scope with no trace runs under a temporary trace at 0.0 and leaves none;
        // incrementSequence then returns the empty key.
        TraceKey child = ServiceTrace.callWithChildTraceKey(ServiceTrace::getCurrentTraceKey);

        assertEquals("0.0", child.getSequencePath());
        assertFalse(ServiceTrace.hasTraceKey());
        assertSame(TraceKey.EMPTY_TRACE_KEY, ServiceTrace.incrementSequence());
    }

    // Job 4: setting and copying trace info by hand.
    @Test
    void traceInfoIsSetAndCopiedByHand() {
        // setCurrentTraceKey returns its key and leaves tracking off unless the two-argument form
        // turns it on.
        assertSame(KEY, ServiceTrace.setCurrentTraceKey(KEY));
        assertSame(KEY, ServiceTrace.getCurrentTraceKey());
        assertFalse(ServiceTrace.isTracking());
        ServiceTrace.setCurrentTraceKey(KEY, true);
        assertTrue(ServiceTrace.isTracking());

        CallPath callPath = CallPath.create("gw/api");
        Map<String, String> headers = Collections.singletonMap("X-Custom", "v1");
        ImmutableTraceInfo info = ImmutableTraceInfo.with(KEY, true, Optional.of("web"),
                Collections.singletonList(callPath), headers);
        ServiceTrace.setCurrentTraceInfo(info);

        TraceInfo current = ServiceTrace.getCurrentTraceInfo();
        assertEquals(KEY, current.getTraceKey());
        assertEquals("web", ServiceTrace.getOriginatingSystem());
        assertEquals(Collections.singletonList(callPath), ServiceTrace.getCallPaths());
        assertEquals(headers, current.getOtherPropagatedHeaders());

        // captureCurrentTraceInfo and both copyOf calls give values equal to info, and
        // ImmutableTraceInfo.copyOf returns an argument that is already immutable as it is.
        TraceInfo captured = ServiceTrace.captureCurrentTraceInfo();
        assertEquals(info, captured);
        assertEquals(info, TraceInfo.copyOf(current));
        assertSame(info, ImmutableTraceInfo.copyOf(info));
        // Leaving out the call paths makes the info unequal.
        assertNotEquals(info, ImmutableTraceInfo.with(KEY, true, "web", headers));
        // current follows the live thread state, so disabling tracking shows in it, while captured
        // is a fixed snapshot.
        ServiceTrace.disableTracking();
        assertFalse(current.isTrackingEnabled());
        assertTrue(captured.isTrackingEnabled());

        // The three set calls leave a count of one, so a single release clears the trace.
        ServiceTrace.release();
        assertFalse(ServiceTrace.hasTraceKey());
    }

    // Job 5: tracking flag, originating system and call paths.
    @Test
    void trackingFollowsTheConfigAndTheCaller() {
        // Frequency 1 tracks a new trace. disableTracking turns it off, and a later obtain on the
        // same trace keeps it off.
        useConfig(1);
        ServiceTrace.obtain();
        assertTrue(ServiceTrace.isTracking());
        ServiceTrace.disableTracking();
        assertFalse(ServiceTrace.isTracking());
        ServiceTrace.obtain();
        assertFalse(ServiceTrace.isTracking());
        ServiceTrace.clear();

        // Frequency 0 leaves a new trace untracked, but obtain(true) turns tracking on even for
        // the existing trace.
        useConfig(0);
        ServiceTrace.obtain();
        assertFalse(ServiceTrace.isTracking());
        ServiceTrace.obtain(true);
        assertTrue(ServiceTrace.isTracking());
    }

    @Test
    void originatingSystemIsSetOnceOverTheConfiguredDefault() {
        // Until it is set, the originator is the unknown default. The first set wins and later
        // ones are ignored. An empty name throws IllegalArgumentException, and setting it with no
        // trace throws IllegalStateException.
        ServiceTrace.obtain();
        assertEquals(ServiceTraceConstants.ORIGINATING_SYSTEM_UNKNOWN, ServiceTrace.getOriginatingSystem());

        ServiceTrace.setOriginatingSystem("web");
        ServiceTrace.setOriginatingSystem("batch");
        assertEquals("web", ServiceTrace.getOriginatingSystem());

        assertThrows(IllegalArgumentException.class, () -> ServiceTrace.setOriginatingSystem(""));
        ServiceTrace.clear();
        assertThrows(IllegalStateException.class, () -> ServiceTrace.setOriginatingSystem("web"));
    }

    @Test
    void callPathsAreReplaced() {
        ServiceTrace.obtain();
        CallPath a = CallPath.create("a");
        CallPath b = CallPath.create("b");
        CallPath c = CallPath.create("c");

        // Each setCallPaths call, varargs or list, replaces the whole list and keeps the given
        // order.
        ServiceTrace.setCallPaths(a);
        assertEquals(Collections.singletonList(a), ServiceTrace.getCallPaths());
        ServiceTrace.setCallPaths(b, c);
        assertEquals(Arrays.asList(b, c), ServiceTrace.getCallPaths());
        ServiceTrace.setCallPaths(Arrays.asList(c, a));
        assertEquals(Arrays.asList(c, a), ServiceTrace.getCallPaths());
    }

    // Job 13: configuration.
    @Test
    void configurationOverridesTheDefaults() {
        // Overrides key size, primary format, header type preference, originator and propagated
        // headers at once, so X-Tenant is carried without registerPropagatedHeader.
        ServiceTrace.setCurrentConfig(new ServiceTraceConfig() {
            @Override
            public int getTraceKeySizeBytes() {
                return 8;
            }

            @Override
            public TraceKeyFormat getPrimaryTraceKeyFormat() {
                return StandardTraceKeyFormats.UUID;
            }

            @Override
            public List<TraceKeyType> getTraceKeyTypePreference() {
                return Collections.singletonList(StandardTraceKeyTypes.ITUNES_DIRECT_UPLOADER);
            }

            @Override
            public Supplier<String> getOriginatingSystemSupplier() {
                return () -> "configured";
            }

            @Override
            public Set<String> getOtherPropagatedHeaders() {
                return Collections.singleton("X-Tenant");
            }
        });
        Map<String, String> incoming = new HashMap<>();
        incoming.put(ServiceTraceConstants.ITUNES_DIRECT_UPLOADER_HEADER_NAME, "AEBAGBAFAYDQ");
        incoming.put("X-Tenant", "t1");
        // Only the direct uploader header is read, and it parses to KEY. With no originator
        // header, the configured supplier gives "configured", and outgoing keys go only to the
        // preferred header.
        ServiceTraceHeaders.obtainFromHeaders(incoming);

        assertEquals(KEY, ServiceTrace.getCurrentTraceKey());
        assertEquals("configured", ServiceTrace.getOriginatingSystem());
        Map<String, String> outgoing = new HashMap<>();
        ServiceTraceHeaders.putInto(outgoing);
        assertEquals("AEBAGBAFAYDQ", outgoing.get(ServiceTraceConstants.ITUNES_DIRECT_UPLOADER_HEADER_NAME));
        assertFalse(outgoing.containsKey(ServiceTraceConstants.ITUNES_HEADER_NAME));
        assertEquals("t1", outgoing.get("X-Tenant"));

        // New keys now have 8 bytes, which the UUID format cannot express, so the current key
        // string is empty.
        TraceKey fresh = ServiceTrace.clearAndObtain();
        assertEquals(8, fresh.getKeyBytesLength());
        assertEquals("", ServiceTrace.getCurrentTraceKeyString());

        // With the default 16-byte size, the UUID primary format does apply to the current key
        // string.
        ServiceTrace.setCurrentConfig(new ServiceTraceConfig() {
            @Override
            public TraceKeyFormat getPrimaryTraceKeyFormat() {
                return StandardTraceKeyFormats.UUID;
            }
        });
        TraceKey uuidKey = ServiceTrace.clearAndObtain();
        assertEquals(uuidKey.getKeyString(StandardTraceKeyFormats.UUID), ServiceTrace.getCurrentTraceKeyString());
    }
}
