/*
 * Shared base for lookups whose result is a LoadResult, with a helper that builds one from a
 * MediaMetadataRetriever.
 */
package com.syvovia.jeonsomi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background track info lookups. A cancelled task delivers nothing (AsyncTask then
 * skips onPostExecute).
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, LoadResult> {
	/** Receives the result of a finished lookup on the main thread. */
	interface TaskListener {
		void onTaskComplete(LoadResult result);
	}

	/**
	 * Reads title, artist, album and year of the retriever's data source into the result's
	 * description, one per line; with none of them the result is LoadResult.empty().
	 */
	static LoadResult readMetadata(MediaMetadataRetriever retriever) {
		StringBuilder description = new StringBuilder();
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };

		for (int key : keys) {
			String value = retriever.extractMetadata(key);

			if (value != null && value.length() > 0) {
				// A newline goes before every value but the first: title "Chime" and album "Tones"
				// with no artist or year give "Chime\nTones".
				description.append(description.length() > 0 ? "\n" : "").append(value);
			}
		}
		// The six numeric fields are always 0 on this path; only the description carries data.
		return description.length() > 0 ? new LoadResult(0, 0, 0, 0, 0, 0, description.toString()) : LoadResult.empty();
	}
}
