/*
 * A single static rule kept in one place for the download and delete paths; it reads the
 * preference anew on each call.
 */
package com.syvovia.jeonsomi;

/**
 * Whether the cache may download (and delete) files: only while it keeps downloaded files
 * (CachePreferences.isKeepCached).
 */
public final class DownloadPolicy {
	private DownloadPolicy() {
	}

	public static boolean isDownloadAllowed() {
		return CachePreferences.isKeepCached();
	}
}
