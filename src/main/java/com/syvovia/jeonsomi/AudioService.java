/*
 * Runs playback for the app's audio screens. Commands arrive as intents in onStartCommand, each
 * drives one MediaPlayer through prepare, start and release, and every change goes out as a local
 * broadcast instead of a return value. A play request for a playlist not yet loaded stores the
 * wanted track and fires the caller's load intent; the playlist manager later calls
 * onPlaylistLoaded, which uses the static instance to resume the request on the main thread. The
 * service keeps the playlist, current item and player, copies its state into playlist.playerState,
 * and is in the foreground only from onPrepared until release.
 */
package com.syvovia.jeonsomi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service both audio screens bind: plays their playlist's items with MediaPlayer (asset
 * files from assets/<folder>/, a downloaded copy the cache holds, else the url) and reports its
 * state, track and position by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/** The player's state; STATE_CHANGED carries its name. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.syvovia.jeonsomi.audio.action.";
	private static final String BROADCAST = "com.syvovia.jeonsomi.broadcast.";
	private static final String EXTRA = "com.syvovia.jeonsomi.extra.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the playlist managers hand a loaded playlist to. */
	private static AudioService instance;

	/** The track a play request for a playlist not yet loaded waits to play. */
	public int trackIndex;
	/**
	 * playOnLoad and pendingPlaylistId work as a pair: only a playlist with that id, arriving
	 * while the flag is set, gets played.
	 */
	private boolean playOnLoad;
	private String pendingPlaylistId;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Bound to the main looper, the thread onStartCommand runs on, so position ticks and
	 * hand-overs never race the player calls.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Broadcasts the position every second while playing. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			Intent broadcast = broadcast("POSITION_CHANGED");
			broadcast.putExtra(EXTRA + "SEEK_POSITION", getPosition());
			broadcastManager.sendBroadcast(broadcast);
			// Re-posting itself keeps the one-second cycle alive until pause or release removes
			// it.
			handler.postDelayed(this, 1000L);
		}
	};

	public String getPlayAction() { return ACTION + "PLAY"; }

	public String getPauseAction() { return ACTION + "PAUSE"; }

	public String getStopAction() { return ACTION + "STOP"; }

	public String getPrevAction() { return ACTION + "PREV"; }

	public String getNextAction() { return ACTION + "NEXT"; }

	/** A loaded playlist goes on with the play request that waited for it. */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/** Called on a manager's worker thread: the hand-over runs on the main thread. */
	private static void handOver(final Playlist loaded) {
		final AudioService service = instance;

		if (service != null && loaded != null) {
			service.handler.post(() -> {
				// A load that arrives late, for another playlist or after the flag was cleared,
				// does nothing.
				if (service.playOnLoad && loaded.id.equals(service.pendingPlaylistId)) {
					service.setPlaylist(loaded);
					service.setPlayOnLoad(false);
					// Plays the index stored by the PLAY request that started the load.
					service.play(service.trackIndex);
				}
			});
		}
	}

	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True while a track is loaded in the player (preparing, playing or paused). */
	public boolean hasTrack() {
		return player != null;
	}

	/** True when the track plays straight from its url, not from an asset or a cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The item last given to the player, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	/** The position in ms, -1 when no track is prepared. */
	public int getPosition() {
		// getCurrentPosition is asked only of a prepared player, so Preparing and Stopped give -1.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 when no track is prepared. */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
		}
	}

	/**
	 * Plays the playlist's item at index; the item the player holds paused is resumed instead.
	 */
	private void play(int index) {
		// With no playlist, or no item at the index, the call changes nothing.
		AudioItem item = playlist != null ? playlist.itemAt(index) : null;

		if (item == null) {
			return;
		}

		// Resuming keeps the prepared player and its position; a track that is already playing
		// falls through and restarts from the beginning.
		if (isPaused() && item.isSameTrack(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			handler.post(positionUpdater);
			return;
		}

		playlist.setCurrentIndex(index);
		start(item);
	}

	/** Loads item into a new player and prepares it; onPrepared starts it. */
	private void start(AudioItem item) {
		// Release comes first, so the old player and its position ticks stop before the new one is
		// built.
		release();
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			if (item.isAssetFile()) {
				// Example: folder "music" and url "a.mp3" open assets/music/a.mp3.
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// setDataSource has taken the descriptor, so it is closed here.
				descriptor.close();
			}
			else {
				String path = cachedPath(item.url);
				// streaming is true only when no kept file exists, so the screens can tell a track
				// depends on the network.
				streaming = (path == null);
				player.setDataSource(streaming ? item.url : path);
			}
		}
		catch (IOException e) {
			// fail releases the new player and broadcasts ERROR with the track's title.
			fail(item);
			return;
		}

		setState(PlaybackState.Preparing);
		sendNowPlayingText(item.title);
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		// prepareAsync returns at once; onPrepared or onError follows later on the main thread.
		player.prepareAsync();
	}

	/** The kept file of the download cache for url, or null when it holds none. */
	private static String cachedPath(String url) {
		// Reads the map AudioCacheService holds in memory under this name; when none is loaded,
		// the url is streamed.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

		if (cache != null && cache.isStored(url)) {
			String path = cache.pathOf(url);
			// A flagged entry whose file is gone also falls back to streaming.
			return new File(path).exists() ? path : null;
		}
		return null;
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			// Ticks stop while paused; play posts them again on resume.
			handler.removeCallbacks(positionUpdater);
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		sendNowPlayingText("");
	}

	/** Ends playback of an item that cannot be played with an ERROR broadcast. */
	private void fail(AudioItem item) {
		release();
		setState(PlaybackState.Stopped);
		Intent broadcast = broadcast("ERROR");
		broadcast.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title));
		broadcastManager.sendBroadcast(broadcast);
	}

	private void release() {
		handler.removeCallbacks(positionUpdater);

		if (player != null) {
			player.release();
			player = null;
		}
		// Leaves the foreground and drops the notification whenever a player goes, even between
		// tracks; onPrepared posts the notification again.
		stopForeground(true);
	}

	private void setState(PlaybackState state) {
		this.state = state;

		if (playlist != null) {
			// The state is copied into the playlist, so holders of the playlist can read it
			// without the service.
			playlist.playerState = state;
		}
		Intent broadcast = broadcast("STATE_CHANGED");
		broadcast.putExtra(EXTRA + "STATE", state.name());
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendNowPlayingText(String text) {
		Intent broadcast = broadcast("NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static Intent broadcast(String name) {
		Intent broadcast = new Intent(BROADCAST + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		handler.post(positionUpdater);
		// The notification title comes from currentItem through getTrackTitle.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.listening_to, getTrackTitle()))
				.setOngoing(true)
				.build());
	}

	/** A track's end moves on as the repeat mode says, or stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// start, not play, so the next item is always prepared afresh, even when the repeat mode
		// replays the same track.
		if (playlist != null && playlist.advance(Playlist.AdvanceType.TRACK_END)) {
			start(playlist.currentItem());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Notification channels exist only from Android 8.0 (API 26); on older versions the
		// channel id is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);

			// Plays at once when no id is given or the id matches the current playlist; otherwise
			// the request waits for the load.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist: play once its manager has loaded it
				trackIndex = index;
				pendingPlaylistId = playlistId;
				setPlayOnLoad(true);
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

				try {
					// The sender loads the playlist, and handOver plays it once the manager
					// reports it loaded.
					load.send();
				}
				catch (PendingIntent.CanceledException e) {
					// ignored
				}
			}
			else {
				play(index);
			}
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (playlist != null && getPrevAction().equals(action)) {
			// play at the new index still resumes instead when the paused track is the same one.
			playlist.previous();
			play(playlist.currentIndex());
		}
		else if (playlist != null && getNextAction().equals(action)) {
			playlist.advance(Playlist.AdvanceType.MANUAL);
			play(playlist.currentIndex());
		}
		// START_NOT_STICKY: a killed service is not recreated with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound screens reach the public getters and setters of this instance through the binder.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		release();
		// Cleared after release, so a later hand-over finds no service and is dropped.
		instance = null;
		super.onDestroy();
	}
}
