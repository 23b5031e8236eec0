/*
 * Gives a trace key string format's case sensitivity and the formatter that formats and parses
 * keys.
 */
package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;

public interface TraceKeyFormat {
	boolean isCaseSensitive();

	@Nonnull
	TraceKeyFormatter getFormatter();
}
