package com.syvovia.jeonsomi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not served here): loading and resuming show nothing.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load an ad into layout. */
	public static void load(Activity activity, LinearLayout layout) {
	}

	/** Would resume the ad after the screen comes back. */
	public static void resume() {
	}
}
