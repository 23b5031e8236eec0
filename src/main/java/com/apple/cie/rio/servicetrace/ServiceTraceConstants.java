/*
 * Holds the header names for the trace key variants, the tracking flag, the sequence path, the
 * originating system and the call path. It gathers those seven names into ALL_HEADER_NAMES and
 * derives a lowercased copy of that set.
 */
package com.apple.cie.rio.servicetrace;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Defines constants related to the service trace implementation.
 */
public final class ServiceTraceConstants {
    private ServiceTraceConstants() {
    }

    public static final String ITUNES_HEADER_NAME = "X-Apple-Jingle-Correlation-Key";
    public static final String ITUNES_DIRECT_UPLOADER_HEADER_NAME = "X-Apple-Upload-Correlation-Key";
    public static final String ICLOUD_HEADER_NAME = "X-Apple-Request-UUID";
    public static final String TRACK_HEADER_NAME = "apple-tk";
    public static final String SEQUENCE_HEADER_NAME = "apple-seq";
    public static final String ORIGINATING_SYSTEM_HEADER_NAME = "Apple-Originating-System";
    public static final String CALL_PATH_HEADER_NAME = "Apple-Call-Path";

    public static final Set<String> ALL_HEADER_NAMES = Collections.unmodifiableSet(Util.<String>setOf(
            ITUNES_HEADER_NAME,
            ICLOUD_HEADER_NAME,
            ITUNES_DIRECT_UPLOADER_HEADER_NAME,
            TRACK_HEADER_NAME,
            SEQUENCE_HEADER_NAME,
            ORIGINATING_SYSTEM_HEADER_NAME,
            CALL_PATH_HEADER_NAME
    ));

    /**
     * Static fields initialize in textual order, so this must stay below ALL_HEADER_NAMES; moved
     * above it, the stream would run on a null set.
     */
    public static final Set<String> ALL_HEADER_NAMES_LOWERCASE = Collections.unmodifiableSet(ALL_HEADER_NAMES.stream().map(String::toLowerCase).collect(Collectors.toSet()));

    public static final String ORIGINATING_SYSTEM_UNKNOWN = "UnknownOriginatingSystem";
}
