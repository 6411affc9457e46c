/*
 * Downloads URIs over HTTP to local paths, each in its own AsyncTask on the thread pool, so
 * several can run at once. A start intent builds a DownloadTask from its extras and records it by
 * source URI; a CANCEL start looks the URI up and cancels that task. Each task broadcasts
 * DOWNLOADING first, then exactly one of DOWNLOADED, ERROR or CANCELLED, always with FROM_URI.
 * After that it removes itself and releases its start.
 */
package com.elnorel.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Started service that downloads FROM_URI to TO_PATH and broadcasts FileDownloader.broadcast.
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. The action FileDownloader.action.CANCEL stops the
 * running download of FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * Only touched on the main thread, from onStartCommand and finish. A second start for a URI
     * still downloading replaces the entry, so CANCEL then reaches only the newer task.
     */
    final HashMap<String, DownloadTask> downloads = new HashMap<String, DownloadTask>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
        if ("com.elnorel.music2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = this.downloads.get(from);
            if (task != null) {
                // cancel(true) also interrupts the worker, and the task then ends through
                // onCancelled rather than onPostExecute. A URI with no running task is ignored.
                task.cancel(true);
            }
        } else {
            DownloadTask task = new DownloadTask(this, startId, intent);
            this.downloads.put(from, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One download. doInBackground gives null on success, else the error message.
     */
    static class DownloadTask extends AsyncTask<Void, Void, String> {
        private final FileDownloader service;
        private final int startId;
        private final String from;
        private final String to;
        private final String accept;
        private final boolean overwrite;
        private final boolean autoplay;
        private final ArrayList<String> unacceptable;

        DownloadTask(FileDownloader service, int startId, Intent intent) {
            this.service = service;
            this.startId = startId;
            this.from = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
            this.to = intent.getStringExtra("com.elnorel.music2018.extra.TO_PATH");
            this.accept = intent.getStringExtra("com.elnorel.music2018.extra.ACCEPT_HEADER");
            this.overwrite = intent.getBooleanExtra("com.elnorel.music2018.extra.OVERWRITE", false);
            this.autoplay = intent.getBooleanExtra("com.elnorel.music2018.extra.AUTOPLAY", false);
            ArrayList<String> types = intent.getStringArrayListExtra(
                    "com.elnorel.music2018.extra.UNACCEPTABLE_MIME_TYPES");
            this.unacceptable = (types != null) ? types : new ArrayList<String>();
        }

        /**
         * Every broadcast carries FROM_URI, the key FileDownloaderReceiver looks entries up by. It
         * also carries CATEGORY_DEFAULT, so a matching filter must list that category.
         */
        private Intent broadcast(String name) {
            Intent intent = new Intent("com.elnorel.music2018.FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnorel.music2018.extra.FROM_URI", this.from);
            return intent;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so DOWNLOADING always
            // comes before the outcome, even for a download that fails at once.
            Intent intent = this.broadcast("DOWNLOADING");
            intent.putExtra("com.elnorel.music2018.extra.TO_PATH", this.to);
            this.service.sendBroadcast(intent);
        }

        @Override
        protected String doInBackground(Void... params) {
            File file = new File(this.to);
            // Without overwrite, an existing file is an error, checked before any connection is
            // made. partial is still false, so that file is kept.
            if (!this.overwrite && file.exists()) {
                return "File already exists: " + this.to;
            }
            boolean partial = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(this.from).openConnection();
                if (this.accept != null) {
                    connection.setRequestProperty("Accept", this.accept);
                }
                int code = connection.getResponseCode();
                // Any code outside 200 to 299 fails; for example, 404 gives 'HTTP 404 for '
                // followed by the URI.
                if ((code < 200) || (code > 299)) {
                    return "HTTP " + code + " for " + this.from;
                }
                String type = connection.getContentType();
                // Parameters are cut off, so 'audio/mpeg; charset=x' is matched as 'audio/mpeg'.
                // The match is exact and case-sensitive, and a missing header yields ''.
                String mime = (type != null) ? type.split(";")[0].trim() : "";
                if (this.unacceptable.contains(mime)) {
                    return "Unacceptable content type " + mime + " for " + this.from;
                }
                // From here the output file is opened and truncated, so any failure or
                // cancellation deletes it, even a file that existed before when overwrite is set.
                partial = true;
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked before each read, so it takes effect within one
                    // 8192-byte buffer.
                    while (!this.isCancelled() && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                    }
                }
                // Only a cancelled copy stays marked partial. The null returned then is not
                // reported as success, because a cancelled task gets onCancelled.
                partial = this.isCancelled();
                return null;
            } catch (IOException e) {
                // MalformedURLException is an IOException too. When the exception has no message,
                // its toString text is used instead.
                return (e.getMessage() != null) ? e.getMessage() : e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // A download that did not complete leaves no part file behind.
                if (partial) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Intent intent;
            if (error == null) {
                intent = this.broadcast("DOWNLOADED");
                intent.putExtra("com.elnorel.music2018.extra.TO_PATH", this.to);
                intent.putExtra("com.elnorel.music2018.extra.AUTOPLAY", this.autoplay);
            } else {
                intent = this.broadcast("ERROR");
                intent.putExtra("com.elnorel.music2018.extra.ERROR_MESSAGE", error);
            }
            this.finish(intent);
        }

        @Override
        protected void onCancelled(String error) {
            this.finish(this.broadcast("CANCELLED"));
        }

        private void finish(Intent intent) {
            // The two-argument remove drops the entry only while it still maps to this task, so a
            // newer task for the same URI stays cancellable.
            this.service.downloads.remove(this.from, this);
            this.service.sendBroadcast(intent);
            this.service.stopSelf(this.startId);
        }
    }
}
