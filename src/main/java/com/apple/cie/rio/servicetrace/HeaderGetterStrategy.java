package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * The strategy for getting a header from the source.
 * The source is often a HTTP message. 
 *
 * @param <T> the type of the source.
 */
@ThreadSafe
public interface HeaderGetterStrategy<T> {
    
    /**
     * Returns null when the source has no header of that name.
     */
    @Nullable
    String getHeaderFromSource(@Nonnull T source, @Nonnull String headerName);
}
