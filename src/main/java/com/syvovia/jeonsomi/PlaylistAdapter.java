/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read straight from the playlist
 * set at construction or by setPlaylist. onCreateViewHolder inflates a row and wires its tap and
 * context menu to the listeners, and onBindViewHolder fills title, description, cache state and
 * play status. Rows show the playlist's currentIndex and playerState as they were at the last
 * bind, so the owner refreshes rows when either changes.
 */
package com.syvovia.jeonsomi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows: title, description, the item's state in the download cache
 * and, on the current row, whether it plays or is paused. A tap and a row's context menu go to
 * the activity's listeners with the position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView cache;
		final ImageView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_title);
			description = (TextView) row.findViewById(R.id.track_description);
			cache = (TextView) row.findViewById(R.id.track_cache);
			status = (ImageView) row.findViewById(R.id.track_status);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound because the new playlist may differ in size and content.
		notifyDataSetChanged();
	}

	/**
	 * The item at position, or null without a playlist or outside it.
	 */
	public AudioItem getItem(int position) {
		return (playlist != null && playlist.isValidIndex(position)) ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at tap time, not bind time, so it follows moved rows; it
				// can be RecyclerView.NO_POSITION (-1) while the row is being removed.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	/**
	 * The current row shows ic_play while the playlist plays (or prepares) and ic_pause while it
	 * is paused; other rows, and a stopped playlist, show no status.
	 */
	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		String description = (item != null ? item.description : null);

		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(description);
		// GONE rather than INVISIBLE, so a row without a description collapses to its title.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// Looked up by the item's url, the same key indexToId gives.
		CacheItem cached = (cache != null && item != null ? cache.itemOf(item.url) : CacheItem.empty());
		// A flagged item shows its status name followed by a check mark.
		holder.cache.setText(cached.flagged ? cached.status.name() + " \u2713" : cached.status.name());
		// The cache line is hidden only when the item has no cache status and no flag.
		holder.cache.setVisibility(cached.status != CacheItem.Status.NONE || cached.flagged ? View.VISIBLE : View.GONE);

		int icon = 0;

		if (position == playlist.currentIndex() && playlist.playerState != null) {
			switch (playlist.playerState) {
				case Preparing:
				case Playing:
					icon = R.drawable.ic_play;
					break;

				case Paused:
					icon = R.drawable.ic_pause;
					break;

				default:
					break;
			}
		}

		if (icon != 0) {
			holder.status.setImageResource(icon);
			holder.status.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the icon's space, so titles stay aligned whether or not a row shows
			// a status.
			holder.status.setVisibility(View.INVISIBLE);
		}
	}
}
