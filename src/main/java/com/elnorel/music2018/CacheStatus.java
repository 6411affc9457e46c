/*
 * Entry statuses, saved by name, so renaming a constant breaks old files.
 */
package com.elnorel.music2018;

/**
 * Status of one audio file in the cache.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
