/*
 * Checks the trace-aware executor wrappers against a single-thread scheduled pool, reading the
 * sequenced trace string inside each task. Submission-bound wrappers take a new child of the
 * submitting thread's trace for every task. Creation-bound wrappers take one child when they are
 * built and hand that child's own children to their tasks. Each test gets its own pool, which is
 * shut down after the test.
 */
package com.apple.cie.rio.servicetrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceTraceExecutorsTest extends TraceTestSupport {
    /**
     * A seven-byte key whose text form the assertions read as AEBAGBAFAYDQ.
     */
    private static final TraceKey KEY = TraceKey.createNewTraceKey(new byte[] {1, 2, 3, 4, 5, 6, 7});
    private static final Callable<String> TRACE_STRING = () -> ServiceTrace.getCurrentTraceKey().getSequencedTraceString();

    private final ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();

    @AfterEach
    void stopPool() {
        pool.shutdownNow();
    }

    private static List<String> results(List<Future<String>> futures) throws Exception {
        List<String> results = new ArrayList<>();
        for (Future<String> future : futures) {
            results.add(future.get());
        }
        return results;
    }

    // Job 12: trace-aware executors.
    @Test
    void boundAtSubmissionRunsEachTaskUnderAChildOfTheSubmittersTrace() throws Exception {
        ServiceTrace.setCurrentTraceKey(KEY);
        ExecutorService service = ServiceTraceExecutors.boundAtSubmission((ExecutorService) pool);
        ScheduledExecutorService scheduled = ServiceTraceExecutors.boundAtSubmission(pool);
        List<String> direct = new ArrayList<>();
        // Runnable::run runs the task on the calling thread, so the list is filled before execute
        // returns.
        Executor executor = ServiceTraceExecutors.boundAtSubmission((Executor) Runnable::run);

        // Every task takes the submitter's next sequence number and appends .0 to it. submit takes
        // 0, the two invokeAll tasks take 1 and 2, schedule takes 3 and execute takes 4, which
        // leaves the submitter at 5.
        assertEquals("AEBAGBAFAYDQ.0.0", service.submit(TRACE_STRING).get());
        assertEquals(Arrays.asList("AEBAGBAFAYDQ.1.0", "AEBAGBAFAYDQ.2.0"),
                results(service.invokeAll(Arrays.asList(TRACE_STRING, TRACE_STRING))));
        assertEquals("AEBAGBAFAYDQ.3.0", scheduled.schedule(TRACE_STRING, 1, TimeUnit.MILLISECONDS).get());
        executor.execute(() -> direct.add(ServiceTrace.getCurrentTraceKey().getSequencedTraceString()));

        assertEquals(Arrays.asList("AEBAGBAFAYDQ.4.0"), direct);
        assertEquals("AEBAGBAFAYDQ.5", ServiceTrace.getCurrentTraceKey().getSequencedTraceString());
        // The unwrapped pool thread holds no trace, so none leaked from the wrapped tasks.
        assertFalse(pool.submit(ServiceTrace::hasTraceKey).get());
    }

    @Test
    @SuppressWarnings("deprecation")
    void boundAtCreationRunsTasksUnderTheCreatingTrace() throws Exception {
        ServiceTrace.setCurrentTraceKey(KEY);
        ExecutorService service = ServiceTraceExecutors.boundAtCreation((ExecutorService) pool);
        ScheduledExecutorService scheduled = ServiceTrace.childSequenceScheduledExecutorService(pool);
        ExecutorService deprecated = ServiceTrace.childSequenceExecutorService(pool);
        List<String> direct = new ArrayList<>();
        Executor executor = ServiceTrace.childSequenceExecutor(Runnable::run);
        // Each of the four wrappers took one child when it was built, sequences 0 to 3, leaving
        // the creator at 4.
        assertEquals("AEBAGBAFAYDQ.4", ServiceTrace.getCurrentTraceKey().getSequencedTraceString());

        // Replacing the thread's trace shows that the wrappers keep the trace they captured. The
        // first wrapper's tasks get its children .0.0 and .0.1 in turn, and the other wrappers'
        // tasks get .1.0, .2.0 and .3.0.
        ServiceTrace.clearAndObtain();
        assertEquals(Arrays.asList("AEBAGBAFAYDQ.0.0", "AEBAGBAFAYDQ.0.1"),
                Arrays.asList(service.submit(TRACE_STRING).get(), service.submit(TRACE_STRING).get()));
        assertEquals("AEBAGBAFAYDQ.1.0", scheduled.schedule(TRACE_STRING, 1, TimeUnit.MILLISECONDS).get());
        assertEquals("AEBAGBAFAYDQ.2.0", deprecated.submit(TRACE_STRING).get());
        executor.execute(() -> direct.add(ServiceTrace.getCurrentTraceKey().getSequencedTraceString()));
        assertEquals(Arrays.asList("AEBAGBAFAYDQ.3.0"), direct);
    }
}
