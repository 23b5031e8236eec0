/*
 * Holds mutable trace state: the current TraceKey, the tracking flag, the originating system,
 * extra propagated headers and call paths, plus a count of how many holders share it. Instances
 * start empty through clearValues and are filled by the newReference factories, copyFrom or the
 * package-level setters. Readers use the TraceInfo getters, which return read-only views over the
 * live collections, so they see later changes. The reference count stays between 0 and
 * Integer.MAX_VALUE. Switching to a sibling key pushes the new state to ServiceTrace's external
 * sinks.
 */
package com.apple.cie.rio.servicetrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
class TraceKeyReference implements Cloneable, TraceInfo {
	private static final Logger log = LoggerFactory.getLogger(TraceKeyReference.class);
	
	/**
	 * Counts current holders of this reference; only the increment, decrement and force-set
	 * methods and clearValues change it.
	 */
	@Nonnegative
	private int referenceCount;
	
	private TraceKey traceKey;
	private boolean trackingEnabled;
	private Optional<String> originatingSystem;
	/**
	 * Each collection is paired with an unmodifiable view built over it once; whenever the
	 * collection is replaced, its view must be rebuilt too, or the getters would expose the old
	 * collection.
	 */
	private Map<String, String> otherPropagatedHeaders = new HashMap<>();
	private Map<String, String> unmodifiableOtherPropagatedHeaders = Collections.unmodifiableMap(otherPropagatedHeaders);
	private List<CallPath> callPaths = new ArrayList<>();
	private List<CallPath> unmodifiableCallPaths = Collections.unmodifiableList(callPaths);

	/**
	 * Starts from the empty state: EMPTY_TRACE_KEY, count 0, tracking off and no originating
	 * system.
	 */
	private TraceKeyReference() {
		clearValues();
	}
	
	@Nonnull
	static TraceKeyReference newEmptyReference() {
		return new TraceKeyReference();
	}

	@Nonnull
	static TraceKeyReference newReference(@Nonnull TraceKey traceKey, boolean trackingEnabled) {
		TraceKeyReference newReference = newEmptyReference();
		newReference.traceKey = traceKey;
		newReference.trackingEnabled = trackingEnabled;
		return newReference;
	}

	@Nonnull
	static TraceKeyReference newReference(@Nonnull TraceInfo traceInfo) {
		TraceKeyReference newReference = newEmptyReference();
		newReference.copyFrom(traceInfo);
		return newReference;
	}

	@Nonnull
	TraceKeyReference cloneWithNewTraceKey(@Nonnull TraceKey traceKey) throws CloneNotSupportedException {
		// super.clone() is shallow, so the clone gets its own copies of the collections and views
		// on them; clearing the clone leaves this instance's headers and call paths alone.
		TraceKeyReference newRef = clone();
		// The clone starts with no holders even if this instance has some.
		newRef.referenceCount = 0;
		newRef.traceKey = traceKey;
		newRef.otherPropagatedHeaders = new HashMap<>(otherPropagatedHeaders);
		newRef.unmodifiableOtherPropagatedHeaders = Collections.unmodifiableMap(newRef.otherPropagatedHeaders);
		newRef.callPaths = new ArrayList<>(callPaths);
		newRef.unmodifiableCallPaths = Collections.unmodifiableList(newRef.callPaths);
		return newRef;
	}

	@Override
	public String toString() {
		return "TraceKeyReference{" +
				"referenceCount=" + referenceCount +
				", traceKey=" + traceKey +
				", trackingEnabled=" + trackingEnabled +
				", originatingSystem=" + originatingSystem +
				", otherPropagatedHeaders=" + otherPropagatedHeaders +
				", callPaths=" + callPaths +
				'}';
	}

	/**
	 * Headers are merged, with same-named headers overwritten, and call paths are appended rather
	 * than replaced, so this yields an exact copy only on a freshly emptied reference.
	 */
	void copyFrom(@Nonnull TraceInfo traceInfo) {
		this.traceKey = traceInfo.getTraceKey();
		this.trackingEnabled = traceInfo.isTrackingEnabled();
		this.originatingSystem = traceInfo.getOriginatingSystem();
		this.otherPropagatedHeaders.putAll(traceInfo.getOtherPropagatedHeaders());
		this.callPaths.addAll(traceInfo.getCallPaths());
	}

	private void clearValues() {
		this.traceKey = TraceKey.EMPTY_TRACE_KEY;
		this.referenceCount = 0;
		this.trackingEnabled = false;
		this.originatingSystem = Optional.empty();
		this.otherPropagatedHeaders.clear();
		this.callPaths.clear();
	}

	/**
	 * Debug receives the instance before its values are reset.
	 */
	void clear() {
		Debug.referenceCleared(this);
		clearValues();
	}
	
	void setTraceKey(@Nonnull TraceKey traceKey) {
		this.traceKey = traceKey;
	}
	
	/**
	 * Only keys with the same bytes and parent sequence path are accepted. For example, key path
	 * 1.2 may move to 1.3 but not to 1.2.1.
	 */
	void changeReferenceToSequentialTraceKey(@Nonnull TraceKey traceKey) {
		if (!this.traceKey.isSiblingTo(traceKey)) {
			throw new IllegalArgumentException(String.format("TraceKeys are not siblings! current=%s incoming=%s", this.traceKey, traceKey));
		}
		this.traceKey = traceKey;
		// hasTraceKey compares by identity, so only the shared EMPTY_TRACE_KEY instance skips the
		// sink update.
		if (hasTraceKey()) {
			ServiceTrace.updateExternalSinks(this);
		}
	}
	
	@Override
	@Nonnull
	public TraceKey getTraceKey() {
		return traceKey;
	}
	
	boolean hasTraceKey() {
		return this.getTraceKey() != TraceKey.EMPTY_TRACE_KEY;
	}
	
	@Override
	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}
	
	void setTrackingEnabled(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
	}
	
	@Override
	@Nonnull
	public Optional<String> getOriginatingSystem() {
		return originatingSystem;
	}
	
	/**
	 * The first value set wins; later calls are ignored with a debug log rather than an error.
	 */
	void setOriginatingSystem(@Nonnull String originatingSystem) {
		if (!hasTraceKey()) {
			throw new IllegalStateException("Cannot set originatingSystem with no trace key. Call obtain() first.");
		}
		if (this.originatingSystem.isPresent()) {
			log.debug("Ignoring attempt to override originating system.");
		} else {
			this.originatingSystem = Optional.of(originatingSystem);
		}
	}
	
	@Override
	@Nonnull
	public Map<String, String> getOtherPropagatedHeaders() {
		return unmodifiableOtherPropagatedHeaders;
	}

	void addPropagatedHeader(@Nonnull String headerName, @Nonnull String headerValue) {
		otherPropagatedHeaders.put(headerName, headerValue);
	}

	@Override
	@Nonnull
	public List<CallPath> getCallPaths() {
		return unmodifiableCallPaths;
	}

	/**
	 * Replaces the whole list with a single path.
	 */
	void setCallPaths(@Nonnull CallPath callPath) {
		callPaths.clear();
		callPaths.add(callPath);
	}

	/**
	 * The first path replaces the list and the varargs are appended after it in order.
	 */
	void setCallPaths(@Nonnull CallPath callPath, CallPath... callPaths) {
		setCallPaths(callPath);
		if (callPaths.length > 0) {
			Collections.addAll(this.callPaths, callPaths);
		}
	}

	void setCallPaths(@Nonnull List<CallPath> callPaths) {
		this.callPaths.clear();
		this.callPaths.addAll(callPaths);
	}

	void addCallPath(@Nonnull CallPath callPath) {
		this.callPaths.add(Objects.requireNonNull(callPath));
	}
	
	@Nonnegative
	int getReferenceCount() {
		return referenceCount;
	}
	
	/**
	 * Skips the Debug hooks that the increment and decrement methods call.
	 */
	void forceSetReferenceCount(@Nonnegative int newReferenceCount) {
		if (newReferenceCount < 0) {
			throw new IllegalArgumentException(String.format("newReferenceCount cannot be negative: %d", newReferenceCount));
		}
		this.referenceCount = newReferenceCount;
	}

	@Nonnegative
	int incrementReferenceCount() {
		// Incrementing at Integer.MAX_VALUE wraps to Integer.MIN_VALUE; the count is restored to
		// MAX_VALUE before throwing, so it never stays negative.
		if (++referenceCount == Integer.MIN_VALUE) {
			referenceCount = Integer.MAX_VALUE;
			throw new IllegalStateException("TraceKey reference count has exceeded Integer.MAX_VALUE");
		}
		Debug.referenceIncremented(this);
		return referenceCount;
	}
	
	@Nonnegative
	int decrementReferenceCount() {
		// Decrementing from 0 clamps back to 0 and only warns, so unbalanced releases do not
		// throw.
		if (--referenceCount < 0) {
			referenceCount = 0;
			log.warn("Reference count decremented below zero.");
		}
		Debug.referenceDecremented(this);
		return referenceCount;
	}

	/**
	 * Shallow copy that shares the collections and views with this instance; cloneWithNewTraceKey
	 * replaces them with its own copies.
	 */
	@Override
	public TraceKeyReference clone() throws CloneNotSupportedException {
		return (TraceKeyReference) super.clone();
	}
}
