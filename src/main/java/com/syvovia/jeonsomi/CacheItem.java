/*
 * Serializable record that AudioCacheMap stores per url and writes with Java serialization; its
 * fields are public and changed in place through AudioCacheMap's setters.
 */
package com.syvovia.jeonsomi;

import java.io.Serializable;

/**
 * One url's entry in the download cache: its status, whether its downloaded file is kept
 * (flagged), that file's name in the cache directory (filePath, resolved by AudioCacheMap.pathOf)
 * and a progress value.
 */
public class CacheItem implements Serializable {
	/**
	 * Fixed, so the class version in stored cache files matches as long as this stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/** Download and playback states of a cached url. */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * AudioCacheMap never stores this instance; edit() always creates a new item for a missing
	 * key.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public Status status = Status.NONE;
	public boolean flagged;
	public String filePath = "";
	public int progress;

	/** The shared item that stands for a url the cache does not hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
