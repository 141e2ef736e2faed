/*
 * Drives AudioCacheService through start intents and direct calls on its instance, then checks
 * what it broadcasts, stores and shows. Every broadcast from the service or its loader is recorded
 * in order, and the helpers filter that list by event and file; host.await pumps the loads, saves
 * and downloads the service starts until a count is reached. AudioCacheMap reads and writes the
 * cache files to set up or inspect disk state.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The audio cache service, asked with its intents and its binder's calls. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String PREFIX = "com.syvovia.jeonsomi.AudioCache.";
	static final String EXTRA = "com.syvovia.jeonsomi.extra.";
	static final String WEB = "http://localhost:8541/";
	static final String REMOTE = WEB + "remote.mp3";

	private AndroidHost host;
	private AudioCacheService service;
	/**
	 * Filled as LocalBroadcastManager delivers on the main looper and never cleared, so counts
	 * only grow within a test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost().start();
		service = (AudioCacheService) host.service(AudioCacheService.class.getName());
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"SAVED", "LOADED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + event);
		}
		filter.addAction("com.syvovia.jeonsomi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
		// What a screen does once bound; its load finds no file yet.
		service.setCurrentFile("audio_cache.dat");
		// Every test therefore starts with one ERROR recorded, and later waits count from 2.
		assertTrue(host.await(() -> count("ERROR") == 1));
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
		host.stop();
	}

	private void send(String action, String extra, String value) {
		// startService only records the intent; it reaches onStartCommand when host.pump or
		// host.await runs.
		host.app.startService(new Intent(PREFIX + "action." + action).setClass(host.app, AudioCacheService.class)
				.putExtra(EXTRA + extra, value));
	}

	private List<Intent> received(String event) {
		List<Intent> received = new ArrayList<>();
		for (Intent b : broadcasts) {
			// The leading dot keeps events with a shared ending apart: "broadcast.DOWNLOADED" does
			// not end with ".LOADED".
			if (b.getAction().endsWith("." + event)) {
				received.add(b);
			}
		}
		return received;
	}

	private int count(String event) {
		return received(event).size();
	}

	private List<String> statuses(String key) {
		List<String> statuses = new ArrayList<>();
		for (Intent b : received("STATUS_CHANGE")) {
			// Only status changes for this file key count, in arrival order.
			if (key.equals(b.getStringExtra(EXTRA + "FILE"))) {
				statuses.add(b.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	/** Whether the service asked for no other service (no loader, saver or download) just now. */
	private void assertNothingStarted() {
		// peek leaves the list as it is, so a later pump still sees the entry.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	private AudioCacheMap readFile(String name) throws Exception {
		try (InputStream in = host.app.openFileInput(name)) {
			return AudioCacheMap.read(in);
		}
	}

	private void writeFile(String name, String key) throws Exception {
		// The map holds one entry, flagged and DOWNLOADED; MODE_PRIVATE replaces any earlier file
		// of that name.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFlag(key, true);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	@Test
	public void downloadsDeletesSavesAndLoadsThroughItsIntents() throws Exception {
		send("DOWNLOAD", "FROM_URI", REMOTE);
		assertTrue(host.await(() -> count("DOWNLOADED") == 1));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(REMOTE));
		assertEquals(1, count("DOWNLOADING"));
		File file = new File(service.getFilePath(REMOTE));
		assertEquals(44 + 16000, file.length());
		// This first save follows the download by itself; no SAVE_CACHE was sent yet.
		assertTrue("saved once nothing is left to download", host.await(() -> count("SAVED") == 1));

		send("DELETE", "FROM_URI", REMOTE);
		assertTrue(host.await(() -> count("DELETED") == 1));
		assertFalse(file.exists());
		// Deleting removes the file but keeps the entry, back at READY.
		assertEquals(CacheItem.Status.READY, service.getItem(REMOTE).status);

		send("SAVE_CACHE", "FILENAME", "");
		// Two SAVED in all: the one after the download and this one.
		assertTrue(host.await(() -> count("SAVED") == 2));
		assertEquals(CacheItem.Status.READY, readFile("audio_cache.dat").statusOf(REMOTE));

		// The rewritten file holds only episode1, so REMOTE still being READY below shows loading
		// merges into memory instead of replacing it.
		writeFile("audio_cache.dat", WEB + "episode1.mp3");
		send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		assertTrue(host.await(() -> count("LOADED") == 1));
		assertTrue(service.getItem(WEB + "episode1.mp3").flagged);
		assertEquals("kept what changed while loading", CacheItem.Status.READY, service.getItem(REMOTE).status);
	}

	@Test
	public void aRunningDownloadShowsItsProgressAndIsCancelled() throws Exception {
		service.downloadFile(WEB + "stream");
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.await(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		}));
		Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		File file = new File(service.getFilePath(WEB + "stream"));
		assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// While downloading, data goes to the path with ".part" appended.
		assertTrue(new File(file + ".part").exists());

		service.cancelDownload(WEB + "stream");
		assertTrue(host.await(() -> service.getItem(WEB + "stream").status == CacheItem.Status.CANCELLED));
		// Neither the partial nor the final file is left after a cancel.
		assertFalse(new File(file + ".part").exists() || file.exists());
		assertTrue("the notification goes when nothing is left to download", host.await(
				() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) == null));
	}

	@Test
	public void aStoredFileIsNotDownloadedAgainWhileItExists() throws Exception {
		service.downloadFile(REMOTE);
		assertTrue(host.await(() -> count("DOWNLOADED") == 1));
		service.downloadFile(REMOTE);
		// A second request while the file exists only broadcasts ALREADY_IN_CACHE and leaves the
		// entry READY.
		assertTrue(host.await(() -> count("ALREADY_IN_CACHE") == 1));
		assertEquals(CacheItem.Status.READY, service.getItem(REMOTE).status);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull("no download notification is left", shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// Once the file is deleted outside the service, the same call downloads again: DOWNLOADED
		// reaches 2 while ALREADY_IN_CACHE stays at 1.
		assertTrue(new File(service.getFilePath(REMOTE)).delete());
		service.downloadFile(REMOTE);
		assertTrue(host.await(() -> count("DOWNLOADED") == 2));
		assertEquals(1, count("ALREADY_IN_CACHE"));
		assertTrue(new File(service.getFilePath(REMOTE)).exists());
	}

	@Test
	public void refusesAnHtmlPageAndReportsAnHttpError() throws Exception {
		service.downloadFile(WEB + "page.html");
		// setUp's error is index 0 of received("ERROR"), so indexes 1 and 2 belong to these two
		// downloads.
		assertTrue(host.await(() -> count("ERROR") == 2));
		service.downloadFile(WEB + "missing.mp3");
		assertTrue(host.await(() -> count("ERROR") == 3));
		assertTrue(received("ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(received("ERROR").get(2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(WEB + "missing.mp3", received("ERROR").get(2).getStringExtra(EXTRA + "FILE"));
		for (String page : new String[] { "page.html", "missing.mp3" }) {
			assertEquals(CacheItem.Status.ERROR, service.getItem(WEB + page).status);
			assertFalse(new File(service.getFilePath(WEB + page)).exists());
		}
	}

	@Test
	public void mergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
		writeFile("extra.dat", REMOTE);
		// This status must survive the merge, since extra.dat holds nothing about episode1.
		service.setItemStatus(WEB + "episode1.mp3", CacheItem.Status.QUEUED);
		service.loadAndMerge("extra.dat");
		assertTrue(host.await(() -> count("LOADED") == 1));
		assertTrue(service.getItem(REMOTE).flagged);
		assertEquals(CacheItem.Status.QUEUED, service.getItem(WEB + "episode1.mp3").status);
		assertTrue(host.await(() -> !host.app.getFileStreamPath("extra.dat").exists()));

		// Marked not found: a file of that name is not merged again.
		writeFile("extra.dat", REMOTE);
		service.loadAndMerge("extra.dat");
		assertNothingStarted();
	}

	@Test
	public void aMissingCacheFileIsAnErrorOrMarkedNotFound() throws Exception {
		// A plain load of a missing file is a second ERROR.
		send("LOAD_CACHE", "FILENAME", "none.dat");
		assertTrue(host.await(() -> count("ERROR") == 2));

		service.loadAndMerge("other.dat");
		// A merge of a missing file instead gives the loader's FILE_NOT_FOUND with
		// MERGE_AND_DELETE set, and that name is skipped afterwards even once the file exists.
		assertTrue(host.await(() -> received("FILE_NOT_FOUND").stream()
				.anyMatch(b -> b.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false))));
		writeFile("other.dat", REMOTE);
		service.loadAndMerge("other.dat");
		assertNothingStarted();
	}

	@Test
	public void savesOnlyIfChanged() throws Exception {
		Intent onlyIfChanged = new Intent(PREFIX + "action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		// Called directly with start ids chosen here; with no change yet, no saver is started.
		service.onStartCommand(onlyIfChanged, 0, 1);
		assertNothingStarted();

		service.setItemStatus(REMOTE, CacheItem.Status.QUEUED);
		Thread.sleep(2);
		service.onStartCommand(onlyIfChanged, 0, 2);
		// A changed status makes the same request start a save, which writes REMOTE into
		// audio_cache.dat.
		assertTrue(host.await(() -> count("SAVED") == 1));
		assertTrue(readFile("audio_cache.dat").contains(REMOTE));
		// Right after that save nothing counts as changed, so nothing starts.
		service.onStartCommand(onlyIfChanged, 0, 3);
		assertNothingStarted();
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		service.downloadFile(REMOTE);
		// The switch comes before await pumps the download, so the download finishes while
		// other.dat is current.
		service.setCurrentFile("other.dat");
		assertTrue(host.await(() -> count("DOWNLOADED") == 1));
		// The finished entry is missing from the current map but written into audio_cache.dat,
		// current when the download was asked for, with its status and path.
		assertFalse(service.isCached(REMOTE));
		AudioCacheMap saved = readFile("audio_cache.dat");
		assertTrue(saved.isStored(REMOTE));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.statusOf(REMOTE));
		assertEquals(service.getFilePath(REMOTE), saved.pathOf(REMOTE));
	}
}
