/*
 * Lists the steps and outcomes of loading, expanding and saving a playlist; renaming a constant
 * breaks states already stored by name.
 */
package com.syvovia.jeonsomi;

/**
 * The states of a playlist manager service. The managers store a state by its name in shared
 * preferences and send it in their broadcasts, and read it back with valueOf.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
