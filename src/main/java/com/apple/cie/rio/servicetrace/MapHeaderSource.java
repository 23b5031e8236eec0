package com.apple.cie.rio.servicetrace;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MapHeaderSource implements HeaderSource
{
    private final Map<String, String> headersMap;

    public MapHeaderSource(@Nonnull final Map<String, String> headers)
    {
        // Copied on construction, so later changes to the caller's map are not seen. Lookups
        // ignore the case of header names.
        headersMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headersMap.putAll(Objects.requireNonNull(headers));
    }

    @Nullable
    @Override
    public String getHeader(@Nonnull final String headerName)
    {
        return headersMap.get(Objects.requireNonNull(headerName));
    }
}
