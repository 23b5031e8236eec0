package com.apple.cie.rio.servicetrace;

import org.junit.jupiter.api.AfterEach;

/**
 * Leaves the thread and the library's global state as a test found them.
 */
abstract class TraceTestSupport {
    @AfterEach
    void restoreServiceTrace() {
        ServiceTrace.clear();
        ServiceTrace.clearRegisteredSinks();
        ServiceTrace.clearRegisteredPropagatedHeaders();
        ServiceTrace.setCurrentConfig(ServiceTraceConfig.DEFAULT_CONFIG);
    }
}
