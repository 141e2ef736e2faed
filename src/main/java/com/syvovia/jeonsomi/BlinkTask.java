/*
 * Repeats a caller's action on the main thread every 500 ms until stopped; the tick re-posts
 * itself, so a single pending callback keeps the cycle going.
 */
package com.syvovia.jeonsomi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the main thread between start and stop.
 */
public class BlinkTask {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, 500L);
		}
	};

	public BlinkTask(Runnable action) {
		this.action = action;
	}

	/**
	 * Runs the action now and then every 500 ms; a second start restarts the cycle.
	 */
	public void start() {
		// Removing first leaves only one tick queued, so repeated start calls never speed up the
		// rate.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		// Only the pending tick is removed; an action already running finishes.
		handler.removeCallbacks(tick);
	}
}
