/*
 * Counts up from 1 under a lock, so callers on any thread each get a different id.
 */
package com.syvovia.jeonsomi;

/**
 * Hands out request codes so that each PendingIntent made with one is a distinct PendingIntent.
 */
public final class PendingIntentIds {
	private static int lastId;

	private PendingIntentIds() {
	}

	public static synchronized int nextId() {
		return ++lastId;
	}
}
