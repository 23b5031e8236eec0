package com.apple.cie.rio.servicetrace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * A class to provide debugging facilities to this library. This class is <strong>only active when
 * the trace key debugging context is enabled</strong>. Otherwise, all of its methods are no-ops.
 * I.e., if {@link ServiceTraceConfig#isDebugEnabled()} returns {@code true} through the current
 * {@link ServiceTrace#getCurrentConfig() config} instance.
 * 
 * <p>The main job that this class performs is automated reference leak detection. It will attempt to log
 * potential problems (i.e, possible leaks) every time a {@link TraceKey} is associate with a context.
 * 
 */
class Debug {
    private static final Logger log = LoggerFactory.getLogger(Debug.class);
    
    //Packages that should to be ignored when we look for the real caller.
    private static final Set<String> PACKAGES_TO_IGNORE = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList(Debug.class.getPackage().getName() + ".", "sun.reflect.", "java.lang.reflect.")));
    
    /**
     * Cap on remembered problem trackers. The newest goes to the head and the oldest is dropped
     * from the tail.
     */
    private static final int MAX_CAPTURED_POTENTIAL_LEAKS = 100;
    
    //Since we always want to run when debugging is enabled, our structures are thread safe. Although,
    //because of our use of thread locals, they should not have to be.
    private static final ConcurrentHashMap<String, TrackedTraceKey> trackedTraceKeys = new ConcurrentHashMap<>();
    /**
     * Per-thread tracker of the last increment. releaseOnEmptyReference attributes an over-release
     * to it.
     */
    private static final ThreadLocal<TrackedTraceKey> lastTrackedTraceKey = new ThreadLocal<>();
    /**
     * ArrayDeque is not thread safe, so every access synchronizes on this deque. The extra slot
     * covers the moment after addFirst and before truncation.
     */
    private static final Deque<TrackedTraceKey> potentialLeaks = new ArrayDeque<>(MAX_CAPTURED_POTENTIAL_LEAKS + 1);
    
    //-------------------------------------------------------------------------------------------------------------------
    // Methods that MUST be public for this library - All are no-ops unless trace keys are being debugged.
    //-------------------------------------------------------------------------------------------------------------------

    /**
     * Is trace key reference debugging enabled, i.e., {@link ServiceTraceConfig#isDebugEnabled()} == {@code true} for the
     * {@link ServiceTrace#getCurrentConfig() current config}.
     * 
     * @return {@code true} if debugging is enabled.
    */
    public static boolean isEnabled() {
        // Config is read on every call, so switching debugging on or off affects the next hook
        // call without restart.
        return ServiceTrace.getCurrentConfig().isDebugEnabled();
    }
    
    /**
     * Is trace key reference debugging disabled, i.e., {@link ServiceTraceConfig#isDebugEnabled()} == {@code false} for the
     * {@link ServiceTrace#getCurrentConfig() current config}.
     * 
     * @return {@code false} if debugging is enabled.
     */
    public static boolean isDisabled() {
        return !isEnabled();
    }
    
    /**
     * The reference has just been incremented. Something has acquired another reference to the underlying
     * trace key. Keeps track of this event for leak detection.
     * 
     * @param reference the reference that just had it's reference count incremented.
     */
    public static void referenceIncremented(@Nonnull TraceKeyReference reference) {
        if(isDisabled()) {
            return;
        }
        
        // Trackers are keyed by key string, so references to equal keys share one tracker. That
        // tracker keeps the thread of whichever call created it.
        TrackedTraceKey trackedTraceKey =
            trackedTraceKeys.computeIfAbsent(reference.getTraceKey().getKeyString(), TrackedTraceKey::new);
        trackedTraceKey.referenceIncremented(reference);
        
        //Keep track of the most tracked trace key we have even when we are 0. This is used when
        //we wind up with a 0 reference on another thread. I.e., another thread got lucky and jumped
        //ahead. But it's actually still a problem.
        lastTrackedTraceKey.set(trackedTraceKey);
    }

    /**
     * The reference has just been decremented. Something has released its reference to the underlying
     * trace key. Keeps track of this event for leak detection.
     * 
     * @param reference the reference that just had it's reference count decremented.
     */
    public static void referenceDecremented(@Nonnull TraceKeyReference reference) {
        if(isDisabled()) {
            return;
        }
        
        TrackedTraceKey trackedTraceKey =
            trackedTraceKeys.computeIfAbsent(reference.getTraceKey().getKeyString(), TrackedTraceKey::new);
        trackedTraceKey.referenceDecremented(reference);
        
        //Once the last reference is released, check whether any problems were seen.
        if(reference.getReferenceCount() == 0) {
            //IF no warnings were seen, then clean try/finally statements were seen. No leak.
            if(trackedTraceKey.getWarnings().isEmpty()) {
                log.debug("No leaks detected.");
            } else {
                //Problemos!
                log.debug("Captured trace key problems.");
                // A tracker is captured only when the count reaches 0 with warnings recorded.
                // Warnings from earlier decrements stay until then.
                captureProblem(trackedTraceKey);
            }
        }
    }
    /**
     * This is called when the reference was not held and we have hit the edge case where the reference is
     * already 0, but we are decremented again.
     * 
     * @param reference the reference that was released again.
     */
    public static void releaseOnEmptyReference(@Nonnull TraceKeyReference reference) {
        if(isDisabled()) {
            return;
        }
        // If this thread never incremented anything, the over-release is not recorded.
        TrackedTraceKey lastTraceKey = lastTrackedTraceKey.get();
        if(lastTraceKey != null) {
            lastTraceKey.referenceDecremented(reference);
            lastTraceKey.warn("Trace key over-released. trackedTraceKey={}", lastTraceKey);
            captureProblem(lastTraceKey);
        }
    }
    
    public static void referenceCleared(@Nonnull TraceKeyReference reference) {
        if(isDisabled()) {
            return;
        }
        // Tracker lookup needs the trace key, so a reference without one only logs.
        if(!reference.hasTraceKey()) {
            log.debug("Clear called on when there is no trace key.");
            return;
        }
        
        TrackedTraceKey trackedTraceKey =
            trackedTraceKeys.computeIfAbsent(reference.getTraceKey().getKeyString(), TrackedTraceKey::new);
        trackedTraceKey.referenceCleared(reference);
        
        // Unlike a decrement, every clear checks warnings, not just the clear reaching 0.
        if(trackedTraceKey.getWarnings().isEmpty()) {
            log.debug("No leaks detected.");
        } else {
            captureProblem(trackedTraceKey);
        }
        // A clear ends the trace, so a later use of the same key starts with a new tracker.
        trackedTraceKeys.remove(trackedTraceKey.getTraceKeyString(), trackedTraceKey);
    }
    
    private static void captureProblem(@Nonnull TrackedTraceKey trackedTraceKey) {
        synchronized(potentialLeaks) {
            // Marker classes do not override equals, so contains compares by identity. The same
            // tracker is captured at most once while it stays in the deque.
            if(!potentialLeaks.contains(trackedTraceKey)) {
                potentialLeaks.addFirst(trackedTraceKey);
                //Truncate to max size.
                while(potentialLeaks.size() > MAX_CAPTURED_POTENTIAL_LEAKS) {
                    potentialLeaks.removeLast();
                }
            }
        }
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    // Public methods - meant for testing and end users!
    //-------------------------------------------------------------------------------------------------------------------
    @Nonnull
    public static List<TrackedTraceKey> getPotentialProblems() {
        ArrayList<TrackedTraceKey> list;
        synchronized(potentialLeaks) {
            // The copy is made under the lock so callers can iterate it without holding the lock.
            list = new ArrayList<>(potentialLeaks);
        }
        return list;
    }
    
    public static void clearPotentialProblems() {
        synchronized(potentialLeaks) {
            potentialLeaks.clear();
        }
    }

    /**
     * NOTE: All access to this class is guarded by either global synchronization or {@link #stackMarkers}! The only
     * exception is {@link #markers} or {@link #warnings} which is synchronized.
     */
    static class TrackedTraceKey {
        //Ideally, this would point to the actual trace key, but would linger a bit too long
        private final String traceKeyString;
        /**
         * Stack of increment markers. Each decrement pops the latest one to pair the two call
         * sites.
         */
        private final Deque<Marker> stackMarkers = new ArrayDeque<>();
        private final List<Marker> markers = Collections.synchronizedList(new LinkedList<>());
        /**
         * Thread that created the tracker. Increments from any other thread add a warning.
         */
        private final Thread thread;
        private final List<String> warnings = Collections.synchronizedList(new LinkedList<>());
        
        public TrackedTraceKey(@Nonnull String traceKeyString) {
            this.traceKeyString = Objects.requireNonNull(traceKeyString);
            this.thread = Thread.currentThread();
        }
        
        @Nonnull
        public String getTraceKeyString() {
            return traceKeyString;
        }
        
        @Nonnull
        public Thread getThread() {
            return thread;
        }
        
        @Nonnull
        public Deque<Marker> getStackMarkers() {
            return stackMarkers;
        }
        
        @Nonnull
        public List<Marker> getMarkers() {
            return markers;
        }
        
        //Warnings are synchronized.
         void warn(@Nonnull String s) {
            warnings.add(s);
            log.debug("Added warning: {}", s);
        }
        void warn(@Nonnull String s, Object o1) {
            // Placeholders are formatted eagerly because the text is kept in warnings, not just
            // logged.
            warn(MessageFormatter.format(s, o1).getMessage());
        }
        void warn(@Nonnull String s, Object o1, Object o2) {
            warn(MessageFormatter.format(s, o1, o2).getMessage());
        }
        void warn(@Nonnull String s, Object... args) {
            warn(MessageFormatter.arrayFormat(s, args).getMessage());
        }

        synchronized void referenceIncremented(@Nonnull TraceKeyReference reference) {
            log.debug("Increment ref={}", reference);
            
            // This count is read after the increment. Example: the third increment sees 3 and
            // should leave 3 pushed markers; any mismatch warns.
            int refCount = reference.getReferenceCount();
            Marker marker = Marker.increment(refCount);
            stackMarkers.push(marker);
            markers.add(marker);
            
            if(Thread.currentThread() != thread) {
                warn("Reference count is being incremented from the wrong thread. ref={} expectedThread={} thisThread={} {}",
                    reference, thread, Thread.currentThread(), this);
            }
            if(stackMarkers.size()  != refCount) {
                warn("Reference count does not match the expected number of increment markers. ref={} markers={} {}",
                    reference, stackMarkers.size(), this);
            }
        }

        synchronized void referenceDecremented(@Nonnull TraceKeyReference reference) {
            log.debug("Decrement ref={}", reference);
            
            // The decrement is recorded in the full history even when no increment marker is left
            // to pair with.
            markers.add(Marker.decrement(reference.getReferenceCount()));
            
            if(stackMarkers.isEmpty()) {
                log.debug("Reference count is being decremented, but there are no more increment markers. ref={}", reference);
                return;
            }
            
            //Found matching increment, so compare callers to see if this looks legit
            Marker mostRecentIncrementMarker = stackMarkers.pop();
            StackTraceElement[] incrementStack = mostRecentIncrementMarker.getCallerStack();
            StackTraceElement[] decrementStack = computeCurrentCallerStack();
            
            //Compare the stacks, if they match, then we don't have a problem.
            if(looksLikeCleanTryFinally(incrementStack, decrementStack)) {
                log.debug("Clean try/finally.");
            } else {
                warn("Possible trace key leak. trackedTraceKey={}", this);
            }
        }
        
        synchronized void referenceCleared(@Nonnull TraceKeyReference reference) {
            log.debug("Clear ref={}", reference);
            
            int refCount = reference.getReferenceCount();
            assert refCount >= 0;
            
            markers.add(Marker.clear(refCount));
            
            //No more references, thus no more leaks
            if(refCount == 0) {
                log.debug("Normal clearing when refCount of 0.");
                return;
            } else if(refCount == 1) {
                if(stackMarkers.isEmpty()) {
                    log.debug("Reference cleared, but there are no increment markers. ref={}", reference);
                    return;
                }
                //Clear just happened, so it is the last marker for increments
                Marker mostRecentIncrementMarker = stackMarkers.pop();
                StackTraceElement[] incrementStack = mostRecentIncrementMarker.getCallerStack();
                StackTraceElement[] decrementStack = computeCurrentCallerStack();
                
                //Compare the stacks, if they match, then we don't have a problem.
                if(looksLikeCleanTryFinally(incrementStack, decrementStack)) {
                    log.debug("Clean try/finally.");
                } else {
                    warn("Trace Key cleared in a suspicious place. trackedTraceKey={}", this);
                }
            } else {
                warn("Trace Key cleared with a refCount > 1. Possible hidden leak. refCount={} trackedTraceKey={}", refCount, this);
            }
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("TrackedTraceKey:")
                .append("traceKey=").append(traceKeyString).append(',')
                .append("thread=").append(thread).append('\n');
            markers.stream().forEachOrdered(marker -> marker.appendTo(sb));
            return sb.toString();
        }

        
        @Nonnull
        public List<String> getWarnings() {
            return warnings;
        }
    }
    
    /**
     * Clean means equal depth, the same class, method and file in the top frame (lines ignored),
     * and identical frames below. Example: increment on line 10 and decrement on line 20 of the
     * same method with the same callers returns true.
     */
    static boolean looksLikeCleanTryFinally(@Nonnull StackTraceElement[] incrementStack,
                                            @Nonnull StackTraceElement[] decrementStack) {

        //A clean try/finally increments and decrements from the same method, so the stack depths must match.
        if(incrementStack.length != decrementStack.length) {
            return false;
        }
        log.trace("Increment stack and decrement stack are same size. length={}", incrementStack.length);
        
        //Starting from the first element, see if both stacks have the same elements. We don't really care
        //about the line numbers of the first element (they will be different), but we do check the sources.
        for(int i = 0; i < incrementStack.length; i++) {
            StackTraceElement incrementElement = incrementStack[i];
            StackTraceElement decrementElement = decrementStack[i];
            
            //First element is the only that can be different, so we make sure we are
            //comparing the right thing.
            if(i == 0) {
                if(!equalsIgnoreLineNumber(incrementElement, decrementElement)) {
                    return false;
                }
            } else {
                if(!incrementElement.equals(decrementElement)) {
                    return false;
                }
            }
        }
        
        //The two stack traces are close enough to be a clean try/finally.
        return true;
    }
    
    /**
     * Compares two stack trace elements, ignoring their line numbers.
     */
    private static boolean equalsIgnoreLineNumber(@Nonnull StackTraceElement e1, @Nonnull StackTraceElement e2) {
        // Method and file names may be null in a StackTraceElement, hence Objects.equals.
        return e1 == e2
            || (e1.getClassName().equals(e2.getClassName())
             && Objects.equals(e1.getMethodName(), e2.getMethodName())
             && Objects.equals(e1.getFileName(), e2.getFileName()));
    }

    /**
     * Every marker captures the current caller stack on construction, so markers cost a stack
     * walk. They are only built after the enabled checks.
     */
    @Immutable
    static class Marker {
        private final MarkerType markerType;
        private final StackTraceElement[] callerStack;
        /**
         * The reference count <em>after</em> this operation has been performeded against whatever did it.
         */
        private final int referenceCount;
        
        @Nonnull
        public static Marker increment(int referenceCount) {
            return new Marker(MarkerType.INCREMENT_REFERENCE_COUNT, referenceCount);
        }
        @Nonnull
        public static Marker decrement(int referenceCount) {
            return new Marker(MarkerType.DECREMENT_REFERENCE_COUNT, referenceCount);
        }
        @Nonnull
        public static Marker clear(int referenceCount) {
            return new Marker(MarkerType.CLEAR, referenceCount);
        }
        
        Marker(@Nonnull MarkerType markerType, int referenceCount) {
            this.markerType = Objects.requireNonNull(markerType);
            this.callerStack = computeCurrentCallerStack();
            this.referenceCount = referenceCount;
        }
        
        @Nonnull
        public StackTraceElement[] getCallerStack() {
            return callerStack;
        }
        
        public int getReferenceCount() {
            return referenceCount;
        }
        
        void appendTo(@Nonnull StringBuilder sb) {
            sb.append(markerType).append(referenceCount).append(" at:\n");
            for(StackTraceElement element : callerStack) {
                sb.append(element).append('\n');
            }
            sb.append('\n');
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            appendTo(sb);
            return sb.toString();
        }
    }
    enum MarkerType {
        INCREMENT_REFERENCE_COUNT("to"),
        DECREMENT_REFERENCE_COUNT("to"),
        CLEAR("of");
  
        private final String fragment;
        
        MarkerType(@Nonnull String fragment) {
            // Example: INCREMENT_REFERENCE_COUNT becomes "INCREMENT_REFERENCE_COUNT to ", so
            // appendTo prints "INCREMENT_REFERENCE_COUNT to 2 at:".
            this.fragment = name() + ' ' + fragment + ' ';
        }
        
        @Override
        public String toString() {
            return fragment;
        }
    }

    /**
     * No locking, which is safe because each thread only inspects its own stack.
     */
    @Nonnull
    private static StackTraceElement[] computeCurrentCallerStack() {
        // Index 0 is Thread.getStackTrace and index 1 is this method. Frames whose class starts
        // with an ignored prefix (this package, reflection) are then skipped too. The prefixes end
        // in '.', so a package that only shares the name start is not matched.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        
        //Skip the entries for Thread.getStackTrace() and this method.
        int firstCallerElement = -1; //Set to -1 so we blow up later if we mis-compute
        nextFrame: for(int i = 2; i < stack.length; i++) {
            StackTraceElement element = stack[i];
            
            //If we are in one of the packages that should be ignored then keep scanning forward until we find a caller
            //that is not in one of the packages.
            for(String packageToIgnore : PACKAGES_TO_IGNORE) {
                if(element.getClassName().startsWith(packageToIgnore)) {
                    continue nextFrame;
                }
            }
            
            //First caller to not ignore is located at element i, and represents someone else
            firstCallerElement = i;
            break;
        }
        // This throws when every frame past index 1 is ignored.
        if(firstCallerElement < 0) {
            throw new IllegalStateException("WTF? Who called us?!");
        }
        
        // Keep the frames from the first outside caller down to the thread's entry point.
        StackTraceElement[] callerStack = new StackTraceElement[stack.length - firstCallerElement];
        System.arraycopy(stack, firstCallerElement, callerStack, 0, callerStack.length);
        
        return callerStack;
    }
}
