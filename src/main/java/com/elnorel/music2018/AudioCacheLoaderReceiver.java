/*
 * Applies load results to AudioCacheService's fields. For a reply matching the load in progress,
 * it swaps in the loaded map or reports the failure, rebroadcasts the outcome and only then marks
 * the service idle. Replies for any other name change nothing.
 */
package com.elnorel.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. A reply acts only when its filename equals
 * service.loadingFileName, so replies from a superseded or already finished load are ignored.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String filename;
		// When a filename has been loaded, check that it was the file being
		// loaded, then set state of loading to false, broadcast
		if ("com.elnorel.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
			if ((filename != null)
					&& (filename.equals(this.service.loadingFileName))) {
				this.service.currentFileName = filename;
				// The loaded map replaces the service's cache entirely, so the listener must be
				// attached again to the new object.
				this.service.cache = intent.
						getParcelableExtra("com.elnorel.music2018.extra.AUDIO_CACHE");
				// A queued request for the file that has just loaded is dropped, since that file
				// is now current.
				if (filename.equals(this.service.queuedFileName)) {
					this.service.queuedFileName = "";
				}
				this.service.cache.setListener(new LoaderCacheListener(this));
				this.service.broadcastLoaded(filename);
				// Loading state is cleared last, after the LOADED broadcast has gone out.
				this.service.loading = false;
				this.service.loadingFileName = "";
			}
		} else if ("com.elnorel.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
			if ((filename != null)
					&& (filename.equals(this.service.loadingFileName))) {
				this.service.broadcastCancelled(filename);
				this.service.loading = false;
				this.service.loadingFileName = "";
			}
		} else if ("com.elnorel.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
			if ((filename != null)
					&& (filename.equals(this.service.loadingFileName))) {
				// The general error carries no filename.
				this.service.broadcastError();
				// A failed load leaves cache and currentFileName as they were; only the loading
				// state is reset.
				this.service.loading = false;
				this.service.loadingFileName = "";
			}
		}
	}

	/**
	 * The service whose load and queue fields this receiver reads and rewrites.
	 */
	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
}
