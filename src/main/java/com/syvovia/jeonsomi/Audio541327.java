/*
 * An activity that shows one playlist of audio tracks with play, pause, seek, shuffle and repeat
 * controls. It binds to AudioService for playback and to AudioCacheService for downloads, and it
 * sends load, expand and save requests to the Audio541327_PlaylistManager service. The results of
 * those requests come back as local broadcasts. The playlist, audioService and cacheService fields
 * are shared by the receivers, the service connections and the UI handlers. onStart binds and
 * registers, and onStop unbinds and unregisters, so broadcasts are only handled between those two
 * calls. Track info runs from progress dialog 3, through a loader, to info dialog 2.
 */
package com.syvovia.jeonsomi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons. refreshPlaylistAdapter passes it to
 * PlaylistAdapter three times, so the same object also gets row clicks and row context menus.
 */
public class Audio541327 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate from R.id.recycler. The receivers, playTrack and onContextItemSelected
     * call getAdapter on it directly, so onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState stores this manager's first fully visible row as "listIndex", and
     * refreshPlaylistAdapter scrolls back to that row once a playlist is attached.
     */
    protected LinearLayoutManager layoutManager;
	
    private static boolean retainState = true;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
    /**
     * -1 means no station has been chosen yet. onCreate replaces it with the default station id,
     * and the share actions use that station's name as fallback text.
     */
    int stationId = -1;
	
    /**
     * Registered in onStart through LocalBroadcastManager for five playback actions and
     * unregistered in onStop. Every action is dropped while the service holds a different playlist
     * from this activity's, so another list's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // ignore all broadcasts from other playlists
                return;
            }
            else if ("com.syvovia.jeonsomi.broadcast.STATE_CHANGED".equals(action)) {
                String stateType = intent.getStringExtra("com.syvovia.jeonsomi.extra.STATE");
                // The STATE extra must be present and must match a PlaybackState name exactly. A
                // missing extra throws NullPointerException, and an unknown name throws
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateType);
				
                switch (state) {
                    // Preparing means a new track is starting: the title comes from the service,
                    // the pause button is shown, and the seek bar and time text go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop sets the field to null,
                    // and a Stopped broadcast can come after that.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingText();
						
                        // clear title unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // In the paused state the blinker toggles the current-time view on and off.
                    // The other states call stopBlinkingText, which stops it and makes the view
                    // visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // updatePlaybackUi also sets the seek bar maximum and reposts progressUpdater,
                    // so the time display starts advancing again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        break;
                } // switch

                // update current/pause marker in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // state changed
			
            else if ("com.syvovia.jeonsomi.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updatePlaybackUi
                // sets from getDuration. A missing extra counts as 0, which shows "0:00".
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.syvovia.jeonsomi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } // position changed
			
            else if ("com.syvovia.jeonsomi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syvovia.jeonsomi.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is blanked while the
                // service is stopped and a real title is showing, which matches the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } // now playing text changed

            else if ("com.syvovia.jeonsomi.broadcast.TRACK_CHANGED".equals(action)) {
            } // track changed

            else if ("com.syvovia.jeonsomi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syvovia.jeonsomi.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it is. Otherwise the error text takes
                // the title's place until the next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
	
    /**
     * Gets the results of the LOAD, EXPAND, SAVE and error requests sent to the playlist manager
     * service. The finished playlist is not in the intent: it is read from the manager's static
     * getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // loaded is worked out against the old playlist, before it is replaced below. It
                // is true when the service has no playlist or already holds this activity's
                // playlist.
                boolean loaded = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        loaded = true;
                    }
                }
                // The stored shuffle and repeat modes are read before the swap and copied onto the
                // new object, so a loaded file never overrides what the user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio541327_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					
                    // Carries the service's current track and player state over to the new object,
                    // then hands the new object to the service.
                    syncWithServicePlaylist(playlist);
					
                    refreshPlaylistAdapter();
					
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
					
                    // Writes the freshly loaded list back to the same JSON file. The EXPANDED
                    // branch below does not save, because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();
					
                    if (loaded) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the blinker starts again so the
                    // paused state stays visible after the list is rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
				}
            }
            else if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist starts the refresh animation, and PLAYLIST_EXPANDED or
                // ERROR_EXPANDING stops it.
                expandPlaylist();
            }
            else if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except there is no save, and the refresh animation
                // is stopped even when the manager returned no playlist.
                boolean loaded = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        loaded = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio541327_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					
					if (loaded) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				
                stopRefreshAnimation();
            }
            else if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get message
                String resultStatus = intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.STATUS");
                // The status string must be the exact name of a PlaylistManagerStatus constant, or
                // valueOf throws. Only ERROR_EXPANDING changes the UI, by ending the refresh
                // animation that expandPlaylist started.
                if (resultStatus != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(resultStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
	
    /**
     * Registered in onStart for the two SetRingtoneService result actions. Both branches leave the
     * screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvovia.jeonsomi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.syvovia.jeonsomi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore this
        }
    }

    /**
     * Turns the binder into the AudioService reference. The reference can still be null, which
     * every later step checks for.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is redrawn now because, before the connection, updatePlaybackUi could only
            // show the no-track state.
            updatePlaybackUi();
			
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // not playing
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Was playlist already loaded?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Already loaded
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        // Playback on load is turned off here; the auto-play checks below decide
                        // whether a track starts.
                        audioService.setPlayOnLoad(false);
						
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
				
                // An "AutoPlayTrack" extra from the launching intent wins over autoPlayFirst. Both
                // are reset afterwards, so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                } 
            }
            // The indicator buttons are drawn from the stored preferences after connecting, which
            // is when the service's modes first become reachable.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
	
    /**
     * Becomes true when the base class is asked to retain an instance across a configuration
     * change, and false again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist is managed as a saved JSON file by the playlist manager. It turns on
     * the onRestart reload and the onStop auto-save, and it survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set together with
     * playlistExpandable, because only a managed playlist can be refreshed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Null whenever needRefreshAction is false or the menu has not been built yet.
     * startRefreshAnimation then only records the request.
     */
    private MenuItem refreshMenuItem;
	
    /**
     * These four flags are initialised to true. They gate the share menu item and the ringtone,
     * notification, alarm and share context entries.
     */
    private boolean shareMenuShown = true;
	
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
	
    /**
     * Compared by isNewUrl. A live stream whose uri equals this value skips the info lookup. It
     * is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadUrl;
	
    /**
     * True while info dialog 2 is up; its OK and cancel handlers clear it. onCreate also reads it
     * to choose a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are what onPrepareDialog(2) shows. A null or empty artist, album,
     * year, stream or description value hides its heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Taken from the dialog's scroll view in onSaveInstanceState and applied by a posted scrollTo
     * after the dialog is rebuilt, so a rotated dialog keeps its position.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" and read by
     * onPrepareDialog(3). When it is null, dialog 3 removes itself.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The loader now running, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog(2), then reused by onPrepareDialog to fill the rows and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * When the cache service connects, this picks the cache files and starts CacheSyncTask to line
     * up cache flags and statuses with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Specify cache files for this activity
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio541327_cache.dat");
            // The sync task starts only after both cache-file calls, so its isCached and getItem
            // lookups see the data those calls set up.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * serviceBindRequested stops onStart from calling bindService a second time while a bind is
     * still pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from bindService's return value in onStart and again on connection. onStop only unbinds
     * when this is true.
     */
    private boolean cacheServiceBound;
	
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * them only when null, and onStop nulls them after unregistering.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	
    private LocalBroadcastManager localBroadcastManager;
	
    /**
     * Set asynchronously by playerConnection and cleared in onDestroy, so every user checks for
     * null before calling it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
	
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheServiceBinding cacheBinding;
	
    /**
     * autoPlayTrack is -1 when nothing should start. Otherwise it is a track position, used once
     * by the service connection or by refreshPlaylistAdapter, whichever can act first.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
	
    /**
     * Replaced when the manager broadcasts a loaded or expanded list, built directly in onCreate
     * for non-managed lists, or swapped for the service's own instance on connection.
     */
    private Playlist playlist;
    
    /**
     * These views are looked up lazily. onStop and playTrack set trackTitleView to null, and
     * onStop sets seekBar to null, so the next use finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * Last text given to setTrackTitle. Several places compare it with the no-track string to
     * decide whether a new title may replace it, and it survives recreation as "StatusText".
     */
    private String statusText;
	
    /**
     * pendingSoundType is 1 for ringtone, 2 for notification or 3 for alarm; pendingTrackIndex is
     * a playlist position. Both are kept across permission prompts and go back to -1 when the
     * request ends.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
	
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * Made when the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread, which dialog calls need.
     */
    private final Handler handler = new Handler();
	
    private int displayRotation = -1;
	
    private CacheSyncTask cacheSyncTask;
	
    /**
     * Each tick flips the current-time view between visible and invisible. stopBlinkingText stops
     * the ticks and leaves the view visible.
     */
    private BlinkTask blinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
	
    private boolean blinkVisible = false;
	
    /**
     * Polls the service position once a second by reposting itself on the seek bar. The loop ends
     * when playback stops or when onStop sets seekBar to null. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
            }
            else {
				int current = audioService.getPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
	
    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queuing several.
     */
    private Toast toast = null;
	
    private int toolbarColor;
    /**
     * Both colours start as 0xdfffffff. applyToolbarColors replaces them from the theme: highlight
     * tints the active controls, and inactive tints shuffle and repeat when they are off.
     */
    private int highlightColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
	
    /**
     * The group id is the action and the item id is the track position, both set in
     * onCreateContextMenu. For example, choosing Share on the row at position 4 arrives as group
     * 4, item 4.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 keeps the item and opens progress dialog 3. onPrepareDialog(3) then starts the
        // loader that matches the item's type.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(itemId);
                if (audioItem != null) {
					// Get track info
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
            return true;
		}
        switch (groupId) {
            // Groups 1 to 3 first need the write-settings grant. Without it, the system settings
            // screen is opened and the request resumes in onActivityResult. With it,
            // requestAndSetSound goes on to the storage permission check.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetSound(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
				}
				return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetSound(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
				}
				return true;
				
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetSound(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
				}
				return true;
				
            // Shares the chosen row's description through ACTION_SEND. If the row is missing or
            // there is no playlist, a toast is shown and nothing is sent.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
							
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
                            }
							
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
					}
				}
				return true;

            // start download and autoplay
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = PendingIntentIds.nextId();
						
                        String title = audioItem.title;
						
                        Intent intent = new Intent("com.syvovia.jeonsomi.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.syvovia.jeonsomi.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.syvovia.jeonsomi.extra.PLAYER_TYPE", 0);
						
                        if (playlist != null) {
                            intent.putExtra("com.syvovia.jeonsomi.extra.PLAYLIST_ID", playlist.id);
                        }
						
                        intent.putExtra("com.syvovia.jeonsomi.extra.PLAYLIST_MANAGER_PREFIX", Audio541327_PlaylistManager.getPrefix());
						
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.syvovia.jeonsomi.extra.TITLE", title);
                        }
						
                        // The play intent also carries a pending LOAD request for the saved
                        // playlist file.
                        Intent loadIntent = Audio541327_PlaylistManager.createLoadIntent(this, "Audio541327_playlist.json");
                        intent.putExtra("com.syvovia.jeonsomi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0));
						
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same URL and autoplay intent starts the service.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url, false, true, pendingPlayIntent);
                        } else {
                            // Start up the service if it isn't running
                            Intent downloadIntent = new Intent("com.syvovia.jeonsomi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

            // download to cache
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        }
                        else {
                            // Start up the service if it isn't running
                            Intent intent = new Intent("com.syvovia.jeonsomi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", false);
                            startService(intent);
						}
					}
				}
				return true;

            // Cancel only works while the cache service is bound. Unlike groups 12 and 19, no
            // start intent is sent when it is not.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;

            // play this item
            case 14:
            case 15:
                playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

            // pause
            case 16:
                if (audioService != null) {
					boolean isCurrent = false;
					if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isCurrent = true;
							}
						}
					}
					if (isCurrent) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnLoad(false);
					
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
					}
				}
				return true;

            // stop
            case 17:
                if (audioService != null) {
					boolean isCurrent = false;
					if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                isCurrent = true;
							}
						}
					}
					if (isCurrent) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnLoad(false);
					
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
					}
				}
				return true;

            // reset playback
            case 18:
                if (audioService != null && playlist != null) {
					boolean changed = false;
                    boolean isCurrent = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            isCurrent = true;
						}
					}
					if (isCurrent) {
                        audioService.trackIndex = 0;
                        audioService.setPlayOnLoad(false);
					
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.indexToId(itemId), 0);
                        }
					
                        changed = true;
					}
					else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.indexToId(itemId), 0);
                        changed = true;
					}
					if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

            // delete from cache
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        }
                        else {
                            // Start up the service if it isn't running
                            Intent intent = new Intent("com.syvovia.jeonsomi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", audioItem.url);
                            startService(intent);
						}
					}
				}
				return true;

            default:
                return super.onContextItemSelected(item);
		}
    }
	
    /**
     * Sets up the controls, list, restored state and playlist source in that order. The flags
     * restored from the bundle must be read before the playlist branch, which depends on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;
        
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// set toolbar title
		setToolbarTitle(R.string.Audio541327_activity_title);
		
		// NO_ID leaves the inflated view with the id from its own layout. The stub is hidden if
		// inflation produced nothing.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControlView = musicControlStub.inflate();
			if (musicControlView == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// only assign button callbacks if we have a view for that id
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		
        // use LinearLayout in vertical mode, which makes it behave like ListView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
        // stationId only changes from -1 here, so a value assigned earlier is kept.
        if (stationId == -1) {
            stationId = StationUtils.getDefaultStationId(this);
        }
		
        // get saved state, if available
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
			
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
			
            // get track info state
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
			}
			
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		
        // load auto play options
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
        autoPlayFirst = false;
        // If the manager is already loading from an earlier instance, no second request is sent.
        // The result will still arrive through the receiver registered in onStart.
        if (!Audio541327_PlaylistManager.isLoading(this)) {
            // isExpandable decides between loading the saved file (true) and building the
            // list directly from the resource arrays (false).
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio541327_track_types, R.array.Audio541327_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
				
                // A day at most. While a track info dialog is shown or being fetched, 0 is passed
                // instead.
                long maxMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxMillisecs = 0;
                }
                loadPlaylistFile(maxMillisecs);
            }
            else {
                // A non-managed playlist is built on the UI thread from the four resource arrays,
                // with the same name and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio541327/playlist_982967_806347_541327";
                expander.withTracks(this, R.array.Audio541327_track_files, R.array.Audio541327_track_titles, R.array.Audio541327_track_descriptions, R.array.Audio541327_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation the flags come from the bundle. Only a fresh start works them out
            // from the resource arrays again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio541327_track_types, R.array.Audio541327_track_files);
            }
            if (Audio541327_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
		
        // ready for buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, layout);
		
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
		}
		
        // -1 means no toolbar colour is known yet, so applyToolbarColors takes its colours from
        // the theme.
        applyToolbarColors(-1);
    }
	
    /**
     * Dialog 2 is only a shell here; onPrepareDialog fills it each time it is shown. Dialog 3 is
     * an indeterminate progress dialog. removeDialog(3) is used elsewhere so the next
     * showDialog(3) builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
		
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
				.create();
                break;
				
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
				
                // Cancelling the progress dialog stops the loader, forgets the item and removes
                // the cached dialog, but only while a loader is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						});
                dialog = progressDialog;
                break;
				
            default:
                dialog = super.onCreateDialog(id);
                break;
		}
        return dialog;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and its action as its group id, which
     * onContextItemSelected switches on. The ringtone entry appears only when the device has
     * telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				// Track info is offered only for a row that resolves to an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
            if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
            if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
            if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

            // Cache and playback entries; onContextItemSelected treats group 15 as 14.
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_go_to_beginning);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
		}
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio541327_activity_title);
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    protected boolean isDetailActivity() {
        return false;
	}
	
    @Override
    protected boolean isParentReachable() {
        // Decides through the shared helper whether the parent activity can be reached, using the
        // key "material".
        return navigationHelper.isReachable(this, "material");
	}
	
    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. Its result code is not used; the
        // permission is checked again, and the stored sound request goes ahead only when it is now
        // granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestAndSetSound(pendingSoundType, pendingTrackIndex);
				}
			}
            else {
                // Couldn't get permission; clear pending temp values
                pendingSoundType = -1;
                pendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
	}
	
    /**
     * Play hands this activity's playlist to the service and plays its current index, or 0 when
     * there is no playlist. Prev and next command the service only when it is on this playlist.
     * Otherwise they move the local selection without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syvovia.jeonsomi.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.syvovia.jeonsomi.extra.PLAYER_TYPE", 0);
                    startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE, and the toast says which one is
                // now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a
                // tap while repeating one track switches to repeating all tracks.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
        MenuItem shareItem = null;
		
        // The share item, when kept, is always shown as an icon in the toolbar.
        if (shareMenuShown) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
		
        // The refresh item exists only for managed playlists. An animation asked for before the
        // menu existed starts now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, layout);
	}
	
    @Override
    protected void onDestroy() {
        // Cancelling the AsyncTask means onPostExecute will not run, so a late result cannot reach
        // a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
		
		super.onDestroy();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false, including both shuffle items, also reach the base class.
        boolean handled = false;
		
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
				
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
				
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistAdapter can scroll
                // back to it once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
				getActivityTitleForAnalytics();
                handled = true;
                break;
				
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
				
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
				
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
				
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
				
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
				
            case R.id.share:
                // The service's track title comes first, followed by the URL when the item is
                // remote. Without a track, the playlist's current item is described instead, and
                // the station name is the last fallback.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
                }
                else if (playlist != null) {
                    if (playlist.currentIndex() != -1) {
                        AudioItem currentItem = playlist.currentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
					}
				}
				
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
                }
				
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				
                handled = true;
                break;

            default:
                break;
		}
		
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
        return true;
	}
	
    @Override
    protected void onPause() {
        super.onPause();
		
        // Stores the scroll position and player state each time the screen is paused, so they
        // survive leaving it.
        savePlaybackState();
		
        retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. Case 2 copies the trackInfo fields into the views, and case 3
	 * starts the loader for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					
					// Title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// SHOUTcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// if the scroll view exists
							// scroll view to trackInfoScrollY position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because scrollTo before layout has no
								// content height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			case 3: {
				final AudioItem loadItem = pendingTrackInfoItem;
				// With no pending item, nothing can be loaded. The removal is posted so it runs
				// after showDialog has finished showing the dialog.
				if (loadItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}
                if (loadItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadUrl skips the network lookup and goes
                    // straight to an empty result.
                    if (isNewUrl(loadItem.url)) {
                        // Stream info failures come back through TrackInfoStreamListener.onFailed,
                        // which may record this URL so the next request skips the lookup.
                        pendingTrackInfoItem = loadItem;
                        TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoStreamListener(this, loadItem));
                        trackInfoTask = loader;
                        loader.execute(loadItem.url);
                        break;
                    }
                    showTrackInfo(loadItem, LoadResult.empty());
                    break;
				}
				pendingTrackInfoItem = loadItem;
				
				// Asset and remote loaders both report through showTrackInfo, which closes dialog
				// 3 and opens dialog 2.
				TrackInfoTask.TaskListener loadListener = new TrackInfoTask.TaskListener() {
					@Override
					public void onTaskComplete(LoadResult loadResult) {
						showTrackInfo(loadItem, loadResult);
					}
				};
				// Asset tracks are read from the asset path inside the playlist folder. If the
				// file cannot be opened, an empty result is shown through a posted call.
				if (loadItem.isAssetFile()) {
					LocalTrackInfoLoader loader = new LocalTrackInfoLoader(loadListener);
					trackInfoTask = loader;
					try {
                        // Try asset folder relative to the playlist location
                        String assetPath = loadItem.url;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        loader.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(loadItem, LoadResult.empty());
								}
							});
						}
					}
				}
				else {
					RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(loadListener);
					trackInfoTask = loader;
					loader.execute(loadItem.url);
				}
				break;
			}

			default:
				break;
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem subitem;
		
        // Update shuffleMode menu items
        item = menu.findItem(R.id.shuffle_mode);
        // The checked submenu entries follow the stored preferences. An unknown repeat mode checks
        // "off".
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subitemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subitemId = R.id.shuffle_mode_off;
                }
                else {
                    subitemId = R.id.shuffle_mode_on;
                }
                subitem = subMenu.findItem(subitemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
		
        // Update repeatMode menu items
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subitemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
				}
				subitem = subMenu.findItem(subitemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the sound types 1 to 3 passed by requestAndSetSound. Each is sent
        // on as its RingtoneManager type, matching getSoundTypeName.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
				
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}
        // The pending sound is cleared whatever the outcome, so a denied request cannot fire
        // later.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
	}
	
    @Override
    protected void onRestart() {
        super.onRestart();
		
        // Only managed playlists are refreshed on return. An EXPANDED status expands again, SAVED
        // reloads the file with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audio541327_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
	}
	
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
	}
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
		
        return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		
        // The pending item is saved only when set, so its absence after restore means no fetch was
        // running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while info dialog 2 is shown, because trackInfoView
        // exists only after that dialog was created.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
        outState.putString("StatusText", statusText);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
		
        // The player is bound only once until onStop. The cache service is bound on every start,
        // and the three receivers are registered only when their field is null.
        playerType = PodcastPreferences.getPlayerType(this);
		
        // Bind to LocalService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent uses the START action with player type 0.
            Intent intent = new Intent("com.syvovia.jeonsomi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syvovia.jeonsomi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the bind was accepted. That result decides whether onStop
        // calls unbindService.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
        // Register receivers
        if (audioServiceReceiver == null) {
            // Create an IntentFilter
            IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.broadcast.STATE_CHANGED");
            filter.addAction("com.syvovia.jeonsomi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syvovia.jeonsomi.broadcast.POSITION_CHANGED");
            filter.addAction("com.syvovia.jeonsomi.broadcast.TRACK_CHANGED");
            filter.addAction("com.syvovia.jeonsomi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new Receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the Receiver with the IntentFilter
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
		
        if (ringtoneReceiver == null) {
            // Create an IntentFilter
            IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syvovia.jeonsomi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new Receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the Receiver with the IntentFilter
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
		
        if (playlistReceiver == null) {
            // Create an IntentFilter
            IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syvovia.jeonsomi.Audio541327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new Receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the Receiver with the IntentFilter
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
		
        updatePlaybackUi();
	}
	
    @Override
    protected void onStop() {
        super.onStop();

        // Auto save, if applicable
        if (playlistExpandable) {
            // Auto-save is skipped while the manager is saving or expanding. An expand already
            // saves its result because expandPlaylist sets SAVE_AFTER_EXPANDING.
            if (!Audio541327_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind player service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
		
        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Break association with views
        trackTitleView = null;
        // With seekBar null, progressUpdater stops reposting, which ends the once-a-second
        // polling.
        seekBar = null;
        
        stopRefreshAnimation();
	}
	
    /**
     * Walks the playlist off the UI thread and lines up each cache record with the preferences,
     * the files on disk and the player's current track. The returned flag tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            boolean changed = false;
            
            if (playlist != null && cacheService != null) {
                boolean autoCache = CachePreferences.isKeepCached();
                boolean autoQueue = CachePreferences.isAutoDownload();
                
                int count;
                AudioItem item;
                String url;
                boolean sameTrack;
                if (audioService != null) {
                    // For a different playlist the current item is AudioItem.empty(), so sameTrack
                    // is false for every row.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = playlist.itemAt(i);
                        if (item != null) {
                            url = item.url;
                            sameTrack = item.isSameTrack(currentItem);
                            
                            // Check if the cached flag contradicts the item status
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A flagged item is kept only while keep-cached is on and its file
                                // still exists. Otherwise the flag is cleared.
                                if (cacheItem.flagged) {
                                    if (!(autoCache && cacheFileExists(cacheItem.filePath))) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autoCache && cacheFileExists(cacheItem.filePath)) {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                
                                CacheItem.Status status = cacheItem.status;
                                // When auto-download is on, queued items that are downloadable and
                                // not live streams are handed to the cache service.
                                if (autoQueue && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.url);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // playing item is no longer the current item
                                    if (!samePlaylist || !sameTrack) {
                                        cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update start/stop status of the current item
                            if (samePlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
						}
					}
				}
                else {
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = playlist.itemAt(i);
                        if (item != null) {
                            url = item.url;
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (autoCache && cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && cacheFileExists(cacheItem.filePath)) {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
						}
					}
				}
			}
            return changed;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean changed = result.booleanValue();
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
			}
		}
        
        @Override
        protected void onCancelled() {
		}
	}
	
    /**
     * Loader callbacks can arrive off the UI thread, so all dialog work is posted to the handler.
     * The task and pending fields are cleared first so dialog 3's cancel handler finds nothing to
     * cancel.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
					
                    String newTitle;
                    String newShoutcast = "";
                    // A null or empty result gives a plain title. Otherwise the description
                    // follows after a blank line, so title "News" and description "Live" show as
                    // "News", an empty line, then "Live".
                    if (result == null || result == LoadResult.empty()) {
                        newTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            newTitle = item.title + separator + separator + result.getDescription();
                        }
                        else {
                            newTitle = item.title;
                        }
						
                        // The stream block holds five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        newShoutcast += getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        newShoutcast += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        newShoutcast += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        newShoutcast += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        newShoutcast += separator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
					
                    // Set the track info fields
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = newShoutcast;
                    // Artist, album and year are reset so values from an earlier dialog do not
                    // linger.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
					
                    // begin dialog
                    showingTrackInfo = true;
                    showDialog(2);
				}
			});
		}
	}

    /**
     * Adds whichever of artist, album and year are present after the title, separated by commas.
     * For example, title "Song", artist "A" and album "B" give "Song (A, B)". Remote items have
     * their URL appended. A missing title falls back to the URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // "Title (artist, album, year)"
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The text always goes through the listening_to format, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands newPlaylist to the service, first moving the service's current track onto it. If the
     * service holds a different playlist that is not equal to the field, it returns early and the
     * service keeps its list. The callers set the field to newPlaylist before calling.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.currentIndex();
                    // When the service's index is -1 or points at another track, the current item
                    // is searched for in newPlaylist by item and then by URL id. For example, with
                    // index -1 and the item at position 5 of the new list, index becomes 5.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfId(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the row markers in the new list match what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False for a null or empty name or when the cache service is not bound. Otherwise the
        // service resolves the full path and the file is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * -1 means use the theme's toolbar swatch primary as the highlight colour. If the theme
     * resource is 0 as well, the previous highlight is kept. The inactive colour is the swatch
     * accent against the highlight, and both are applied as SRC_IN tints.
     */
    private void applyToolbarColors(int possibleColor) {
        // Get toolbar background color
        int toolbarBackground;
        if (possibleColor == -1) {
            int theme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Get the toolbar accent color based on the Activity specific theme
                toolbarBackground = ThemeUtils.getPrimaryColor(ThemeUtils.getToolbarSwatch(this, theme));
                highlightColor = toolbarBackground;
            }
        }
        else {
            toolbarBackground = possibleColor;
            highlightColor = toolbarBackground;
        }
        
        // Get toolbar buttons color
        inactiveColor = highlightColor;
        int theme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // Get the button color on top of the toolbar background
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getToolbarSwatch(this, theme), highlightColor);
        }
        
        // Apply color to play/pause buttons
        ImageView imagePlayButton;
        imagePlayButton = (ImageView) findViewById(R.id.play);
        if (imagePlayButton != null) {
            imagePlayButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imagePlayButton = (ImageView) findViewById(R.id.pause);
        if (imagePlayButton != null) {
            imagePlayButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
		
        // Apply color to text views
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        
        // Apply color to action buttons
        ImageView imageButton;
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Apply color to seek bar text views
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
	}
	
    @Override
    protected void onToolbarSwatchReady(int possibleColor, int swatchBackgroundColor) {
		// A real colour also paints the music controls background. The swatch background colour,
		// which may be -1, then decides the control tints.
		if (possibleColor != -1) {
			toolbarColor = possibleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchBackgroundColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }
	
    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    private void loadPlaylistFile(long maxAgeMillisecs) {
        // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.LOAD", null, this, Audio541327_PlaylistManager.class);

        // Load a saved resource listing
        intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", "Audio541327_playlist.json");
        intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
        startService(intent);
	}
	
    private boolean canWriteSettings() {
        boolean canWrite = true;
		
        // Before Android M there is no runtime grant for writing system settings, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
	}
	
    private boolean isPhoneAvailable() {
        boolean available = true;
		
        // False only when the device reports PHONE_TYPE_NONE. A missing TelephonyManager counts as
        // available.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
			}
		}
		
        return available;
	}
	
    /**
     * Without a menu item, the request is stored in startProgressWhenReady. onCreateOptionsMenu
     * applies it later and onSaveInstanceState keeps it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
	}
	
    /**
     * Also clears a pending start, so an animation asked for earlier is not started by a later
     * onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
	}

    private void stopBlinkingText() {
        // Nothing happens until the current-time view has been looked up. Stopping always leaves
        // the view visible, since a tick may have hidden it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
	
    /**
     * Needs storage permission before setting a sound. The sound type is used as the permission
     * request code, so onRequestPermissionsResult knows which sound to set. When permission is
     * missing, the method returns and the pending values wait for the result.
     */
    private void requestAndSetSound(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
		
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // After an earlier refusal, the user is asked first. OK sends the request with the
            // stored type, and Cancel or dismissal clears the pending values.
            if (shouldShowRequestPermissionRationale) {
                // Ask the user how to respond to the permission request
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Approve
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio541327.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                                        break;
									
                                    // Disapprove
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
										
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
                // OS will prompt user and handle response in onRequestPermissionsResult()
            }
            return;
        }
		
        // Alarm (3) is sent on as TYPE_ALARM, as in onRequestPermissionsResult.
        switch (soundType) {
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
				
            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
				
            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
				
            default:
                break;
		}
        // The direct path has finished, so nothing is left pending.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks again and resumes the stored sound request.
	 */
	private void requestWriteSettingsPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
		
        // Ask the user how to respond to the permission request
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Request permission
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syvovia.jeonsomi"));
                                startActivityForResult(intent, 50);
                                break;

                            // Don't request permission
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
     * stream, and for a ringtone a phone radio. Each failure shows a toast and returns.
     */
    private void startSetRingtoneService(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.itemAt(index);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone is refused on devices without telephony. Notification and alarm sounds are
        // still allowed there.
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.syvovia.jeonsomi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.syvovia.jeonsomi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.syvovia.jeonsomi.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Valid types are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * value throws IllegalArgumentException, so callers must map alarm 3 to TYPE_ALARM first.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Lower-cases the type name before adding the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
	
    /**
     * Stores the first fully visible row (0 if none), the player state name and the current index
     * in this activity's private preferences. listIndex is read back by refreshPlaylistAdapter.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        
        int listIndex;
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }
	
    private void updatePlaybackUi() {
        // The seek bar is looked up on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is on another playlist or absent, the controls show an idle
            // no-track state and the list is redrawn so no row stays highlighted.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Playlist is not the one in the service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingText();
                
                // unhighlight current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the seek bar max
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service title replaces the shown text only when nothing is shown or the
                    // no-track string is shown, so an error message stays up.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int current;
                    current = audioService.getPosition();
                    String timeString;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        timeString = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    // The variable is reused for the duration. -1 means the duration is unknown
                    // and shows as "0:00".
                    current = audioService.getDuration();
                    if (current != -1) {
                        timeString = TimeFormatter.format(current);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position polling while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Dragging seeks the service only when it is on this playlist. The time
                        // text follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
			}
		}
    }
	
    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only when playing is true and the
        // service is on this playlist. For example, playing another playlist shows Play.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current icon and tints it with the highlight colour. SEQUENTIAL
            // resets the icon and uses the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local playlist, and the service's playlist only when it is not the same list,
     * so a shared list is not shuffled twice. The mode is stored as "PLAYLIST_MODE", and
     * getShuffleMode reads it back with valueOf, so constant names must stay stable.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Passes the mode to the service and the local playlist, then stores it as "REPEAT_MODE" for
     * getRepeatMode and the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // The single Toast is created once with empty text; later calls only swap the text and
        // show it again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
	
    private void savePlaylist() {
        // The playlist itself is not in the intent. It is handed to the manager through the static
        // setLoadedPlaylist before the SAVE request starts.
        Intent intent = new Intent("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.SAVE", null, this, Audio541327_PlaylistManager.class);

        intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", "Audio541327_playlist.json");
		Audio541327_PlaylistManager.setLoadedPlaylist(playlist);

        // Save the playlist data on the service thread
        startService(intent);
	}
	
    /**
     * Creates the adapter on first use or swaps its playlist. It then restores the saved scroll
     * row and, with a connected service, handles a pending auto-play once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

		PlaylistAdapter playlistAdapter;

        if (recyclerView.getAdapter() == null) {
			playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio541327);
			recyclerView.setAdapter(playlistAdapter);
        }
        else {
	        playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
	        }
        }
		
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // play track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistHasToChange = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlistHasToChange = false;
                }
                else {
                    playlistHasToChange = true;
                }
                // Auto-play starts only while the service is preparing, or is paused on a
                // different playlist. autoPlayTrack is cleared either way, so it is tried once.
                if ((audioService.isPreparing()) || (audioService.isPaused() && playlistHasToChange)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean playlistHasToChange = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlistHasToChange = false;
                }
                else {
                    playlistHasToChange = true;
                }
                if ((audioService.isPreparing()) || (audioService.isPaused() && playlistHasToChange)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }
	
    private SharedPreferences getPrefs() {
        // A shared preferences file separate from the activity-private one that savePlaybackState
        // uses. The shuffle and repeat modes live here.
        return getSharedPreferences("com.syvovia.jeonsomi.AudioActivity", MODE_PRIVATE);
	}
	
    private Playlist.RepeatMode getRepeatMode() {
        // Use preference
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With the preferences present, the stored name, or "OFF" by default, is used. valueOf
            // throws on an unknown name. The fallbacks below are reached only when the preferences
            // are null.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
			}
            else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
        }

        return repeatMode;
	}
	
    private Playlist.ShuffleMode getShuffleMode() {
        // Use preference
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The same rules as getRepeatMode, with "SEQUENTIAL" as the default name.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
		
        if (shuffleMode == null) {
            if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
            else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
        return shuffleMode;
	}
	
    private void setTrackTitle(String title) {
        // statusText is updated even when the layout has no title view, so the no-track
        // comparisons still work.
        statusText = title;
        // If current view doesn't have the textview, the title won't display
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
	
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
	
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
	
    /**
     * Selects the index in the playlist, looks the item up through the adapter, and sends a PLAY
     * intent with that index to the service. If the service is not bound yet, it binds with the
     * same intent and returns; the connection callback then redraws the UI.
     */
    private void playTrack(int index) {
        // Select the item
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Play the item
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
            audioService.setPlayOnLoad(false);
			
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syvovia.jeonsomi.extra.TRACK_INDEX", index);
            startService(intent);
			
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
		}
	}
	
    /**
     * One listener serves both buttons and tells them apart by the which value, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
		.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
        .show();
	}
	
    /**
     * Hands the manager an empty playlist shell, with name, id and modes, through
     * setLoadedPlaylist, plus the four resource array ids to fill it from. The manager saves the
     * result and broadcasts PLAYLIST_EXPANDED. The refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syvovia.jeonsomi.Audio541327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio541327_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistName = "Audio541327/playlist_982967_806347_541327";

		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		
		expander.id = getClass().getName();
		
		Audio541327_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541327_track_files);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541327_track_titles);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541327_track_descriptions);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541327_track_types);

        intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", "Audio541327_playlist.json");
        intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        // Expand the playlist data on the service thread
        startService(intent);
		startRefreshAnimation();
    }

	// True if this URL differs from the last one whose stream info could not be read
	boolean isNewUrl(String url) {
		// Returns false for null. Any other uri that differs from lastBadUrl returns true,
		// including while lastBadUrl is null.
		return url != null && !url.equals(lastBadUrl);
	}

	// 트랙 정보 보기

	static final class TrackInfoStreamListener implements TrackInfoLoader.Listener {
		/**
		 * Listener for live-stream lookups. A successful load opens the info dialog through
		 * showTrackInfo, and a failure may record the URL in lastBadUrl.
		 */
		final Audio541327 owner;
		final AudioItem item;

		TrackInfoStreamListener(Audio541327 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		} // 생성자

		@Override
		public final void onLoaded(LoadResult result) {
			owner.showTrackInfo(item, result);
		} // onLoaded()

		@Override
		public final void onFailed(String url, int errorCode) {
			// Only codes -3 and -1 keep the URL in lastBadUrl; every other code is ignored.
			switch(errorCode) {
			case -3:
			case -1:
				owner.lastBadUrl = url;
				break;
			default:
				break;
			} // switch()
		} // onFailed()

	} // 끝 static final class TrackInfoStreamListener

	/**
	 * Fills the info fields from a TrackInfo, using empty artist, album and year when it is null.
	 * It then saves the playback state, starts the refresh animation and opens dialog 2.
	 */
	static final class TrackInfoDialogCallback implements TrackInfoCallback {
		final Audio541327 owner;
		final AudioItem item;

		TrackInfoDialogCallback(Audio541327 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		} // 생성자

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is closed and the blinking stopped before dialog 2 is built from the
			// fields below.
			owner.removeDialog(3); // 대화창 제거
			owner.stopBlinkingText();

			// 대화창 데이터 활성화:
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			} // if (may have extra metadata)
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.savePlaybackState();
			// 대화창 만듦:
			owner.showingTrackInfo = true;
			owner.startRefreshAnimation();
			owner.showDialog(2);

		} // onTrackInfo()

	} // 끝 static final class TrackInfoDialogCallback

	/**
	 * Opens dialog 2 with only the item's title and description. The progress dialog is removed
	 * and the refresh animation started first.
	 */
	static final class TrackInfoFallback implements Runnable {
		final Audio541327 owner;
		final AudioItem item;

		TrackInfoFallback(Audio541327 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		} // 생성자

		@Override
		public final void run() {
			owner.removeDialog(3); // 대화창 제거
			owner.stopBlinkingText();
			owner.startRefreshAnimation();

			// 대화창 데이터 활성화:
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.savePlaybackState();

			// 대화창 만듦:
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		} // runnable

	} // 끝 static final class TrackInfoFallback

	/**
	 * Closes progress dialog 3 and reports in a long toast that the track info could not be read.
	 */
	static final class TrackInfoErrorToast implements Runnable {
		final Audio541327 owner;

		TrackInfoErrorToast(Audio541327 audio) {
			owner = audio;
		} // 생성자

		@Override
		public final void run() {
			owner.removeDialog(3); // 대화창 제거
			Toast.makeText(
					owner, 
					R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG)
			.show();
		} // runnable

	} // 끝 static final class TrackInfoErrorToast
}
