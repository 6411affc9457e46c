/*
 * Writes a cache map to the app's private file storage on a background thread and reports the
 * result by broadcast. onStartCommand unparcels the map from the start intent and hands it to a
 * SaveTask. The task writes it with AudioCacheMap.writeTo, then on the main thread broadcasts
 * SAVED or ERROR with the file name and releases its start.
 */
package com.elnorel.music2018;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Started service that writes the AudioCacheMap in AUDIO_CACHE to the private file FILENAME and
 * broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheMap map = intent
                .getParcelableExtra("com.elnorel.music2018.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
        (new SaveTask(this, startId, filename)).execute(map);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Writes the map off the main thread, then broadcasts the result.
     */
    static class SaveTask extends AsyncTask<AudioCacheMap, Void, Boolean> {
        private final AudioCacheSaver service;
        private final int startId;
        private final String filename;

        SaveTask(AudioCacheSaver service, int startId, String filename) {
            this.service = service;
            this.startId = startId;
            this.filename = filename;
        }

        @Override
        protected Boolean doInBackground(AudioCacheMap... maps) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    this.service.openFileOutput(this.filename, Context.MODE_PRIVATE)))) {
                maps[0].writeTo(out);
                return true;
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException covers a name with a path separator; both kinds of
                // failure become ERROR.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            Intent intent = new Intent(saved
                    ? "com.elnorel.music2018.AudioCacheSaver.broadcast.SAVED"
                    : "com.elnorel.music2018.AudioCacheSaver.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnorel.music2018.extra.FILENAME", this.filename);
            this.service.sendBroadcast(intent);
            this.service.stopSelf(this.startId);
        }
    }
}
