/*
 * Loads a serialized cache map from the app's private files on the IntentService worker thread and
 * reports the outcome to local receivers. The map is registered with AudioCacheService under the
 * same file name before the broadcast goes out, so a receiver can fetch it at once. The action is
 * BROADCAST plus the result word, for example
 * "com.syvovia.jeonsomi.AudioCacheLoader.broadcast.LOADED".
 */
package com.syvovia.jeonsomi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file named by FILENAME from the app's files, registers the map under that
 * name with AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR locally with
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.syvovia.jeonsomi.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.syvovia.jeonsomi.extra.FILENAME");
		String result = "LOADED";

		// try-with-resources closes the file even when reading the map fails.
		try (InputStream in = openFileInput(filename)) {
			AudioCacheService.putCache(filename, AudioCacheMap.read(in));
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
