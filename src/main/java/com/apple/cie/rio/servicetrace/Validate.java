package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for validating logging facility API arguments and state.
 */
public final class Validate
{
    private Validate()
    {
        // all static methods
    }

    /**
     * <p>Validate that the specified character sequence does not have a length of zero (no characters);
     * otherwise throwing an exception.
     *
     * @param <S> the character sequence type
     * @param s  the character sequence to check
     * @return the validated character sequence (for method chaining)
     * @throws IllegalArgumentException if the character sequence is blank
     */
    @Nonnull
    public static <S extends CharSequence> S notBlank(@Nullable final S s)
    {
        // Null counts as blank; otherwise only the length is checked, so a whitespace-only
        // sequence passes.
        if (s == null || s.length() <= 0)
        {
            throw new IllegalArgumentException("The validated character sequence is blank.");
        }
        return s;
    }

    /**
     * Zero is accepted; the value is returned so the call can be used inline.
     */
    @Nonnegative
    public static long nonNegative(long value)
    {
        if (value < 0)
        {
            throw new IllegalArgumentException("Value cannot be negative: " + value);
        }
        return value;
    }
}
