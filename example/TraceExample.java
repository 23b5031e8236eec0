/*
 * Simulates one service request from the command line. Arguments become an incoming header map,
 * and the trace they carry is loaded onto the main thread and printed. The trace is then written
 * as child headers for an outgoing call and carried into a task on a wrapped single-thread
 * executor. The outer finally releases the trace that the header load put on the thread, so main
 * leaves none behind on either a normal or a failing exit.
 */
import com.apple.cie.rio.servicetrace.ServiceTrace;
import com.apple.cie.rio.servicetrace.ServiceTraceExecutors;
import com.apple.cie.rio.servicetrace.ServiceTraceHeaders;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles one request as a service would: loads the trace from the incoming headers, given as
 * {@code Name=Value} arguments, writes the headers of an outgoing call and runs a task on a
 * trace-aware executor.
 */
public class TraceExample {
    public static void main(String[] args) throws Exception {
        Map<String, String> incoming = new HashMap<>();
        for (String arg : args) {
            // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; each argument
            // needs an '=', and a repeated name keeps its last value.
            int equals = arg.indexOf('=');
            incoming.put(arg.substring(0, equals), arg.substring(equals + 1));
        }

        ServiceTraceHeaders.obtainFromHeaders(incoming);
        try {
            System.out.println("trace key: " + ServiceTrace.getCurrentTraceKey().getSequencedTraceString());
            System.out.println("tracking: " + ServiceTrace.isTracking());
            System.out.println("originating system: " + ServiceTrace.getOriginatingSystem());
            System.out.println("call paths: " + ServiceTrace.getCallPaths());

            Map<String, String> outgoing = new TreeMap<>();
            // Writes a child of the current trace and advances its sequence; the TreeMap prints
            // the headers in name order.
            ServiceTraceHeaders.putChildInto(outgoing);
            outgoing.forEach((name, value) -> System.out.println("outgoing header: " + name + "=" + value));

            // Each submitted task runs under a new child of main's trace, so the printed key
            // differs from the one above in its sequence.
            ExecutorService executor = ServiceTraceExecutors.boundAtSubmission(Executors.newSingleThreadExecutor());
            try {
                String taskKey = executor.submit(() -> ServiceTrace.getCurrentTraceKey().getSequencedTraceString()).get();
                System.out.println("task ran under: " + taskKey);
            } finally {
                executor.shutdown();
            }
        } finally {
            ServiceTrace.release();
        }
    }
}
