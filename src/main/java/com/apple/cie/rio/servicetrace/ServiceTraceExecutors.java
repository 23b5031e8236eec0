/*
 * Wraps an Executor, ExecutorService or ScheduledExecutorService so that each task handed to it
 * first goes through bind. bind asks a supplier-of-suppliers for a Supplier<TraceKey>, wraps the
 * task with ServiceTrace.bindSupplier, and then increments the submitting thread's sequence. The
 * two factory families differ only in that supplier-of-suppliers: boundAtCreation computes one
 * child supplier up front and returns it for every task, while boundAtSubmission calls
 * SequenceSupplier.forChildOfCurrent afresh for each task. Both factories bracket their work with
 * ServiceTrace.obtain and release.
 */
package com.apple.cie.rio.servicetrace;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Service trace-aware decorators for {@link Executor} and its subinterfaces.
 * <p>
 * Each task submitted to a decorated executor is bound to a child trace key, either of the trace that was current
 * when the executor was created or of the trace that is current when the task is submitted.
 */
public final class ServiceTraceExecutors {
    private ServiceTraceExecutors() {
    }

    /**
     * Decorates an executor so it captures the current service trace reference at creation-time, and uses that
     * context rather than any then-current context.
     *
     * @param executor the executor to decorate
     * @return a decorated version of the supplied executor.
     */
    @Nonnull
    public static Executor boundAtCreation(@Nonnull Executor executor) {
        // The overloads only narrow the static return type; the helper picks the wrapper from the
        // runtime type, so a ScheduledExecutorService passed here still comes back as a scheduling
        // wrapper.
        return newBoundAtCreationExecutor(executor);
    }

    @Nonnull
    public static ExecutorService boundAtCreation(@Nonnull ExecutorService executor) {
        return newBoundAtCreationExecutor(executor);
    }

    @Nonnull
    public static ScheduledExecutorService boundAtCreation(@Nonnull ScheduledExecutorService executor) {
        return newBoundAtCreationExecutor(executor);
    }

    private static <E extends Executor> E newBoundAtCreationExecutor(@Nonnull E executor) {
        // Paired with the release in the finally block, so the release happens even when a wrapper
        // constructor throws on a null executor.
        ServiceTrace.obtain();
        try {
            // Captured once, in the creating thread, so tasks later submitted from any thread are
            // bound to children of the trace current now, not at submission.
            Supplier<TraceKey> supplier = SequenceSupplier.forChildOfCurrent();

            // All tasks of this executor share the child trace key supplier captured above.
            Supplier<Supplier<TraceKey>> supplierSupplier = () -> supplier;
            // Runs only after the supplier is captured, advancing the creating thread's sequence
            // once per decorated executor.
            ServiceTrace.incrementSequence();
            // ScheduledExecutorService extends ExecutorService, so it must be tested first;
            // reversed, a scheduled executor would get a BoundExecutorService and the cast to E in
            // the scheduled overload would fail.
            if (executor instanceof ScheduledExecutorService) {
                return (E) new BoundScheduledExecutorService<>((ScheduledExecutorService) executor, supplierSupplier);
            } else if (executor instanceof ExecutorService) {
                return (E) new BoundExecutorService<>((ExecutorService) executor, supplierSupplier);
            } else {
                return (E) new BoundExecutor<>(executor, supplierSupplier);
            }
        } finally {
            ServiceTrace.release();
        }
    }

    /**
     * Decorates an executor so that each task is bound to a child of the service trace reference that is current
     * when the task is submitted.
     *
     * @param executor the executor to decorate.
     * @return A decorated version of the supplied executor.
     */
    @Nonnull
    public static Executor boundAtSubmission(@Nonnull Executor executor) {
        return newBoundAtSubmissionExecutor(executor);
    }

    @Nonnull
    public static ExecutorService boundAtSubmission(@Nonnull ExecutorService executor) {
        return newBoundAtSubmissionExecutor(executor);
    }

    @Nonnull
    public static ScheduledExecutorService boundAtSubmission(@Nonnull ScheduledExecutorService executor) {
        return newBoundAtSubmissionExecutor(executor);
    }

    /**
     * The method reference defers SequenceSupplier.forChildOfCurrent until bind calls get, so each
     * task takes its child from the trace current in the submitting thread; no sequence increment
     * happens at decoration time.
     */
    private static <E extends Executor> E newBoundAtSubmissionExecutor(@Nonnull E executor) {
        ServiceTrace.obtain();
        try {
            if (executor instanceof ScheduledExecutorService) {
                return (E) new BoundScheduledExecutorService<>((ScheduledExecutorService) executor, SequenceSupplier::forChildOfCurrent);
            } else if (executor instanceof ExecutorService) {
                return (E) new BoundExecutorService<>((ExecutorService) executor, SequenceSupplier::forChildOfCurrent);
            } else {
                return (E) new BoundExecutor<>(executor, SequenceSupplier::forChildOfCurrent);
            }
        } finally {
            ServiceTrace.release();
        }
    }

    /**
     * Base wrapper holding the delegate and the supplier-of-suppliers; subclasses reuse its bind
     * overloads and reach the delegate through getRealExecutor.
     */
    private static class BoundExecutor<E extends Executor> implements Executor {
        private final E realExecutor;
        /**
         * The outer supplier is called once per bound task; the inner Supplier<TraceKey> it
         * returns goes to ServiceTrace.bindSupplier.
         */
        private final Supplier<Supplier<TraceKey>> traceKeySupplierSupplier;

        @Nonnull
        E getRealExecutor() {
            return realExecutor;
        }

        @Nonnull
        Supplier<Supplier<TraceKey>> getTraceKeySupplierSupplier() {
            return traceKeySupplierSupplier;
        }

        BoundExecutor(@Nonnull E realExecutor, @Nonnull Supplier<Supplier<TraceKey>> traceKeySupplierSupplier) {
            this.realExecutor = Objects.requireNonNull(realExecutor);
            this.traceKeySupplierSupplier = Objects.requireNonNull(traceKeySupplierSupplier);
        }

        /**
         * Wraps a Callable so that it runs with the trace key from the supplier, then increments the current
         * sequence.
         */
        @Nonnull
        <V> Callable<V> bind(@Nonnull Callable<V> task) {
            // Runs in the submitting thread, before the task reaches the delegate.
            Supplier<TraceKey> supplier = traceKeySupplierSupplier.get();
            task = ServiceTrace.bindSupplier(supplier, task);
            // One increment per task: binding a collection of three tasks advances the submitting
            // thread's sequence three times.
            ServiceTrace.incrementSequence();
            return task;
        }

        @Nonnull
        <V> Collection<? extends Callable<V>> bind(@Nonnull Collection<? extends Callable<V>> tasks) {
            // Binds tasks in iteration order into a new list; an empty collection yields an empty
            // list and no increments.
            return tasks.stream().map(this::bind).collect(Collectors.toList());
        }

        /**
         * @see #bind(Callable)
         */
        @Nonnull
        Runnable bind(@Nonnull Runnable task) {
            Supplier<TraceKey> supplier = traceKeySupplierSupplier.get();
            task = ServiceTrace.bindSupplier(supplier, task);
            ServiceTrace.incrementSequence();
            return task;
        }

        @Override
        public void execute(Runnable command) {
            // bind runs before delegation, so the sequence advances even if the delegate rejects
            // the command.
            realExecutor.execute(bind(command));
        }
    }

    /**
     * Lifecycle and query methods forward untouched; only submit, invokeAll and invokeAny bind
     * their tasks first.
     */
    private static class BoundExecutorService<E extends ExecutorService> extends BoundExecutor<E> implements ExecutorService {
        BoundExecutorService(@Nonnull E realExecutor, @Nonnull Supplier<Supplier<TraceKey>> traceKeySupplierSupplier) {
            super(realExecutor, traceKeySupplierSupplier);
        }

        @Override
        public void shutdown() {
            this.getRealExecutor().shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return this.getRealExecutor().shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return this.getRealExecutor().isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return this.getRealExecutor().isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return this.getRealExecutor().awaitTermination(timeout, unit);
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return this.getRealExecutor().submit(bind(task));
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            return this.getRealExecutor().submit(bind(task), result);
        }

        @Override
        public Future<?> submit(Runnable task) {
            return this.getRealExecutor().submit(bind(task));
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
            return this.getRealExecutor().invokeAll(bind(tasks));
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
            return this.getRealExecutor().invokeAll(bind(tasks), timeout, unit);
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
            // Every task is bound and counted in the sequence, although invokeAny returns only one
            // result.
            return this.getRealExecutor().invokeAny(bind(tasks));
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return this.getRealExecutor().invokeAny(bind(tasks), timeout, unit);
        }
    }

    /**
     * Adds the four scheduling methods, each binding its task before handing it to the delegate.
     */
    private static class BoundScheduledExecutorService<E extends ScheduledExecutorService> extends BoundExecutorService<ScheduledExecutorService> implements ScheduledExecutorService {
        BoundScheduledExecutorService(@Nonnull ScheduledExecutorService realExecutor, @Nonnull Supplier<Supplier<TraceKey>> traceKeySupplierSupplier) {
            super(realExecutor, traceKeySupplierSupplier);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return this.getRealExecutor().schedule(bind(command), delay, unit);
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            return this.getRealExecutor().schedule(bind(callable), delay, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            // The task is bound once at scheduling time, so the sequence advances once however
            // many times the delegate repeats the run.
            return this.getRealExecutor().scheduleAtFixedRate(bind(command), initialDelay, period, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            return this.getRealExecutor().scheduleWithFixedDelay(bind(command), initialDelay, delay, unit);
        }
    }
}
