/*
 * Describes one playable track and carries it between components as a Parcelable. TrackType
 * decides how the player opens it: ASSET_FILE from the app's assets, every other type by url, and
 * only REMOTE_FILE may be downloaded to the cache. Identity for resuming and matching tracks is by
 * url, title and type, ignoring artist, album, year and description.
 */
package com.syvovia.jeonsomi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: its texts, its url (an asset file name, or an http url) and where it
 * comes from. Parcelable, so the activities can save it and pass it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
	/** Where a track comes from; a resource array names it "live", "asset", "remote" or "feed". */
	public enum TrackType {
		LIVE_STREAM("live"),
		ASSET_FILE("asset"),
		REMOTE_FILE("remote"),
		FEED("feed");

		/** The name of this type in the *_track_types arrays. */
		public final String resourceName;

		TrackType(String resourceName) {
			this.resourceName = resourceName;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type a resource array names, or by the url (a "://" means remote) for any other name. */
		static TrackType of(String resourceName, String url) {
			for (TrackType type : values()) {
				if (type.resourceName.equals(resourceName)) {
					return type;
				}
			}
			return (url != null && url.contains("://")) ? REMOTE_FILE : ASSET_FILE;
		}
	}

	public String title;
	/**
	 * Not constructor arguments: artist, album and year start empty and are set after
	 * construction, as createFromParcel does.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public String description;
	public String url;
	public TrackType type;

	public AudioItem(String title, String description, String url, TrackType type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	/** An item that matches no track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET_FILE);
	}

	/** True for a track played from a url (its url is shown with its title). */
	public boolean isRemote() {
		// So LIVE_STREAM and FEED count as remote, although only REMOTE_FILE is downloadable.
		return type != TrackType.ASSET_FILE;
	}

	/** True for a remote file, which the cache can download. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE_FILE;
	}

	public boolean isAssetFile() {
		return type == TrackType.ASSET_FILE;
	}

	/** True when item is the same track: same url, title and type. */
	public boolean isSameTrack(AudioItem item) {
		return item != null && Objects.equals(url, item.url)
				&& Objects.equals(title, item.title) && type == item.type;
	}

	/** True when both are null or are the same track. */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		// a == b covers two nulls and the same object; a null paired with a non-null gives false
		// either way, since isSameTrack(null) is false.
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(url);
		// The fields are written in a fixed order that createFromParcel reads back in the same
		// order; the type goes by its enum name and is read with valueOf.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			// Java evaluates the arguments left to right, so description, url and type are read in
			// write order.
			AudioItem item = new AudioItem(title, in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
