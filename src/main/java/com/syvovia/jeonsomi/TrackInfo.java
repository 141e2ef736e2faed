/*
 * Mutable holder of three package-visible strings, with no constructor or checks.
 */
package com.syvovia.jeonsomi;

/**
 * A track's artist, album and year, as handed to a TrackInfoCallback.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
