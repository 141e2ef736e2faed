/*
 * Reads an asset's metadata off the caller's thread. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and turns what it finds into a LoadResult
 * through readMetadata. onPostExecute then passes that result to the listener given at
 * construction.
 */
package com.syvovia.jeonsomi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset file (given as its AssetFileDescriptor) in the background.
 */
final class LocalTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
	private final TaskListener listener;

	LocalTrackInfoLoader(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(AssetFileDescriptor... files) {
		// The try closes both the descriptor and the retriever, so the caller hands ownership of
		// the descriptor to this task.
		try (AssetFileDescriptor file = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readMetadata(retriever);
		}
		catch (IOException | RuntimeException e) {
			// Not a readable media file
			return LoadResult.empty();
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		listener.onTaskComplete(result);
	}
}
