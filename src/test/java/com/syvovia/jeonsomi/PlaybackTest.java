/*
 * Acts out playback on both audio screens the way a user would, then checks the service's state
 * alongside what the screen shows. Each scenario is one private method, run once per screen by a
 * pair of tests. open starts a host, launches the screen and binds activity, list and service,
 * which all helpers read. The helpers tap views, select options or context menu entries, and
 * advance the main looper's clock, pumping the host after each action so the next wait or
 * assertion sees its effect. recreate and the screen switch in controls replace activity and list
 * together, since a mismatched pair would read the wrong screen's views.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import localweb.LocalWebHost;

/**
 * Playback on both screens, acted out as a user would: rows, controls, context and options menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class PlaybackTest {
	/**
	 * Set by open. activity and list are swapped by recreate and by controls, and the helpers read
	 * whichever pair is current.
	 */
	private AndroidHost host;
	private Activity activity;
	private RecyclerView list;
	private AudioService service;

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void playTrack22() throws Exception {
		// Row 2 here is Episode 1 and row 0 is Intro Tone: the titles expected after a tap and
		// after the context menu entry.
		playTrack(Audio541322.class, 2, "Episode 1", "Intro Tone");
	}

	@Test
	public void playTrack27() throws Exception {
		playTrack(Audio541327.class, 1, "Bell", "Chime");
	}

	/** A tap plays the row, the context menu's Play another. */
	private void playTrack(Class<? extends Activity> screen, int row, String title, String firstTitle) throws Exception {
		open(screen);
		tap(row(row));
		// A playing row shows ic_play as its status icon.
		waitFor(() -> service.isPlaying() && text(R.id.track_title).equals(title) && mark(row) == R.drawable.ic_play);
		assertEquals(title, service.getTrackTitle());
		// The tracks are one minute long, so the labels read 0:00 and 1:00. The seek bar works in
		// milliseconds, so its max is 60000.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar bar = activity.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(60000, bar.getMax());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// Selecting group 14 on row 0 must move playback to that row, as the wait below checks.
		// The old row's mark is then hidden, so mark gives 0.
		contextMenu(0, 14);
		waitFor(() -> service.isPlaying() && text(R.id.track_title).equals(firstTitle) && mark(0) == R.drawable.ic_play);
		assertEquals(0, mark(row));
	}

	@Test
	public void controls22() throws Exception {
		// first and second are the titles of rows 0 and 1 of the screen under test. The other
		// screen is only launched to swap the service's playlist.
		controls(Audio541322.class, Audio541327.class, "Intro Tone", "Local Live Stream");
	}

	@Test
	public void controls27() throws Exception {
		controls(Audio541327.class, Audio541322.class, "Chime", "Bell");
	}

	/**
	 * Pause, resume, next, previous, stop (a row's Pause acts only on the current track); with the other
	 * screen's playlist in the service, next and previous move only this list's cursor.
	 */
	private void controls(Class<? extends Activity> screen, Class<? extends Activity> other, String first, String second)
			throws Exception {
		open(screen);
		tap(row(0));
		waitFor(() -> service.isPlaying() && text(R.id.track_title).equals(first));
		tap(R.id.pause);
		// A paused current row switches its mark to ic_pause, and the play button replaces pause.
		waitFor(() -> service.isPaused() && shown(R.id.play) && mark(0) == R.drawable.ic_pause);
		tap(R.id.play);
		waitFor(() -> service.isPlaying() && shown(R.id.pause) && mark(0) == R.drawable.ic_play);
		assertEquals(first, service.getTrackTitle());
		tap(R.id.next);
		waitFor(() -> service.isPlaying() && text(R.id.track_title).equals(second) && mark(1) == R.drawable.ic_play);
		tap(R.id.prev);
		waitFor(() -> service.isPlaying() && text(R.id.track_title).equals(first) && mark(0) == R.drawable.ic_play);
		// Group 16 on row 1, which is not playing, leaves playback running; on row 0, the current
		// track, it pauses.
		contextMenu(1, 16);
		assertTrue(service.isPlaying());
		contextMenu(0, 16);
		waitFor(() -> service.isPaused() && shown(R.id.play));
		option(R.id.stop);
		// Stop clears the title to No track, shows play and hides row 0's mark.
		waitFor(() -> service.getState() == AudioService.PlaybackState.Stopped && text(R.id.track_title).equals("No track")
				&& shown(R.id.play) && mark(0) == 0);

		// This screen is kept so it can be brought back after the other one has put its own
		// playlist into the service.
		Activity mine = activity;
		activity = host.launch(other);
		list = activity.findViewById(R.id.recycler);
		waitFor(() -> list.getChildCount() > 0);
		tap(row(0));
		waitFor(service::isPlaying);
		// The item now playing belongs to the other screen's list.
		AudioItem playing = service.getCurrentItem();
		activity = mine;
		list = activity.findViewById(R.id.recycler);
		// With the cursor at 0 after stop, next, next, prev moves it 0 to 1 to 2 to 1. The service
		// is not touched, so its current item and the No track title stay.
		tap(R.id.next);
		tap(R.id.next);
		tap(R.id.prev);
		assertEquals(playing, service.getCurrentItem());
		assertEquals("No track", text(R.id.track_title));
		// Play then starts the cursor's row 1, so the second title plays.
		tap(R.id.play);
		waitFor(() -> service.isPlaying() && text(R.id.track_title).equals(second) && mark(1) == R.drawable.ic_play);
	}

	@Test
	public void seek22() throws Exception {
		seek(Audio541322.class);
	}

	@Test
	public void seek27() throws Exception {
		seek(Audio541327.class);
	}

	/** The time follows each second while playing, a drag seeks, and the time blinks while paused. */
	private void seek(Class<? extends Activity> screen) throws Exception {
		open(screen);
		tap(row(0));
		waitFor(service::isPlaying);
		// Two one-second steps: each must change the shown time and match the position in whole
		// seconds, or lag it by one.
		for (int second = 0; second < 2; second++) {
			String before = text(R.id.time_current);
			later(1000);
			assertNotEquals(before, text(R.id.time_current));
			// substring(2) drops the leading minute digit and colon of m:ss, so 0:07 parses to 7.
			int shown = Integer.parseInt(text(R.id.time_current).substring(2));
			assertTrue(shown == service.getPosition() / 1000 || shown == service.getPosition() / 1000 - 1);
		}
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// The middle of the track between the paddings is half of the 60000 ms max, so the tap
		// should seek to about 30000.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap on the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		host.pump();
		assertEquals(30000, service.getPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));
		tap(R.id.pause);
		waitFor(service::isPaused);
		TextView time = activity.findViewById(R.id.time_current);
		int visibility = time.getVisibility();
		// While paused, the time toggles its visibility every 500 ms. It therefore differs after
		// one step, is back after two, and still reads 0:30.
		later(500);
		assertNotEquals(visibility, time.getVisibility());
		later(500);
		assertEquals(visibility, time.getVisibility());
		assertEquals("0:30", time.getText().toString());
		tap(R.id.play);
		waitFor(() -> service.isPlaying() && time.getVisibility() == View.VISIBLE);
		// Resumed at 0:30, one second on shows 0:31.
		later(1000);
		assertEquals("0:31", time.getText().toString());
	}

	@Test
	public void shuffleAndRepeat22() throws Exception {
		shuffleAndRepeat(Audio541322.class);
	}

	@Test
	public void shuffleAndRepeat27() throws Exception {
		shuffleAndRepeat(Audio541327.class);
	}

	/** The indicators toast and change icon and colour; the submenus set the modes; both are kept. */
	private void shuffleAndRepeat(Class<? extends Activity> screen) throws Exception {
		open(screen);
		// The screen keeps its modes in this preferences file, under PLAYLIST_MODE and
		// REPEAT_MODE.
		SharedPreferences preferences = activity.getSharedPreferences("com.syvovia.jeonsomi.AudioActivity", 0);
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// The shuffle indicator's filter when off is the baseline both indicators return to.
		ColorFilter off = shuffle.getColorFilter();
		tap(shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		tap(shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// Each tap of repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, changing the
		// toast, the colour and the icon.
		tap(repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(off, repeat.getColorFilter());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		tap(repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, repeat.getColorFilter());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		// The options submenus set the modes directly. Invalidating the menu rebuilds it, so the
		// checked entries reflect them.
		option(R.id.shuffle_mode_on);
		option(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
		activity.invalidateOptionsMenu();
		host.pump();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

		// Kept: the screen opened again starts with both modes, and gives them to the service
		service.setPlaylist(null);
		// With the service's playlist cleared, the relaunched screen must give it a new one. Once
		// it has, the modes set above must be back in the service and on the indicators.
		activity = host.launch(screen);
		waitFor(() -> service.getPlaylist() != null && service.getPlaylist().size() > 0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertNotEquals(off, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void share22() throws Exception {
		share(Audio541322.class, 4, "Intro Tone");
	}

	@Test
	public void share27() throws Exception {
		share(Audio541327.class, 2, "Chime");
	}

	/** The options menu shares the cursor's or the playing track, the context menu a row. */
	private void share(Class<? extends Activity> screen, int remote, String first) throws Exception {
		open(screen);
		option(R.id.share);
		// With nothing playing yet, the share names the first track.
		assertEquals("Listening to " + first, shared());
		tap(row(remote));
		waitFor(service::isPlaying);
		option(R.id.share);
		// While the remote row plays, the text adds the track's URL after its title.
		assertEquals("Listening to Remote Tone http://localhost:8541/remote.mp3", shared());
		// Group 4 on row 0 shares that row rather than the playing track.
		contextMenu(0, 4);
		assertEquals("Listening to " + first, shared());
	}

	@Test
	public void goToCurrentTrack22() throws Exception {
		goToCurrentTrack(Audio541322.class);
	}

	@Test
	public void goToCurrentTrack27() throws Exception {
		goToCurrentTrack(Audio541327.class);
	}

	/** The options menu entry gives the code's toast. */
	private void goToCurrentTrack(Class<? extends Activity> screen) throws Exception {
		open(screen);
		tap(row(0));
		waitFor(service::isPlaying);
		option(R.id.goto_current_track);
		// This asserts the toast text the entry gives while row 0 plays.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreate22() throws Exception {
		recreate(Audio541322.class, "Intro Tone");
		// The refresh spinner comes back while the manager still expands (the feed's host does not answer)
		host.web.stop();
		try (ServerSocket silent = new ServerSocket(8541, 50, InetAddress.getLoopbackAddress())) {
			option(R.id.refresh);
			waitFor(() -> menu().findItem(R.id.refresh).isActionViewExpanded()
					&& Audio541322_PlaylistManager.isExpanding(activity));
			// Recreated mid-refresh, the new screen must show the spinner again.
			recreate();
			waitFor(() -> menu().findItem(R.id.refresh).isActionViewExpanded());
		}
		// Closing the socket at the end of the try ends the refresh, and the spinner collapses;
		// the web host is then started again.
		waitFor(() -> !menu().findItem(R.id.refresh).isActionViewExpanded());
		host.web = LocalWebHost.start(8541);
	}

	@Test
	public void recreate27() throws Exception {
		recreate(Audio541327.class, "Chime");
		// This screen has no refresh entry in its options menu.
		assertNull(menu().findItem(R.id.refresh));
	}

	/** After a rotation the paused track's title, the play button and the blinking time come back. */
	private void recreate(Class<? extends Activity> screen, String first) throws Exception {
		open(screen);
		tap(row(0));
		waitFor(service::isPlaying);
		tap(R.id.pause);
		waitFor(service::isPaused);
		recreate();
		// After the rotation, the paused track's title and the play button must come back.
		waitFor(() -> text(R.id.track_title).equals(first) && shown(R.id.play) && !shown(R.id.pause));
		TextView time = activity.findViewById(R.id.time_current);
		int visibility = time.getVisibility();
		later(500);
		// The paused time keeps blinking on the new screen.
		assertNotEquals(visibility, time.getVisibility());
	}

	private void open(Class<? extends Activity> screen) throws Exception {
		// Every scenario starts its own host here, and stopHost stops it.
		host = new AndroidHost().start();
		activity = host.launch(screen);
		list = activity.findViewById(R.id.recycler);
		// Waits for the list to lay out rows, so row and mark find holders.
		waitFor(() -> list.getChildCount() > 0);
		service = (AudioService) host.service(AudioService.class.getName());
	}

	/** Rotates the screen: Android saves its state, destroys it and creates it again. */
	private void recreate() {
		// The controller is read from the shadow's private field before recreate. Afterwards it
		// hands out the new activity, while the old reference is the destroyed one.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
		activity.recreate();
		host.pump();
		activity = controller.get();
		list = activity.findViewById(R.id.recycler);
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The result of host.await is asserted, so a condition that never holds fails the test.
		assertTrue(host.await(condition));
	}

	private void later(long millis) {
		// Advances the main looper's clock by millis, then pumps the host so the work that falls
		// due runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}

	private View row(int position) {
		// A row that is not laid out has no holder, and this line then throws.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's status icon: ic_play, ic_pause, or 0 when hidden. */
	private int mark(int position) {
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		ImageView status = holder.itemView.findViewById(R.id.track_status);
		// The drawable's resource id identifies the icon; a hidden icon counts as 0.
		return status.getVisibility() == View.VISIBLE ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(View view) {
		// performClick returns false when the view has no click listener, which fails the tap.
		assertTrue(view.performClick());
		host.pump();
	}

	private void tap(int id) {
		tap(activity.findViewById(id));
	}

	private Menu menu() {
		return shadowOf(activity).getOptionsMenu();
	}

	/** Selects an options menu entry (the shuffle entries report themselves not handled, as written). */
	private void option(int id) {
		assertNotNull(menu().findItem(id));
		// Only the entry's presence is asserted; the result of performIdentifierAction is ignored.
		menu().performIdentifierAction(id, 0);
		host.pump();
	}

	/** Opens the row's context menu and selects the entry of that group. */
	private void contextMenu(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are matched by group id, not title, and the first entry of that group is
			// selected.
			if (item.getGroupId() == group) {
				assertTrue(activity.onContextItemSelected(item));
				host.pump();
				return;
			}
		}
		fail("no context menu entry of group " + group);
	}

	private String shared() {
		// Each call takes the next started activity, so successive shares are read in order. Each
		// must be a plain text ACTION_SEND.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
