/*
 * Keeps a screen's tracks with a current index and the shuffle and repeat modes that decide which
 * track comes next. advance and previous walk play order through position() and moveTo. In SHUFFLE
 * these map between play order and row index through order, which is rebuilt whenever its size no
 * longer matches the items. The nested Job subclasses share a volatile flag that another thread
 * can set to CANCELLED. PlaylistExpander builds a fresh playlist from resource arrays and RSS
 * feeds, and PlaylistLoader writes and reads one as JSON with a save time.
 */
package com.syvovia.jeonsomi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of audio tracks with a current track and shuffle and repeat modes. PlaylistExpander builds
 * one from a screen's resource arrays (a feed entry becomes the episodes that its feed lists), and
 * PlaylistLoader saves it to and loads it from a JSON file in the app's files.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: MANUAL always moves, TRACK_END follows the repeat mode. */
	public enum AdvanceType { MANUAL, TRACK_END }

	/** When a screen expands its playlist: AUTOMATIC, when its saved file is missing or stale. */
	public enum ExpandPolicy { AUTOMATIC }

	/** The owning activity's class name. */
	public final String id;
	/** The key "folder/playlist_..." of the playlist. */
	public final String name;
	/** The folder under assets/ that holds this playlist's asset files: name up to its "/". */
	public final String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public boolean autoPlay;
	/**
	 * The index build() makes current; the loader stores and restores it as is.
	 */
	public int startIndex;
	/** The player's state when the playlist was last handed to the player service. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * Rows are never reordered, so an index stays tied to its track. The constructor keeps the
	 * given list itself rather than a copy.
	 */
	private final List<AudioItem> items;
	/** The item indexes in play order while shuffling, the current track first; made by shuffle(). */
	private List<Integer> order;
	private int currentIndex;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		// For "music/playlist_a" this gives "music"; a null name or one without a slash gives "".
		this.folder = (name != null && name.indexOf('/') >= 0) ? name.substring(0, name.indexOf('/')) : "";
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when a track type in the arrays (with a file) is a feed, which must be expanded. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Stops at the shorter array, so a type without a matching file entry is never checked.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// A feed with an empty file does not count, matching expand(), which skips such
			// tracks.
			if (AudioItem.TrackType.FEED.resourceName.equals(types[i]) && !files[i].isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current track's index, -1 when the playlist is empty. */
	public int currentIndex() {
		return currentIndex;
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	/** Makes index the current track; an invalid index is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Moves to the next track in play order and returns whether there is one to play. MANUAL always
	 * moves, wrapping round. At a track's end, ONE_TRACK stays on the track, ALL_TRACKS wraps round
	 * and OFF stops (false) after the last track.
	 */
	public boolean advance(AdvanceType type) {
		int count = items.size();
		// ONE_TRACK replays at a track's end without moving. currentIndex -1 means an empty list,
		// which falls through to return false.
		if (type == AdvanceType.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// In SHUFFLE this is a position in order, not a row index. For an empty list position() is
		// -1, so this is 0.
		int position = position() + 1;
		// count is checked first so the modulo below never divides by zero. Example: with 3
		// tracks, SEQUENTIAL, current 2, position is 3. TRACK_END with OFF returns false and
		// leaves the current track alone, while MANUAL or ALL_TRACKS moves to 3 % 3 = 0.
		if (count == 0 || (position >= count && type == AdvanceType.TRACK_END && repeatMode == RepeatMode.OFF)) {
			return false;
		}
		moveTo(position % count);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous() {
		int count = items.size();
		if (count > 0) {
			int position = position();
			// Example with 4 tracks: position 2 moves to 1, while position 0 (or -1) wraps to
			// count - 1 = 3.
			moveTo((position <= 0 ? count : position) - 1);
		}
	}

	/** Makes a new random play order that starts with the current track; the rows keep their order. */
	public void shuffle() {
		// Each row index appears exactly once, so order is a permutation of 0..size-1 and moveTo
		// can map any position back to a row.
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (currentIndex != -1) {
			// The cast makes remove drop that value, not the element at that position. Example:
			// rows 0-3 with current 2, shuffled to [3,2,0,1], become [2,3,0,1].
			order.remove((Integer) currentIndex);
			order.add(0, currentIndex);
		}
	}

	/** The current track's position in play order. */
	private int position() {
		// Outside SHUFFLE play order is row order, so the position is the row index itself.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		// Built lazily on first use and rebuilt when the item count differs, which also puts the
		// current track first again.
		if (order == null || order.size() != items.size()) {
			shuffle();
		}
		// Gives -1 only when the current index is not in order, as for an empty list.
		return order.indexOf(currentIndex);
	}

	private void moveTo(int position) {
		// In SHUFFLE this reads order, which only position() keeps in step with the items, so
		// callers call position() first, as advance and previous do.
		currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
	}

	/** The id of the item at index in the cache: its url (null for an invalid index). */
	public String indexToId(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/** The index of the first item that is the same track as item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this url, or -1. */
	public int indexOfId(String url) {
		for (int i = 0; i < items.size(); i++) {
			// Calls equals on each item's url, so every item needs a non-null url; a null argument
			// matches nothing.
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** True when other is this screen's playlist (same id and name), in whatever version. */
	public boolean isSamePlaylist(Playlist other) {
		// Objects.equals lets a null id or name match another null. A reloaded or re-expanded copy
		// counts as the same playlist though it is a different object.
		return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}

	/** True when other is this very object. */
	public boolean isSameAs(Playlist other) {
		return this == other;
	}

	/** True when other is this very object, so no state needs carrying over to it. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Called before isEqualTo; comparisons need no preparation. */
	public static void beginComparison() {
	}

	/** The base of the loader and expander: their state, which another thread may set to CANCELLED. */
	abstract static class Job {
		public enum LoaderFlag { WAITING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a cancel from one thread is seen by the loop checks on the worker thread.
		 */
		public volatile LoaderFlag flag = LoaderFlag.WAITING;

		/** Sets the state unless the job was cancelled, even before it started. */
		void finish(LoaderFlag state) {
			// CANCELLED is final here: RUNNING, DONE and FAILED never replace it.
			if (flag != LoaderFlag.CANCELLED) {
				flag = state;
			}
		}

		public boolean isPending() {
			return flag == LoaderFlag.WAITING;
		}

		public boolean isRunning() {
			return flag == LoaderFlag.RUNNING;
		}

		public boolean isCancelled() {
			return flag == LoaderFlag.CANCELLED;
		}

		public boolean isFailed() {
			return flag == LoaderFlag.FAILED;
		}
	}

	/** Saves a playlist to, and loads one from, a JSON file in the app's files, with its save time. */
	public static class PlaylistLoader extends Job {
		/** When the playlist was saved, in ms since the epoch. */
		public long timestamp;
		/**
		 * Set by load, or given to the constructor for save, which needs it non-null.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, a broken one IOException. */
		public void load(Context context, String filename) throws IOException {
			// Going through finish means a job cancelled beforehand stays CANCELLED yet still
			// reads the file.
			finish(LoaderFlag.RUNNING);
			try (InputStream in = context.openFileInput(filename)) {
				// Read as UTF-8, the same encoding save writes.
				JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				// Cancelling stops the loop between items; the playlist is still built from the
				// items read so far, and the flag stays CANCELLED.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject o = array.getJSONObject(i);
					// url and type are required, since getString throws JSONException; the text
					// fields default to empty. An unknown type name makes valueOf throw
					// IllegalArgumentException.
					AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), o.getString("url"),
							AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					items.add(item);
				}
				Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), items);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.autoPlay = json.optBoolean("autoPlay");
				loaded.startIndex = json.optInt("startIndex");
				// A missing or out-of-range saved index leaves the constructor's 0, or -1 for an
				// empty list.
				loaded.setCurrentIndex(json.optInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				finish(LoaderFlag.DONE);
			} catch (IOException | JSONException | IllegalArgumentException e) {
				finish(LoaderFlag.FAILED);
				// An IOException, including FileNotFoundException, is rethrown unchanged; JSON and
				// enum-name errors are wrapped in one, after the flag becomes FAILED.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** Writes the playlist with the time now as its save time. */
		public void save(Context context, String filename) throws IOException {
			// Assigned directly, not through finish, so a job cancelled earlier still writes the
			// file.
			flag = LoaderFlag.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("description", item.description)
							.put("url", item.url).put("type", item.type.name()));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("autoPlay", playlist.autoPlay).put("startIndex", playlist.startIndex)
						.put("currentIndex", playlist.currentIndex).put("timestamp", timestamp).put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finish(LoaderFlag.DONE);
			} catch (IOException | JSONException e) {
				finish(LoaderFlag.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** The loaded (or given) playlist. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four resource arrays (file, title, description, type per track).
	 * Expanding replaces a feed entry by the episodes that its feed lists, fetched over HTTP, so it
	 * runs off the main thread; cancel() stops it between tracks and episodes.
	 */
	public static class PlaylistExpander extends Job {
		public String id;
		/** The new playlist's name. */
		public String playlistName;
		public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public boolean autoPlay;
		public int startIndex;
		/**
		 * Collects tracks across expand calls.
		 */
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String playlistName) {
			this.id = id;
			this.playlistName = playlistName;
		}

		/** Expands the tracks of the four arrays. */
		public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds the tracks, a track without a file left out; a feed that fails makes build() return null. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			finish(LoaderFlag.RUNNING);
			try {
				// Checked before each track, so a cancel() from another thread takes effect before
				// the next one.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// Tracks without a file are left out, so the playlist's row indexes can differ
					// from the array indexes.
					if (files[i].isEmpty()) {
						continue;
					}
					// at() yields "" past an array's end, so shorter title, description or type
					// arrays never throw.
					AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i), files[i]);
					if (type == AudioItem.TrackType.FEED) {
						addEpisodes(files[i]);
					}
					else {
						items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
					}
				}
				finish(LoaderFlag.DONE);
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				finish(LoaderFlag.FAILED);
			}
			return this;
		}

		private static String at(String[] array, int index) {
			return index < array.length ? array[index] : "";
		}

		/** Adds an item per RSS item with an enclosure: its title, description and enclosure url. */
		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			// HttpURLConnection throws an IOException from getInputStream for an error response,
			// which then fails the expansion.
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the charset from the XML declaration.
				parser.setInput(in, null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
						event = parser.next()) {
					// Only start and end tags in no namespace are handled; text and other events
					// are skipped.
					if ((event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG)
							|| !"".equals(parser.getNamespace())) {
						continue;
					}
					String tag = parser.getName();
					if (event == XmlPullParser.END_TAG) {
						// An item is kept only if it had an enclosure url.
						if ("item".equals(tag) && episode != null && episode.url != null) {
							items.add(episode);
						}
						if ("item".equals(tag)) {
							episode = null;
						}
					}
					else if ("item".equals(tag)) {
						// Every item starts a fresh episode with an empty title and description,
						// and a null url until its enclosure is seen.
						episode = new AudioItem("", "", null, AudioItem.TrackType.REMOTE_FILE);
					}
					else if (episode != null && "title".equals(tag)) {
						// nextText consumes the text up to the matching end tag, so the loop
						// continues after this element.
						episode.title = parser.nextText();
					}
					else if (episode != null && "description".equals(tag)) {
						episode.description = parser.nextText();
					}
					else if (episode != null && "enclosure".equals(tag)) {
						// Null when the enclosure has no url attribute, which keeps the episode
						// out at the item's end tag.
						episode.url = parser.getAttributeValue(null, "url");
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public void cancel() {
			// Assigned directly, so it overrides any state; running loops stop at their next
			// check.
			flag = LoaderFlag.CANCELLED;
		}

		/** The playlist, or null when expanding failed. */
		public Playlist build() {
			// A cancelled expansion is not FAILED, so it still yields a playlist of the tracks
			// added before the cancel.
			if (isFailed()) {
				return null;
			}
			// Copied, so later expand calls on this expander do not change a playlist already
			// built.
			Playlist playlist = new Playlist(id, playlistName, new ArrayList<>(items));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.autoPlay = autoPlay;
			playlist.startIndex = startIndex;
			// An invalid startIndex leaves the current track at 0, or -1 when nothing was added.
			playlist.setCurrentIndex(startIndex);
			return playlist;
		}
	}
}
