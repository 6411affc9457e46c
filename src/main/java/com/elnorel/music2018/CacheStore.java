/*
 * Per-URI cache operations keyed by the remote URI string, covering status, progress, local path
 * and file presence. It also sets the naming rules for local files in the cache folder.
 */
package com.elnorel.music2018;

/**
 * The cache of audio files by URI, as AudioCacheService and AudioCacheMap expose it.
 */
public interface CacheStore {
    CacheStatus getStatus(String fileName);

    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    void setProgressStatus(String fileName, int progress, CacheStatus status);

    void setStatus(String fileName, CacheStatus status);

    void setFilePath(String fileName, String filePath);

    void setFileExists(String fileName, boolean fileExists);

    CacheItem getItem(String fileName);

    boolean isCached(String fileName);

    boolean containsItem(String fileName);

    String getFilePath(String fileName);

    String getLocalName(String fileName);

    String getTempPath(String fileName);

    String getCacheDirPath();
}
