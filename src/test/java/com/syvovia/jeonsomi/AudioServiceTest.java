/*
 * Runs AudioService with its real screen and playlist under AndroidHost and checks its broadcast
 * states and errors, its notification and its track changes. Every action goes in as a start
 * intent that send or later delivers at once, and time moves only on the main looper's clock,
 * where each track lasts 60000 ms. The receiver is registered once the playlist has arrived, so
 * states and errors hold only what each test causes.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The player service's rules: its state transitions and notification, the end of a track under each repeat
 * mode, an item that cannot be played, and the play request that waits for its playlist to be loaded.
 * The service gets its playlist from the Audio541327 screen, as the app hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.syvovia.jeonsomi.extra.";
	private AndroidHost host;
	private Activity screen;
	private AudioService service;
	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// STATE_CHANGED broadcasts carry a STATE extra; any broadcast without one is taken as
			// an error message.
			if (intent.hasExtra(EXTRA + "STATE")) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
			else {
				errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}
	};

	@Before
	public void startScreen() throws Exception {
		host = new AndroidHost().start();
		screen = host.launch(Audio541327.class);
		service = (AudioService) host.service(AudioService.class.getName());
		// waitFor pumps until the screen has handed its playlist to the service.
		waitFor(() -> service.getPlaylist() != null);
		IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.broadcast.STATE_CHANGED");
		filter.addAction("com.syvovia.jeonsomi.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void stateTransitionsAndNotification() throws Exception {
		send(service.getPlayAction(), 0);
		waitFor(service::isPlaying);
		// Preparing lasts the 100 ms set by AndroidHost, then Playing follows.
		assertEquals(List.of("Preparing", "Playing"), states);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Listening to Chime", notification.extras.getString(Notification.EXTRA_TITLE));
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

		later(2000);
		send(service.getPauseAction(), 0);
		// The second pause adds no state, and two more seconds leave the position where this pause
		// put it.
		int position = service.getPosition();
		send(service.getPauseAction(), 0);
		later(2000);
		assertEquals(position, service.getPosition());
		send(service.getPlayAction(), 0);
		// Resuming from pause skips Preparing.
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
		assertTrue(service.getPosition() >= position);
		assertEquals("Chime", service.getTrackTitle());

		send(service.getNextAction(), 0);
		// Next moves from row 0, Chime, to row 1, Bell; waitFor covers the preparation delay.
		waitFor(() -> service.isPlaying() && "Bell".equals(service.getTrackTitle()));
		send(service.getStopAction(), 0);
		assertEquals("Stopped", states.get(states.size() - 1));
		assertFalse(service.hasTrack());
		// After stop the position reads -1 and the service has left the foreground.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		send(service.getPrevAction(), 0);
		waitFor(() -> service.isPlaying() && "Chime".equals(service.getTrackTitle()));
	}

	@Test
	public void endOfTrackUnderEachRepeatMode() throws Exception {
		// Rows are Chime, Bell, Remote Tone and Local Live Stream, row 3 the last: OFF goes from
		// row 0 to Bell and stops after row 3, ONE_TRACK replays Bell, ALL_TRACKS wraps from row 3
		// to Chime.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		assertEquals("Bell", endOf(0));
		assertEquals("Stopped", endOf(3));
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals("Bell", endOf(1));
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals("Chime", endOf(3));
	}

	/** Plays the row to its end: the title that plays next, or the state when nothing does. */
	private String endOf(int row) throws Exception {
		send(service.getPlayAction(), row);
		waitFor(service::isPlaying);
		// Clearing after Playing means a later Preparing can only come from a track starting after
		// the end.
		states.clear();
		// 60000 ms is the length every source reports, so this plays the row to its end.
		later(60000);
		waitFor(() -> !service.isPreparing());
		// ONE_TRACK still shows Preparing, as the same track is prepared again; when nothing
		// starts, the state's name, such as "Stopped", is returned.
		return service.isPlaying() && states.contains("Preparing") ? service.getTrackTitle() : service.getState().name();
	}

	@Test
	public void unplayableItemEndsInError() throws Exception {
		DataSource remote = DataSource.toDataSource("http://localhost:8541/remote.mp3");
		// setDataSource on this source throws, so row 2 fails before it prepares.
		ShadowMediaPlayer.addException(remote, new IOException("no decoder"));
		send(service.getPlayAction(), 2);
		// The error arrives within send, and the screen's title then shows the same message.
		assertEquals(List.of("Unable to play Remote Tone"), errors);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		waitFor(() -> "Unable to play Remote Tone".equals(title()));

		// A stream that fails while it plays
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 100);
		// The error fires 1000 ms into playback; later(1500) passes that point.
		failing.scheduleErrorAtOffset(1000, 1, 0);
		DataSource stream = DataSource.toDataSource("http://localhost:8541/stream");
		// Only the stream gets the failing info; other sources keep 60000 ms and 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> source.equals(stream) ? failing : new ShadowMediaPlayer.MediaInfo(60000, 100));
		send(service.getPlayAction(), 3);
		waitFor(service::isPlaying);
		later(1500);
		assertEquals("Unable to play Local Live Stream", errors.get(errors.size() - 1));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		waitFor(() -> "Unable to play Local Live Stream".equals(title()));
	}

	@Test
	public void pendingPlayGoesOnOnceItsPlaylistIsLoadedOrExpanded() throws Exception {
		// Audio541322 expands its playlist and saves it; the service keeps Audio541327's
		host.launch(Audio541322.class);
		waitFor(() -> host.app.getFileStreamPath("Audio541322_playlist.json").exists());
		assertEquals(Audio541327.class.getName(), service.getPlaylist().id);

		// Loaded from the saved file
		playLater(Audio541322.class, 3);
		// The service swaps in Audio541322's playlist, read from its file, and plays row 3,
		// Episode 2.
		waitFor(() -> service.isPlaying() && "Episode 2".equals(service.getTrackTitle()));
		assertEquals(Audio541322.class.getName(), service.getPlaylist().id);

		// Audio541327 saved none: its screen expands its playlist, which then plays
		playLater(Audio541327.class, 1);
		waitFor(() -> service.isPlaying() && "Bell".equals(service.getTrackTitle()));
		assertEquals(Audio541327.class.getName(), service.getPlaylist().id);

		// The same through the other manager, once the saved file is gone
		waitFor(() -> Audio541322_PlaylistManager.readStatus(host.app) == PlaylistManagerStatus.SAVED);
		assertTrue(host.app.getFileStreamPath("Audio541322_playlist.json").delete());
		playLater(Audio541322.class, 3);
		waitFor(() -> service.isPlaying() && "Episode 2".equals(service.getTrackTitle()));
		assertEquals(Audio541322.class.getName(), service.getPlaylist().id);
	}

	/** The play request a finished download sends: a track of a playlist, with the manager's load intent. */
	private void playLater(Class<?> playlist, int row) {
		// Each playlist gets its own manager's load intent, for a file named after its screen
		// class.
		Intent load = playlist == Audio541322.class
				? Audio541322_PlaylistManager.createLoadIntent(host.app, "Audio541322_playlist.json")
				: Audio541327_PlaylistManager.createLoadIntent(host.app, "Audio541327_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", row)
				.putExtra(EXTRA + "PLAYLIST_ID", playlist.getName())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, row, load, 0));
		host.app.startService(play);
		host.pump();
	}

	private void send(String action, int row) {
		// pump runs the action before send returns, so results can be asserted right after.
		host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", row));
		host.pump();
	}

	private String title() {
		// Playback errors also appear in this title.
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Turns await's ten-second timeout into a test failure.
		assertTrue(host.await(condition));
	}

	private void later(long millis) {
		// Advances only the main looper's clock, so scheduled playback events up to that point
		// fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}
}
