/*
 * Turns a millisecond count into minutes and two-digit seconds, dropping leftover milliseconds.
 */
package com.syvovia.jeonsomi;

import java.util.Locale;

/**
 * Formats playback times for the controls.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * 65000 ms gives "1:05"; minutes are not wrapped into hours.
	 */
	public static String format(long millis) {
		// 3725000 ms is 3725 s, shown as "62:05".
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
