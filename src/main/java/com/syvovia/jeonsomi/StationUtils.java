/*
 * Looks up the app's label, either through its string resource id or straight from the package
 * manager.
 */
package com.syvovia.jeonsomi;

import android.content.Context;

/**
 * Names the station, that is the app, in texts such as "listening to".
 */
public final class StationUtils {
	private StationUtils() {
	}

	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	public static int getDefaultStationId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string stationId names, or the app's label for 0.
	 */
	public static String getStationName(Context context, int stationId) {
		if (stationId != 0) {
			return context.getString(stationId);
		}

		// loadLabel also covers a label given as plain text rather than as a resource.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
