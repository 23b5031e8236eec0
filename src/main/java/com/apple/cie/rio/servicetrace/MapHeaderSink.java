/*
 * Collects headers into a String map, either a map the caller supplies or a new HashMap. The
 * supplied map is stored itself, so the caller sees added headers in it directly or through
 * getHeadersMap. addHeader rejects null names and values and replaces an earlier value under the
 * same key.
 */
package com.apple.cie.rio.servicetrace;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class MapHeaderSink implements HeaderSink
{
    private final Map<String, String> headersMap;

    public MapHeaderSink(@Nonnull final Map<String, String> headersMap)
    {
        this.headersMap = Objects.requireNonNull(headersMap);
    }

    public MapHeaderSink()
    {
        this(new HashMap<>());
    }

    @Nonnull
    public Map<String, String> getHeadersMap()
    {
        return headersMap;
    }

    @Override
    public void addHeader(@Nonnull final String headerName, @Nonnull final String headerValue)
    {
        headersMap.put(Objects.requireNonNull(headerName), Objects.requireNonNull(headerValue));
    }
}
