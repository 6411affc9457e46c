/*
 * Callback that AudioCacheMap calls only when an entry's status actually changes.
 */
package com.elnorel.music2018;

/**
 * Told by the cache map when an entry's status changes.
 */
public interface CacheListener {
    void onStatusChange(String fileName, CacheStatus status);
}
