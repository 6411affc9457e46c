/*
 * Turns FileDownloader results into changes on AudioCacheService's map and into the service's own
 * broadcasts. Each branch keys on FROM_URI and acts only for a non-empty URI that already has an
 * entry, so this receiver never creates entries. It updates the map first and broadcasts after.
 */
package com.elnorel.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles FileDownloader broadcasts for URIs present in the cache map and forwards them as
 * AudioCache broadcasts. Events for unknown URIs are dropped. It reads service.cache directly,
 * without the null-checking wrappers.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * Handle downloader broadcasts and update the cache
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String fileName;
		String destination;
		// Broadcast that a given url has started downloading, changing
		// status to DOWNLOADING
		if ("com.elnorel.music2018.FileDownloader.broadcast.DOWNLOADING"
				.equals(action)) {
			// FROM_URI is the remote URI, the same string the map is keyed by.
			fileName = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
			if ((fileName != null) && (fileName.length() > 0)
					&& (this.service.cache.containsItem(fileName))) {
				destination = intent.getStringExtra("com.elnorel.music2018.extra.TO_PATH");
				// The map notifies its listener only on a real change, but broadcastDownloading is
				// sent even when the entry was already DOWNLOADING.
				this.service.cache.setStatus(fileName, CacheStatus.DOWNLOADING);
				this.service.broadcastDownloading(fileName, destination);
			}
		}
		// Broadcast that a given url has downloaded to a given file and
		// update the cache map
		if ("com.elnorel.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			fileName = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
			if ((fileName != null) && (fileName.length() > 0)
					&& (this.service.cache.containsItem(fileName))) {
				// For downloads started by downloadFile, this is the temp path the file was
				// written to.
				destination = intent.getStringExtra("com.elnorel.music2018.extra.TO_PATH");
				// Set the fileExists to true
				this.service.cache.setFileExists(fileName, true);
				// Set the status to DOWNLOADED
				this.service.cache.setStatus(fileName, CacheStatus.DOWNLOADED);
				// fileExists was set before the status change, so a listener told of DOWNLOADED
				// already finds the file present. autoplay is false when the extra is missing.
				boolean autoplay = intent.getBooleanExtra(
						"com.elnorel.music2018.extra.AUTOPLAY", false);
				this.service.broadcastDownloaded(fileName, destination,
						autoplay);
			}
		} else if ("com.elnorel.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
			fileName = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
			if ((fileName != null) && (fileName.length() > 0)
					&& (this.service.cache.containsItem(fileName))) {
				// A cancelled download only updates the status; the service sends no broadcast for
				// it.
				this.service.cache.setStatus(fileName,
						CacheStatus.CANCELLED);
			}
		} else if ("com.elnorel.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
			fileName = intent.getStringExtra("com.elnorel.music2018.extra.FROM_URI");
			if ((fileName != null) && (fileName.length() > 0)
					&& (this.service.cache.containsItem(fileName))) {
				// ERROR is stored before either broadcast, so anyone reacting to the message finds
				// the status already updated.
				this.service.cache.setStatus(fileName,
						CacheStatus.ERROR);
				String msg = intent
						.getStringExtra("com.elnorel.music2018.extra.ERROR_MESSAGE");
				// A message, when present, goes out with the file through broadcastErrorMessage;
				// otherwise the general error is sent.
				if ((msg != null) && (msg.length() > 0)) {
					this.service.broadcastErrorMessage(fileName, msg);
				} else {
					this.service.broadcastError();
				}
			}
		}
	}

	/**
	 * The service whose map and broadcast methods this receiver uses.
	 */
	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
}
