/*
 * A single-method callback that hands a TrackInfo to its receiver.
 */
package com.syvovia.jeonsomi;

/**
 * Receives a track's info (null when there is none).
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
