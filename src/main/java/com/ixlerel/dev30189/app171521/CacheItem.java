/*
 * A mutable record of one cache entry: its key, its target path, a downloaded flag and counters.
 * Its status starts at READY, and empty() makes an item with no key.
 */
package com.ixlerel.dev30189.app171521;

/**
 * One entry of an {@link AudioCacheMap}: the URL it is keyed by, the file it is (or will be)
 * downloaded to, whether that download finished, and its current status.
 */
public class CacheItem {

    /**
     * The lifecycle values of an entry, held in status.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path;
    public boolean downloaded;
    public int state;
    public int count;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /** A fresh item with no key, standing for "not in the cache". */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
