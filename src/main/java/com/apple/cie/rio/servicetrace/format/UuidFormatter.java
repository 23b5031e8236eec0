package com.apple.cie.rio.servicetrace.format;

import com.apple.cie.rio.servicetrace.TraceKey;
import com.apple.cie.rio.servicetrace.TraceKeyFormatter;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Formats a 16-byte trace key as a canonical lower-case UUID string (8-4-4-4-12 hex digits).
 */
public class UuidFormatter implements TraceKeyFormatter
{
    private static final int UUID_BYTES = 16;

    /**
     * Exactly one UUID; hex digits match in either case.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
            Pattern.CASE_INSENSITIVE);

    /**
     * A key of any other length than 16 bytes gives the empty string, so no header is written for it.
     */
    @Override
    @Nonnull
    public String formatTraceKey(@Nonnull TraceKey traceKey)
    {
        if (traceKey.getKeyBytesLength() != UUID_BYTES)
        {
            return "";
        }
        ByteBuffer bytes = ByteBuffer.wrap(traceKey.getKeyBytes());
        return new UUID(bytes.getLong(), bytes.getLong()).toString();
    }

    @Override
    @Nullable
    public TraceKey parseTraceKey(@Nullable String rawTraceKey)
    {
        if (rawTraceKey == null || !UUID_PATTERN.matcher(rawTraceKey).matches())
        {
            return null;
        }
        UUID uuid = UUID.fromString(rawTraceKey);
        return TraceKey.createNewTraceKey(ByteBuffer.allocate(UUID_BYTES)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array());
    }
}
