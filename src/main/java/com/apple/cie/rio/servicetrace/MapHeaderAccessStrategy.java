/*
 * Reads and writes headers in a plain String map for both the header getter and setter strategies,
 * sharing one stateless INSTANCE. Reading first tries cheap exact-key lookups in a fixed order of
 * capitalizations and only then scans every key; writing is a plain put.
 */
package com.apple.cie.rio.servicetrace;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class MapHeaderAccessStrategy
    implements HeaderGetterStrategy<Map<String, String>>,
               HeaderSetterStrategy<Map<String, String>>
{
    /**
     * The class has no fields, so one instance serves all callers; whether concurrent use works
     * depends on the map passed in.
     */
    public static final MapHeaderAccessStrategy INSTANCE = new MapHeaderAccessStrategy();

    protected MapHeaderAccessStrategy()
    {
    }

    @Nullable
    @Override
    public String getHeaderFromSource(@Nonnull final Map<String, String> headerSource,
                                      @Nonnull String headerName)
    {
        // Search first in the special simple order of capitalizations.
        String value = headerSource.get(headerName);

        // An empty value counts as missing and moves on to the next spelling; for "X-Trace" the
        // order is "X-Trace", "x-trace", "X-TRACE", then the scan.
        if(value == null || value.isEmpty())
        {
            headerName = headerName.toLowerCase();
            value = headerSource.get(headerName);

            if(value == null || value.isEmpty())
            {
                headerName = headerName.toUpperCase();
                value = headerSource.get(headerName);

                if(value == null || value.isEmpty())
                {
                    // Fall back on a more expensive case-insensitive search.
                    final String keyName = findCaseInsensitiveKeyName(headerSource, headerName);

                    if(keyName != null)
                    {
                        value = headerSource.get(keyName);
                    }
                }
            }
        }

        return value;
    }

    @Nullable
    private static String findCaseInsensitiveKeyName(@Nonnull final Map<String, String> headerSource,
                                                     @Nonnull final String headerName)
    {
        for(final String key : headerSource.keySet())
        {
            if(headerName.equalsIgnoreCase(key))
            {
                return key;
            }
        }
        return null;
    }

    @Override
    public void addHeaderIntoSink(@Nonnull final Map<String, String> headerSink,
                                  @Nonnull final String headerName,
                                  @Nonnull final String headerValue)
    {
        // An entry with the same exact key is replaced, while a key differing only in case stays
        // beside it.
        headerSink.put(headerName, headerValue);
    }
}
