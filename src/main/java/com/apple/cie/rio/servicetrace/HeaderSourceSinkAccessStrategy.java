/*
 * Adapts the HeaderSource and HeaderSink interfaces to the generic getter and setter strategies by
 * passing each call straight to the given object, keeping no state of its own.
 */
package com.apple.cie.rio.servicetrace;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * The access strategy for header getting and setting operations.
 *
 */
@ThreadSafe
public class HeaderSourceSinkAccessStrategy implements HeaderGetterStrategy<HeaderSource>, HeaderSetterStrategy<HeaderSink> {

    /**
     * Shared instance; the class holds no fields, so this one object can be reused.
     */
    public static final HeaderSourceSinkAccessStrategy INSTANCE = new HeaderSourceSinkAccessStrategy();

    /**
     * Protected constructor.
     */
    protected HeaderSourceSinkAccessStrategy(){

    }

    @Override
    @Nullable
    public String getHeaderFromSource(@Nonnull HeaderSource headerSource, @Nonnull String headerName) {
        // The result may be null, since HeaderSource.getHeader is declared nullable.
        return headerSource.getHeader(headerName);
    }

    @Override
    public void addHeaderIntoSink(@Nonnull HeaderSink headerSink, @Nonnull String headerName, @Nonnull String headerValue) {
        headerSink.addHeader(headerName, headerValue);
    }
}
