package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A source of headers. {@code Servicetrace} will get the trace and span information from this object.
 * Can be implemented to support varying underlying message types.
 */
public interface HeaderSource {

    /**
     * Null means the header is absent.
     */
    @Nullable
    String getHeader(@Nonnull String headerName);
}
