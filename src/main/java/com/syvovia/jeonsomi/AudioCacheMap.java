/*
 * Holds the per-url download state of the audio cache and turns urls into file paths in the
 * cache's "audio" directory. The services load a map with read(), change entries through the
 * setters and persist it with write(); the setters create a missing entry on first write through
 * edit(). Queries for an unknown key get the shared empty item instead of creating an entry.
 * setStatus reports only real changes to the status listener.
 */
package com.syvovia.jeonsomi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by url. A url's file lies in the app's cache directory under a name
 * made from the url (every character but letters, digits, '.', '-' and '_' becomes '_', so a
 * name made this way names itself). The map is written to and read from a cache map file with
 * Java serialization.
 */
public class AudioCacheMap {
	/** Told whether a cached file was deleted. */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * A ConcurrentHashMap because the IntentServices change maps on their worker threads while
	 * AudioService reads them on the main thread.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public DeleteListener deleteListener;
	public CacheServiceBinding.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Reads a map written by write(). */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(InputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);

		try {
			// Only the items are in the stream, so a map that was read starts with no delete or
			// status listener.
			map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
		}
		catch (ClassNotFoundException e) {
			// A missing class is raised as IOException, so callers handle a single error type.
			throw new IOException(e);
		}
		return map;
	}

	void write(OutputStream out) throws IOException {
		ObjectOutputStream stream = new ObjectOutputStream(out);
		stream.writeObject(items);
		// flush pushes the buffered object data into out; closing out is left to the caller.
		stream.flush();
	}

	public boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The key's item, or CacheItem.empty() when the map has none. */
	public CacheItem itemOf(String key) {
		CacheItem item = items.get(key);
		// Callers get the one shared instance, so writing to its fields would change what every
		// unknown key reports.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status statusOf(String key) {
		return itemOf(key).status;
	}

	/** Whether the key's downloaded file is kept (its item is flagged). */
	public boolean isStored(String key) {
		return itemOf(key).flagged;
	}

	public String directory() {
		return new File(CachePreferences.context.getCacheDir(), "audio").getPath();
	}

	/** The path in directory() named from the key. */
	public String newPathFor(String key) {
		return new File(directory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	/** The path of the key's file; a key the map does not hold (a url or a filePath) gets newPathFor(key). */
	public String pathOf(String key) {
		CacheItem item = items.get(key);
		// filePath holds only a name, so it is resolved against directory(); an entry with an
		// empty name falls back to the derived path.
		return item != null && item.filePath.length() > 0 ? new File(directory(), item.filePath).getPath() : newPathFor(key);
	}

	public void setPath(String key, String path) {
		// Only the last path component is kept, so the file must lie in directory() for pathOf to
		// find it again.
		edit(key).filePath = new File(path).getName();
	}

	public void setFlag(String key, boolean flagged) {
		edit(key).flagged = flagged;
	}

	public void setProgress(String key, int progress) {
		edit(key).progress = progress;
	}

	/** Sets the key's status and tells statusListener when it changed. */
	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = edit(key);

		// Comparing first means a repeated status sends nothing; a new entry starts at NONE, so
		// setting NONE on it is silent.
		if (item.status != status) {
			item.status = status;

			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	/** Takes in every item of other; other's item wins where both hold a key. */
	public void mergeFrom(AudioCacheMap other) {
		// The CacheItem objects themselves are shared, so later edits through either map show in
		// both.
		items.putAll(other.items);
	}

	private CacheItem edit(String key) {
		// computeIfAbsent adds the new item atomically, so two threads editing one key get the
		// same item.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
}
