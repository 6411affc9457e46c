/*
 * Binder that gives in-process clients the service object, so they can call its methods directly.
 */
package com.elnorel.music2018;

import android.os.Binder;

/**
 * Gives a bound client the AudioCacheService itself.
 */
public class LocalBinder extends Binder {
    private final AudioCacheService service;

    LocalBinder(AudioCacheService service) {
        super();
        this.service = service;
    }

    public AudioCacheService getService() {
        return this.service;
    }
}
