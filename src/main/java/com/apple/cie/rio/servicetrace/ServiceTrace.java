package com.apple.cie.rio.servicetrace;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility entry point for service traces.
 */
public final class ServiceTrace {

    private static final Logger log = LoggerFactory.getLogger(ServiceTrace.class);
    
    private ServiceTrace() {
        // Do not allow instantiation of this class.
    }
    
    /* *********************************************************
     * Configuration Requirements
     * *********************************************************/
    
    // Private instance of the current config
    private static AtomicReference<ServiceTraceConfig> currentConfig = 
            new AtomicReference<>(ServiceTraceConfig.DEFAULT_CONFIG);
    
    // Registered sinks
    private static CopyOnWriteArrayList<TraceInfoSink> registeredSinks =
            new CopyOnWriteArrayList<>();
    
    // Registered propagated headers
    private static CopyOnWriteArraySet<String> registeredPropagatedHeaders =
            new CopyOnWriteArraySet<>();
    
    /**
     * Replaces the current ServiceTraceConfig controlling this SDK.
     *
     * @param newConfig  Replaces the current config to use.
     */
    public static void setCurrentConfig(@Nonnull ServiceTraceConfig newConfig) {
        // The AtomicReference makes a config set on one thread visible to reads on every other
        // thread.
        currentConfig.set(Objects.requireNonNull(newConfig));
    }
    
    /**
     * Retrieve the current trace info config.
     */
    @Nonnull
    static ServiceTraceConfig getCurrentConfig() {
        return currentConfig.get();
    }
    
    /**
     * Retrieve the current trace key size byte count.
     */
    static int getTraceKeySizeBytes() {
        return getCurrentConfig().getTraceKeySizeBytes();
    }
    
    /**
     * Retrieve the current primary trace key format.
     */
    static TraceKeyFormat getPrimaryTraceKeyFormat() {
        return getCurrentConfig().getPrimaryTraceKeyFormat();
    }
    
    /**
     * Returns true if we should enable tracking for a newly created trace.
     */
    private static boolean shouldTrackNewTraceKey() {
        float trackingFrequency = getCurrentConfig().getTrackingFrequency();
        boolean shouldEnableTracking;
        // The bounds are checked first so 0 and 1 behave exactly, without a random draw. Example:
        // with a frequency of 0.2, nextFloat is at most 0.2 for about 1 in 5 new traces, so about
        // 20% are tracked.
        if (trackingFrequency <= 0f) {
            // Frequency <= 0 is never track.
            shouldEnableTracking = false;
        } else if (trackingFrequency >= 1f) {
            // Frequency >= 1 is always track.
            shouldEnableTracking = true;
        } else {
            // Use a random value and compare that to our frequency value.
            shouldEnableTracking = ThreadLocalRandom.current().nextFloat() <= trackingFrequency;
        }
        return shouldEnableTracking;
    }
    
    /**
     * Registers a sink cumulative with those sinks registered in the current config.
     *
     * @param sink  Sink to register.
     */
    public static void registerSink(@Nonnull TraceInfoSink sink) {
        // addIfAbsent keeps a sink registered twice from being notified twice. The list is
        // copy-on-write, so a sink loop already running on another thread keeps iterating its own
        // snapshot.
        registeredSinks.addIfAbsent(Objects.requireNonNull(sink));
    }
    
    /**
     * Unregisters the given sink if it is registered. If the sink was never registered then nothing
     * happens.
     *
     * @param sink  Sink to unregister.
     */
    public static void unregisterSink(@Nonnull TraceInfoSink sink) {
        registeredSinks.remove(sink);
    }
    
    /**
     * Clears all the manually registered sinks currently registered, leaving those registered via
     * the configuration.
     */
    public static void clearRegisteredSinks() {
        registeredSinks.clear();
    }
    
    /**
     * Retrieve the configured set of trace-info sinks.
     */
    @Nonnull
    static List<TraceInfoSink> getConfiguredSinks() {
        return getCurrentConfig().getSinks();
    }
    
    /**
     * Retrieve the manually registered set of trace-info sinks.
     */
    @Nonnull
    static List<TraceInfoSink> getRegisteredSinks() {
        // Returns the live list, not a copy; iteration sees a snapshot, so registering or removing
        // a sink during an update does not affect that update.
        return registeredSinks;
    }
    
    /**
     * Registers a header to gather and propagate for outgoing http requests.
     *
     * @param headerName  Name of header to propagate.
     */
    public static void registerPropagatedHeader(@Nonnull String headerName) {
        // A set, so registering the same name twice has no extra effect.
        registeredPropagatedHeaders.add(Objects.requireNonNull(headerName));
    }
    
    /**
     * Unregisters the given header if it is registered. If the header was never registered then
     * nothing happens.
     *
     * @param headerName  Name of header to unregister.
     */
    public static void unregisterPropagatedHeader(@Nonnull String headerName) {
        registeredPropagatedHeaders.remove(Objects.requireNonNull(headerName));
    }
    
    /**
     * Clear the set of registered propagated headers.
     */
    public static void clearRegisteredPropagatedHeaders() {
        registeredPropagatedHeaders.clear();
    }
    
    /**
     * Retrieve the set of registered headers to propagate.
     */
    @Nonnull
    static Set<String> getRegisteredPropagatedHeaders() {
        return registeredPropagatedHeaders;
    }
    
    /* *********************************************************
     *
     * Mechanism to maintain current trace info. A thread local
     * is used to track the current trace info.
     *
     * *********************************************************/
    
    /**
     * The current trace-info instance linked to this thread. All changes must be made via
     * obtain/release, changeRefAndCall or framework calls.
     */
    private static final ThreadLocal<TraceKeyReference> threadLocalCorrelationKey =
            new ThreadLocal<TraceKeyReference>() {
                @Override
                protected TraceKeyReference initialValue() {
                    // Every thread starts with an empty reference rather than null, so getRef
                    // never returns null and callers test hasTraceKey instead. The reference stays
                    // with the thread, so pooled threads depend on release or clear to empty it
                    // between tasks.
                    return TraceKeyReference.newEmptyReference();
                }
            };
    
    /**
     * Gets the current trace info from the ThreadLocal.
     *
     * @return TraceKeyReference trace information
     */
    static TraceKeyReference getRef() {
        return threadLocalCorrelationKey.get();
    }
    
    /**
     * Changes the current trace info to the given object in the ThreadLocal. It does not adjust
     * sinks, clear info or do any other action beyond that.
     *
     * @param ref  New trace info to be set
     */
    static void setRef(@Nonnull TraceKeyReference ref) {
        threadLocalCorrelationKey.set(ref);
    }
    
    /**
     * Pushes the trace info to the external sinks, registered sinks first, then configured sinks.
     *
     * @param ref  Trace info
     */
    static void updateExternalSinks(@Nonnull final TraceKeyReference ref) {
        // References without a trace key never reach the sinks, so an empty thread context leaves
        // sink state alone. clearExternalSinks makes the same check, so updates and clears stay
        // paired.
        if (ref.hasTraceKey()) {
            updateSinks(ref, getRegisteredSinks());
            updateSinks(ref, getConfiguredSinks());
        }
    }
    
    /**
     * Updates the TraceInfo of the given sinks in the order that the sinks come.
     *
     * @param traceInfo  Trace info with values to push
     * @param sinks      Collection of sinks
     */
    private static void updateSinks(@Nonnull TraceInfo traceInfo,
                                    @Nonnull Collection<? extends TraceInfoSink> sinks) {
        for (final TraceInfoSink sink : sinks) {
            log.trace("Updating sink: {}", sink.getClass().getName());
            
            // A failing sink is logged and skipped so the remaining sinks and the caller still
            // proceed. Errors are not caught and stop the loop.
            try {
                sink.acceptTraceInfo(traceInfo);
            } catch (RuntimeException e) {
                log.warn("Sink threw a runtime exception during accept: {}",
                         sink.getClass().getName(), e);
            }
        }
    }
    
    /**
     * Clears the external sinks, registered sinks first, then configured sinks.
     *
     * @param ref  Trace info
     */
    static void clearExternalSinks(@Nonnull final TraceKeyReference ref) {
        if (ref.hasTraceKey()) {
            clearSinks(ref, getRegisteredSinks());
            clearSinks(ref, getConfiguredSinks());
        }
    }
    
    /**
     * Clears the TraceInfo of the given sinks in the order that the sinks come.
     *
     * @param traceInfo  Trace info
     * @param sinks      Set of sinks
     */
    private static void clearSinks(@Nonnull TraceInfo traceInfo,
                                   @Nonnull Collection<? extends TraceInfoSink> sinks) {
        // Sinks are cleared in the same order they were updated, registered sinks first, not in
        // reverse.
        for (final TraceInfoSink sink : sinks) {
            log.trace("Updating sink: {}", sink.getClass().getName());
            
            try {
                sink.clearTraceInfo(traceInfo);
            } catch (RuntimeException e) {
                log.warn("Sink threw a runtime exception during clear: {}",
                         sink.getClass().getName(), e);
            }
        }
    }
    
    /**
     * Replaces the current trace info with the given info and updates sinks as
     * appropriate. Returns the original trace info inside the ThreadLocal.
     *
     * @param newRef  New trace info to be set
     * @return TraceKeyReference previous trace info
     */
    @Nonnull
    private static TraceKeyReference changeRef(@Nonnull TraceKeyReference newRef) {
        TraceKeyReference oldRef = getRef();
        // Sinks are cleared with the old info while it is still current, so they can remove
        // exactly what they set; only then is the new reference installed and pushed.
        clearExternalSinks(oldRef);
        setRef(newRef);
        updateExternalSinks(newRef);
        return oldRef;
    }
    
    /**
     * Replaces the current trace info with trace info created from the given trace key supplier
     * and
     * updates sinks as appropriate. The current trace info is then replaced in the ThreadLocal once
     * execution is complete (or throws an exception).
     *
     * @param traceKeySupplier  Supplier of the {@link TraceKey} to set as the new trace key.
     * @param callable          Callable which will be called with the new trace key.
     */
    static <V> V changeRefAndCall(@Nonnull Supplier<TraceKey> traceKeySupplier,
                                  @Nonnull Callable<V> callable) throws Exception {
        // Get our trace key from supplier and validate it.
        log.trace("Getting next trace key from supplier.");
        final TraceKey suppliedTraceKey = traceKeySupplier.get();
        // A null key is rejected before the thread-local is touched, so the current context is
        // left as it was and the callable is not run.
        if (suppliedTraceKey == null) {
            throw new IllegalStateException("Supplier provided no trace key: " + traceKeySupplier);
        }
        return changeRefAndCall(suppliedTraceKey, callable);
    }
    
    /**
     * Replaces the current trace info with trace info created from the given trace key and updates
     * sinks as appropriate. The current trace info is then replaced in the ThreadLocal once
     * execution is complete (or throws an exception).
     *
     * @param traceKey  The {@link TraceKey} to set as the new trace key.
     * @param callable  Callable that will be run inside this context.
     */
    private static <V> V changeRefAndCall(@Nonnull final TraceKey traceKey,
                                          @Nonnull final Callable<V> callable) throws Exception {
        // The scoped reference is derived from the current one with the key replaced; the current
        // reference stays aside to be restored afterwards.
        final TraceKeyReference newRef = getRef().cloneWithNewTraceKey(traceKey);
        return changeRefAndCall(newRef, callable);
    }
    
    /**
     * Replaces the current trace info with the given trace info and updates sinks as appropriate.
     * The current trace info is then replaced in the ThreadLocal once execution is complete (or throws
     * an exception).
     *
     * @param traceInfo  TraceInfo to copy to LocalThread.
     * @param callable   Callable that will be run inside this context.
     */
    private static <V> V changeRefAndCall(@Nonnull TraceInfo traceInfo,
                                          @Nonnull Callable<V> callable) throws Exception {
        // The scoped call runs on a new reference built from the given info rather than on the
        // thread's current one, whose reference count is left untouched.
        final TraceKeyReference newRef = TraceKeyReference.newReference(traceInfo);
        return changeRefAndCall(newRef, callable);
    }
    
    /**
     * Replaces the current trace info with the given reference and updates sinks as appropriate. The
     * current trace info is then replaced in the ThreadLocal once execution is complete (or throws an
     * exception).
     *
     * @param newRef    TraceKeyReference to use for the ThreadLocal.
     * @param callable  Callable that will be run inside this context.
     */
    private static <V> V changeRefAndCall(@Nonnull TraceKeyReference newRef,
                                          @Nonnull Callable<V> callable) throws Exception {
        log.trace("Changing ref to new trace info.");
        // Capture the old reference before switching, so the finally block can restore it even if
        // the callable replaces the thread-local itself.
        final TraceKeyReference oldRef = getRef();
        changeRef(newRef);
        
        log.trace("oldRef={} newRef={}", oldRef, newRef);
        try {
            // Make call.
            log.trace("Making call.");
            return callable.call();
        } finally {
            // Restore ref.
            log.trace("Restoring oldRef={}", oldRef);
            // Runs on both normal return and exception: clears the sinks for the scoped reference
            // and pushes the old one back, so nested scoped calls unwind in order.
            changeRef(oldRef);
        }
    }
    
    /**
     * Retrieves the current trace key. Does not enforce a contract to guarantee a trace key will be
     * present.
     *
     * @return TraceKey current trace key of this thread's reference
     */
    static TraceKey unsafeCurrent() {
        // The reference is never null, but its key may be the empty one.
        return getRef().getTraceKey();
    }
    
    /**
     * Returns the child of the current trace key. Does NOT change the trace info referenced by the
     * current thread local.
     *
     * @return TraceKey
     */
    static TraceKey unsafeCurrentChild() {
        // Only computes the child; the thread-local is not changed.
        return unsafeCurrent().getChildTraceKey();
    }
    
    /* *********************************************************
     *
     * Public mechanisms for getting and setting the trace key,
     * or altering the current trace info context.
     *
     * *********************************************************/
    
    /**
     * Returns a wrapped {@code callable} which runs the base callable in the context of a trace key
     * taken from {@code traceKeySource} at the time of the call.
     *
     * @param traceKeySource  Supplier of the trace key to use for the call.
     * @param callable        Base callable to call.
     * @return callable instance which calls the base callable with the supplied
     * trace key in context.
     */
    @Nonnull
    static <T> Callable<T> bindSupplier(@Nonnull Supplier<TraceKey> traceKeySource,
                                        @Nonnull final Callable<T> callable) {
        // The key is taken when the wrapper runs, on whichever thread runs it, not when the
        // wrapper is created.
        return () -> changeRefAndCall(traceKeySource, callable);
    }
    
    /**
     * Returns a collection of wrapped {@code callable} which run the base callables in the context
     * of a trace key taken from {@code traceKeySource}.
     *
     * @param traceKeySource  Supplier of the trace key to use for each call.
     * @param callables       Collection of base callables to call.
     * @return Collection of callable instances which call the base callables
     * with the supplied trace key in context.
     */
    @Nonnull
    static <T> Collection<Callable<T>> bindSupplier(
            @Nonnull Supplier<TraceKey> traceKeySource,
            Collection<? extends Callable<T>> callables) {
        // Each callable gets its own wrapper; all share the one supplier, which is asked once per
        // call.
        return callables.stream().<Callable<T>>map(call -> bindSupplier(traceKeySource, call))
                        .collect(Collectors.toList());
    }
    
    /**
     * Returns a wrapped {@code runnable} which runs the base runnable in the context of a trace key
     * taken from {@code traceKeySource} at the time of the run.
     *
     * @param traceKeySource  Supplier of the trace key to use for the run.
     * @param runnable        Base runnable to run.
     * @return runnable instance which runs the base runnable with the supplied
     * trace key in context.
     */
    @Nonnull
    static Runnable bindSupplier(@Nonnull Supplier<TraceKey> traceKeySource,
                                 @Nonnull Runnable runnable) {
        return () -> {
            try {
                // Checked exceptions are wrapped so the lambda fits Runnable; runtime exceptions
                // pass through unchanged.
                changeRefAndCall(traceKeySource, Executors.callable(runnable));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
    
    /**
     * When debugging is enabled, this method dumps all discovered potential cases of TraceKey
     * and TraceKeyReference misuse to the given {@link Consumer}. Example:
     * {@code System.err::println}. When debugging is disabled, this method performs no action.
     *
     * @param consumer The Consumer to apply to each line.
     */
    public static void debugDump(@Nonnull final Consumer<String> consumer) {
        if (Debug.isEnabled()) {
            Debug.getPotentialProblems()
                 .stream()
                 .forEachOrdered(tk -> {
                     // Names the file of the top stack frame of the key's first marker, pointing
                     // at where the suspect key came from.
                     final String suspiciousFile =
                         tk.getMarkers()
                           .get(0)
                           .getCallerStack()[0]
                           .getFileName();
                     consumer.accept("********* Warnings: " + suspiciousFile + " - " + tk.getTraceKeyString() + " *********");
                     tk.getWarnings()
                       .stream()
                       .map(s -> "*\t" + s.replaceAll("\\n", "\n*\t"))
                       .forEachOrdered(consumer);
                     consumer.accept("***** End Warnings: " + tk.getTraceKeyString() + " ****");
                 });
        }
    }
    
    /* *********************************************************
     *
     * Functional wrappers which help to ensure calls are done
     * with the appropriate trace-key active. These either allow
     * caller to provide their own or generated based on the
     * current trace key.
     *
     * *********************************************************/
    
    /**
     * Make a call while a new trace info is established on the current thread.
     * Once the call ends, the original TraceKeyReference, if any, will be restored on the ThreadLocal.
     *
     * @param traceKeySupplier  Supplier of the {@link TraceKey} to set as the new trace info.
     * @param callable          Callable that will be run in the new context.
     */
    public static <V> V callWithTraceKey(@Nonnull final Supplier<TraceKey> traceKeySupplier,
                                         @Nonnull final Callable<V> callable) throws Exception {
        return changeRefAndCall(traceKeySupplier, callable);
    }
    
    /**
     * Make a call while a new trace info is established on the current thread.
     * Once the call ends, the original TraceKeyReference, if any, will be restored on the ThreadLocal.
     *
     * @param traceKey  {@link TraceKey} to set as the new trace key
     * @param callable  Callable that will be run in the new context.
     */
    public static <V> V callWithTraceKey(@Nonnull final TraceKey traceKey,
                                         @Nonnull final Callable<V> callable) throws Exception {
        return changeRefAndCall(traceKey, callable);
    }
    
    /**
     * Make a call while a new trace info is established with a new trace info and updates the ServiceTrace instance.
     * Once the call ends, the original TraceKeyReference, if any, is restored on the ThreadLocal.
     *
     * @param traceInfoSupplier  Supplier of the {@link TraceInfo} to set as the new trace info.
     * @param callable           Callable that will be run in the new context.
     */
    public static <V> V callWithTraceInfo(@Nonnull final Supplier<TraceInfo> traceInfoSupplier,
                                          @Nonnull final Callable<V> callable) throws Exception {
        // Get our trace info from supplier and validate it.
        final TraceInfo suppliedTraceInfo = traceInfoSupplier.get();
        if (suppliedTraceInfo == null) {
            throw new IllegalStateException("Supplier provided no trace info: " + traceInfoSupplier);
        }
        return changeRefAndCall(suppliedTraceInfo, callable);
    }
    
    /**
     * Make a call while a new trace info is established with a new trace info and updates the ServiceTrace
     * instance. Once the call ends, the original TraceKeyReference, if any, is restored on the
     * ThreadLocal.
     *
     * @param traceInfo  {@link TraceInfo}
     * @param callable   Callable that will be run in the new context.
     */
    public static <V> V callWithTraceInfo(@Nonnull final TraceInfo traceInfo,
                                          @Nonnull final Callable<V> callable) throws Exception {
        return changeRefAndCall(traceInfo, callable);
    }
    
    /**
     * Make a call while the context of the current thread holds the trace info established when
     * this method was called, but manages the reference count with respect to obtain/release.
     *
     * @param callable Callable that will be run in the new context.
     */
    public static <V> V callWithObtain(@Nonnull final Callable<V> callable) throws Exception {
        // Checked before the obtain, so a null callable leaves the reference count unchanged.
        Objects.requireNonNull(callable);
        
        final TraceKey traceKey = obtain();
        // Read after the obtain, so this count already includes it; the finally block compares
        // against this value.
        final int preCallReferenceCount = getRef().getReferenceCount();
        log.debug("Obtained trace key (preCallReferenceCount={}): {}",
                  preCallReferenceCount, traceKey);
        
        try {
            log.trace("Calling callable: {}", callable);
            return callable.call();
        } finally {
            // Check our reference count
            final int postCallReferenceCount = getRef().getReferenceCount();
            
            log.debug("Releasing trace key (postCallReferenceCount={}): {}",
                      postCallReferenceCount,
                      traceKey);
            
            // Warn about imbalance and reset.
            if (preCallReferenceCount != postCallReferenceCount) {
                log.warn(
                        "Callable has unbalanced ServiceTrace obtain/release calls. " +
                                "preCallRefCount={} postCallRefCount={} callable={}",
                        preCallReferenceCount,
                        postCallReferenceCount,
                        callable);
                getRef().forceSetReferenceCount(preCallReferenceCount);
            }
            
            // Balances the obtain above. When that obtain created the key, this release brings the
            // count to zero and clears the thread's trace info and the sinks.
            release();
        }
    }
    
    /**
     * An unchecked wrapper for {@link #callWithTraceKey(TraceKey, Callable)}.
     * Caught RuntimeExceptions are re-thrown. Other kinds of exceptions that would
     * have been thrown from {@link #callWithTraceKey(TraceKey, Callable)} are wrapped in a
     * RuntimeException then re-thrown.
     *
     * @param callable Callable that will be run in the new context.
     * @return The value returned by the called {@link Callable}.
     */
    public static <V> V callWithTraceKeyUnchecked(@Nonnull final TraceKey traceKey,
                                                  @Nonnull final Callable<V> callable) {
        try {
            return callWithTraceKey(traceKey, callable);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * An unchecked wrapper for {@link #callWithTraceInfo(Supplier, Callable)}, wrapping the
     * {@link TraceInfo} from the given supplier. Caught RuntimeExceptions are re-thrown. Other kinds of
     * exceptions that would have been thrown from {@link #callWithTraceInfo(Supplier, Callable)} are
     * wrapped in a RuntimeException then re-thrown.
     * <p>
     * Use this in place of {@link #callWithTraceInfo(Supplier, Callable)} when calling in a lambda
     * context where checked exceptions cannot be thrown.
     *
     * @param callable Callable that will be run in the new context.
     * @return The value returned by the called {@link Callable}.
     */
    public static <V> V callWithTraceInfoUnchecked(@Nonnull final Supplier<TraceInfo> traceInfoSupplier,
                                                   @Nonnull final Callable<V> callable) {
        try {
            return callWithTraceInfo(traceInfoSupplier, callable);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * An unchecked wrapper for {@link #callWithTraceInfo(TraceInfo, Callable)}.
     * Caught RuntimeExceptions are re-thrown. Other kinds of exceptions that would
     * have been thrown from {@link #callWithTraceInfo(TraceInfo, Callable)} are
     * wrapped in a RuntimeException then re-thrown.
     * <p>
     * Use this in place of {@link #callWithTraceInfo(TraceInfo, Callable)} when calling in a lambda
     * context where checked exceptions cannot be thrown.
     *
     * @param callable Callable that will be run in the new context.
     * @return The value returned by the called {@link Callable}.
     */
    public static <V> V callWithTraceInfoUnchecked(@Nonnull final TraceInfo traceInfo,
                                                   @Nonnull final Callable<V> callable) {
        try {
            return callWithTraceInfo(traceInfo, callable);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * An unchecked wrapper for {@link #callWithObtain(Callable)}. Caught RuntimeExceptions[1] are
     * re-thrown. Other kinds of exceptions that would have been thrown from
     * {@link #callWithObtain(Callable)} are wrapped in a RuntimeException then re-thrown.
     * <p>
     * [1] Throwables that are not subclasses of Exception (e.g., Error) are passed through this
     * method and thrown like normal.
     *
     * @param callable  Callable that will be run in the new context.
     * @return The value returned by the called {@link Callable}.
     */
    public static <V> V callWithObtainUnchecked(@Nonnull final Callable<V> callable) {
        try {
            return callWithObtain(callable);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Run a runnable while a new trace key is established on the current thread.
     * Once the call ends, the original TraceKeyReference, if any, will be restored on the ThreadLocal.
     *
     * @param traceKey The trace key to set as the new trace info for this runnable.
     * @param runnable The runnable to run in the new context.
     */
    public static void runWithTraceKey(@Nonnull final TraceKey traceKey,
                                       @Nonnull final Runnable runnable) {
        callWithTraceKeyUnchecked(traceKey, Executors.callable(runnable));
    }
    
    /**
     * Run a runnable while a new trace key is established with a new trace info and updates the ServiceTrace
     * instance. Once the call ends, the original TraceKeyReference, if any, is restored on the ThreadLocal.
     *
     * @param traceInfoSupplier Supplier of the {@link TraceInfo} to set as the new trace info.
     * @param runnable          The runnable to run in the new context.
     */
    public static void runWithTraceInfo(@Nonnull final Supplier<TraceInfo> traceInfoSupplier,
                                        @Nonnull final Runnable runnable) {
        callWithTraceInfoUnchecked(traceInfoSupplier, Executors.callable(runnable));
    }
    
    /**
     * Run a runnable while a new trace key is established with a new trace info and updates the ServiceTrace
     * instance. Once the call ends, the original TraceKeyReference, if any, is restored on the ThreadLocal.
     *
     * @param traceInfo {@link TraceInfo}
     * @param runnable  The runnable to run in the new context.
     */
    public static void runWithTraceInfo(@Nonnull final TraceInfo traceInfo,
                                        @Nonnull final Runnable runnable) {
        callWithTraceInfoUnchecked(traceInfo, Executors.callable(runnable));
    }
    
    /**
     * Run a runnable while the context of the current thread holds the trace key is established when
     * this method was called, but manages the reference count with respect to obtain/release.
     *
     * @param runnable The runnable to run in the new context.
     */
    public static void runWithObtain(@Nonnull final Runnable runnable) {
        callWithObtainUnchecked(Executors.callable(runnable));
    }
    
    /**
     * Make a call while a new child sequence trace key is established on the current thread.
     * Once the call ends, the original TraceKeyReference, if any, will be restored on the ThreadLocal.
     *
     * @param callable Callable that will be run in the new context.
     */
    public static <V> V callWithChildTraceKey(@Nonnull final Callable<V> callable) throws Exception {
        // Checked before any obtain or sequence change, so a null callable leaves the context
        // unchanged.
        Objects.requireNonNull(callable);
        
        try {
            // The obtain guarantees a parent key exists, creating a random one if the thread had
            // none, so unsafeCurrentChild always has a key to derive from. The child key is
            // installed only for the inner call, and the parent reference is restored when that
            // call ends.
            return callWithObtain(() -> changeRefAndCall(unsafeCurrentChild(), callable));
        } finally {
            // Advance the parent's sequence so the next child taken from it starts from the next
            // position. When the obtain above had to create the key, its matching release dropped
            // the count to zero and cleared it, so there is nothing to advance, and this check
            // avoids the warning incrementSequence would log.
            if (hasTraceKey()) {
                incrementSequence();
            }
        }
    }
    
    /**
     * Create a new trace info of all the new trace key and contextual data and then
     * call the given callable within that new context.
     *
     * @param callable Callable that will be run while there is a new trace info in the ThreadLocal.
     */
    public static <V> V callWithNewTraceKey(@Nonnull final Callable<V> callable) throws Exception {
        // A new random key in a reference derived from the current context; the current key is
        // neither consulted nor changed.
        return changeRefAndCall(createNewRandomTraceKey(), callable);
    }
    
    /**
     * An unchecked wrapper for {@link #callWithNewTraceKey(Callable)}. Caught RuntimeExceptions[1] are
     * re-thrown. Other kinds of exceptions that would have been thrown from
     * {@link #callWithNewTraceKey(Callable)} are wrapped in a RuntimeException then re-thrown.
     * <p>
     * Use this in place of {@link #callWithNewTraceKey(Callable)} when calling in a lambda
     * context where checked exceptions cannot be thrown.
     * <p>
     * [1] Throwables that are not subclasses of Exception (e.g., Error) are passed through this
     * method and thrown like normal.
     *
     * @param callable  Callable that will be run in the new context.
     * @return The value returned by the called {@link Callable}.
     */
    public static <V> V callWithNewTraceKeyUnchecked(@Nonnull final Callable<V> callable) {
        try {
            return changeRefAndCall(createNewRandomTraceKey(), callable);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Create a new trace info of all the new trace key and contextual data and then
     * call the given runnable within that new context.
     *
     * @param runnable The runnable will be run while there is a new trace info in the ThreadLocal.
     */
    public static void runWithNewTraceKey(@Nonnull final Runnable runnable) {
        callWithNewTraceKeyUnchecked(Executors.callable(runnable));
    }
    
    /**
     * An unchecked wrapper for {@link #callWithChildTraceKey(Callable)}. Caught RuntimeExceptions[1]
     * are
     * re-thrown. Other kinds of exceptions that would have been thrown from
     * {@link #callWithChildTraceKey(Callable)} are wrapped in a RuntimeException then re-thrown.
     * <p>
     * Use this in place of {@link #callWithChildTraceKey(Callable)} when calling in a lambda
     * context where checked exceptions cannot be thrown.
     * <p>
     * [1] Throwables that are not subclasses of Exception (e.g., Error) are passed through this
     * method and thrown like normal.
     *
     * @param callable  Callable that will be run in the new context.
     * @return The value returned by the called {@link Callable}.
     */
    public static <V> V callWithChildTraceKeyUnchecked(@Nonnull final Callable<V> callable) {
        try {
            return callWithChildTraceKey(callable);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Run a runnable while a new child sequence trace key is established on the current thread.
     * Once the call ends, the original TraceKeyReference, if any, will be restored on the ThreadLocal.
     *
     * @param runnable Runnable that will be run in the new context.
     */
    public static void runWithChildTraceKey(@Nonnull final Runnable runnable) {
        callWithChildTraceKeyUnchecked(Executors.callable(runnable));
    }
    
    /**
     * Creates a {@link Runnable} which wraps the given runnable and activates a child trace key for
     * the duration of the inner runnable. See {@link #callWithChildTraceKey(Callable)} for details.
     *
     * @param runnable  The runnable to run in the new context.
     * @return A wrapper for the given runnable with a
     * {@link #runWithChildTraceKey(Runnable) child
     * trace key} active for its duration.
     */
    @Nonnull
    public static Runnable childSequenceRunnable(@Nonnull Runnable runnable) {
        final Callable<Object> callable = childSequenceCallable(Executors.callable(runnable));
        
        // The callable wrapper is built now, so its sequence step happens when this method is
        // called, not when the returned runnable runs.
        return () -> {
            try {
                callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
    
    /**
     * Creates a {@link Callable} which wraps the given callable and activates a child trace key for
     * the duration of the inner runnable. See {@link #callWithChildTraceKey(Callable)} for details.
     *
     * @param callable  Callable that will be run in the new context.
     * @return A wrapper for the given callable with a
     * {@link #runWithChildTraceKey(Runnable) child
     * trace key} active for its duration.
     */
    @Nonnull
    public static <V> Callable<V> childSequenceCallable(@Nonnull Callable<V> callable) {
        Objects.requireNonNull(callable);
        // The supplier is built inside an obtain so a current key is guaranteed while it is
        // created. If the thread had no key beforehand, the release at the end of the obtain
        // clears the temporary one again, so the thread's context is unchanged when this method
        // returns.
        final Callable<V> wrappedCallable = callWithObtainUnchecked(
                () -> bindSupplier(SequenceSupplier.forChildOfCurrent(), callable));
        
        // Advance the current sequence once per wrapper built, as callWithChildTraceKey does once
        // per call. Skipped when the thread had no key of its own, since the temporary one is
        // already gone here.
        if (hasTraceKey()) {
            incrementSequence();
        }
        return wrappedCallable;
    }
    
    /**
     * Returns an {@link Executor} which binds the trace key in place
     * when jobs are submitted to the given {@link Executor}.
     *
     * @param executor The {@link Executor} to proxy.
     * @return An {@link Executor} which passes tasks submitted to it to the proxied executor, binding
     * the context of those jobs to be the same trace key that was active when the proxied executor
     * was created.
     */
    @Deprecated
    @Nonnull
    public static Executor childSequenceExecutor(@Nonnull Executor executor) {
        // Binds to the key current when this method is called; tasks submitted later still run
        // under that key.
        return ServiceTraceExecutors.boundAtCreation(executor);
    }
    
    /**
     * Returns a {@link ExecutorService} which binds the trace key in place when jobs are submitted to
     * the given {@link ExecutorService}.
     *
     * @param executorService The {@link ExecutorService} to proxy.
     * @return An {@link ExecutorService} which passes tasks submitted to it to the proxied executor,
     * binding the context of those jobs to be the same trace key that was active when the
     * proxied executor was created.
     */
    @Deprecated
    @Nonnull
    public static ExecutorService childSequenceExecutorService(@Nonnull ExecutorService executorService) {
        return ServiceTraceExecutors.boundAtCreation(executorService);
    }
    
    /**
     * Returns a {@link ScheduledExecutorService} which binds the trace key in place when jobs are
     * submitted to the given {@link ScheduledExecutorService}.
     *
     * @param executorService The {@link ScheduledExecutorService} to proxy.
     * @return A {@link ScheduledExecutorService} which passes tasks submitted to it to the proxied
     * executor, binding the context of those jobs to be the same trace key that was active
     * when the proxied executor was created.
     */
    @Deprecated
    @Nonnull
    public static ScheduledExecutorService childSequenceScheduledExecutorService(
            @Nonnull ScheduledExecutorService executorService) {
        return ServiceTraceExecutors.boundAtCreation(executorService);
    }
    
    /**
     * Returns {@code true} if there exists a valid trace key for the current context, {@code false}
     * otherwise.
     */
    public static boolean hasTraceKey() {
        return threadLocalCorrelationKey.get().hasTraceKey();
    }
    
    /**
     * Returns the current trace key. This method may return an empty trace key, it is the callers
     * responsibility to determine how to handle this.
     */
    @Nonnull
    public static TraceKey getCurrentTraceKey() {
        // May return the empty key; check hasTraceKey when a real key is needed.
        return unsafeCurrent();
    }
    
    /**
     * Retrieves the current trace info.
     * <p>
     * <b>Important:</b> The trace info returned by this method IS the trace info contained in the
     * current thread. Further, because this method can return an empty trace info, the caller has the
     * responsibility to handle that case.
     *
     * @return TraceInfo current trace info for this thread
     */
    @Nonnull
    public static TraceInfo getCurrentTraceInfo() {
        // Returns the live thread-local object, so changes made through it alter this thread's
        // trace info; captureCurrentTraceInfo gives a copy to hand elsewhere.
        return getRef();
    }
    
    /**
     * Returns a copy of the trace info stored in the current thread.
     *
     * @return TraceInfo current trace info for this thread
     */
    @Nonnull
    public static TraceInfo captureCurrentTraceInfo() {
        return TraceInfo.copyOf(getCurrentTraceInfo());
    }
    
    /* *********************************************************
     * Methods for manually changing or setting trace info. 
     * *********************************************************/
    
    /**
     * Sets the current trace key. If a key is already present, it is replaced by the new one given.
     * <p>
     * <b>Important:</b> Use of this method is not recommended and is highly discouraged. If
     * possible, use a functional interface of this class for cleanliness purposes.
     *
     * @param traceKey      The trace key to set, this key will be wrapped in with all the
     *                      current tracing context.
     * @param forceTracking If true, the artificial trace will have tracking enabled.
     * @return TraceKey The trace key which has been set as current, wrapped in other trace context
     * data.
     */
    @Nonnull
    public static TraceKey setCurrentTraceKey(@Nonnull TraceKey traceKey,
                                              boolean forceTracking) {
        TraceKeyReference ref = TraceKeyReference.newReference(traceKey, forceTracking);
        setCurrentTraceInfo(ref);
        // Returns the key as held by the newly installed reference, which is the key now current
        // on this thread.
        return ref.getTraceKey();
    }
    
    /**
     * Sets the current trace info. If a key is already present, it is replaced by the new one given.
     * <p>
     * <b>Important:</b> Use of this method is not recommended and is highly discouraged. If
     * possible, use a functional interface of this class for cleanliness purposes.
     *
     * @param traceInfo trace information
     */
    public static void setCurrentTraceInfo(@Nonnull TraceInfo traceInfo) {
        Objects.requireNonNull(traceInfo);
        
        // Removes the previous info from the sinks first, so they never hold both the old and the
        // new trace.
        clear();
        
        final TraceKeyReference ref;
        // A TraceKeyReference becomes the thread's reference itself, so later changes made through
        // this thread also change the caller's object. Any other TraceInfo is copied into the
        // thread's existing reference.
        if (traceInfo instanceof TraceKeyReference) {
            ref = (TraceKeyReference) traceInfo;
            setRef(ref);
        } else {
            ref = getRef();
            ref.copyFrom(traceInfo);
        }
        
        // Pushes the new info. The obtain that follows adds one reference that a later release
        // must undo. If the installed info carries no trace key, no sink is updated here and that
        // obtain creates a fresh random key.
        updateExternalSinks(ref);
        
        // For consistency we always obtain.
        obtain();
    }
    
    /**
     * Sets the current trace key. If a key is already present, it is replaced by the new one given.
     * <p>
     * <b>Important:</b> Use of this method is not recommended and is highly discouraged. If
     * possible, use a functional interface of this class for cleanliness purposes.
     *
     * @param traceKey The trace key to set, this key will be wrapped in with all the current tracing
     *                 context.
     * @return TraceKey The trace key which has been set as current, wrapped in other trace context
     * data.
     */
    @Nonnull
    public static TraceKey setCurrentTraceKey(@Nonnull TraceKey traceKey) {
        return setCurrentTraceKey(traceKey, false);
    }
    
    /**
     * Returns the string representation of the current trace key. This retrieves
     * the same TraceKey internally as {@link #getCurrentTraceKey()}.
     *
     * @return String The current trace key string, may be null
     */
    @Nullable
    public static String getCurrentTraceKeyString() {
        return unsafeCurrent().getKeyString();
    }
    
    /**
     * Returns true if tracking is enabled for the trace info of the current thread.
     *
     * @return true if tracking enabled, false otherwise
     */
    public static boolean isTracking() {
        return getRef().isTrackingEnabled();
    }
    
    /**
     * Disables tracking for the current thread.
     */
    public static void disableTracking() {
        setTrackingEnabled(false);
    }
    
    /**
     * Enables tracking for the current thread.
     */
    static void enableTracking() {
        setTrackingEnabled(true);
    }
    
    /**
     * Sets the tracking enabled/disabled for the trace info referenced by the current thread.
     *
     * @param trackingEnabled enables tracking if true, disables tracking otherwise.
     */
    static void setTrackingEnabled(boolean trackingEnabled) {
        getRef().setTrackingEnabled(trackingEnabled);
    }
    
    /**
     * Sets the trace info's originating system.
     *
     * @param originatingSystem String originating system value can not be empty
     * @throws IllegalArgumentException if provided string is empty
     */
    public static void setOriginatingSystem(@Nonnull String originatingSystem) {
        // An empty name is rejected; a null one fails on isEmpty before the reference is touched.
        if (originatingSystem.isEmpty()) {
            throw new IllegalArgumentException("originatingSystem is empty");
        }
        
        getRef().setOriginatingSystem(originatingSystem);
    }
    
    /**
     * Returns the originating system for this trace. If the current Trace info does not specify
     * this, the configured default supplier is used.
     *
     * @return String
     */
    @Nonnull
    public static String getOriginatingSystem() {
        // The configured supplier is invoked only when the reference has no originating system of
        // its own, and its result is not stored on the reference.
        return getRef().getOriginatingSystem()
                       .orElseGet(getCurrentConfig().getOriginatingSystemSupplier());
    }
    
    /**
     * Retrieves the call paths for this trace info.
     *
     * @return List of call paths
     */
    @Nonnull
    public static List<CallPath> getCallPaths() {
        return getRef().getCallPaths();
    }
    
    /* *********************************************************
     * Methods for manually changes or settings trace info. 
     * *********************************************************/
    
    /**
     * Sets the call path to the list while unsetting any existing call path.
     *
     * @param callPath call path to set
     */
    public static void setCallPaths(@Nonnull CallPath callPath) {
        final TraceKeyReference ref = getRef();
        // Sinks are cleared before the change and updated after it, so they never hold the old
        // call paths next to the new ones.
        clearExternalSinks(ref);
        ref.setCallPaths(callPath);
        updateExternalSinks(ref);
    }
    
    /**
     * Sets the list of call paths to the list while unsetting any existing list of
     * call paths.
     *
     * @param callPath  first call path
     * @param callPaths other call paths
     */
    public static void setCallPaths(@Nonnull CallPath callPath,
                                    CallPath... callPaths) {
        final TraceKeyReference ref = getRef();
        // Same clear, change, update order as the single call path form.
        clearExternalSinks(ref);
        ref.setCallPaths(callPath, callPaths);
        updateExternalSinks(ref);
    }
    
    /**
     * Sets the list of call paths to the current list while unsetting any existing list of
     * call paths.
     *
     * @param callPaths set of call paths to set
     */
    public static void setCallPaths(@Nonnull List<CallPath> callPaths) {
        final TraceKeyReference ref = getRef();
        // Same clear, change, update order as the other setCallPaths forms.
        clearExternalSinks(ref);
        ref.setCallPaths(callPaths);
        updateExternalSinks(ref);
    }
    
    /* *********************************************************
     * Methods for listing custom propagated headers. 
     * *********************************************************/
    
    /**
     * Adds a propagated header for the trace that will propagate from call to call. Note that if the
     * name is found in the known service-trace headers, it will be ignored.
     *
     * @param name  String Name of the header
     * @param value String Value of the header
     */
    static void addPropagatedHeader(@Nonnull String name, @Nonnull String value) {
        // Names are lowercased before checking the reserved service-trace headers, so any case
        // variant of one is refused with a warning.
        if (ServiceTraceConstants.ALL_HEADER_NAMES_LOWERCASE.contains(name.toLowerCase())) {
            log.warn("Ignoring attempt to propagate a service-trace header. {}:{}", name, value);
        } else {
            getRef().addPropagatedHeader(name, value);
        }
    }
    
    @Nonnull
    static Map<String, String> getPropagatedHeaders() {
        // Only the extra headers stored on the current reference; names refused by
        // addPropagatedHeader never appear here.
        return getRef().getOtherPropagatedHeaders();
    }
    
    /* *********************************************************
     * Obtain/Release. These methods maintain a trace info reference count.
     * The trace info is maintained on the current thread for as long as the
     * reference count remains > 0.
     * 
     * Reserve use of these methods to functional end points such as HTTP servlet decorators,
     * JMS/SQS listener implementations or other places where there could be no
     * other implementation of trace info. Do not use these methods within libraries that are
     * designed to be used by others.
     * *********************************************************/
    
    /**
     * <p>
     * Obtains a TraceKey. If a TraceKey already exists in the current thread context, it is returned.
     * Otherwise, a new trace key is created and placed in the current threads context.
     * </p>
     * <p/>
     * <p>
     * The trace info's usage count is incremented. If the tracing context is added, the usage count
     * will be set to 1.
     * </p>
     * <p/>
     * <p>
     * You must call {@link ServiceTrace#release()} on the same thread after calling
     * obtain if you no longer need the TraceKey to ensure the TraceKey is
     * removed from the current threads context.
     * </p>
     * <p/>
     * <p>
     * This method will place the tracing context on the thread local.
     * </p>
     *
     * @return TraceKey
     * @see ServiceTrace#release()
     */
    @Nonnull
    public static TraceKey obtain() {
        // Tracking is left to sampling when this obtain creates the key.
        return obtain(false);
    }
    
    /**
     * <p>
     * Obtains a TraceKey. If a TraceKey already exists in the current thread context, it is returned.
     * Otherwise, a new trace key is created and placed in the current context.
     * </p>
     * <p/>
     * <p>
     * The trace info's usage count is incremented. If the tracing context is added, the usage count
     * will be set to 1.
     * </p>
     * <p/>
     * <p>
     * You must call {@link ServiceTrace#release()} on the same thread after calling
     * obtain() to ensure the TraceKey is removed from the current threads context.
     * </p>
     * <p/>
     * <p>
     * This method will place the tracing context on the thread local.
     * </p>
     *
     * @return TraceKey
     * @see ServiceTrace#release()
     */
    @Nonnull
    public static TraceKey obtain(final boolean forceTracking) {
        final TraceKeyReference ref = getRef();
        TraceKey key;
        // Only an obtain on a reference without a key creates one. The reference is cleared before
        // the key is set so the new trace starts from an empty reference, and the sinks are told
        // about it once the key is in place.
        if (ref.hasTraceKey()) {
            key = ref.getTraceKey();
        } else {
            key = createNewRandomTraceKey();
            ref.clear();
            ref.setTraceKey(key);
            updateExternalSinks(ref);
        }
        
        // Sampling happens only when the count becomes 1, that is when this obtain starts the
        // trace; nested obtains never draw again. forceTracking turns tracking on regardless, and
        // nothing here ever turns it off.
        final int refCount = ref.incrementReferenceCount();
        if (forceTracking || (refCount == 1 && shouldTrackNewTraceKey())) {
            ref.setTrackingEnabled(true);
        }
        
        return key;
    }
    
    /**
     * Create a new standard random-bytes trace key of the configured size in bytes. The trace key is
     * not tied to the current trace info, nor is it added to the current trace info. It is an
     * independent trace key and code must determine what it wishes to do with it.
     *
     * @return Never {@code null}.
     */
    @Nonnull
    public static TraceKey createNewRandomTraceKey() {
        return TraceKey.createNewRandomTraceKey(getTraceKeySizeBytes());
    }
    
    /**
     * <p>
     * Releases the TraceKey. If the thread has no TraceKey, calling release has no effect beyond
     * logging a warning message. If the TraceKey exists, the usage count is decremented. If the
     * usage count goes to zero the current threads tracing context is removed. Future calls to
     * {@link ServiceTrace#release()} do nothing unless the thread
     * was subsequently re-set via {@link ServiceTrace#obtain()} or
     * {@link ServiceTrace#setCurrentTraceKey(TraceKey)}.
     * </p>
     */
    public static void release() {
        final TraceKeyReference ref = getRef();
        // A release with no key leaves the count alone; it is recorded for debugDump and logged.
        if (!ref.hasTraceKey()) {
            Debug.releaseOnEmptyReference(ref);
            log.warn("Attempted to release a trace key on a thread that does not have one.");
            return;
        }
        
        // Only the release that takes the count to zero clears anything; earlier ones just
        // decrement. Sinks are cleared before the reference so they still see the info they need
        // to remove.
        if (ref.decrementReferenceCount() == 0) {
            // Remove from sinks and thread.
            clearExternalSinks(ref);
            ref.clear();
        }
    }
    
    /**
     * Removes all trace info from the current thread and clears the sinks.
     */
    public static void clear() {
        final TraceKeyReference ref = getRef();
        if (ref.hasTraceKey()) {
            clearExternalSinks(ref);
            ref.clear();
        }
    }
    
    /**
     * <p>
     * This method is literally <code>clear(); obtain();</code>
     * </p>
     * <p/>
     * <p>
     * This method should only be used when a new trace info needs to be established such as the case
     * in batch jobs where multiple independent tasks are taken and performed by the same thread.
     * </p>
     *
     * @return TraceKey The TraceKey created by this call
     */
    @Nonnull
    public static TraceKey clearAndObtain() {
        // Drops the current trace from the sinks and the thread regardless of outstanding obtains,
        // then obtains again.
        clear();
        return obtain();
    }
    
    /**
     * <p>
     * Increments the current trace key in the current threads context. You should call
     * {@link ServiceTrace#obtain()} before this method is called. This ensures that the
     * trace info is referenced from the current thread.
     * </p>
     * <p/>
     * <p>
     * This method will warn if the current threads context does not have a trace key. This normally
     * means that a caller of this method did not call obtain before calling this method.
     * </p>
     *
     * @return TraceKey The next in the sequence after {@link ServiceTrace#getCurrentTraceKey()}
     */
    @Nonnull
    public static TraceKey incrementSequence() {
        final TraceKeyReference ref = getRef();
        // Returns the empty key without changing anything, logging the stack to find the caller
        // that skipped obtain.
        if (!ref.hasTraceKey()) {
            log.warn("Attempted to increment the sequence on a thread with no trace key. Stack: {}",
                     Util.formatStackTrace(Thread.currentThread().getStackTrace()));
            return TraceKey.EMPTY_TRACE_KEY;
        }
        
        // Get our new next trace key and put it into service trace.
        final TraceKey nextTraceKey = ref.getTraceKey().getNextSequentialTraceKey();
        // The reference moves to the next key in place, so everything holding this reference sees
        // the new sequence.
        ref.changeReferenceToSequentialTraceKey(nextTraceKey);
        return nextTraceKey;
    }
}
