/*
 * Applies the result of a FileDeleteTask to the service. On success it clears the file flag and
 * marks the entry READY; on failure it broadcasts the message.
 */
package com.elnorel.music2018;

/**
 * Told by FileDeleteTask, on the main thread, how the delete of one cached file ended.
 */
class DeleteCallback {
    private final AudioCacheService service;
    private final String filename;
    private final String filepath;

    DeleteCallback(AudioCacheService service, String filename, String filepath) {
        this.service = service;
        this.filename = filename;
        this.filepath = filepath;
    }

    /**
     * The file is gone: the entry is READY without a file.
     */
    void onDeleted() {
        this.service.setFileExists(this.filename, false);
        // fileExists is cleared first, so whatever reacts to READY already sees the file as gone.
        this.service.setStatus(this.filename, CacheStatus.READY);
        this.service.broadcastDeleted(this.filename, this.filepath);
    }

    void onError(String message) {
        this.service.broadcastErrorMessage(this.filename, message);
    }
}
