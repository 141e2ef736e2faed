/*
 * Names the ways playback can run; PodcastPreferences stores one by its name.
 */
package com.syvovia.jeonsomi;

/**
 * How the player service plays a track.
 */
public enum PlayerType {
	STREAM
}
