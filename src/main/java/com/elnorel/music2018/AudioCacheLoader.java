/*
 * Loads a saved cache map on a background thread and reports the outcome by broadcast.
 * onStartCommand hands the requested name to a LoadTask, which reads the file off the main thread.
 * Back on the main thread it sends LOADED with the map or ERROR, echoing the name so a receiver
 * can match the reply to its request, and then releases its start.
 */
package com.elnorel.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Started service that reads the private file FILENAME into an AudioCacheMap and broadcasts
 * AudioCacheLoader.broadcast.LOADED with it in AUDIO_CACHE, or ERROR when the file can't be read.
 * A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
        (new LoadTask(this, startId, filename)).execute();
        // With START_NOT_STICKY, a process killed mid-load is not restarted for it, so that load
        // is lost and no reply is sent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the map off the main thread, then broadcasts it; a null map is an error.
     */
    static class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final AudioCacheLoader service;
        private final int startId;
        private final String filename;

        LoadTask(AudioCacheLoader service, int startId, String filename) {
            this.service = service;
            this.startId = startId;
            this.filename = filename;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            try {
                File file = this.service.getFileStreamPath(this.filename);
                if (!file.exists()) {
                    // A missing file means nothing has been saved yet, not an error, so the caller
                    // gets an empty map and a LOADED reply.
                    return new AudioCacheMap();
                }
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(file)))) {
                    return AudioCacheMap.readFrom(in);
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException covers a status name the enum does not know and a file
                // name containing a path separator; null makes onPostExecute send ERROR.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap map) {
            Intent intent = new Intent((map != null)
                    ? "com.elnorel.music2018.AudioCacheLoader.broadcast.LOADED"
                    : "com.elnorel.music2018.AudioCacheLoader.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnorel.music2018.extra.FILENAME", this.filename);
            intent.putExtra("com.elnorel.music2018.extra.AUDIO_CACHE", map);
            this.service.sendBroadcast(intent);
            // stopSelf(startId) stops the service only if no newer start has arrived, so
            // overlapping loads keep it alive until the last one ends.
            this.service.stopSelf(this.startId);
        }
    }
}
