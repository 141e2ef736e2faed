/*
 * Records a finished download in a persisted cache map. On SET_DOWNLOADED it takes the map for the
 * named file, sets the url's file name, keep flag and DOWNLOADED status, and writes the whole map
 * back. A map held in memory is edited in place, so the player and the cache service see the
 * change at once, and setStatus notifies that map's status listener.
 */
package com.syvovia.jeonsomi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded (flagged, its file at PATH) in the cache map file
 * AUDIO_CACHE_FILENAME (the map AudioCacheService holds under that name, else the file's, else a
 * new one), writes that file and broadcasts SAVED or ERROR locally with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service, it shows a small
 * notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.syvovia.jeonsomi.AudioCacheUpdater.broadcast.";
	private static final int NOTIFICATION_ID = 5414;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// AudioCacheService created the channel.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.syvovia.jeonsomi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.syvovia.jeonsomi.extra.KEY");
		String result = "SAVED";

		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);

			if (cache == null) {
				try (InputStream in = openFileInput(filename)) {
					cache = AudioCacheMap.read(in);
				}
				catch (FileNotFoundException e) {
					// With no file yet, the map starts empty and the write below creates the file.
					cache = new AudioCacheMap(null);
				}
			}
			// Path and flag are set before the status, so a listener called from setStatus already
			// finds both in place.
			cache.setPath(key, intent.getStringExtra("com.syvovia.jeonsomi.extra.PATH"));
			cache.setFlag(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);

			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.write(out);
			}
		}
		catch (IOException e) {
			// A failed read or write gives ERROR, but a map held in memory has already been
			// changed by then.
			result = "ERROR";
		}
		// The original extras go with the result, so a receiver knows which KEY and PATH this
		// result is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
