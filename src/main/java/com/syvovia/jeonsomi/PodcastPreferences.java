/*
 * Reads the player type from the default shared preferences, falling back to STREAM when nothing
 * is stored.
 */
package com.syvovia.jeonsomi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	/** Preference key holding a PlayerType name. */
	public static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * STREAM unless the preference names another type.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
