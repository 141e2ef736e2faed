/*
 * Reads a remote file's metadata in the background with a MediaMetadataRetriever aimed at its url.
 * It hands the resulting LoadResult, or the empty one on failure, to the listener.
 */
package com.syvovia.jeonsomi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a file given by its url in the background.
 */
final class RemoteTrackInfoLoader extends TrackInfoTask<String> {
	private final TaskListener listener;

	RemoteTrackInfoLoader(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... urls) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// Only the first url is read; the empty map sends no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (IOException | RuntimeException e) {
			// Unreachable or not a media file
			return LoadResult.empty();
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		listener.onTaskComplete(result);
	}
}
