/*
 * Launches the two screens and reads their row titles from a RecyclerView laid out at a fixed
 * size. Audio541327 shows its rows at once and writes no playlist file. Audio541322 expands its
 * playlist and saves it to FILE with a timestamp; saveOld writes a one-track file and back-dates
 * that timestamp. The 25-hour file is expanded again, while the 23-hour one is shown as saved
 * until refresh expands it.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen opens with its title, controls and rows; the expandable one loads, expands and refreshes. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The file Audio541322's playlist is saved to in the app's files directory.
	 */
	static final String FILE = "Audio541322_playlist.json";
	/**
	 * The expected rows in order; rows() only sees laid-out children, so all five must fit on the
	 * 800-pixel screen.
	 */
	static final List<String> EXPANDED = Arrays.asList("Intro Tone", "Local Live Stream", "Episode 1", "Episode 2", "Remote Tone");
	AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost().start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The rows' titles as laid out on a 480x800 screen. */
	static List<String> rows(Activity activity) {
		// Fixed measure and layout make the RecyclerView create its children; only rows that fit
		// on screen are returned.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
		}
		return titles;
	}

	/** Saves Audio541322's playlist holding one track, as saved ageMillis ago. */
	void saveOld(long ageMillis) throws Exception {
		// One asset track named "Saved Track", so a screen showing only that row proves the file
		// was used rather than expanded.
		Playlist saved = new Playlist(Audio541322.class.getName(), "Audio541322/playlist_982967_806347_541322",
				new ArrayList<>(List.of(new AudioItem("Saved Track", "", "intro.wav", AudioItem.TrackType.ASSET_FILE))));
		new Playlist.PlaylistLoader(saved).save(host.app, FILE);
		File file = host.app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(Files.readString(file.toPath()));
		// Saving stamps the current time; this rewrites the JSON's timestamp to now minus
		// ageMillis, e.g. 25*3600*1000 = 90,000,000 ms back.
		Files.writeString(file.toPath(), json.put("timestamp", System.currentTimeMillis() - ageMillis).toString());
	}

	static void assertControls(Activity activity, String title) {
		assertEquals(title, activity.getActionBar().getTitle().toString());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
	}

	/** Waits for the expanded rows and their saved file. */
	void assertExpandedAndSaved(Activity activity) throws Exception {
		// Both conditions must hold: the rows alone do not show that the file was written.
		assertTrue(host.await(() -> rows(activity).equals(EXPANDED)
				&& Audio541322_PlaylistManager.readStatus(activity) == PlaylistManagerStatus.SAVED));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, FILE);
		// Item 3 is "Episode 2", so the saved file holds the expanded items, not the seed.
		assertEquals("http://localhost:8541/episode2.mp3", loader.toPlaylist(host.app).itemAt(3).url);
		// A timestamp within the last minute shows the file was saved again, not left back-dated.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
	}

	@Test
	public void builtScreenShowsItsRowsAtOnce() {
		Activity activity = host.launch(Audio541327.class);
		assertControls(activity, "Sound Clips");
		assertEquals(Arrays.asList("Chime", "Bell", "Remote Tone", "Local Live Stream"), rows(activity));
		assertFalse(host.app.getFileStreamPath("Audio541327_playlist.json").exists());
	}

	@Test
	public void expandableScreenExpandsAndSavesWithoutFile() throws Exception {
		Activity activity = host.launch(Audio541322.class);
		assertControls(activity, "Podcast and Stream");
		assertExpandedAndSaved(activity);
	}

	@Test
	public void expandableScreenExpandsStaleFile() throws Exception {
		saveOld(25 * 3600 * 1000L);
		assertExpandedAndSaved(host.launch(Audio541322.class));
	}

	@Test
	public void refreshExpandsFreshPlaylistAgain() throws Exception {
		// A 23-hour-old file is shown as saved; only refresh expands it.
		saveOld(23 * 3600 * 1000L);
		Activity activity = host.launch(Audio541322.class);
		assertTrue(host.await(() -> rows(activity).equals(List.of("Saved Track"))));
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		activity.onOptionsItemSelected(refresh);
		// While refreshing, the item's action view is expanded to a visible ProgressBar; it
		// collapses once the expanded rows are saved.
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView() instanceof ProgressBar && refresh.getActionView().isShown());
		assertExpandedAndSaved(activity);
		assertFalse(refresh.isActionViewExpanded());
	}
}
