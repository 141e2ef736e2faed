/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes read. Each request records
 * a status, which setStatus persists to private SharedPreferences so readStatus and the is*
 * helpers can check it from any context. Each request then ends with a local broadcast named by
 * getActionPrefix plus a broadcast suffix. CANCEL is acted on in onStartCommand, which flags the
 * jobs held in loader and expander, and onHandleIntent checks those flags once the work returns.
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

public class Audio541322_PlaylistManager extends IntentService {
    /**
     * Shared with other classes: replaced after a successful load or expand and by
     * setCurrentPlaylist, and read by EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * creates and drives these jobs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistManagerStatus status;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast below has
     * a manager to send through.
     */
    private LocalBroadcastManager broadcaster;
    
    public Audio541322_PlaylistManager() {
        super("Audio541322_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
    }
    
    /**
     * The maximum age of 0 turns off the age check in loadPlaylist; an intent without that extra
     * gets a one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent =
                new Intent("com.syvovia.jeonsomi.Audio541322.PlaylistManager.action.LOAD",
                        null, context, Audio541322_PlaylistManager.class);
        intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the load succeeds and passes the age check; every other outcome
     * returns null, with the status recording why. AudioService is handed the playlist before the
     * caller broadcasts it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Exception exception = null;
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) { return null; }
        try {
            // The clock is read before loading, so age is measured from the start of the request.
            // Example: with a one-day maximum of 86,400,000 ms, a timestamp 90,000,000 ms old
            // marks the playlist STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);                
            // A cancelled load returns null and leaves the status as the caller set it; a failed
            // one returns null with ERROR_LOADING.
            if ((!loader.isCancelled()) && (!loader.isFailed())) {
                long age = now - loader.timestamp;
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistManagerStatus.STALE);
                } else {                        
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) { exception = fnfe;
        } catch (IOException ie) { ie.printStackTrace(); exception = ie; }
        // A missing file is told apart from other I/O failures so that callers receive NOT_FOUND
        // instead of ERROR_LOADING.
        if (exception != null) {
            if (exception instanceof FileNotFoundException) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } else {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Returns the last status written by setStatus, or UNKNOWN when none is stored. Enum.valueOf
     * needs the exact constant name, which is the form setStatus writes.
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences sp =
            context.getSharedPreferences("com.syvovia.jeonsomi.Audio541322.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistManagerStatus.valueOf(
                    sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getActionPrefix() {
        return "com.syvovia.jeonsomi.Audio541322.PlaylistManager.";
    }   
    
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist; 
    }
    
    /**
     * Success broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast. The loader field
     * is reused here, and onDestroy uses the SAVING status to leave it running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistManagerStatus.SAVED);
            final Intent savedMsgIntent = new Intent();
            savedMsgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            savedMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedMsgIntent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME",
                    filename);
            broadcaster.sendBroadcast(savedMsgIntent);
        } else {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The in-memory status is updated first, then persisted with commit, which writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences sp =
            getSharedPreferences("com.syvovia.jeonsomi.Audio541322.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers run setStatus first to say what failed. The
     * filename and playlist ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent errorMsgIntent = new Intent();
        errorMsgIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorMsgIntent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            errorMsgIntent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistID != null) {
            errorMsgIntent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }
        broadcaster.sendBroadcast(errorMsgIntent);
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static boolean isExpanding(final ContextWrapper c) {
        return (readStatus(c) == PlaylistManagerStatus.EXPANDING);
    }
    static boolean isLoading(final ContextWrapper c) {
        PlaylistManagerStatus status = readStatus(c);
        return (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING);
    }
    static boolean isSaving(final ContextWrapper c) {
        PlaylistManagerStatus status = readStatus(c);
        return (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);        
    }
    
    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so a save in progress is not flagged cancelled when
        // the service is torn down.
        if (status != PlaylistManagerStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME");
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applies only when
                // the intent carries no such extra.
                final long maxAgeMilliSecs =
                        intent.getLongExtra("com.syvovia.jeonsomi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        1000L * 60L * 60L * 24L);
                // A missing or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as CANCEL arrived is reported as cancelled, even though loadPlaylist may
                // already have passed it to AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistLoadedMsgIntent = new Intent();
                        playlistLoadedMsgIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        playlistLoadedMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field changes before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedMsgIntent.putExtra(
                                "com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedMsgIntent.putExtra(
                                "com.syvovia.jeonsomi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedMsgIntent);
                    }
                } else {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent playlistNotLoadedMsgIntent = new Intent();
                    playlistNotLoadedMsgIntent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedMsgIntent.putExtra(
                            "com.syvovia.jeonsomi.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedMsgIntent.putExtra(
                            "com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(playlistNotLoadedMsgIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // A local copy keeps the whole request on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                Playlist currentPlaylist = Audio541322_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistID = currentPlaylist.id;
                    boolean saving = false;
                    Playlist playlist = null;
                    // Each of the four ids must name a string array resource; an absent extra
                    // gives 0, which getStringArray below receives as it is.
                    final int filesResID =
                            intent.getIntExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID =
                            intent.getIntExtra("com.syvovia.jeonsomi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResID = intent.getIntExtra(
                            "com.syvovia.jeonsomi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra(
                            "com.syvovia.jeonsomi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so a save can be requested and then
                    // end in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)) {
                        saving = intent.getBooleanExtra(
                                "com.syvovia.jeonsomi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        // An earlier request's expander is not reported again below.
                        expander = null;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descResID);
                                final String[] trackTypes =
                                    res.getStringArray(trackTypesResID);
                                // The expanded playlist keeps the current playlist's shuffle,
                                // auto-play, repeat and start index settings.
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.autoPlay = currentPlaylist.autoPlay;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.startIndex = currentPlaylist.startIndex;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }
                    // A cancelled expander overrides any playlist it built. The last branch skips
                    // its error when the cancelled flag was already reported above.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the expanded playlist; the static field switches to
                        // it just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent playlistExpandedMsgIntent = new Intent();
                            playlistExpandedMsgIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio541322_PlaylistManager.currentPlaylist = playlist;
                            playlistExpandedMsgIntent.putExtra(
                                    "com.syvovia.jeonsomi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedMsgIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (saving) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error names
                    // neither a file nor a playlist.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when the request is handled; savePlaylist
                // reports an error when there is none.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while an earlier request is still inside onHandleIntent instead of waiting
            // its turn.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) { loader.flag = Playlist.PlaylistLoader.LoaderFlag.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // job still running or pending.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
