/*
 * Contract of the download cache service as bound screens use it: choosing and merging cache
 * files, starting and cancelling downloads, deleting cached files, and reading or setting per-url
 * entries keyed by the url. StatusListener is how AudioCacheMap.setStatus reports changes back.
 */
package com.syvovia.jeonsomi;

import android.app.PendingIntent;

/**
 * What the activities call on the bound download cache service (AudioCacheService implements it).
 */
public interface CacheServiceBinding {
	/** Told when a cached url's status changes. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setCurrentFile(String filename);

	void loadAndMerge(String filename);

	boolean startDownload(String fromUri, boolean ignoreCache, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCache(String fromUri);

	CacheItem getItem(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	void setDownloadProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemFlag(String key, boolean flagged);
}
