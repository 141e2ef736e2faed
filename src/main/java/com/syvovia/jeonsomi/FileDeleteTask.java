/*
 * Runs one File.delete on AsyncTask's background executor and passes the result to a listener on
 * the main thread; only the first path given is used.
 */
package com.syvovia.jeonsomi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with off the main thread, then tells its listener
 * on the main thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/** Receives the result on the main thread. */
	public interface Listener {
		void onDeleted(boolean deleted);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// delete gives false for a missing file, a non-empty directory or a file it may not
		// remove.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// The listener runs on the main thread, so it can update views directly.
		listener.onDeleted(deleted);
	}
}
