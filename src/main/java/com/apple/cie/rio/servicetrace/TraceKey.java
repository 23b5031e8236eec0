package com.apple.cie.rio.servicetrace;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a Trace key. This is a byte array
 * represented as a string using a {@link TraceKeyFormat}.
 * Optionally there can be a sequence path appended to the Trace key.
 * The Trace key can optionally contain structured
 * data for specialized cases.
 */
@NotThreadSafe
public final class TraceKey implements Serializable, Comparable<TraceKey> {
	private static final Logger log = LoggerFactory.getLogger(TraceKey.class);
	
	/**
	 * Shared empty key with no bytes, no parent path and sequence 0. TraceKeyReference tests for
	 * it by identity, and readResolve maps deserialized empty keys back to this instance so that
	 * identity test keeps working.
	 */
	public static final TraceKey EMPTY_TRACE_KEY = new TraceKey(new byte[0]);
	
	/**
	 * Upper bound in bytes for createNewRandomTraceKey(int). Sizes above it are rejected, and so
	 * are sizes of zero or less.
	 */
	private static final int MAX_SANE_TRACE_KEY_SIZE = 1024;
	
	private static final long serialVersionUID = -9043832239642981909L;
		
	@Nonnull
	private final byte[] bytes;
	@Nullable
	private final String parentSequencePath;
	@Nonnegative
	private final long currentSequence;
	@Nonnull
	private final Map<String, String> extraInfo;
	
	/**
	 * Lazily built caches. They are transient, so they are rebuilt after deserialization rather
	 * than written. keyWithFullSequencePath also keeps the primary format that was in use on its
	 * first call.
	 */
	private transient String fullSequencePath;
	private transient String keyWithFullSequencePath;
	
	/**
	 * Returns the binary data for this Trace key. For internal Service Trace usage. To get the
	 * trace key as a string, use {@link #getKeyString()}.
	 * <p>Implementation note: This method actually creates a defensive copy of the full binary data.
	 * To avoid copying arrays, use {@link #getDirectKeyBytes()} internally.
	 * @return binary data of the tracekey
	 */
	@Nonnull
	public byte[] getKeyBytes() {
		// The clone stops callers from changing the array, which is shared by every key derived
		// from this one.
		return getDirectKeyBytes().clone();
	}
	
	@Nonnegative
	public int getKeyBytesLength() {
		return bytes.length;
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for an offset outside 0 to length - 1.
	 */
	public byte getKeyByte(@Nonnegative int offset) {
		return bytes[offset];
	}
	
	/**
	 * Returns the internal array itself, which derived keys share, so callers must not modify it.
	 */
	@Nonnull
	byte[] getDirectKeyBytes() {
		return bytes;
	}
	
	@Nonnull
	public String getKeyString(@Nonnull TraceKeyFormat keyFormat) {
		return keyFormat.getFormatter().formatTraceKey(this);
	}
	
	/**
	 * Returns the string representation of the primary Trace key. Does not include the sequence number.
	 * @return string representation of the Trace key without the sequence number
	 */
	@Nonnull
	public String getKeyString() {
		return getKeyString(ServiceTrace.getPrimaryTraceKeyFormat()); //TODO Cache this?
	}

	/**
	 * Returns a string of the current Trace Key. If this Trace key has a sequence
	 * number, then the result will contain the current sequence number.
	 * Generally, this is only called when logging a message.
	 * @return string representation including sequence information
	 */
	@Nonnull
	public String getSequencedTraceString() {
		// Example: key string "AB" with path "1.2" gives "AB.1.2". The first dot is what
		// parseTraceKeyString splits on.
		if (keyWithFullSequencePath == null) {
			keyWithFullSequencePath = getKeyString() + "." + getSequencePath();
		}
		return keyWithFullSequencePath;
	}
	
	@Nullable
	public String getParentSequencePath() {
		return parentSequencePath;
	}
	
	@Nonnull
	public String getSequencePath() {
		// Example: parent "1.2" with sequence 3 gives "1.2.3". No parent with sequence 3 gives
		// "3".
		if (fullSequencePath == null) {
			if (parentSequencePath == null) {
				fullSequencePath = String.valueOf(currentSequence);
			} else {
				fullSequencePath = parentSequencePath + "." + String.valueOf(currentSequence);
			}
		}
		return fullSequencePath;
	}
	
	/**
	 * Obtains a new Trace key with the next sequence number.
	 * @return new trace key with the next sequence number
	 */
	@Nonnull
	public TraceKey getNextSequentialTraceKey() {
		// Keeps the bytes and parent path, so "1.2" becomes "1.3". Extra info is not carried over,
		// because this constructor starts from an empty map.
		long nextSequenceNumber = getCurrentSequence() + 1;
		return new TraceKey(bytes, parentSequencePath, nextSequenceNumber);
	}
	
	@Nonnull
	public TraceKey getChildTraceKey() {
		// The child's parent path is this key's full path and its sequence is 0, so "1.2" yields
		// "1.2.0". Extra info is not carried over.
		return createNewTraceKey(getDirectKeyBytes(), getSequencePath());
	}
	
	@Nonnegative
	public long getCurrentSequence() {
		return currentSequence;
	}
	
	@Nonnull
	public Map<String, String> getExtraInfo() {
		return extraInfo;
	}
	
	@Nullable
	public String getExtraInfo(@Nonnull String key) {
		return getExtraInfo().get(key);
	}

	/**
	 * Returns a new {@link TraceKey} that represents the same base base Trace Key
	 * (bytes and sequence information) with only the extra info that was associated
	 * with this instance, if any, plus the new extra information specified as part
	 * of this call. If a specified key already exists in the original extra info, the
	 * new value will override the previous value.
	 * @param newExtraInfo extra info to add or override on the new instance
	 * @return newly-created TraceKey instance with extra info, or this instance if there is no extra info specified
	 */
	@Nonnull
	public TraceKey withExtraInfo(@Nonnull Map<String, String> newExtraInfo) {
		// Empty input returns this same instance, not a copy.
		if (newExtraInfo.isEmpty()) {
			return this;
		}
		// Existing entries go in first so that the new values win on key clashes.
		Map<String, String> immutableExtraInfo = new HashMap<>(extraInfo.size() + newExtraInfo.size());
		if (extraInfo.isEmpty()) {
			immutableExtraInfo.putAll(newExtraInfo);
		} else {
			immutableExtraInfo.putAll(extraInfo);
			immutableExtraInfo.putAll(newExtraInfo);
		}
		// Wrapped so the map returned by getExtraInfo() cannot be changed, since equals and
		// hashCode depend on it.
		immutableExtraInfo = Collections.unmodifiableMap(immutableExtraInfo);
		return new TraceKey(bytes, parentSequencePath, currentSequence, immutableExtraInfo);
	}

	/**
	 * Returns a new {@link TraceKey} that represents the same base base Trace Key
	 * (bytes and sequence information) with only the extra info that was associated
	 * with this instance, if any, plus the new key and value specified as part
	 * of this call. If the specified key already exists in the original extra info, the
	 * new value will override the previous value.
	 * @param key key of extra information to add or override on the new instance
	 * @param value value of extra information to add or override on the new instance
	 * @return newly-created TraceKey instance
	 */
	@Nonnull
	public TraceKey withExtraInfo(@Nonnull String key, @Nonnull String value) {
		// Unlike the map overload, this always creates a new instance.
		Map<String, String> immutableExtraInfo = new HashMap<>(extraInfo.size() + 1);
		if (extraInfo.isEmpty()) {
			immutableExtraInfo.put(key, value);
		} else {
			immutableExtraInfo.putAll(extraInfo);
			immutableExtraInfo.put(key, value);
		}
		immutableExtraInfo = Collections.unmodifiableMap(immutableExtraInfo);
		return new TraceKey(bytes, parentSequencePath, currentSequence, immutableExtraInfo);
	}

	/**
	 * Returns a new {@link TraceKey} that represents the same Trace Key
	 * (bytes and sequence information) with the extra info that was associated
	 * with this instance, minus the specified keys, i.e. all keys in the resulting map
	 * are guaranteed to not match the keySet parameter.
	 * @param keysToRemove keys of extra information to remove on the new instance
	 * @return newly-created TraceKey instance
	 */
	@Nonnull
	public TraceKey withoutExtraInfo(@Nonnull Set<String> keysToRemove) {
		// Nothing to remove, so this same instance is returned.
		if (keysToRemove.isEmpty() || extraInfo.isEmpty()) {
			return this;
		}
		Map<String, String> immutableExtraInfo = new HashMap<>(extraInfo.size());
		for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
			if (!keysToRemove.contains(entry.getKey())) {
				immutableExtraInfo.put(entry.getKey(), entry.getValue());
			}
		}
		immutableExtraInfo = Collections.unmodifiableMap(immutableExtraInfo);
		return new TraceKey(bytes, parentSequencePath, currentSequence, immutableExtraInfo);
	}

	/**
	 * Returns a new {@link TraceKey} that represents the same Trace Key
	 * (bytes and sequence information) with the extra info that was associated
	 * with this instance, minus the specified key, i.e. all keys in the resulting map
	 * are guaranteed to not match the keySet parameter.
	 * @param key key of extra information to remove on the new instance
	 * @return newly-created TraceKey instance
	 */
	@Nonnull
	public TraceKey withoutExtraInfo(@Nonnull String key) {
		return withoutExtraInfo(Collections.singleton(key));
	}

	/**
	 * Returns a new {@link TraceKey} that refers to the same base key as
	 * this tracekey, but with the specified sequence number path. Any existing
	 * sequence number information is ignored. Common number formats include
	 * a single number (for a root trace key) or '1.2' (for the 3rd child trace key
	 * spawned from the trace entry '1').
	 * @param sequencePath new sequence path
	 * @return new trace key with the specified sequence number path
	 */
	@Nonnull
	public TraceKey withSequencePath(@Nonnull String sequencePath) {
		// Splits at the last dot: "1.2.3" gives parent "1.2" and sequence 3, and "5" gives no
		// parent and sequence 5. A non-numeric last part throws NumberFormatException. Extra info
		// is dropped.
		int currentSequence = 0;
		String parentSequencePath = null;
		int lastIndex = sequencePath.lastIndexOf(".");
		if (lastIndex < 0) {
			//No parent path, only the current sequence number
			currentSequence = Integer.parseInt(sequencePath);
		} else {
			parentSequencePath = sequencePath.substring(0, lastIndex);
			currentSequence = Integer.parseInt(sequencePath.substring(lastIndex + 1));
		}
		return new TraceKey(bytes, parentSequencePath, currentSequence);
	}
	
	/**
	 * Returns a new {@link TraceKey} instance that represents the same Trace Key
	 * (bytes and sequence information) with the specified parent sequence number,
	 * overwriting any original parent sequence number.
	 * @param sequencePath new parent sequence path
	 * @return newly-created TraceKey instance
	 */
	@Nonnull
	public TraceKey withParentSequencePath(@Nonnull String sequencePath) {
		// The sequence resets to 0 and extra info is dropped.
		return createNewTraceKey(getDirectKeyBytes(), sequencePath);
	}
	
	/**
	 * Checks whether this trace key is sibling trace key to another trace
	 * key. Two trace keys are siblings iff they have identical trace keys and the same
	 * parent sequence number, if any.
	 * @param otherTraceKey trace key to compare against
	 * @return true if the trace keys are sequential, false otherwise.
	 */
	public boolean isSiblingTo(@Nonnull TraceKey otherTraceKey) {
		// Sequence and extra info are ignored. Only the bytes and the parent path must match.
		return Arrays.equals(bytes, otherTraceKey.bytes)
				&& (parentSequencePath != null
				? parentSequencePath.equals(otherTraceKey.parentSequencePath)
				: otherTraceKey.parentSequencePath == null);
	}
	
	/**
	 * Checks whether this TraceKey is the parent of the given TraceKey. In other
	 * words, this check verifies whether the otherTraceKey refers to a child
	 * trace entry of this trace entry.
	 * @param otherTraceKey trace key to check for descendancy
	 * @return true if the input trace key has this trace key as the parent
	 * key, false otherwise.
	 */
	public boolean isParentOf(@Nonnull TraceKey otherTraceKey) {
		// A root key has no parent path, so it is never a child. Example: path "1.2" is the parent
		// of any key with the same bytes whose parent path is "1.2".
		return !otherTraceKey.isRootKey()
				&& Arrays.equals(bytes, otherTraceKey.bytes)
				&& this.getSequencePath().equals(otherTraceKey.getParentSequencePath());
	}
	
	/**
	 * Checks whether this TraceKey is the child of the given TraceKey. In other
	 * words, this check verifies whether the otherTraceKey references a parent of
	 * this trace entry.
	 * @param otherTraceKey trace key to check for predecessor status
	 * @return true if the input trace key is the parent of this trace key,
	 * false otherwise.
	 */
	public boolean isChildOf(@Nonnull TraceKey otherTraceKey) {
		return otherTraceKey.isParentOf(this);
	}
	
	/**
	 * Returns whether this trace key is the root key. This check is strictly literal
	 * and does not consider any structured information within the trace key.
	 * @return true if this is the root trace key, false otherwise.
	 */
	public boolean isRootKey() {
		// An empty-string parent path still counts as non-root.
		return this.getParentSequencePath() == null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TraceKey traceKey = (TraceKey) o;

		// Extra info takes part here, but compareTo ignores it, so compareTo can return 0 for keys
		// that are not equal.
		return currentSequence == traceKey.currentSequence
				&& Arrays.equals(bytes, traceKey.bytes)
				&& (parentSequencePath != null
					? parentSequencePath.equals(traceKey.parentSequencePath)
					: traceKey.parentSequencePath == null)
				&& extraInfo.equals(traceKey.extraInfo);
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(bytes);
		result = 31 * result + (parentSequencePath != null ? parentSequencePath.hashCode() : 0);
		result = 31 * result + (int) (currentSequence ^ (currentSequence >>> 32));
		result = 31 * result + extraInfo.hashCode();
		return result;
	}
	
	@Override
	public int compareTo(@Nonnull TraceKey otherTraceKey) {
		// Orders by string form, so sequence numbers compare character by character: "10" sorts
		// before "9".
		return getSequencedTraceString().compareTo(otherTraceKey.getSequencedTraceString());
	}

	@Override
	public String toString() {
		return getSequencedTraceString();
	}
	
	/**
	 * Called by {@link java.io.ObjectInputStream} during deserialization.
	 * Normalizes all empty {@link TraceKey} instances without extra info to point to
	 * {@link #EMPTY_TRACE_KEY}.
	 * @return canonical empty trace key, or this instance if not identical to {@link #EMPTY_TRACE_KEY}
	 * @throws ObjectStreamException if deserialization fails
	 */
	private Object readResolve() throws ObjectStreamException {
		// Restores the EMPTY_TRACE_KEY identity so that the != checks in TraceKeyReference treat a
		// deserialized empty key as empty.
		if ((bytes == null || bytes.length == 0)
			&& (parentSequencePath == null || parentSequencePath.isEmpty())
			&& currentSequence == 0
			&& extraInfo.isEmpty()) {
			return EMPTY_TRACE_KEY;
		}
		return this;
	}

	private TraceKey(@Nonnull byte[] bytes) {
		this(bytes, null, 0);
	}

	private TraceKey(@Nonnull byte[] bytes, @Nullable String parentSequencePath, @Nonnegative long sequence) {
		this(bytes, parentSequencePath, sequence, Collections.emptyMap());
	}

	/**
	 * Stores extraInfo as given. Every caller here passes an unmodifiable map.
	 */
	private TraceKey(@Nonnull byte[] bytes, @Nullable String parentSequencePath, @Nonnegative long sequence, @Nonnull Map<String, String> extraInfo) {
		Validate.nonNegative(sequence);
		this.bytes = Objects.requireNonNull(bytes);
		this.parentSequencePath = parentSequencePath;
		this.currentSequence = sequence;
		this.extraInfo = extraInfo;
	}
	
	/**
	 * Parses a TraceKey from a string, using {@link ServiceTraceConfig#getTraceKeyTypePreference()}.
	 * Only if a type <b>explicitly</b> indicates that the data is not parseable (using
	 * {@link TraceKeyFormatter#parseTraceKey(String)}), the next type preference is tried.
	 * If all preferences indicate that the data is not parseable, the trace key is considered unparseable.
	 * @param traceKeyString string to parse trace key from, possibly with sequence path
	 * @return parsed trace key
	 */
	@Nullable
	public static TraceKey parseTraceKeyString(@Nullable String traceKeyString) {
		// The result is null for null or empty input, for an empty preference list, or when no
		// formatter accepts the string.
		if (traceKeyString == null || traceKeyString.isEmpty()) {
			return null;
		}
		List<? extends TraceKeyType> types = ServiceTrace.getCurrentConfig().getTraceKeyTypePreference();
		if (types.isEmpty()) {
			log.warn("The list of preferred trace key types is empty.");
			return null;
		}
		TraceKey traceKey = null;
		// Split into at most 2 pieces: piece 0 is the key, and piece 1, if present, is the
		// sequence path. Formatters see only the key part.
		List<String> traceKeyPieces = Util.split(traceKeyString, '.', 2);
		String plainTraceKey = traceKeyPieces.get(0);
		for (TraceKeyType type : types) {
			log.trace("Parsing string {} with type {}", plainTraceKey, type);
			TraceKey parsedTraceKey = type.getFormat().getFormatter().parseTraceKey(plainTraceKey);
			// The first formatter to return non-null wins, in configured preference order.
			if (parsedTraceKey != null) {
				log.debug("Successfully parsed trace key type {} from string {}: {}", type, traceKeyString, parsedTraceKey);
				traceKey = parsedTraceKey;
				break;
			}
		}
		// Without a path, the parsed key keeps whatever sequence its formatter gave it.
		if (traceKey != null && traceKeyPieces.size() > 1) {
			String traceKeySequencePath = traceKeyPieces.get(1);
			traceKey = traceKey.withSequencePath(traceKeySequencePath);
		}
		return traceKey;
	}
	
	public static @Nonnull TraceKey createNewTraceKey(@Nonnull byte[] bytes) {
		return new TraceKey(bytes);
	}
	
	public static @Nonnull TraceKey createNewTraceKey(@Nonnull byte[] bytes, @Nullable String parentSequencePath) {
		return new TraceKey(bytes, parentSequencePath, 0);
	}

	public static TraceKey createNewTraceKey(@Nonnull byte[] bytes, @Nonnull Map<String, String> extraInfo) {
		// Copied and then wrapped, so later changes to the caller's map do not reach the key.
		return new TraceKey(bytes, null, 0, Collections.unmodifiableMap(new HashMap<>(extraInfo)));
	}
	
	static @Nonnull TraceKey createNewRandomTraceKey(@Nonnegative int size) {
		// Valid sizes are 1 to MAX_SANE_TRACE_KEY_SIZE inclusive.
		if (size <= 0 || size > MAX_SANE_TRACE_KEY_SIZE) {
			throw new IllegalArgumentException(String.format("Insane trace key size: %d bytes", size));
		}
		byte[] bytes = Util.newRandomBytes(size);
		return createNewTraceKey(bytes);
	}
	
	@Nonnull
	public static TraceKey createNewRandomTraceKey() {
		int size = ServiceTrace.getTraceKeySizeBytes();
		return createNewRandomTraceKey(size);
	}
}
