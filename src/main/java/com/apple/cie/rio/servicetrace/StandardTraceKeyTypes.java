/*
 * Maps each built-in trace key type to the header that carries it and the format that parses and
 * renders it; two types share the base-32 format, and the third uses the UUID format that allows a
 * prefix or suffix. ServiceTraceHeaders walks the configured preference list of these types,
 * reading getHeaderName and formatting through getFormat().getFormatter().
 */
package com.apple.cie.rio.servicetrace;

import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ICLOUD_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ITUNES_DIRECT_UPLOADER_HEADER_NAME;
import static com.apple.cie.rio.servicetrace.ServiceTraceConstants.ITUNES_HEADER_NAME;

import javax.annotation.Nonnull;

public enum StandardTraceKeyTypes implements TraceKeyType {
    ITUNES(ITUNES_HEADER_NAME, StandardTraceKeyFormats.BASE32),
    ITUNES_DIRECT_UPLOADER(ITUNES_DIRECT_UPLOADER_HEADER_NAME, StandardTraceKeyFormats.BASE32),
    ICLOUD(ICLOUD_HEADER_NAME, StandardTraceKeyFormats.UUID_WITH_PREFIX_OR_SUFFIX);

    private final String headerName;
    private final TraceKeyFormat format;

    StandardTraceKeyTypes(String headerName, TraceKeyFormat format) {
        this.headerName = headerName;
        this.format = format;
    }

    @Nonnull
    @Override
    public String getHeaderName() {
        return headerName;
    }

    @Nonnull
    @Override
    public TraceKeyFormat getFormat() {
        return format;
    }
}
