/*
 * Runs one request at a time on IntentService's worker thread. onHandleIntent reads the track,
 * folder and sound type from the intent, and openTrack picks the source. The bytes are copied to a
 * public sound folder, the copy is registered with MediaStore and made the default for the type.
 * The outcome is reported only by a local broadcast whose action starts as ERROR and becomes
 * RINGTONE_SET once MediaStore returns a row.
 */
package com.syvovia.jeonsomi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track (AUDIO_ITEM, with its assets AUDIO_FOLDER) the default sound of
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM): copies it into
 * the matching public folder of external storage, adds it to MediaStore, sets it as the default
 * and broadcasts RINGTONE_SET, or ERROR when that failed, locally.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.syvovia.jeonsomi.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type the track becomes the ringtone; any type other than ringtone or
		// notification uses the alarms folder below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = PREFIX + "ERROR";

		try {
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE ?
					Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION ?
					Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
			dir.mkdirs();
			// The copy is named after the url's last path segment, so the same track always lands
			// on, and overwrites, the same file.
			File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

			try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A row left by an earlier copy of the same file is replaced.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			// A null uri means the insert failed, so the default stays unchanged and ERROR is
			// sent.
			Uri uri = getContentResolver().insert(table, values);

			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = PREFIX + "RINGTONE_SET";
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Sent after success and after an IOException alike.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/** Opens an asset in assets/<folder>/, else the cached copy of the url, else the url itself. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAssetFile()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

		// The cache is checked before the network, so a downloaded track is not fetched again.
		if (cache != null && cache.isStored(item.url)) {
			return new FileInputStream(cache.pathOf(item.url));
		}
		return new URL(item.url).openStream();
	}
}
