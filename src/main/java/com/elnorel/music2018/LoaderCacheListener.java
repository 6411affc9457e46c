/*
 * Behaves as ServiceCacheListener, bound to the service of the loading receiver.
 */
package com.elnorel.music2018;

/**
 * The ServiceCacheListener of a map that a load brought in.
 */
class LoaderCacheListener extends ServiceCacheListener {
    LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
