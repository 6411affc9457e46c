/*
 * Fans out each status change of the service's map, first as a broadcast and then to the client
 * listener.
 */
package com.elnorel.music2018;

/**
 * Broadcasts each status change of the service's map and hands it on to the listener a client
 * set on the service.
 */
class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fileName, CacheStatus status) {
        this.service.broadcastStatusChange(fileName, status);
        // The client listener is optional and is skipped when null; the broadcast always goes
        // first.
        if (this.service.listener != null) {
            this.service.listener.onStatusChange(fileName, status);
        }
    }
}
