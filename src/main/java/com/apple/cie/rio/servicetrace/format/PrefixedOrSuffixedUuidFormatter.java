/*
 * Wraps the UUID text made by the parent formatter with an optional prefix and suffix taken from a
 * trace key's extra info, and undoes that when parsing. formatTraceKey reads the two extra-info
 * entries and joins them to the UUID with hyphens. parseTraceKey splits the raw string with
 * UUID_PATTERN, lets the parent parse only the UUID part, then stores any prefix or suffix back as
 * extra info under the same keys.
 */
package com.apple.cie.rio.servicetrace.format;

import com.apple.cie.rio.servicetrace.TraceKey;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A trace formatter for users who prefer to prefix or suffix the trace UUID string with
 * arbitrary additional strings.
 */
public class PrefixedOrSuffixedUuidFormatter extends UuidFormatter
{
    /**
     * Group 2 is the prefix, group 3 the UUID and group 5 the suffix; because the UUID must be
     * 8-4-4-4-12 hex digits in either case, "req-<uuid>-v2" splits into prefix "req" and suffix
     * "v2".
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^((.+)-)?([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})(-(.+))?$",
            Pattern.CASE_INSENSITIVE);

    public static final String EXTRA_INFO_PREFIX = "trace-key-prefix";
    public static final String EXTRA_INFO_SUFFIX = "trace-key-suffix";

    @Override
    @Nonnull
    public String formatTraceKey(@Nonnull TraceKey traceKey)
    {
        String prefix = traceKey.getExtraInfo(EXTRA_INFO_PREFIX);
        String suffix = traceKey.getExtraInfo(EXTRA_INFO_SUFFIX);

        String formattedKey = super.formatTraceKey(traceKey);
        if (prefix != null || suffix != null)
        {
            // The extra 2 leaves room for the two hyphen separators, added to both affix lengths.
            StringBuilder sb = new StringBuilder(formattedKey.length() + 2 +
                    (prefix == null ? 0 : prefix.length()) + (suffix == null ? 0 : suffix.length()));
            if (prefix != null && !prefix.isEmpty())
            {
                sb.append(prefix).append('-');
            }
            sb.append(formattedKey);
            if (suffix != null && !suffix.isEmpty())
            {
                sb.append('-').append(suffix);
            }
            formattedKey = sb.toString();
        }
        return formattedKey;
    }

    @Override
    @Nullable
    public TraceKey parseTraceKey(@Nullable String rawTraceKey)
    {
        if (rawTraceKey == null)
        {
            return null;
        }

        TraceKey traceKey = null;
        Matcher matcher = UUID_PATTERN.matcher(rawTraceKey);
        // A string without a UUID of the required shape leaves traceKey null instead of throwing.
        if (matcher.matches())
        {
            String prefix = matcher.group(2);
            String uuid = matcher.group(3);
            String suffix = matcher.group(5);

            traceKey = super.parseTraceKey(uuid);
            // If the parent rejects the UUID, null is returned; extra info is attached only when
            // an affix was found.
            if (traceKey != null && (prefix != null || suffix != null))
            {
                Map<String, String> extraInfo = new HashMap<>(2);
                if (prefix != null && !prefix.isEmpty())
                {
                    extraInfo.put(EXTRA_INFO_PREFIX, prefix);
                }
                if (suffix != null && !suffix.isEmpty())
                {
                    extraInfo.put(EXTRA_INFO_SUFFIX, suffix);
                }
                traceKey = traceKey.withExtraInfo(extraInfo);
            }
        }

        return traceKey;
    }
}
