package com.elnorel.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that owns the in-memory cache map. It hands saving, loading and
 * downloading to other services and turns their broadcasts into cache updates and its own
 * AudioCache broadcasts. At most one save and one load are tracked at a time, through
 * saving/savingFileName and loading/loadingFileName.
 */
public class AudioCacheService extends Service implements CacheStore {

    private final Handler handler = new Handler();
    CacheListener listener;
    /**
     * Empty means no cache file has been loaded yet; requestFile then loads directly instead of
     * saving first.
     */
    String currentFileName = "";
    boolean saving;
    String savingFileName;
    /**
     * Holds only one pending filename, so a later request replaces an earlier one that has not
     * started loading.
     */
    String queuedFileName = "";
    boolean loading;
    String loadingFileName;
    CacheStore cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
        super();
    }

    /**
     * When service starts, register receivers to get broadcasts from the
     * FileDownloader, AudioCacheSaver and AudioCacheLoader
     */
    @Override
    public void onCreate() {
        NetworkUtils.context = this.getApplicationContext();
        // Makes sure a real map exists before the listener is attached to it.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap();
        }
        // Assign to local listener as private listener
        this.cache.setListener(new ServiceCacheListener(this));

        // Create and register downloader receiver
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnorel.music2018.FileDownloader.broadcast.DOWNLOADED");
            intentFilter
                    .addAction("com.elnorel.music2018.FileDownloader.broadcast.DOWNLOADING");
            intentFilter
                    .addAction("com.elnorel.music2018.FileDownloader.broadcast.CANCELLED");
            intentFilter
                    .addAction("com.elnorel.music2018.FileDownloader.broadcast.ERROR");
            // All filters carry CATEGORY_DEFAULT, and the broadcasts sent in this class add the
            // same category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            // Register reader to receive messages
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver,
                        intentFilter);
            }
        }

        // Create and register cache saver receiver
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnorel.music2018.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elnorel.music2018.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elnorel.music2018.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            // Register reader to receive messages
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, intentFilter);
                // The saving state is reset only when the receiver is newly registered, so a
                // repeat onCreate leaves a save in progress untouched.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        // Create and register cache loader receiver
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnorel.music2018.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elnorel.music2018.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnorel.music2018.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            // Register reader to receive messages
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver,
            IntentFilter intentFilter) {
        // From API 33 a runtime receiver must state whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Order matters. Receivers are unregistered and savingFileName is cleared first, so
     * startSaving's duplicate check cannot block the final save, and its SAVED reply is not
     * handled here. The cache is released only after the save intent has been built, because
     * startSaving does nothing when cache is null.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Save the cache when finished, using the currentFileName
        this.startSaving(this.currentFileName);

        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * onStartCommand
     * 
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String actionName = intent.getAction();
        //
        // Choose an action: START, SAVE_CACHE, LOAD_CACHE, SET_ITEM,
        // DOWNLOAD, DELETE
        // Nothing to do with START, because service is already started above.
        //
        if (actionName.equals("com.elnorel.music2018.AudioCache.action.START")) {
            //
            // Save the cache
            //
        } else if (actionName.equals("com.elnorel.music2018.AudioCache.action.SAVE_CACHE")) {
            // It is only possible to save a filename that is DIFFERENT from the
            // filename currently being saved.
            String filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
            // A missing or empty filename falls back to the default cache file, so SAVE_CACHE and
            // LOAD_CACHE always have a target.
            if ((filename == null) || (filename.length() == 0)) {
                filename = "com.elnorel.music2018_cache.dat";
            }
            // Start saving the given filename
            this.startSaving(filename);
            //
            // Load the cache
            //
        } else if (actionName.equals("com.elnorel.music2018.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                filename = "com.elnorel.music2018_cache.dat";
            }
            this.startLoading(filename);
            //
            // Set the item: nothing to do
            //
        } else if (actionName.equals("com.elnorel.music2018.AudioCache.action.SET_ITEM")) {
            //
            // Download the file, checking the cache first unless overwriting
            //
        } else if (actionName.equals("com.elnorel.music2018.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.elnorel.music2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.elnorel.music2018.extra.AUTOPLAY", false);
            this.downloadFile(from, overwrite, autoplay);
            //
            // Delete the file if it exists in the cache
            //
        } else if (actionName.equals("com.elnorel.music2018.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
            this.deleteFile(from);
        }
        // If the process is killed, the system does not recreate the service until the next
        // explicit start.
        return START_NOT_STICKY; // No need to automatically restart this
        // service
    }

    /**
     * Manage binding
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Manage binding
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    /**
     * A request for the file already being saved is ignored. A different filename starts a second
     * save and replaces savingFileName, so replies from the first save no longer match.
     */
    private void startSaving(String filename) {
        // Start the saver intent BUT NEVER start a filename that is already
        // being saved.
        if ((filename != null) && (filename.length() > 0)
                && (this.cache != null)
                && (!filename.equals(this.savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cache must be an AudioCacheMap at runtime, or this cast throws.
            intent.putExtra("com.elnorel.music2018.extra.AUDIO_CACHE",
                    (AudioCacheMap) this.cache);
            intent.putExtra("com.elnorel.music2018.extra.FILENAME", filename);
            // Start saving, which should end with SAVED, CANCELLED; ERROR
            this.saving = true;
            this.savingFileName = filename;
            this.startService(intent);
        }
    }

    /**
     * Same rules as startSaving: empty, null or already-loading filenames are ignored, and nothing
     * starts without a cache.
     */
    final void startLoading(String filename) {
        // Start loading the filename, but NEVER start a filename that is
        // currently being loaded
        if ((filename != null) && (filename.length() > 0)
                && (this.cache != null)
                && (!filename.equals(this.loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elnorel.music2018.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFileName = filename;
            this.startService(intent);
            // If this filename was queued, clear the queue.
            if (filename.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * requestFile: Request the given filename by first trying to save the
     * currentFileName.
     * 
     * @param filename
     */
    public final void requestFile(String filename) {
        // Three cases. With nothing loaded, load at once. With another file current, queue the new
        // one and save the current one first. For example, with current "a.dat" and a request for
        // "b.dat", b is queued, a is saved, and the saver receiver loads b on SAVED, CANCELLED or
        // ERROR. A request for the current file only clears the queue.
        if ((filename != null) && (filename.length() > 0)) {
            if ((this.currentFileName == null)
                    || (this.currentFileName.length() == 0)) {
                // If no filename is currently loaded, just go ahead and
                // load the requested filename
                this.startLoading(filename);
            } else if (!filename.equals(this.currentFileName)) {
                // If the current filename is not the requested filename,
                // queue it and save the current one. The queued filename
                // is loaded when the save has ended.
                this.queuedFileName = filename;
                // If the current file is already being saved, this call does nothing, and the
                // queued file waits for that save's result.
                this.startSaving(this.currentFileName);
            } else {
                // Only when the filename is already the current one,
                // clear the queue.
                this.queuedFileName = "";
            }
        }
    }

    /**
     * getStatus: get the item by filename, and return its status value
     * 
     * @param fileName of item to query
     * @return CacheStatus value
     */
    @Override
    public final CacheStatus getStatus(String fileName) {
        // With no cache every file reports NONE.
        CacheStatus status = CacheStatus.NONE;
        if (this.cache != null) {
            status = this.cache.getStatus(fileName);
        }
        return status;
    }

    /**
     * cancelDownload: only CANCEL a DOWNLOADING file. A QUEUED file cannot be
     * cancelled, as it is only in a queue, not currently downloading.
     * 
     * @param filename
     */
    public final void cancelDownload(String filename) {
        // Only DOWNLOADING sends a cancel request; QUEUED and every other status are left as they
        // are.
        if ((this.cache != null)
                && (filename != null) && (filename.length() > 0)) {
            CacheStatus status = this.cache.getStatus(filename);
            if (status == CacheStatus.QUEUED) {
                // Do nothing for queued file
            } else if (status == CacheStatus.DOWNLOADING) {
                // Only downloading files can be cancelled
                Intent cancelIntent = new Intent("com.elnorel.music2018.FileDownloader.action.CANCEL");
                cancelIntent.setClass(this, FileDownloader.class);
                cancelIntent.putExtra("com.elnorel.music2018.extra.FROM_URI", filename);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Download the filename: if not overwriting and already cached, broadcast
     * that it is in the cache; otherwise queue the status, prepare tempfile,
     * and start download service.
     * 
     * @param filename
     */
    public final boolean downloadFile(String filename, boolean overwrite,
            boolean autoplay) {
        // Returns true when the file is already cached with its file on disk, or when a download
        // was started. It returns false for an empty or null name, no cache, or being offline when
        // a download is needed.
        boolean queued = false;
        if ((this.cache != null) && (filename != null)
                && (filename.length() > 0)) {
            // With overwrite set, the cache is never checked and the file is always downloaded
            // again.
            if ((!overwrite)
                    && (this.cache.isCached(filename))) { // File is already
                // in the cache, so
                // use it
                String destpath = this.cache.getFilePath(filename);
                File destfile = new File(destpath);
                // A cached entry whose file is missing falls through and is downloaded again.
                if (destfile.exists()) {
                    // Set the status to READY
                    this.cache.setStatus(filename, CacheStatus.READY);
                    // Broadcast that the file is ready for playback
                    Intent intent = new Intent();
                    intent.setAction("com.elnorel.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elnorel.music2018.extra.FROM_URI", filename);
                    intent.putExtra("com.elnorel.music2018.extra.TO_PATH", destpath);
                    intent.putExtra("com.elnorel.music2018.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    // Return exists
                    queued = true;
                }
            }
            // When offline nothing changes and false is returned.
            if ((!queued) && (NetworkUtils.isOnline())) { // Otherwise download when online
                this.cache.setStatus(filename, CacheStatus.QUEUED);
                // Create the path if it does not exist
                (new File(this.cache.getCacheDirPath())).mkdirs();
                // Download destination file as temp file
                String destpath = this.cache.getTempPath(filename);
                this.cache.setFilePath(filename, destpath);
                //
                // Start the download service.
                //
                Intent newintent = new Intent(this, FileDownloader.class);
                newintent.putExtra("com.elnorel.music2018.extra.FROM_URI", filename);
                newintent.putExtra("com.elnorel.music2018.extra.TO_PATH",
                        this.cache.getFilePath(filename));
                newintent.putExtra("com.elnorel.music2018.extra.ACCEPT_HEADER",
                        "audio/*");
                newintent.putExtra("com.elnorel.music2018.extra.AUTOPLAY", autoplay);
                // Overwrite here is always false, because the download goes
                // to a temp file.
                newintent.putExtra("com.elnorel.music2018.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for this audio download.
                ArrayList<String> unaccepted = new ArrayList<String>();
                unaccepted.add("text/html");
                newintent.putStringArrayListExtra(
                        "com.elnorel.music2018.extra.UNACCEPTABLE_MIME_TYPES",
                        unaccepted);
                this.startService(newintent);
                queued = true;
            }
        }
        return queued;
    }

    /**
     * deleteFile: delete the cached file in the background. If the file is not
     * in the cache (or there is no cache or network), return false.
     */
    public final boolean deleteFile(String filename) {
        // Returns true whenever the guard passes, including when the stored path is empty and
        // nothing is done. When a delete task is started, true comes back before the delete
        // finishes. Being offline or having an uncached file gives false.
        boolean deleted = true;
        if ((this.cache != null)
                && (filename != null)
                && (filename.length() > 0)
                && (NetworkUtils.isOnline())
                && (this.cache.isCached(filename))) {
            String filepath = this.cache.getFilePath(
                    filename);
            if ((filepath != null) && (filepath.length() > 0)) {
                File file = new File(filepath);
                // Delete the filepath if it exists
                if (file.exists()) {
                    // Delete file in background task
                    DeleteCallback callback = new DeleteCallback(this,
                            filename,
                            filepath);
                    (new FileDeleteTask(callback)).execute(new String[] { filepath });
                } else {
                    // If file does not exist, then file is already deleted
                    // Just set fileExists and status to false and ready
                    this.cache.setFileExists(filename, false);
                    this.cache.setStatus(filename, CacheStatus.READY);
                }
            }
        } else {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Broadcast that fileName finished downloading to filePath
     * @param fileName
     * @param filePath
     * @param autoplay
     */
    final void broadcastDownloaded(String fileName, String filePath,
            boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music2018.extra.FROM_URI", fileName);
        intent.putExtra("com.elnorel.music2018.extra.TO_PATH", filePath);
        intent.putExtra("com.elnorel.music2018.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast the status change of fileName
     * 
     * @param status
     */
    final void broadcastStatusChange(String fileName,
            CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name; receivers need CacheStatus.valueOf to turn it back.
        intent.putExtra("com.elnorel.music2018.extra.STATUS", status.name());
        intent.putExtra("com.elnorel.music2018.extra.FILE", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast that fileName was deleted from filepath
     * @param fileName
     * @param filepath
     */
    final void broadcastDeleted(String fileName, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music2018.extra.FROM_URI", fileName);
        intent.putExtra("com.elnorel.music2018.extra.TO_PATH", filepath);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast fileName is downloading
     * 
     * @param fileName
     * @param filePath
     */
    final void broadcastDownloading(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music2018.extra.FROM_URI", fileName);
        intent.putExtra("com.elnorel.music2018.extra.TO_PATH", filePath);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast file has been saved
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music2018.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast file has been loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music2018.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast cancelled action for file
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music2018.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast error for file
     */
    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // File errors use the FILE extra, while load errors use FILENAME; listeners must read the
        // matching key.
        intent.putExtra("com.elnorel.music2018.extra.FILE", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast general error
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is always present, so receivers reading it get a string, not null.
        intent.putExtra("com.elnorel.music2018.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast error with a message for file
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music2018.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elnorel.music2018.extra.FILE", filename);
        this.sendBroadcast(intent);
    }

    /**
     * @param listener the listener to set
     */
    @Override
    public final void setListener(CacheListener listener) {
        // Only stores the listener; the map's own listener, set in onCreate, is not changed.
        this.listener = listener;
    }

    /**
     * @param fileName
     * @param progress the progress to set
     */
    @Override
    public final void setProgress(String fileName, int progress) {
        // The delegating setters below do nothing when there is no cache.
        if (this.cache != null) {
            this.cache.setProgress(fileName, progress);
        }
    }

    /**
     * @param fileName
     * @param progress the progress to set
     * @param status the status to set
     */
    @Override
    public final void setProgressStatus(String fileName, int progress,
            CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgressStatus(fileName, progress, status);
        }
    }

    /**
     * @param fileName
     * @param status the status to set
     */
    @Override
    public final void setStatus(String fileName, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fileName, status);
        }
    }

    /**
     * @param fileName
     * @param filePath
     */
    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (this.cache != null) {
            this.cache.setFilePath(fileName, filePath);
        }
    }

    /**
     * @param fileName
     * @param fileExists
     */
    @Override
    public final void setFileExists(String fileName, boolean fileExists) {
        if (this.cache != null) {
            this.cache.setFileExists(fileName, fileExists);
        }
    }

    /**
     * @param fileName
     * @return the item
     */
    @Override
    public final CacheItem getItem(String fileName) {
        // Without a cache, getters return defaults: an empty item, false, or "".
        return ((this.cache != null) ? (this.cache.getItem(fileName))
                : CacheItem.empty());
    }

    /**
     * @param fileName filename to check
     */
    @Override
    public final boolean isCached(String fileName) {
        return ((this.cache != null) ? (this.cache.isCached(fileName))
                : false);
    }

    /**
     * @param fileName filename to check
     */
    @Override
    public final boolean containsItem(String fileName) {
        return ((this.cache != null) ? (this.cache.containsItem(fileName))
                : false);
    }

    /**
     * @param fileName
     */
    @Override
    public final String getFilePath(String fileName) {
        return ((this.cache != null) ? (this.cache.getFilePath(fileName))
                : "");
    }

    /**
     * @param fileName file name to test
     * @return the local name, or "" without a cache
     */
    @Override
    public final String getLocalName(String fileName) {
        return ((this.cache != null) ? (this.cache.getLocalName(fileName))
                : "");
    }

    /**
     * @param filename
     */
    @Override
    public final String getTempPath(String filename) {
        return ((this.cache != null) ? (this.cache.getTempPath(filename))
                : "");
    }

    @Override
    public final String getCacheDirPath() {
        return ((this.cache != null) ? (this.cache.getCacheDirPath())
                : "");
    }

}
