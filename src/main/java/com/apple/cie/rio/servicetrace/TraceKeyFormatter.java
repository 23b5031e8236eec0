package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Shared by callers on any thread. parseTraceKeyString tries formatters in preference order, so
 * returning null means "not this format" and passes the string on to the next formatter.
 */
@ThreadSafe
public interface TraceKeyFormatter {
	/**
	 * Converts a {@link TraceKey} to a string. Any sequence information should not
	 * be printed since it is handled separately.
	 * @param traceKey trace key to format to a string
	 * @return complete string representation of the trace key, without sequence information
	 */
	@Nonnull
	String formatTraceKey(@Nonnull TraceKey traceKey);
	
	/**
	 * Parses a byte array from a string. Implementors of this method should <b>not</b>
	 * print error messages or other messages if they are unsure if the string is their
	 * format since the this method might be called multiple times before the correct
	 * formatter can be determined. If this formatter can not parse the given string,
	 * null must be returned without logging a message.
	 * @param traceKeyString string to parse trace key byte array from
	 * @return trace key if parseable, otherwise null
	 */
	@Nullable
	TraceKey parseTraceKey(@Nullable String traceKeyString);
}
