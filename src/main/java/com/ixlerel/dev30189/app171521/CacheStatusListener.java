/*
 * Declares the nested callback through which a cached item's status change is reported by its key.
 */
package com.ixlerel.dev30189.app171521;

/** Implemented by the owner of an {@link AudioCacheMap}, which reports item status changes. */
public interface CacheStatusListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
