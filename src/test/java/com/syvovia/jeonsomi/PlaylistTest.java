/*
 * Drives both screens' playlist managers through service intents and checks the broadcasts they
 * send back, then tests the Playlist loader, expander and cursor rules directly. setUp registers
 * one local receiver for every manager broadcast of both screens and collects them in received.
 * run clears that list, starts a manager and waits for a broadcast whose action ends with a given
 * name. The manager tests loop over SCREENS, reaching each manager's static playlist and status
 * through current, setCurrent and status. saveAged writes playlist files into the app's file area
 * and rewrites their timestamp to set their age.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import localweb.LocalWebHost;

/** The playlist managers of both screens, and the playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Screen names build the manager actions, broadcast actions and class names. SCREENS[0]
	 * selects the Audio541322 static API in current, setCurrent and status.
	 */
	static final String[] SCREENS = { "Audio541322", "Audio541327" };
	static final String EXTRA = "com.syvovia.jeonsomi.PlaylistManager.extra.";
	static final long HOUR = 3600 * 1000L;
	/**
	 * Broadcasts are stored in arrival order. run clears the list, and the cancel test reads its
	 * order.
	 */
	final List<Intent> received = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost().start();
		IntentFilter filter = new IntentFilter();
		// Two screens times five actions give ten broadcast actions on one receiver.
		for (String screen : SCREENS) {
			for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction("com.syvovia.jeonsomi." + screen + ".PlaylistManager.broadcast." + action);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		host.stop();
	}

	static List<AudioItem> items(int count) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Asset tracks are titled Track i with file track i.wav, so itemAt(1) has the title
			// Track 1.
			items.add(new AudioItem("Track " + i, "", "track" + i + ".wav", AudioItem.TrackType.ASSET_FILE));
		}
		return items;
	}

	Intent manager(String screen, String action) throws Exception {
		// The intent is explicit: the action names the request, and Audio541322_PlaylistManager or
		// Audio541327_PlaylistManager receives it.
		return new Intent("com.syvovia.jeonsomi." + screen + ".PlaylistManager.action." + action, null, host.app,
				Class.forName("com.syvovia.jeonsomi." + screen + "_PlaylistManager"));
	}

	/** Starts the manager and returns the first broadcast named end, or of the ERROR action. */
	Intent run(Intent intent, String end) throws Exception {
		received.clear();
		host.app.startService(intent);
		// Matching uses endsWith, so end may be a bare name such as ERROR or PLAYLIST_LOADED.
		// Earlier broadcasts of other names stay in received.
		assertTrue(host.await(() -> received.stream().anyMatch(i -> i.getAction().endsWith(end))));
		return received.stream().filter(i -> i.getAction().endsWith(end)).findFirst().get();
	}

	static Playlist current(String screen) {
		// The two managers name their static playlist differently: current for Audio541322, loaded
		// for Audio541327.
		return screen.equals(SCREENS[0]) ? Audio541322_PlaylistManager.getCurrentPlaylist() : Audio541327_PlaylistManager.getLoadedPlaylist();
	}

	static void setCurrent(String screen, Playlist playlist) {
		if (screen.equals(SCREENS[0])) {
			Audio541322_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Audio541327_PlaylistManager.setLoadedPlaylist(playlist);
		}
	}

	PlaylistManagerStatus status(String screen) {
		return screen.equals(SCREENS[0]) ? Audio541322_PlaylistManager.readStatus(host.app) : Audio541327_PlaylistManager.readStatus(host.app);
	}

	/** Saves a playlist of two tracks into file, then makes its save time ageMillis old; returns the file. */
	File saveAged(String screen, String file, long ageMillis) throws Exception {
		new Playlist.PlaylistLoader(new Playlist(screen, screen + "/list", items(2))).save(host.app, file);
		File path = host.app.getFileStreamPath(file);
		JSONObject json = new JSONObject(Files.readString(path.toPath()));
		// The save time is rewritten in the JSON: 25 * HOUR stamps it 90000000 ms in the past, and
		// -HOUR one hour ahead.
		Files.writeString(path.toPath(), json.put("timestamp", System.currentTimeMillis() - ageMillis).toString());
		return path;
	}

	Intent load(String screen, String file, Long maxAge, String end) throws Exception {
		Intent intent = manager(screen, "LOAD").putExtra(EXTRA + "FILENAME", file);
		// Without maxAge, no MAX_AGE_MILLISECS extra is sent and the manager's own limit applies.
		return run(maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), end);
	}

	Intent expand(String screen) throws Exception {
		// Both screens expand from the Audio541322 arrays. SAVE_AFTER_EXPANDING makes the
		// expansion end with a save to expanded.json.
		return manager(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio541322_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio541322_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio541322_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio541322_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void managersLoadFreshAndRefuseStaleMissingOrBrokenFiles() throws Exception {
		for (String screen : SCREENS) {
			saveAged(screen, "fresh.json", 0);
			Intent loaded = load(screen, "fresh.json", null, "PLAYLIST_LOADED");
			assertEquals("fresh.json", loaded.getStringExtra(EXTRA + "FILENAME"));
			assertEquals(screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals("Track 1", current(screen).itemAt(1).title);
			// A successful load sets the manager's status to FRESH.
			assertEquals(PlaylistManagerStatus.FRESH, status(screen));
			saveAged(screen, "old.json", 25 * HOUR);
			// A file 25 hours old is refused as STALE by default, but with a maximum age of 0 it
			// loads, as the next line shows.
			assertEquals("STALE", load(screen, "old.json", null, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistManagerStatus.STALE, status(screen));
			load(screen, "old.json", 0L, "PLAYLIST_LOADED");
			saveAged(screen, "future.json", -HOUR);
			// A save time in the future is refused as STALE too.
			assertEquals("STALE", load(screen, "future.json", null, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertEquals("NOT_FOUND", load(screen, "none.json", null, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			File broken = saveAged(screen, "broken.json", 0);
			// Renaming the url key to link leaves valid JSON that the loader cannot read, and it
			// reports ERROR_LOADING.
			Files.writeString(broken.toPath(), Files.readString(broken.toPath()).replace("\"url\"", "\"link\""));
			assertEquals("ERROR_LOADING", load(screen, "broken.json", null, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			// An empty filename ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
			assertEquals("ERROR_LOADING", load(screen, "", null, "ERROR").getStringExtra(EXTRA + "STATUS"));
			assertFalse(Audio541322_PlaylistManager.isLoading(host.app) || Audio541327_PlaylistManager.isLoading(host.app));
			// After the refused loads, the screen still holds a two-track playlist with Track 1 at
			// index 1.
			assertEquals("Track 1", current(screen).itemAt(1).title);
		}
	}

	@Test
	public void managersExpandThenSaveAndSaveOnRequest() throws Exception {
		for (String screen : SCREENS) {
			// An empty template whose modes, autoPlay and startIndex must survive expansion into
			// the items from the resource arrays.
			Playlist template = new Playlist(screen, screen + "/list", new ArrayList<>());
			template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			template.autoPlay = true;
			template.startIndex = 2;
			setCurrent(screen, template);
			Intent expanded = run(expand(screen), "PLAYLIST_SAVED");
			// PLAYLIST_EXPANDED arrives before PLAYLIST_SAVED, so it is the first one received.
			assertTrue(received.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
			assertEquals(screen, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals("expanded.json", expanded.getStringExtra(EXTRA + "FILENAME"));
			assertEquals(PlaylistManagerStatus.SAVED, status(screen));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(host.app, "expanded.json");
			// The in-memory result and the file read back must agree. Each has five items, with
			// Episode 1 at index 2 identified by its URL, keeps the template's modes, and has its
			// cursor placed at startIndex 2.
			for (Playlist playlist : new Playlist[] { current(screen), loader.toPlaylist(host.app) }) {
				assertEquals(5, playlist.size());
				assertEquals("Episode 1", playlist.itemAt(2).title);
				assertEquals("http://localhost:8541/episode1.mp3", playlist.indexToId(2));
				assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
				assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
				assertTrue(playlist.autoPlay);
				assertEquals(2, playlist.currentIndex());
			}
			setCurrent(screen, new Playlist(screen, screen + "/list", items(1)));
			run(manager(screen, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"), "PLAYLIST_SAVED");
			assertTrue(Files.readString(host.app.getFileStreamPath("saved.json").toPath()).contains("track0.wav"));
			// SAVE without a filename fails with ERROR_SAVING.
			assertEquals("ERROR_SAVING", run(manager(screen, "SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));
			setCurrent(screen, null);
			// With no current playlist to expand into, the expansion fails with ERROR_EXPANDING.
			assertEquals("ERROR_EXPANDING", run(expand(screen), "ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void managersReportFeedFailureAndCancel() throws Exception {
		// With the web host down, the feed named in the arrays cannot be fetched.
		host.web.stop();
		for (String screen : SCREENS) {
			setCurrent(screen, new Playlist(screen, screen + "/list", items(1)));
			Intent error = run(expand(screen), "ERROR");
			assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			assertEquals(screen, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
			// A failed expansion leaves the one-item playlist in place.
			assertEquals(1, current(screen).size());
			// A feed host that never answers keeps the expansion running until it is cancelled.
			saveAged(screen, "queued.json", 0);
			// The silent socket takes the feed connection on port 8541 and never answers. The 10 s
			// accept timeout fails the test instead of hanging if the manager never connects.
			try (ServerSocket silent = new ServerSocket(8541, 5, InetAddress.getLoopbackAddress())) {
				silent.setSoTimeout(10000);
				received.clear();
				host.app.startService(expand(screen));
				host.pump();
				Socket feed = silent.accept();
				// Once the feed connection is accepted, the expansion is running and blocked.
				assertTrue(Audio541322_PlaylistManager.isExpanding(host.app) || Audio541327_PlaylistManager.isExpanding(host.app));
				// A LOAD queued behind the blocked expansion, then CANCEL, must stop both. Closing
				// the feed socket afterwards unblocks the expansion.
				host.app.startService(manager(screen, "LOAD").putExtra(EXTRA + "FILENAME", "queued.json"));
				host.app.startService(manager(screen, "CANCEL"));
				host.pump();
				feed.close();
			}
			// Exactly two broadcasts arrive: the expansion's cancellation first, then the queued
			// load's.
			assertTrue(host.await(() -> received.size() == 2));
			assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals("CANCELLED_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
			assertEquals(1, current(screen).size());
		}
		// The web host is started again on port 8541.
		host.web = LocalWebHost.start(8541);
	}

	@Test
	public void loaderKeepsEveryFieldAndACancelMadeBeforeItRuns() throws Exception {
		List<AudioItem> items = new ArrayList<>();
		// One item per TrackType, each with every optional field set, so the round trip covers
		// each type.
		for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
			AudioItem item = new AudioItem(type + " title", type + " text", "http://localhost:8541/" + type, type);
			item.artist = "Artist";
			item.album = "Album";
			item.year = "2024";
			items.add(item);
		}
		Playlist playlist = new Playlist("id", "Folder/name", items);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.autoPlay = true;
		playlist.startIndex = 3;
		playlist.setCurrentIndex(2);
		new Playlist.PlaylistLoader(playlist).save(host.app, "round.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, "round.json");
		Playlist copy = loader.toPlaylist(host.app);
		// The folder is the part of the name before the slash.
		assertEquals("Folder", copy.folder);
		// The fields are joined into one string per side, so a single assertion compares them all.
		assertEquals(playlist.id + playlist.name + playlist.shuffleMode + playlist.repeatMode + playlist.startIndex + playlist.currentIndex(),
				copy.id + copy.name + copy.shuffleMode + copy.repeatMode + copy.startIndex + copy.currentIndex());
		assertTrue(copy.autoPlay);
		assertEquals(items.size(), copy.size());
		for (int i = 0; i < items.size(); i++) {
			AudioItem a = items.get(i);
			AudioItem b = copy.itemAt(i);
			assertTrue(a.isSameTrack(b));
			assertEquals(a.description + a.artist + a.album + a.year, b.description + b.artist + b.album + b.year);
		}
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// A flag set before load leaves the loader cancelled after it runs.
		cancelled.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
		cancelled.load(host.app, "round.json");
		assertTrue(cancelled.isCancelled());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Folder/name");
		// Cancelled before expand, the expander reports cancelled and builds an empty playlist.
		expander.cancel();
		assertTrue(expander.expand(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).isCancelled());
		assertEquals(0, expander.build().size());
	}

	@Test
	public void expanderSkipsEmptyFilesAndFailsOnAMissingFeed() {
		// There are three files but one title. The empty file entry is skipped, so two items
		// remain, and the remote one gets an empty title.
		Playlist playlist = new Playlist.PlaylistExpander("id", "F/n").expand(new String[] { "a.wav", "", "http://localhost:8541/remote.mp3" },
				new String[] { "A" }, new String[] { "" }, new String[] { "asset", "asset", "remote" }).build();
		assertEquals(2, playlist.size());
		assertEquals("", playlist.itemAt(1).title);
		assertTrue(playlist.itemAt(1).isDownloadable());
		// A feed that cannot be fetched makes build return null.
		assertNull(new Playlist.PlaylistExpander("id", "F/n").expand(new String[] { "http://localhost:8541/missing.xml" },
				new String[] { "Feed" }, new String[] { "" }, new String[] { "feed" }).build());
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndShuffleModes() {
		Playlist p = new Playlist("id", "F/n", items(3));
		// Three tracks, at the last index, with repeat OFF: a track end stops there, a manual
		// advance wraps to 0, and previous wraps back to 2.
		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.AdvanceType.TRACK_END));
		assertEquals(2, p.currentIndex());
		assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.currentIndex());
		p.previous();
		assertEquals(2, p.currentIndex());
		// ONE_TRACK repeats on a track end, but a manual advance still moves on.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceType.TRACK_END));
		assertEquals(2, p.currentIndex());
		assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.currentIndex());
		// ALL_TRACKS wraps a track end at the last index to 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.advance(Playlist.AdvanceType.TRACK_END));
		assertEquals(0, p.currentIndex());
		// Shuffled, each track plays once from the current one, and previous goes back the same way.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(1);
		// Shuffling from index 1, the loop collects each index once until advance returns false;
		// the order could be 1, 2, 0, for example.
		p.shuffle();
		List<Integer> played = new ArrayList<>(List.of(1));
		while (p.advance(Playlist.AdvanceType.TRACK_END)) {
			played.add(p.currentIndex());
		}
		assertEquals(Set.of(0, 1, 2), new HashSet<>(played));
		assertEquals(3, played.size());
		// From the last track played, previous returns to the second in shuffled order.
		p.previous();
		assertEquals(played.get(1), (Integer) p.currentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, a track end at the last of the shuffled order wraps to its first, index
		// 1.
		p.setCurrentIndex(played.get(2));
		assertTrue(p.advance(Playlist.AdvanceType.TRACK_END));
		assertEquals(1, p.currentIndex());
		// An empty playlist never advances, and after previous it still has no current item.
		Playlist empty = new Playlist("id", "F/n", new ArrayList<>());
		assertFalse(empty.advance(Playlist.AdvanceType.MANUAL));
		empty.previous();
		assertNull(empty.currentItem());
	}
}
