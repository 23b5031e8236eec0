/*
 * Writes one named header value into a sink of type T, such as HeaderSink.
 */
package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface HeaderSetterStrategy<T> {
    
    void addHeaderIntoSink(@Nonnull T headerSink, @Nonnull String headerName, @Nonnull String headerValue);
}
