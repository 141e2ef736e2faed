/*
 * Runs playlist work on an IntentService's single background thread: LOAD reads a playlist file
 * through a loader, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the held playlist back to a file. Each step records its status both in a volatile field
 * and in private SharedPreferences, so the static isLoading/isExpanding/isSavingOrExpanding checks
 * can read progress from other components. Results and errors go out as local broadcasts, and
 * loaded or expanded playlists are kept in a static field that later EXPAND and SAVE requests
 * read. CANCEL is handled on the main thread in onStartCommand, which flags the running loader or
 * expander that the worker then checks.
 */
package com.syvovia.jeonsomi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in arrival order, so a SAVE or EXPAND queued after a LOAD sees
 * the playlist that LOAD stored.
 */
public class Audio541327_PlaylistManager extends IntentService {
	
	// PlaylistManager용 아이템 선언부:
	// 기능 모드:
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	// 행동 모드:
	private LocalBroadcastManager broadcaster;
	
	// 데이터 모드:
	private static Playlist loadedPlaylist;
	
	// 생성자:
	public Audio541327_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio541327_PlaylistManager.class.getSimpleName());
	} // Class Constructor: Audio541327_PlaylistManager()

	static Intent createLoadIntent(final Context context, final String filename) {
		// The action string must match the one onHandleIntent compares against, or the intent is
		// ignored.
		final Intent intent = new Intent("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.LOAD", null, context, Audio541327_PlaylistManager.class);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the staleness check off, because loadPlaylist only tests age when
		// maxFileAge > 0; the 86400000 ms default in onHandleIntent applies only when this extra
		// is absent.
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	} // createLoadIntent()
	
	/**
	 * Returns null on cancel, failure, staleness or a file error, and leaves the reason in the
	 * status; onHandleIntent forwards that status in its not-loaded broadcast. The loader is kept
	 * in a field so that CANCEL and onDestroy can flag it while load() runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAge) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before loading so that the age measures the file against when
				// the request started, not against how long loading took.
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					newPlaylist = null;
					if(playlistLoader.isFailed()) updateStatus(PlaylistManagerStatus.ERROR_LOADING);
				} // if (취소 또는 실패)
				else if(newPlaylist == null) {
					// 파일이 너무 오래되었는지 확인:
					final long fileAge = startTime - playlistLoader.timestamp;
					// Age is startTime minus the loader's timestamp, in ms; a negative age counts as
					// stale. E.g. max 86400000 and age 90000000 gives STALE.
					if(maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
						updateStatus(PlaylistManagerStatus.STALE);
						newPlaylist = null;
					} // if (파일이 오래됨)
					else {
						newPlaylist = playlistLoader.toPlaylist(this);
						// Success!
						updateStatus(PlaylistManagerStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					} // else (파일이 최신임)
				} // else if
			} // try statement
			catch(final FileNotFoundException e) {
				updateStatus(PlaylistManagerStatus.NOT_FOUND);
			} // FileNotFoundException catch
			catch (final IOException e) {
				updateStatus(PlaylistManagerStatus.ERROR_LOADING);
				e.printStackTrace();
			} // try-catch statement
		} // if
		return newPlaylist;
	}

	// SharedPreferences에 저장된 상태를 읽음
	static PlaylistManagerStatus readStatus(final ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones updateStatus writes.
		final SharedPreferences prefs = context.getSharedPreferences("com.syvovia.jeonsomi.Audio541327.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not a constant name, so only updateStatus
			// should write this key.
			status = PlaylistManagerStatus.valueOf(
				prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name())
			);
		} // if
		return status;
	} // readStatus()
	
	/**
	 * Action, broadcast and preferences names in this class all begin with this prefix.
	 */
	public static String getPrefix() {
		return "com.syvovia.jeonsomi.Audio541327.PlaylistManager.";
	} // getPrefix()
	
	/**
	 * The static playlist outlives each service instance, so an EXPAND or SAVE sent later can
	 * still reach what an earlier LOAD stored.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio541327_PlaylistManager.loadedPlaylist = playlist;	
	} // setLoadedPlaylist()

	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty or null filename is rejected the same way as a missing playlist, with
		// ERROR_SAVING and an error broadcast that carries no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // if (저장할 재생 목록이나 파일명이 없음)
		else {
			updateStatus(PlaylistManagerStatus.SAVING);
		    // Storing the saving loader in the field exposes it to CANCEL, while onDestroy leaves
		    // it alone as long as the status is SAVING.
		    playlistLoader = new Playlist.PlaylistLoader(playlist);
		    if(playlistLoader != null) {
		    	try {
		    		playlistLoader.save(this, filename);
		    		updateStatus(PlaylistManagerStatus.SAVED);
					// PLAYLIST_SAVED Action 실행 메시지 보냄:
					final Intent playlistSaved = new Intent();
					playlistSaved.setAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(playlistSaved);
		    	} // try statement
		    	catch (final IOException e) {
					updateStatus(PlaylistManagerStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
		    		e.printStackTrace();
		    	} // try-catch statement
		    } // if
		} // else (저장할 재생 목록과 파일명이 있음)
	} // savePlaylist()
	
	private void updateStatus(final PlaylistManagerStatus status) {
		// The field feeds broadcastError and onDestroy; the preferences copy feeds the static
		// readers.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.syvovia.jeonsomi.Audio541327.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a status read right after this call in another
				// component already sees the new value.
				editor.commit();
			} // if
		} // if (attempted to write to SharedPreferences)
		
	} // updateStatus()
	
	private void broadcastError(final String filename, final String playlistId) {
		// BROADCAST_ACTION_ERROR를 브로드캐스트:
		final Intent status = new Intent();
		status.setAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.ERROR");
		status.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries whatever status was set last, so callers call updateStatus before
		// calling this.
		status.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) status.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) status.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(status);
	} // broadcastError()
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	} // getLoadedPlaylist()
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistManagerStatus.EXPANDING;
	} // isExpanding()
	
	static boolean isLoading(final ContextWrapper context) {
	    final PlaylistManagerStatus playlistManagerStatus = readStatus(context);
		return playlistManagerStatus == PlaylistManagerStatus.LOADING 
				|| playlistManagerStatus == PlaylistManagerStatus.EXPANDING;
	} // isLoading()

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus playlistManagerStatus = readStatus(context);
		return playlistManagerStatus == PlaylistManagerStatus.SAVING 
				|| playlistManagerStatus == PlaylistManagerStatus.EXPANDING;
	} // isSavingOrExpanding()
		
	// 서비스 수명:
	@Override // 서비스
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	} // onCreate()

	@Override // 서비스
	public void onDestroy() {
		// A loader that is still saving is left to finish; the expander is cancelled no matter
		// what the status is.
		if(status != PlaylistManagerStatus.SAVING) {
			// saving은 취소 불가능.
			if(playlistLoader != null) {
				if(playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
				}
			} // if
		} // 저장 중이 아님.
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			} // if
		} // if
		super.onDestroy();
	} // onDestroy()
	
	@Override // IntentService
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			// PlaylistManager의 로드:
			if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded first so isLoading is true for the whole load, including the
				// case with no filename.
				updateStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME");
				final long maxFileAge = intent.getLongExtra("com.syvovia.jeonsomi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxFileAge);
					// Cancellation wins over any result, so a playlist loaded just before CANCEL
					// arrived is neither stored nor announced.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())
					) { 
						updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} // if (loading cancelled)
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// PLAYLIST_LOADED 브로드캐스트:
							final Intent fileLoaded = new Intent();
							fileLoaded.setAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_LOADED");
							fileLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers that call
							// getLoadedPlaylist get the new one.
							setLoadedPlaylist(loadedPlaylist);
							fileLoaded.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", filename);
							fileLoaded.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcaster.sendBroadcast(fileLoaded);
						} // sent Loaded broadcast   
					} // else
					// failed to load file:
					else {
						final Intent playlistNotFound = new Intent();
						playlistNotFound.setAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotFound.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING, which tells receivers why nothing loaded.
						playlistNotFound.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.STATUS", status.name());
						playlistNotFound.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(playlistNotFound);
					} // else
				} // if (파일명 있음)
				else {
					updateStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} // (파일명 없음)
			} // LOAD Action
			else if("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistManagerStatus.EXPANDING);
				// 확장 데이터는 로드된 재생 목록에서 옴:
				final Playlist loadedPlaylist = Audio541327_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					final String filename;
					final String id = loadedPlaylist.id;
					// Each resource id defaults to 0, which is not a valid resource id, so callers
					// must supply all four arrays for getStringArray to succeed.
					final int filesArrayResourceId = intent.getIntExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResourceId = intent.getIntExtra("com.syvovia.jeonsomi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResourceId = intent.getIntExtra("com.syvovia.jeonsomi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResourceId = intent.getIntExtra("com.syvovia.jeonsomi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME");
					// A missing filename is null, and !"".equals(null) is true, so a save can
					// still be requested; savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.syvovia.jeonsomi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// 취소되었으면 확장하지 않음:
					if (cancelled) {
						updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						// An earlier request's expander is not reported again below.
						playlistExpander = null;
					} // if (취소됨)
					else {
						if(loadedPlaylist != null) {
							final Resources res = getResources();
							if(res != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, 
									loadedPlaylist.name
								);					
								if(playlistExpander != null) {
									final String[] files = res.getStringArray(filesArrayResourceId);
									final String[] titles = res.getStringArray(titlesArrayResourceId);
									final String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
									final String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);
							        
									// Playback settings are copied from the loaded playlist so the
									// expanded one keeps the same shuffle, repeat, auto-play and
									// start position.
									playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
									playlistExpander.autoPlay = loadedPlaylist.autoPlay;
									playlistExpander.repeatMode = loadedPlaylist.repeatMode;
									playlistExpander.startIndex = loadedPlaylist.startIndex;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} // if playlistExpander != null
							} // if res != null
						} // if loadedPlaylist != null
					} // else (취소되지 않음)
					
					// This is checked after expand() because CANCEL can flag the expander while
					// expand() is running on this thread.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					} // 취소된 재생 목록
					else if(expandedPlaylist != null) {
						updateStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces the stored
						// one and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							final Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							playlistExpanded.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpanded);
						} // if (확장된 재생 목록)
						
						if (savePlaylist) {
							// The expanded playlist is saved directly, and it already matches the
							// stored one since setLoadedPlaylist ran above.
							savePlaylist(expandedPlaylist, filename);
						} // if (Playlist is requested to be saved after expansion)
					} // else if (확장된 재생 목록)
					else if (!cancelled) { // Playlist expansion failed; a cancel was reported above:
						updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} // else (FAILED TO EXPAND)
				}
				else {
					updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // (로드된 재생 목록 없음)
			} // EXPAND Action
			else if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before savePlaylist so that onDestroy, seeing this status, does
				// not flag the loader while the write runs.
				updateStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(
					Audio541327_PlaylistManager.loadedPlaylist,
					intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME")
				);
			} // SAVE Action
			else if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.CANCEL".equals(action)) {
			}
		} // if
	} // onHandleIntent
	
    /**
     * CANCEL is handled here, on the main thread, before the intent is queued, so it reaches the
     * worker while that thread is busy; onHandleIntent then does nothing for CANCEL. The cancelled
     * flag is never cleared, so later intents handled by this same instance take their cancelled
     * branches. stopSelf() leads to onDestroy, which flags the loader and expander again.
     */
    @Override // Service
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistLoader != null) playlistLoader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
				if(playlistExpander != null) playlistExpander.cancel();
	    		stopSelf();
			}
    	} // if intent is not NULL
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand()

} // 끝 public class Audio541327_PlaylistManager
