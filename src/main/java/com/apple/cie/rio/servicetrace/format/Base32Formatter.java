package com.apple.cie.rio.servicetrace.format;

import com.apple.cie.rio.servicetrace.TraceKey;
import com.apple.cie.rio.servicetrace.TraceKeyFormatter;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.CodecPolicy;
import org.apache.commons.codec.binary.Base32;

/**
 * Formats trace keys in RFC 4648 Base32, upper case and without '=' padding.
 */
public class Base32Formatter implements TraceKeyFormatter
{
    /**
     * Letters in either case and the digits 2 to 7; padding is not part of the format.
     */
    private static final Pattern BASE32_PATTERN = Pattern.compile("^[A-Za-z2-7]+$");

    /**
     * Strict decoding rejects texts that no key encodes to, so they fall through to the next format.
     */
    private static final Base32 BASE32 = new Base32(0, null, false, (byte) '=', CodecPolicy.STRICT);

    @Override
    @Nonnull
    public String formatTraceKey(@Nonnull TraceKey traceKey)
    {
        String encoded = BASE32.encodeAsString(traceKey.getKeyBytes());
        int end = encoded.indexOf('=');
        return end < 0 ? encoded : encoded.substring(0, end);
    }

    @Override
    @Nullable
    public TraceKey parseTraceKey(@Nullable String rawTraceKey)
    {
        if (rawTraceKey == null || !BASE32_PATTERN.matcher(rawTraceKey).matches())
        {
            return null;
        }
        try
        {
            return TraceKey.createNewTraceKey(BASE32.decode(rawTraceKey));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
