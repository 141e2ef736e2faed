/*
 * Drives the audio screens through a running host to check a row's cache entries in the context
 * menu: download and play, go to beginning, delete, download only, and cancel. Each test starts
 * its own AndroidHost and looks up the cache and audio services from it. It selects menu entries
 * through select, then waits on the services' state and on the cached file on disk.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** Download and cache from a row's context menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Both URLs point at the local web host on port 8541. REMOTE is the track behind row 4 of
	 * Audio541322 and row 2 of Audio541327. STREAM is only ever queued directly, to keep the
	 * downloader busy.
	 */
	static final String REMOTE = "http://localhost:8541/remote.mp3";
	static final String STREAM = "http://localhost:8541/stream";

	private AndroidHost host;
	private AudioCacheService cache;
	private AudioService player;

	/**
	 * Each test gets a fresh host, so it works against its own services, which are found by class
	 * name and cast to their types.
	 */
	@Before
	public void setUp() throws Exception {
		host = new AndroidHost().start();
		cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
		player = (AudioService) host.service(AudioService.class.getName());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Opens the row's context menu as a long press would and selects the entry of that title. */
	private void select(Activity activity, int row, int title) throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list fills after launch, so this waits until the adapter holds at least row + 1
		// items; for row 4 that is five.
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > row));
		list.scrollToPosition(row);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
		// scrolls to the row and waits for its holder.
		assertTrue(host.await(() -> list.findViewHolderForAdapterPosition(row) != null));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Building the menu straight from the row's view runs the screen's context menu code
		// without a touch gesture.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are matched by their shown title, so their order in the menu does not
			// matter; the first match is taken.
			if (item.getTitle().toString().equals(activity.getString(title))) {
				assertTrue(activity.onContextItemSelected(item));
				// The host is pumped so the work the entry starts is handled before the caller
				// asserts.
				host.pump();
				return;
			}
		}
		throw new AssertionError("no entry " + activity.getString(title));
	}

	@Test
	public void audio541322DownloadsAndPlaysFromTheCacheGoesToBeginningAndDeletes() throws Exception {
		Audio541322 activity = host.launch(Audio541322.class);
		select(activity, 4, R.string.audio_context_menu_download_and_play);
		assertTrue(host.await(player::isPlaying));
		File file = new File(cache.getFilePath(REMOTE));
		assertTrue(file.exists());
		// The cached file already exists when playback is checked, so playing must have used it
		// rather than streaming REMOTE.
		assertFalse("plays the cached file, not the url", player.isStreaming());
		assertEquals("Remote Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// Two seconds of main looper time let the position move past zero, so the reset to 0 below
		// is a real change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(player.getPosition() > 0);
		select(activity, 4, R.string.audio_context_menu_go_to_beginning);
		assertEquals(0, player.getPosition());

		select(activity, 4, R.string.audio_context_menu_delete_cached_file);
		// The file goes in the background; its mark is cleared once that delete reports back.
		assertTrue(host.await(() -> !file.exists() && !cache.getItem(REMOTE).flagged));
		select(activity, 4, R.string.audio_context_menu_play);
		// With the file gone, Play falls back to streaming the URL.
		assertTrue(host.await(() -> player.isPlaying() && player.isStreaming()));
	}

	@Test
	public void audio541327DownloadsOnlySyncsTheMarksAndCancelsAQueuedDownload() throws Exception {
		Audio541327 activity = host.launch(Audio541327.class);
		select(activity, 2, R.string.audio_context_menu_download);
		// Download only waits for the DOWNLOADED status, and the player stays idle.
		assertTrue(host.await(() -> cache.getItem(REMOTE).status == CacheItem.Status.DOWNLOADED));
		File file = new File(cache.getFilePath(REMOTE));
		assertTrue(file.exists() && cache.getItem(REMOTE).flagged);
		assertFalse(player.isPlaying());

		// A screen that binds again reconciles the marks with the files (CacheSyncTask).
		assertTrue(file.delete());
		// The file is removed outside the cache, so its mark stays set until this second launch
		// runs its sync.
		Audio541327 again = host.launch(Audio541327.class);
		assertTrue(host.await(() -> !cache.getItem(REMOTE).flagged));

		// While the downloader is busy with the stream, the file's download waits and is cancelled.
		cache.downloadFile(STREAM);
		select(again, 2, R.string.audio_context_menu_download);
		select(again, 2, R.string.audio_context_menu_cancel_download);
		// The stream is cancelled after the queued entry. Both end with status CANCELLED, and
		// REMOTE's file is never written.
		cache.cancelDownload(STREAM);
		assertTrue(host.await(() -> cache.getItem(REMOTE).status == CacheItem.Status.CANCELLED));
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(STREAM).status);
		assertFalse(file.exists());
	}
}
