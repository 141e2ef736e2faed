/*
 * Persists a cache map that AudioCacheService holds in memory to the app's private file of the
 * same name, off the main thread, and reports the outcome locally. It never reads the file, so
 * with no map in memory nothing is written and the existing file stays as it was.
 */
package com.syvovia.jeonsomi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService.getCache holds under FILENAME to the app's file of
 * that name and broadcasts SAVED, CANCELLED (no map under that name) or ERROR locally with the
 * request's extras. Started as a foreground service, it shows a small notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.syvovia.jeonsomi.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 5413;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// AudioCacheService created the channel.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
		// Foreground starts before the request is queued; the base class then hands the intent to
		// onHandleIntent on its worker thread and stops the service when the queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";

		if (cache == null) {
			result = "CANCELLED";
		}
		else {
			// MODE_PRIVATE truncates the file and rewrites the whole map.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.write(out);
			}
			catch (IOException e) {
				result = "ERROR";
			}
		}
		// The request's extras go with the result, so a receiver can tell which file it concerns.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
