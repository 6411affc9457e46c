/*
 * Holds one URI's status, progress, local path and file presence; a new item reads NONE, 0, empty
 * path and false.
 */
package com.elnorel.music2018;

/**
 * One file's entry in the cache map.
 */
public class CacheItem {
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String filePath = "";
    public boolean fileExists;

    /**
     * @return an item with the values an absent entry reports
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
