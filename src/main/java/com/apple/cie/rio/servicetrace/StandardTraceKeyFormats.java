/*
 * Enumerates the three built-in trace key formats, each pairing a case-sensitivity flag, false for
 * all three, with a formatter that the constructor wraps through CachingFormatter. getFormatter
 * therefore hands back the wrapper, not the raw formatter; ServiceTraceHeaders reaches it through
 * TraceKeyType.getFormat to parse and format header values.
 */
package com.apple.cie.rio.servicetrace;

import com.apple.cie.rio.servicetrace.format.Base32Formatter;
import com.apple.cie.rio.servicetrace.format.PrefixedOrSuffixedUuidFormatter;
import com.apple.cie.rio.servicetrace.format.UuidFormatter;

import javax.annotation.Nonnull;

public enum  StandardTraceKeyFormats implements TraceKeyFormat {
    BASE32(false, new Base32Formatter()),
    UUID(false, new UuidFormatter()),
    UUID_WITH_PREFIX_OR_SUFFIX(false, new PrefixedOrSuffixedUuidFormatter());

    private final boolean caseSensitive;
    private final TraceKeyFormatter formatter;

    StandardTraceKeyFormats(boolean caseSensitive, TraceKeyFormatter formatter) {
        this.caseSensitive = caseSensitive;
        this.formatter = CachingFormatter.wrap(formatter);
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Nonnull
    @Override
    public TraceKeyFormatter getFormatter() {
        return formatter;
    }
}
