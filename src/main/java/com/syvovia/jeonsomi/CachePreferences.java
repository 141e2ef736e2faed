/*
 * Static access to the cache settings, backed by the default SharedPreferences of a context
 * captured once by init(). init must run before any getter or AudioCacheMap.directory(), because
 * context is null until then.
 */
package com.syvovia.jeonsomi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The download cache's settings in the app's default shared preferences (both on unless set),
 * and the app context that they and AudioCacheMap's directory are read with: AudioCacheService
 * calls init() in onCreate.
 */
public final class CachePreferences {
	/** Keep downloaded files (and their cache marks). */
	public static final String KEEP_CACHED = "keep_cached";
	/** Download items left queued when the list is synchronised with the cache. */
	public static final String AUTO_DOWNLOAD = "auto_download";

	static Context context;

	private CachePreferences() {
	}

	public static void init(Context context) {
		// The application context is kept instead of the caller's, so the static field never holds
		// a service or activity.
		CachePreferences.context = context.getApplicationContext();
	}

	public static boolean isKeepCached() {
		// Read anew on each call, so a changed setting takes effect at once.
		return preferences().getBoolean(KEEP_CACHED, true);
	}

	public static boolean isAutoDownload() {
		return preferences().getBoolean(AUTO_DOWNLOAD, true);
	}

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
