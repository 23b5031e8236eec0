package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;

/**
 * A sink of headers. {@code Servicetrace} will set headers into this object.
 * Can be implemented to support varying underlying message types.
 */
public interface HeaderSink {

    /**
     * Called by the library to write one trace header.
     */
    void addHeader(@Nonnull String headerName, @Nonnull String headerValue);
}
