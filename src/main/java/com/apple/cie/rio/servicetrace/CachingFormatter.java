package com.apple.cie.rio.servicetrace;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A caching wrapper for a real formatted. The purpose of this class is to speed up the serialization/deserialization
 * of trace keys. Since {@code TraceKey} is immutable, caching is safe.
 * 
 * <p>This is a toy cache for a finite number of objects. When the cache size reaches {@value CACHE_SIZE}, the maps are
 * cleared. Note that this is not an LRU cache.
 */
class CachingFormatter implements TraceKeyFormatter {
    /**
     * Each size check runs before the insert, so a map holds at most CACHE_SIZE + 1 entries when
     * calls come one at a time: at 500 it still inserts to reach 501, and the next call clears it.
     */
    private static final int CACHE_SIZE = 500;
    
    private final TraceKeyFormatter realFormatter;
    //Both maps are backed by concurrent hash maps (although lock free in some cases).
    private final ConcurrentHashMap<TraceKey, String> cachedFormattedTraceKeys = new ConcurrentHashMap<>(CACHE_SIZE);
    private final ConcurrentHashMap<String, TraceKey> cachedParsedTraceKeys = new ConcurrentHashMap<>(CACHE_SIZE);
    
    private CachingFormatter(@Nonnull TraceKeyFormatter realFormatter) {
        this.realFormatter = Objects.requireNonNull(realFormatter);
    }
    
    @Override
    @Nonnull
    public String formatTraceKey(@Nonnull TraceKey traceKey) {
        //If/when the cache size goes over our limit, we need to clear the cache. There is no time to do anything more
        //sophisticated then dump it all.
        if(cachedFormattedTraceKeys.size() > CACHE_SIZE) {
            cachedFormattedTraceKeys.clear();
        }
        // On a miss the real formatter runs inside computeIfAbsent. Concurrent callers for the
        // same key get the single stored result.
        return cachedFormattedTraceKeys.computeIfAbsent(traceKey, realFormatter::formatTraceKey);
    }

    @Nullable
    @Override
    public TraceKey parseTraceKey(@Nullable String rawTraceKey) {
        // Return early because ConcurrentHashMap rejects null keys.
        if(rawTraceKey == null) {
            return null;
        }
        
        //If/when the cache size goes over our limit, we need to clear the cache. There is no time to do anything more
        //sophisticated then dump it all.
        if(cachedParsedTraceKeys.size() > CACHE_SIZE) {
            cachedParsedTraceKeys.clear();
        }
        // If the real parser returns null, computeIfAbsent stores nothing, so that string is
        // parsed again on every call.
        return cachedParsedTraceKeys.computeIfAbsent(rawTraceKey, realFormatter::parseTraceKey);
    }

    @Nonnull
    static CachingFormatter wrap(@Nonnull TraceKeyFormatter formatter) {
        return new CachingFormatter(formatter);
    }
}
