/*
 * Applies save results to AudioCacheService. For a reply matching the save in progress, it
 * rebroadcasts the outcome, clears the saving state and then starts any queued load.
 */
package com.elnorel.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Every outcome, whether SAVED, CANCELLED or ERROR, releases the
 * queued load, so a failed save does not block requestFile. Replies for any file other than
 * service.savingFileName are ignored.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String filename;
		// Broadcast that a save has completed, so load the next file in
		// queue
		if ("com.elnorel.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
			// Matching on savingFileName drops replies for a save that is no longer current,
			// including repeats that arrive after the fields were cleared.
			if ((filename != null)
					&& (filename.equals(this.service.savingFileName))) {
				// The SAVED broadcast goes out while saving is still set. The flags are cleared
				// before startLoading, so the load begins with no save marked in progress.
				this.service.broadcastSaved(filename);
				// savingFileName is cleared so the same file can be saved again later.
				this.service.saving = false;
				this.service.savingFileName = "";
				// Now load the queued file, if there is one
				if ((this.service.queuedFileName != null)
						&& (this.service.queuedFileName.length() > 0)) {
					// startLoading clears the queue itself when it starts; the clear below also
					// covers a queued name it refused because that file was already loading.
					this.service.startLoading(this.service.queuedFileName);
					this.service.queuedFileName = "";
				}
			}
			// Broadcast cancelled save and load the next file in queue
		} else if ("com.elnorel.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
			if ((filename != null)
					&& (filename.equals(this.service.savingFileName))) {
				// CANCELLED takes the same steps as SAVED, with its own broadcast.
				this.service.broadcastCancelled(filename);
				this.service.saving = false;
				this.service.savingFileName = "";
				// Now load the queued file, if there is one
				if ((this.service.queuedFileName != null)
						&& (this.service.queuedFileName.length() > 0)) {
					this.service.startLoading(this.service.queuedFileName);
					this.service.queuedFileName = "";
				}
			}
			// Broadcast error while saving, but load the next file in queue
		} else if ("com.elnorel.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			filename = intent.getStringExtra("com.elnorel.music2018.extra.FILENAME");
			if ((filename != null)
					&& (filename.equals(this.service.savingFileName))) {
				// The failure is reported without a file name, yet the queued load still starts
				// below.
				this.service.broadcastError();
				this.service.saving = false;
				this.service.savingFileName = "";
				// Now load the queued file, if there is one
				if ((this.service.queuedFileName != null)
						&& (this.service.queuedFileName.length() > 0)) {
					this.service.startLoading(this.service.queuedFileName);
					this.service.queuedFileName = "";
				}
			}
		}
	}

	/**
	 * The service whose save and queue fields this receiver updates.
	 */
	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
}
