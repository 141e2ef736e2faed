/*
 * Carries the immutable result of a track info lookup: the background loaders build one from a
 * stream's or file's metadata, or hand back the single shared empty instance when nothing could be
 * read.
 */
package com.syvovia.jeonsomi;

/**
 * The outcome of a track info lookup: a live stream's SHOUTcast status (streamStatus non-zero
 * means online) and a description (the stream's song title, or a file's metadata).
 */
final class LoadResult {
	/**
	 * All counts are zero and the description is empty, so read as a stream status it shows
	 * offline.
	 */
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String description;

	LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	/** The one shared "nothing found" result; callers compare with ==. */
	static LoadResult empty() {
		return EMPTY;
	}

	String getDescription() {
		return description;
	}
}
