/*
 * Tests the Track info entry: a progress dialog, then an info dialog with title, stream status and
 * description, shown again after the activity is recreated. The static launch and entry helpers
 * are also used by RingtoneTest. holdFileLookups blocks Robolectric's metadata lookups so a test
 * can recreate or cancel while one is running; tearDown resets DataSource so that hold and its
 * transform do not carry over. The status-page test runs TrackInfoLoader directly against a
 * throwaway HttpServer to check the parsing and the failure codes.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localweb.LocalWebHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	static final String STREAM = "http://localhost:8541/stream";
	static final String REMOTE = "http://localhost:8541/remote.mp3";
	AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost().start();
	}

	@After
	public void tearDown() {
		// Clears Robolectric's static data-source state, including the transform set by
		// holdFileLookups.
		DataSource.reset();
		host.stop();
	}

	/** Launches a screen and waits for its rows. */
	static Activity launch(AndroidHost host, Class<? extends Activity> screen) throws Exception {
		Activity activity = host.launch(screen);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertTrue(host.await(() -> list.getChildCount() > 0));
		return activity;
	}

	/** Opens the context menu of the row playing url and gives its entry titled by the string res, or null. */
	static MenuItem entry(AndroidHost host, Activity activity, String url, int res) throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		int row = 0;
		// The loop has no end check, so url must match some row's url.
		while (!url.equals(adapter.getItem(row).url)) {
			row++;
		}
		int position = row;
		// Scrolling and then waiting for the view holder reaches rows below the screen;
		// createContextMenu then fills the builder as a long press would.
		list.scrollToPosition(position);
		assertTrue(host.await(() -> list.findViewHolderForAdapterPosition(position) != null));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by title against the string resource.
			if (activity.getString(res).equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	Activity launch(Class<? extends Activity> screen) throws Exception {
		return launch(host, screen);
	}

	void select(Activity activity, String url, int res) throws Exception {
		activity.onContextItemSelected(entry(host, activity, url, res));
	}

	/** The track info dialog once it shows. */
	Dialog info() throws Exception {
		// The progress dialog has no title_text, so this waits until the latest dialog is the info
		// layout and is showing.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view reads as "", so tests can assert that a section is absent.
		return view.isShown() ? view.getText().toString() : "";
	}

	@Test
	public void showsStreamStatusAndFileMetadataAndComesBackAfterRotation() throws Exception {
		// Registers an artist for REMOTE in Robolectric's retriever; the title expected below is
		// the row name and this artist joined by a blank line.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		for (Class<? extends Activity> screen : new Class[] { Audio541322.class, Audio541327.class }) {
			Activity activity = launch(screen);
			select(activity, STREAM, R.string.audio_context_menu_track_info);
			// A progress dialog comes first while the stream's status is fetched.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			Dialog dialog = info();
			assertTrue(text(dialog, R.id.title_text).startsWith("Local Live Stream"));
			// Listener counts vary with the live server, so only their form is checked; max
			// listeners and bitrate are fixed.
			assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text).matches(
					"Online\\nListeners: \\d+ \\(\\d+ unique\\)\\nPeak listeners: \\d+\\nMax listeners: 32\\nBitrate: 128 kbps"));
			assertEquals("A live stream from the local server.", text(dialog, R.id.description_text));
			dialog.dismiss();

			select(activity, REMOTE, R.string.audio_context_menu_track_info);
			dialog = info();
			assertEquals("Remote Tone\n\nTone Maker", text(dialog, R.id.title_text));
			assertEquals("A one-second tone downloaded from the local server.", text(dialog, R.id.description_text));

			// After recreate and a pump, the info dialog must be a new instance owned by the new
			// activity, with the same content.
			activity.recreate();
			host.pump();
			Dialog again = info();
			assertNotSame(dialog, again);
			assertNotSame(activity, again.getOwnerActivity());
			assertEquals("Remote Tone\n\nTone Maker", text(again, R.id.title_text));
			again.getOwnerActivity().finish();
		}
	}

	/** Holds each file lookup until the latch it gives counts down or the lookup is cancelled. */
	static CountDownLatch holdFileLookups() {
		CountDownLatch release = new CountDownLatch(1);
		// Runs on the lookup thread for each file-descriptor source and blocks until release or 10
		// seconds pass. It returns "asset" so every asset maps to metadata registered under that
		// key. An interrupt only ends the wait early.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				// cancel(true) interrupts the lookup
			}
			return "asset";
		});
		return release;
	}

	@Test
	public void aFileLookupRunningAtRotationComesBackBeforeItsPlaylist() throws Exception {
		CountDownLatch release = holdFileLookups();
		Activity activity = launch(Audio541322.class);
		select(activity, "intro.wav", R.string.audio_context_menu_track_info);
		// The lookup is still held when the activity is recreated; releasing it afterwards must
		// bring the info dialog up on the new activity.
		activity.recreate();
		release.countDown();
		Dialog again = info();
		assertNotSame(activity, again.getOwnerActivity());
		assertTrue(text(again, R.id.title_text).startsWith("Intro Tone"));
		again.getOwnerActivity().finish();
	}

	@Test
	public void readsStatusPageAndReportsFailures() throws Exception {
		// Port 0 takes a free port on loopback; a null page gives 404 with an empty body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String[] page = new String[1];
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
		try {
			// The fields go in order to current listeners, status, peak, max, unique and bitrate,
			// and the rest, commas included, is the description.
			page[0] = "<html><BODY>5,1,9,32,7,128,Song, with commas</BODY></html>";
			List<Object> got = lookUp(url);
			LoadResult result = (LoadResult) got.get(0);
			assertEquals(1, got.size());
			assertEquals("5 1 9 32 7 128 Song, with commas", result.currentListeners + " " + result.streamStatus + " "
					+ result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate
					+ " " + result.getDescription());
			// A missing field, a field that is not a number and a page without a body tag each
			// give onFailed with -3, then onLoaded with an empty result; the 404 below gives -1.
			for (String bad : new String[] { "<body>5,1,9,32,7,128</body>", "<body>5,1,x,32,7,128,Song</body>", "5,1,9,32,7,128,Song" }) {
				page[0] = bad;
				assertEquals(bad, Arrays.asList(url, -3, LoadResult.empty()), lookUp(url));
			}
			page[0] = null;
			assertEquals(Arrays.asList(url, -1, LoadResult.empty()), lookUp(url));
		}
		finally {
			server.stop(0);
		}
	}

	/** What the live-stream loader hands its listener: onFailed's url and code, then onLoaded's result. */
	List<Object> lookUp(String url) throws Exception {
		List<Object> got = new ArrayList<>();
		new TrackInfoLoader(new TrackInfoLoader.Listener() {
			@Override
			public void onLoaded(LoadResult result) {
				got.add(result);
			}

			@Override
			public void onFailed(String failed, int errorCode) {
				got.add(failed);
				got.add(errorCode);
			}
		}).execute(url);
		// Failures call both callbacks, onFailed first, so the wait ends only once a LoadResult is
		// last.
		assertTrue(host.await(() -> got.size() > 0 && got.get(got.size() - 1) instanceof LoadResult));
		return got;
	}

	@Test
	public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
		for (Class<? extends Activity> screen : new Class[] { Audio541322.class, Audio541327.class }) {
			Activity activity = launch(screen);
			// With the server stopped, the status lookup fails: the dialog shows the plain name
			// and no status section.
			host.web.stop();
			select(activity, STREAM, R.string.audio_context_menu_track_info);
			Dialog dialog = info();
			assertEquals("Local Live Stream", text(dialog, R.id.title_text));
			assertEquals("", text(dialog, R.id.shoutcast_text));
			dialog.dismiss();

			host.web = LocalWebHost.start(8541);
			select(activity, STREAM, R.string.audio_context_menu_track_info);
			// After the server is back, the stream still shows no status, so the failure is
			// remembered and not asked again.
			assertEquals("", text(info(), R.id.shoutcast_text));
			activity.finish();
		}
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		// The title registered under the "asset" key that holdFileLookups returns.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Title");
		for (Class<? extends Activity> screen : new Class[] { Audio541322.class, Audio541327.class }) {
			CountDownLatch release = holdFileLookups();
			Activity activity = launch(screen);
			String asset = screen == Audio541322.class ? "intro.wav" : "chime.wav";
			select(activity, asset, R.string.audio_context_menu_track_info);
			TrackInfoTask<?> task = screen == Audio541322.class ? ((Audio541322) activity).trackInfoTask
					: ((Audio541327) activity).trackInfoTask;
			Dialog progress = ShadowDialog.getLatestDialog();
			// Cancelling the progress dialog must cancel the task, interrupting the held lookup,
			// close that dialog and open no other.
			progress.cancel();
			assertTrue(host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
			assertTrue(task.isCancelled());
			assertSame(progress, ShadowDialog.getLatestDialog());
			assertFalse(progress.isShowing());

			// Releasing lets the next lookup finish at once, so its title ends with the registered
			// metadata title.
			release.countDown();
			select(activity, asset, R.string.audio_context_menu_track_info);
			assertTrue(text(info(), R.id.title_text).endsWith("\n\nTone Title"));
			activity.finish();
		}
	}
}
