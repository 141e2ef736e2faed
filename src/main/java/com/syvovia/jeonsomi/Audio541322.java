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
 * This activity plays audio files that are either streamed from the network or
 * stored locally in "/assets/<folder>".
 */
public class Audio541322 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean loggingEnabled = true;

	/**
	 * The static checker is shared by every instance of this activity; each call passes this
	 * activity and the fixed string "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/** Class names of the parent activities */
	@Override
	public String[] getParentClassNamesArray() {
		// Read from resources on every call; the array is not cached in this class.
		return getResources().getStringArray(com.syvovia.jeonsomi.R.array.activity_000_classes);
	}

	/**
	 * Uses the same title resource that onCreate passes to setToolbarTitle.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.syvovia.jeonsomi.R.string.Audio541322_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns false to the base class; the playback controls are tinted separately by
	 * applyToolbarTheme and onToolbarSwatchReady.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The audio_main layout has to provide the music_controls stub and the recycler and
	 * contentAdLayout ids that onCreate looks up; recyclerView is used there without a null check,
	 * so a layout without the recycler id fails in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(com.syvovia.jeonsomi.R.layout.audio_main);
	}

	/**
	 * Builds the share and now-playing text: the title with any non-empty artist, album and year
	 * in parentheses, then the URL for a remote item; with no title it uses the URL alone. The
	 * result is the listening_to string with that text as its argument, so a null item still
	 * yields the template with an empty argument. For title "Song", artist "A", no album and year
	 * "2001" the text is "Song (A, 2001)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays as it is.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					// Order is artist, album, year, with ", " only between parts that are present:
					// album "B" with year "2001" and no artist gives " (B, 2001)", and year alone
					// gives " (2001)".
					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				text = title;

				// Remote items also get their URL after a space, e.g. "Song (A) " followed by the
				// URL.
				if (item.isRemote()) {
					if (title.length() > 0) {
						text += " ";
					}

					text += item.url;
				}
			}
			else {
				// Without a title no metadata is used at all; a non-empty URL is shown by itself,
				// otherwise the text stays empty.
				String url = item.url;

				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}

		return getString(com.syvovia.jeonsomi.R.string.listening_to, text);
	}

	/**
	 * -1 means no request is pending. The code holds one of the PERMISSION_* values and doubles as
	 * the Android permission request code; requestWriteSettingsPermission,
	 * checkStoragePermissionAndSave, onActivityResult and onRequestPermissionsResult all read or
	 * clear both fields.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position waiting for the ringtone save, taken from the context menu item id.
	 */
	private int pendingPosition = -1;

	/**
	 * position is the playlist position of the chosen item. Both arguments are kept in fields
	 * because the rationale dialog and the system permission request answer later through
	 * callbacks. Once permission is already granted, the save runs at once and the fields are
	 * reset.
	 */
	private void checkStoragePermissionAndSave(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingPosition = position;

		// The storage check comes after the write-settings step: callers reach this method only
		// once canWriteSettings is true, either directly from the context menu or through
		// onActivityResult.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when Android reports that an explanation should be
			// shown, typically after an earlier denial; otherwise the system prompt is shown at
			// once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(com.syvovia.jeonsomi.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share this listener. OK asks for the permission with the
						// stored code, and the answer arrives in onRequestPermissionsResult, which
						// still finds pendingPosition set.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK
								ActivityCompat.requestPermissions(Audio541322.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, permissionRequestCode);
								break;

							// Cancel falls through to default, so any button other than OK drops
							// the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel
							default:
								permissionRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Dismissing with back or a touch outside also drops the pending request, so
					// nothing later can resume it.
					@Override
					public void onCancel(DialogInterface dialog) {
						// Canceled by the user
						permissionRequestCode = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				// No rationale needed: the request code passed in equals the field just stored, so
				// onRequestPermissionsResult maps it to the same ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			//noinspection SwitchStatementWithoutDefaultBranch
			switch (requestCode) {
				// Each request code maps onto its RingtoneManager type. setRingtone and
				// getRingtoneTypeName take only the types TYPE_RINGTONE, TYPE_NOTIFICATION and
				// TYPE_ALARM, and getRingtoneTypeName throws on anything else. Other request codes
				// do nothing, but the pending fields are still cleared below.
				case PERMISSION_RINGTONE:
					// Ringtone
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_NOTIFICATION:
					// Notification sound
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_ALARM:
					// Alarm sound
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The save already ran synchronously, so the pending request is finished here.
			permissionRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file; the outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 * maxAgeMillisecs is passed through unchanged; onCreate and onRestart choose it.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.syvovia.jeonsomi.Audio541322.PlaylistManager.action.LOAD", null,
				this, Audio541322_PlaylistManager.class);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", "Audio541322_playlist.json");
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased is "audio", and the suffix is appended.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Inflates the list options and trims them: share stays as an always-visible toolbar icon only
	 * while shareActionEnabled is set, and refresh stays only while needRefreshAction is set,
	 * which onCreate sets for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.syvovia.jeonsomi.R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareAction = menu.findItem(com.syvovia.jeonsomi.R.id.share);

			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(com.syvovia.jeonsomi.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.syvovia.jeonsomi.R.id.share);
		}

		if (needRefreshAction) {
			// The refresh item is kept so startRefreshProgress can expand it; a progress request
			// made before the menu existed is carried out now.
			refreshItem = menu.findItem(com.syvovia.jeonsomi.R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			// With no refresh item, later startRefreshProgress calls only set
			// startProgressWhenReady.
			refreshItem = null;
			menu.removeItem(com.syvovia.jeonsomi.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items handled here return true; anything left unhandled, including repeat choices while no
	 * playlist is loaded, goes to the base class and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case com.syvovia.jeonsomi.R.id.goto_current_track:
				// This item only shows the no_current_track toast.
				Toast.makeText(this, com.syvovia.jeonsomi.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case com.syvovia.jeonsomi.R.id.refresh:
				// The list position is saved before the manager rebuilds the playlist from the
				// resource arrays; the new playlist arrives as PLAYLIST_EXPANDED, and
				// refreshPlaylistAdapter then scrolls back to that position.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat items are applied with no toast message, and only once a playlist exists.
			case com.syvovia.jeonsomi.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case com.syvovia.jeonsomi.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case com.syvovia.jeonsomi.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case com.syvovia.jeonsomi.R.id.share:
				// Share text precedence: the service's current track title plus the URL of a
				// remote item; else the activity playlist's current item through
				// buildNowPlayingText; else the listening_to text with the station name.
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();

					// A title equal to the no_track text is what refreshPlaybackUi shows when
					// nothing plays, so it is not shared as a track title.
					if (title != null && title.length() > 0 && !title.equals(getString(com.syvovia.jeonsomi.R.string.no_track))) {
						text = getString(com.syvovia.jeonsomi.R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.url;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					AudioItem currentItem = playlist.currentItem();
					text = buildNowPlayingText(currentItem);
				}

				if (text.length() == 0) {
					text = getString(com.syvovia.jeonsomi.R.string.listening_to,
							StationUtils.getStationName(this, stationId));
				}

				// Plain text is handed to ACTION_SEND directly, so the system decides which app
				// receives it.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			// Shuffle choices from the menu pass a null message, so no toast is shown.
			case com.syvovia.jeonsomi.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case com.syvovia.jeonsomi.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case com.syvovia.jeonsomi.R.id.stop:
				// Stop is sent as the service's own stop action to its own class; with no service
				// the item is still reported as handled.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			// Pass the selection to the parent
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Runs before each display of the menu and checks the radio item that matches the stored
	 * modes: SEQUENTIAL checks shuffle off and any other shuffle mode checks shuffle on; repeat
	 * maps ONE_TRACK and ALL_TRACKS to their items and anything else to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(com.syvovia.jeonsomi.R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();

			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						com.syvovia.jeonsomi.R.id.shuffle_mode_off : com.syvovia.jeonsomi.R.id.shuffle_mode_on);

				MenuItem subItem = shuffleMenu.findItem(menuId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(com.syvovia.jeonsomi.R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = com.syvovia.jeonsomi.R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						menuId = com.syvovia.jeonsomi.R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = com.syvovia.jeonsomi.R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem subItem = repeatMenu.findItem(menuId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry encodes its action as the group id and the playlist position as the item id, so
	 * onContextItemSelected reads the position back from getItemId. Nothing is added for an
	 * invalid position. Groups 1 to 4 are ringtone, notification, alarm and share, 6 is track
	 * info, and 11 to 19 are download and playback actions.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item, since the handler needs one for the
				// lookup.
				menu.add(6, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.syvovia.jeonsomi.R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// The ringtone entry appears only on devices with a phone radio; notification and
				// alarm sounds have no such check.
				if (hasTelephony()) {
					menu.add(1, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_share);
			}

			// Cache and playback entries; onContextItemSelected treats group 15 as 14.
			menu.add(11, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_download_and_play);
			menu.add(12, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_download);
			menu.add(13, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_cancel_download);
			menu.add(14, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_play);
			menu.add(16, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_pause);
			menu.add(17, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_stop);
			menu.add(18, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_go_to_beginning);
			menu.add(19, position, Menu.NONE, com.syvovia.jeonsomi.R.string.audio_context_menu_delete_cached_file);
		}
	}

	/**
	 * The item id is the playlist position set in onCreateContextMenu, and the group id picks the
	 * action. Every known group returns true even when its own checks stop the action; unknown
	 * groups and an item id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int menuId = menuItem.getItemId();

		if (menuId != -1) {
			int groupId = menuItem.getGroupId();

			switch (groupId) {
				case 1:
					// Ringtone
					if (ringtoneMenuEnabled) {
						// Ringtone, notification and alarm share one flow: on API 23 and later the
						// write-settings grant comes first, then the storage permission, and only
						// then does setRingtone start the service. For example a ringtone at
						// position 4 without the grant stores code 1 and position 4, asks to open
						// the settings screen, and resumes from onActivityResult.
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(PERMISSION_RINGTONE, menuId);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE, menuId);
						}
					}
					break;

				case 2:
					// Notification Sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(PERMISSION_NOTIFICATION, menuId);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION, menuId);
						}
					}
					break;

				case 3:
					// Alarm Sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(PERMISSION_ALARM, menuId);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_ALARM, menuId);
						}
					}
					break;

				case 4:
					// Share
					if (shareMenuEnabled) {
						// Shares the chosen row rather than the playing track, using the same text
						// builder as the toolbar share.
						if (playlist != null) {
							AudioItem item = playlist.itemAt(menuId);

							if (item != null) {
								String text = buildNowPlayingText(item);

								if (text.length() == 0) {
									text = getString(com.syvovia.jeonsomi.R.string.listening_to,
											StationUtils.getStationName(this, stationId));
								}

								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
								startActivity(shareIntent);
							}
							else {
								Toast.makeText(this, com.syvovia.jeonsomi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, com.syvovia.jeonsomi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 6:
					// Track info
					if (playlist != null) {
						AudioItem item = playlist.itemAt(menuId);

						if (item != null) {
							// The item is stored before showDialog because onPrepareDialog starts
							// the lookup from gettingTrackItem; the field is also saved across
							// rotation.
							gettingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11: // Download / Re-download
					if (playlist != null) {
						AudioItem item = playlist.itemAt(menuId);

						// Live streams and items that aren't downloadable have no file to fetch,
						// so this entry does nothing for them.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Fresh request codes from PendingIntentIds keep these PendingIntents
							// apart; with flag 0 and a reused code, Android returns the existing
							// matching PendingIntent with its old extras.
							int id = PendingIntentIds.nextId();

							String itemTitle = item.title;
							// The play intent fires after the download finishes; it carries the
							// track index, player type 0, the playlist id and manager prefix, the
							// title when there is one, and a nested PendingIntent for the playlist
							// manager's load of the saved file.
							Intent playIntent = new Intent("com.syvovia.jeonsomi.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.syvovia.jeonsomi.extra.TRACK_INDEX", menuId);
							playIntent.putExtra("com.syvovia.jeonsomi.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("com.syvovia.jeonsomi.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.syvovia.jeonsomi.extra.PLAYLIST_MANAGER_PREFIX",
									Audio541322_PlaylistManager.getActionPrefix());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.syvovia.jeonsomi.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Audio541322_PlaylistManager.createLoadIntent(this, "Audio541322_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0);
							playIntent.putExtra("com.syvovia.jeonsomi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

							if (playPendingIntent != null) {
								// A connected cache service is called directly; otherwise a
								// DOWNLOAD intent starts the service with the same URL, the
								// autoplay flag and the play intent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.url, false, true, playPendingIntent);
								}
								else {
									// Start the download through the cache service's intent
									Intent intent = new Intent("com.syvovia.jeonsomi.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", item.url);
									intent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", true);
									intent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, com.syvovia.jeonsomi.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // Download in background only (without auto-play)
					// Same checks as download-and-play, but nothing is played when the download
					// finishes.
					if (playlist != null) {
						AudioItem item = playlist.itemAt(menuId);

						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.url);
							}
							else {
								// Start the download through the cache service's intent
								Intent intent = new Intent("com.syvovia.jeonsomi.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", item.url);
								intent.putExtra("com.syvovia.jeonsomi.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // Cancel Queued or active Download
					// Cancelling needs the connected cache service; without it this entry does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.itemAt(menuId);

						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;

				// Group 15 is not added by onCreateContextMenu but plays the track just like 14.
				case 14:
				case 15:
					playTrackAt(menuId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause
					// Pause and stop act only when the service holds this same playlist and the
					// position is its current track.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
					{
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
					{
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case 18: // Go to beginning
					// Rewinds the current track in the service and clears the stored download
					// progress for the row; for any other row only the progress is cleared, and
					// only with a connected cache service. The list is redrawn only when something
					// changed.
					if (audioService != null && playlist != null) {
						boolean updateRequired = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
						{
							audioService.trackIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(playlist.indexToId(menuId), 0);
							}

							updateRequired = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setDownloadProgress(playlist.indexToId(menuId), 0);
							updateRequired = true;
						}

						if (updateRequired) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete cached file and related data
					// Deletes the cached file through the connected cache service, or through a
					// DELETE intent when it isn't connected.
					if (playlist != null) {
						AudioItem item = playlist.itemAt(menuId);

						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item.url);
							}
							else {
								// Delete through the cache service's intent
								Intent intent = new Intent("com.syvovia.jeonsomi.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syvovia.jeonsomi.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/** Handle result of a permission requests */
	@SuppressWarnings("SwitchStatementWithoutDefaultBranch")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults can be empty when the request is interrupted, and that counts as a denial.
		// pendingPosition still holds the playlist position saved before the request, because
		// the permission result carries no data of its own.
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Every result ends the pending request, granted or not, so after a denial the user has to
		// choose the menu entry again.
		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	/** Handle result of non-permission activities */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 belongs to the write-settings screen opened by
		// requestWriteSettingsPermission. The result code isn't used; the grant is read again with
		// canWriteSettings, and a granted return continues with the storage step for the stored
		// type and position.
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// If settings permission was okay, continue with storage permission
				if (permissionRequestCode != -1 && pendingPosition != -1) {
					checkStoragePermissionAndSave(permissionRequestCode, pendingPosition);
				}
			}
			else {
				// If settings permission was denied, stop
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		}

		// The base class still sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * index is a playlist position and type is a RingtoneManager type (TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM). Checks run in order: external storage mounted, valid
	 * index, not a live stream, and for a ringtone a phone radio. Each failure
	 * shows a toast and nothing is saved.
	 */
	private void setRingtone(int index, int type) {
		// External storage must be mounted before anything else is checked; the toast names the
		// sound type, e.g. the ringtone string for TYPE_RINGTONE.
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(com.syvovia.jeonsomi.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item;

			// An out-of-range position gives a null item and the could-not-get-item toast instead
			// of an exception.
			if (playlist.isValidIndex(index)) {
				item = playlist.itemAt(index);
			}
			else {
				item = null;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(com.syvovia.jeonsomi.R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, com.syvovia.jeonsomi.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					// SetRingtoneService gets the item, the playlist's asset folder and the type;
					// its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.syvovia.jeonsomi.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.syvovia.jeonsomi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.syvovia.jeonsomi.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, com.syvovia.jeonsomi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, com.syvovia.jeonsomi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Track info fields
	int trackInfoScrollY;

	/**
	 * Values shown by the DIALOG_TRACK_INFO dialog: setTrackInfo fills them, onPrepareDialog reads
	 * them, and onSaveInstanceState stores them with trackInfoScrollY so the dialog looks the same
	 * after rotation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Non-null while a track info lookup is requested or running; onCreate treats a restored
	 * non-null value as a lookup to resume.
	 */
	AudioItem gettingTrackItem;
	/**
	 * trackInfoTask holds the running loader so the progress dialog's cancel and onDestroy can
	 * stop it.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write from another thread is visible to isNewUrl; in this class it is only
	 * restored from saved state and read.
	 */
	volatile String lastBadUrl;

	/**
	 * Inflated each time the track info dialog is created; onPrepareDialog and onSaveInstanceState
	 * look up its children.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog should be visible; OK and cancel clear it, and it is saved
	 * across rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Ids for the managed showDialog dialogs.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 1 to 3 double as the runtime permission request codes and the pending type codes; 50 is the
	 * activity request code for the write-settings screen, so onActivityResult can't confuse it
	 * with them.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Managed dialogs are created once per id and kept until removeDialog, and onPrepareDialog
	 * runs before each display. The track info dialog keeps its view in trackInfoView; the
	 * progress dialog is indeterminate.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(com.syvovia.jeonsomi.R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps the dialog from being reopened after a
								// configuration change.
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

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(com.syvovia.jeonsomi.R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Back on the progress dialog cancels a running lookup and removes the
						// dialog, so the next request builds and prepares a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For DIALOG_TRACK_INFO it fills the inflated view from the track* fields; for
	 * DIALOG_GETTING_TRACK_INFO it starts the lookup for gettingTrackItem, whose result comes back
	 * through setTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String text;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled when the flag is off or the view hasn't been inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.title_text);

					if (titleTextView != null) {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						if (trackTitle == null || trackTitle.length() == 0) {
							text = getString(com.syvovia.jeonsomi.R.string.track_has_no_title);
						}
						else {
							text = trackTitle;
						}

						titleTextView.setText(text);
					}

					View heading = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.artist_heading);
					View line = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.artist_text);

					// Each optional section (artist, album, year, stream data, description) shows
					// its heading, divider line and text only when the value is non-empty, and
					// hides all three otherwise.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.album_heading);
					line = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.year_heading);
					line = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.year_text);

					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.description_heading);
					line = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.scrollview);

							// The scroll is posted so it runs after the dialog lays out; scrolling
							// now would act on a view without its final height.
							if (scrollView != null) {
								// Restore the scroll position after layout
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (gettingTrackItem != null) {
					final AudioItem item = gettingTrackItem;

					// Live streams go to the stream listener lookup; every other item is read for
					// its own tags, from an asset file or from its URL.
					if (item.type.isLiveStream()) {
						// This is an online stream; try to get station listener info.
						String streamSearchUrl = item.url;

						// lastBadUrl holds a URL whose lookup failed before. A match skips the
						// network and shows the dialog with an empty result, and a null URL also
						// takes that path.
						if (isNewUrl(streamSearchUrl)) {
							gettingTrackItem = item;

							// AudioTrackInfoListener receives the loader result for this item.
							TrackInfoLoader loader = new TrackInfoLoader(new AudioTrackInfoListener(this, item));
							trackInfoTask = loader;
							loader.execute(streamSearchUrl);
						}
						else {
							// This URL already failed; don't try again
							setTrackInfo(item, LoadResult.empty());
						}
					}
					else {
						// This is local audio: an asset file, or a Uri on external storage or a server.
						gettingTrackItem = item;

						TrackInfoTask.TaskListener listener = new TrackInfoTask.TaskListener() {
							@Override
							public void onTaskComplete(LoadResult result) {
								setTrackInfo(item, result);
							}
						};

						// Asset files are opened here on the main thread, and the open descriptor
						// is handed to the loader.
						if (item.isAssetFile()) {
							LocalTrackInfoLoader asyncTask = new LocalTrackInfoLoader(listener);
							trackInfoTask = asyncTask;

							try {
								String assetFileName = item.url;

								// Asset paths are relative to the playlist folder: folder "tracks"
								// with url "a.mp3" opens "tracks/a.mp3". A null or empty folder,
								// or no playlist yet after a rotation, opens the url as is.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									assetFileName = playlist.folder + "/" + assetFileName;
								}

								AssetFileDescriptor fd = getAssets().openFd(assetFileName);
								asyncTask.execute(fd);
							}
							catch (IOException e) {
								// On a missing asset the lookup ends at once; the empty result is
								// posted so the dialog is removed after this prepare call returns.
								e.printStackTrace();

								// Unable to load file; cancel
								trackInfoTask = null;
								gettingTrackItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											setTrackInfo(item, LoadResult.empty());
										}
									});
								}
							}
						}
						else {
							// Anything that isn't an asset is fetched from its URL by the remote
							// loader.
							RemoteTrackInfoLoader asyncTask = new RemoteTrackInfoLoader(listener);
							trackInfoTask = asyncTask;
							asyncTask.execute(item.url);
						}
					}
				}
				else {
					// With no item to look up, as after a restore without one, the progress dialog
					// is removed on a later turn of the message loop, since it is being prepared
					// right now.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Ends a lookup: the pending task and item are cleared at once, then the handler swaps the
	 * progress dialog for the track info dialog on the main thread. A null or empty result shows
	 * only the title; otherwise the stream text lists online status, listeners, peak, maximum and
	 * bitrate on separate lines.
	 */
	void setTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String text;

					// The result is compared with == against LoadResult.empty().
					if (result == null || result == LoadResult.empty()) {
						trackTitle = item.title;
						text = "";
					}
					else {
						String newLine = System.getProperty("line.separator");

						if (result.getDescription().length() > 0) {
							// A non-empty result description goes under the title after one blank
							// line.
							trackTitle = item.title + newLine + newLine + result.getDescription();
						}
						else {
							trackTitle = item.title;
						}

						// streamStatus 0 reads as offline and any other value as online.
						text = getString(result.streamStatus != 0 ? com.syvovia.jeonsomi.R.string.metadata_status_online :
								com.syvovia.jeonsomi.R.string.metadata_status_offline);
						text += newLine;
						text += getString(com.syvovia.jeonsomi.R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						text += newLine;
						text += getString(com.syvovia.jeonsomi.R.string.metadata_peak_listeners,
								result.peakListeners);
						text += newLine;
						text += getString(com.syvovia.jeonsomi.R.string.metadata_max_listeners,
								result.maxListeners);
						text += newLine;
						text += getString(com.syvovia.jeonsomi.R.string.metadata_bitrate,
								result.bitrate);
					}

					trackShoutcast = text;
					// Artist, album and year are emptied so those sections are hidden; the
					// description comes from the item, not the result.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// A new lookup always opens the dialog scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Only a non-null URL different from the last failed one counts as new; e.g. with lastBadUrl
	 * equal to the stream URL the lookup is skipped and the empty result is shown.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int popupSwatch) {
		// -1 means no toolbar swatch, so the control bar keeps its current background.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout) findViewById(com.syvovia.jeonsomi.R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The popup swatch decides the control colors, with -1 meaning the theme's own colors.
		applyToolbarTheme(popupSwatch);
	}

	/**
	 * Starting values; applyToolbarTheme replaces accentColor on every call, and primaryColor
	 * unless color is -1 and no toolbar theme is found. The indicator update methods read both.
	 */
	private int primaryColor = -0x20000001;
	private int accentColor = -0x20000001;
	private int toolbarColor;

	/**
	 * color -1 takes the primary color from the toolbar theme's swatch; any other value is the
	 * primary color itself. Accent falls back to primary and is replaced by the theme's accent
	 * when a theme exists. Play, pause, previous, next, title and times get the primary tint; the
	 * shuffle and repeat indicators get the accent.
	 */
	private void applyToolbarTheme(int color) {
		int themeRes;

		if (color == -1) {
			themeRes = ThemeUtils.getToolbarThemeRes(this, com.syvovia.jeonsomi.R.attr.toolbar_theme);

			if (themeRes != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getToolbarSwatch(this, themeRes));
			}
		}
		else {
			primaryColor = color;
		}

		accentColor = primaryColor;

		themeRes = ThemeUtils.getToolbarThemeRes(this, com.syvovia.jeonsomi.R.attr.toolbar_theme);

		if (themeRes != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getToolbarSwatch(this, themeRes), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(com.syvovia.jeonsomi.R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.syvovia.jeonsomi.R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(com.syvovia.jeonsomi.R.id.track_title);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(com.syvovia.jeonsomi.R.id.time_current);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(com.syvovia.jeonsomi.R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.syvovia.jeonsomi.R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.syvovia.jeonsomi.R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(com.syvovia.jeonsomi.R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(com.syvovia.jeonsomi.R.id.time_total);

		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop need audioService and otherwise do
	 * nothing; previous and next go to the service only when it plays this playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == com.syvovia.jeonsomi.R.id.play) {
				if (audioService != null) {
					// Start playback
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = 0;

					if (playlist != null) {
						trackIndex = playlist.currentIndex();
					}

					playIntent.putExtra("com.syvovia.jeonsomi.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.syvovia.jeonsomi.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == com.syvovia.jeonsomi.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.syvovia.jeonsomi.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.syvovia.jeonsomi.R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else {
					// When the service isn't playing this playlist, only the playlist's position
					// moves and the list is redrawn, without starting playback.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.syvovia.jeonsomi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == com.syvovia.jeonsomi.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.syvovia.jeonsomi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == com.syvovia.jeonsomi.R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and shows a toast with the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(com.syvovia.jeonsomi.R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(com.syvovia.jeonsomi.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == com.syvovia.jeonsomi.R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(com.syvovia.jeonsomi.R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(com.syvovia.jeonsomi.R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(com.syvovia.jeonsomi.R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Null until built in onCreate or delivered by the playlist manager; most handlers check it
	 * before use.
	 */
	private Playlist playlist;
	private CacheServiceBinding cacheBinding;
	/**
	 * Set false in onCreate; refreshPlaylistAdapter and the service connection start track 0 only
	 * while it is true.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	/**
	 * Whether the playlist comes from the manager's load-and-expand path; saved across rotation
	 * and read by onCreate, onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction keeps the refresh menu item; startProgressWhenReady remembers a progress
	 * request made before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * -1 until onCreate assigns the default station, whose name is the last-resort share text.
	 */
	private int stationId = -1;

	/**
	 * The expanded action view of the refresh item serves as the progress display; without the
	 * item yet, the request is remembered and onCreateOptionsMenu carries it out.
	 */
	void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu created later doesn't start a progress display
	 * that nothing would stop.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Sets up views and state in this order: controls, list, restored state, the autoplay extra,
	 * then the playlist source. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.syvovia.jeonsomi.R.string.Audio541322_activity_title);

		// Inflate the playback controls
		ViewStub stub = (ViewStub) findViewById(com.syvovia.jeonsomi.R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(com.syvovia.jeonsomi.R.layout.music_controls);
			// NO_ID leaves the inflated root with the id set in the music_controls layout instead
			// of overriding it.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons are only wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.syvovia.jeonsomi.R.id.recycler);
		// Tells RecyclerView that adapter changes don't change its own size, so it can skip some
		// relayouts.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station is looked up only once per instance.
		if (stationId == -1) {
			stationId = StationUtils.getDefaultStationId(this);
		}

		// If we have an instance bundle, restore the track info state from it
		boolean gettingTrackInfo = false;

		// Restores what onSaveInstanceState wrote, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (gettingTrackItem != null);

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// The restored status text is shown at once so the title survives rotation before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 means no track should start automatically; refreshPlaylistAdapter or the service
			// connection consumes the value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		startPlaybackPending = false;

		// When the manager isn't already loading, an expandable playlist is requested from the
		// saved file and a fixed one is built here from the four resource arrays. While a load is
		// in progress, as after a rotation, the activity waits for its broadcast instead.
		if (!Audio541322_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.syvovia.jeonsomi.R.array.Audio541322_track_types,
					com.syvovia.jeonsomi.R.array.Audio541322_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist if it is no older than one day
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

				if (showingTrackInfo || gettingTrackInfo) {
					// Track info needs the playlist, so accept a saved one of any age
					maxAgeMillisecs = 0L;
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.playlistName = "Audio541322/playlist_982967_806347_541322";
				expander = expander.withTracks(this, com.syvovia.jeonsomi.R.array.Audio541322_track_files,
						com.syvovia.jeonsomi.R.array.Audio541322_track_titles,
						com.syvovia.jeonsomi.R.array.Audio541322_track_descriptions,
						com.syvovia.jeonsomi.R.array.Audio541322_track_types);

				expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name is the playlist id, the same id expandPlaylist gives, so both
				// builds describe one playlist.
				expander.id = getClass().getName();

				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// Without saved state the flags are recomputed; with it they were already restored
			// above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.syvovia.jeonsomi.R.array.Audio541322_track_types, com.syvovia.jeonsomi.R.array.Audio541322_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion restarts the refresh progress display for the new instance.
			if (Audio541322_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(com.syvovia.jeonsomi.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Uses the theme's colors until onToolbarSwatchReady delivers a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads ads again into the same container when onDelayedAdLoad is called.
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(com.syvovia.jeonsomi.R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors onCreate's restore keys; a key renamed here has to be renamed there too.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a lookup is pending, so a missing key restores as null and no lookup
		// resumes.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view only while the dialog is shown; otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.syvovia.jeonsomi.R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * playerType is read from the preferences on each start. The audio service is bound at most
	 * once per start cycle, because serviceBindRequested blocks a second bind while the connection
	 * is pending. The cache service is bound on every start, and each receiver is registered only
	 * when none is held; onStop undoes all of this.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.syvovia.jeonsomi.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.syvovia.jeonsomi.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter playIntentFilter = new IntentFilter("com.syvovia.jeonsomi.broadcast.STATE_CHANGED");
			playIntentFilter.addAction("com.syvovia.jeonsomi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playIntentFilter.addAction("com.syvovia.jeonsomi.broadcast.POSITION_CHANGED");
			playIntentFilter.addAction("com.syvovia.jeonsomi.broadcast.TRACK_CHANGED");
			playIntentFilter.addAction("com.syvovia.jeonsomi.broadcast.ERROR");
			playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.syvovia.jeonsomi.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.syvovia.jeonsomi.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Shows the stopped state until a connected service says otherwise; audioService is not
		// cleared in onStop, so after a restart the earlier reference is used here.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and player state are saved on every pause, not only on exit.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only manager-backed playlists are saved, and not while a save is already running.
		if (playlistExpandable && !Audio541322_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The cache sync reads the services that are unbound below, so it is cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending track info lookup so its result doesn't arrive after the activity is
		// gone.
		if (trackInfoTask != null) {
			// Stop track info task
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from stopped, an expandable playlist is refreshed according to the manager's
		// last status: EXPANDED expands again and SAVED reloads a file up to one day old; any
		// other status leaves the playlist as it is.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistManagerStatus status = Audio541322_PlaylistManager.readStatus(this);

			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Rebuilds the playlist through the manager: the expander set on the manager here has a name,
	 * modes and an id but no tracks, and the intent supplies the four resource arrays and the file
	 * name. The manager saves after expanding and answers with PLAYLIST_EXPANDED or an ERROR
	 * status, and the progress display runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.syvovia.jeonsomi.Audio541322.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio541322_PlaylistManager.class);

		// Set up playlist in the playlist manager first
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.playlistName = "Audio541322/playlist_982967_806347_541322";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio541322_PlaylistManager.setCurrentPlaylist(expander.build());

		// Now start it expanding and saving from there
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILES_RES_ID", com.syvovia.jeonsomi.R.array.Audio541322_track_files);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.TITLES_RES_ID", com.syvovia.jeonsomi.R.array.Audio541322_track_titles);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.syvovia.jeonsomi.R.array.Audio541322_track_descriptions);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.syvovia.jeonsomi.R.array.Audio541322_track_types);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", "Audio541322_playlist.json");
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the list position savePlaybackState stored. A pending autoplay track starts only when the
	 * service is preparing or is paused on another playlist, and the request is consumed either
	 * way; with audioService null the request is left for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this,
					this, this, playlist, com.syvovia.jeonsomi.R.layout.audio_list_row_audio541322);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll the list to the saved position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			// Activity-private preferences hold the list index, separate from the named mode
			// preferences.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				if (!startPlaybackPending) {
					return;
				}

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * Named preferences file for shuffle and repeat modes, so every activity using this key sees
	 * the same modes.
	 */
	private static final String PREFERENCES_KEY = "com.syvovia.jeonsomi.AudioActivity";

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name decides the mode, defaulting to SEQUENTIAL; Enum.valueOf throws for a name
	 * that isn't a constant. The playlist, service and SEQUENTIAL fallbacks below apply only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			String shuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same rules as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent color, and SHUFFLE tints the existing icon
	 * with the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.indicator_shuffle);

		if (indicator != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(com.syvovia.jeonsomi.R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(com.syvovia.jeonsomi.R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, and to the service's
	 * playlist, shuffling that only when it isn't the same list; then it updates the indicator,
	 * stores the mode with a synchronous commit, and shows the message if one is given.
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

			// Don't shuffle the same list twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in accent, ONE_TRACK the repeat-one icon in primary, and
	 * ALL_TRACKS the plain icon in primary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(com.syvovia.jeonsomi.R.id.indicator_repeat);

		if (indicator != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(com.syvovia.jeonsomi.R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(com.syvovia.jeonsomi.R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(com.syvovia.jeonsomi.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, com.syvovia.jeonsomi.R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(com.syvovia.jeonsomi.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the activity's playlist, so both follow the same mode; the
	 * mode is stored and the message shown as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both indicators follow the stored modes, not the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's player
	 * state name and its current index. Nothing is written before the layout manager exists.
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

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
	}

	private void savePlaylist() {
		// Save the playlist in JSON format
		Intent intent = new Intent("com.syvovia.jeonsomi.Audio541322.PlaylistManager.action.SAVE", null,
				this, Audio541322_PlaylistManager.class);
		intent.putExtra("com.syvovia.jeonsomi.PlaylistManager.extra.FILENAME", "Audio541322_playlist.json");
		// The intent carries only the file name, so the manager's current playlist is set to this
		// one before the save starts.
		Audio541322_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Takes over the service's current track and state when it plays the same playlist. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.beginComparison();

				// When the service playlist equals the old one, the index work is skipped. A
				// service playlist that isn't the same playlist as the new one makes the method
				// return without handing the new playlist over.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = audioServicePlaylist.currentIndex();

					// The service's own index is trusted only when its item matches the service's
					// current item; otherwise the current item is searched in the new playlist,
					// first as an item and then by URL.
					if (index == -1 ||
							!AudioItem.sameTrack(audioServicePlaylist.itemAt(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOf(item);

							if (index == -1) {
								index = newPlaylist.indexOfId(item.url);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's state is copied in both branches that get this far.
				newPlaylist.playerState = audioService.getState();
			}

			// A service without a playlist receives the new one with no index sync.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Runs on a worker thread and returns a Boolean telling whether any cache entry changed;
	 * onPostExecute redraws the list only then. It reads playlist, audioService and
	 * audioCacheService directly from the activity.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		// Synchronize the cache status with the playlist and the audio service
		@Override
		protected Object doInBackground(Object[] params) {
			// For each playlist URL known to the cache, a flagged entry loses its flag when
			// keepCached is off or the file is gone, and an unflagged DOWNLOADED entry gains the
			// flag if the file is kept and present, else drops to NONE. Example: keepCached true
			// and the file on disk turn an unflagged DOWNLOADED entry into a flagged one and set
			// changed.
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				boolean keepCached = CachePreferences.isKeepCached();
				boolean autoDownload = CachePreferences.isAutoDownload();
				int count;
				int i;

				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist the current item is
					// AudioItem.empty(), and isCurrentTrack is only used together with
					// isSamePlaylist.
					AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					count = playlist.size();

					// The cancel check on each pass lets onStop end the loop between items.
					for (i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.itemAt(i);

						if (item != null) {
							String key = item.url;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							if (audioCacheService.isCached(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);

								if (cacheItem.flagged) {
									boolean exists = (keepCached && cachedFileExists(cacheItem.filePath));

									if (!exists) {
										audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean exists = (keepCached && cachedFileExists(cacheItem.filePath));

									if (exists) {
										audioCacheService.setItemFlag(key, true);
									}
									else {
										audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}

									changed = true;
								}

								CacheItem.Status status = cacheItem.status;

								// With auto-download on, queued entries are downloaded now,
								// skipping live streams and items that aren't downloadable.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.url);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!isSamePlaylist || !isCurrentTrack)) {
									// Entries marked as playing or streaming that aren't the
									// current track of the service playing this playlist are set
									// to STOPPED.
									audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused, and no change in any other
							// state.
							if (isSamePlaylist && isCurrentTrack) {
								CacheItem.Status status;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									}
									else {
										status = CacheItem.Status.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}

									status = CacheItem.Status.PAUSED;
								}

								audioCacheService.setItemStatus(key, status);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the flag and file checks run; auto-download and play
					// states are left as they are.
					count = playlist.size();

					for (i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.itemAt(i);

						if (item != null) {
							String key = item.url;

							if (audioCacheService.isCached(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);

								if (cacheItem.flagged) {
									boolean exists = (keepCached && cachedFileExists(cacheItem.filePath));

									if (exists) {
										continue;
									}

									audioCacheService.setItemFlag(key, false);
								}
								else if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								else {
									boolean exists = (keepCached && cachedFileExists(cacheItem.filePath));

									if (exists) {
										audioCacheService.setItemFlag(key, true);
									}
									else {
										audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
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
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object changedResult) {
			// The Boolean cast relies on doInBackground returning its changed flag.
			if (!isCancelled() && (Boolean) changedResult && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Audio service connection
	private boolean serviceBound = false;
	/**
	 * serviceBindRequested is set whenever bindService is called for the audio service and cleared
	 * in onStop once the service is unbound, so onStart doesn't bind twice while a connection is
	 * pending.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * On connect the UI is refreshed, the playlist is reconciled with the service, a pending
	 * autoplay runs, and the mode indicators are redrawn. If the service holds a different
	 * non-empty playlist, the reconciliation leaves both playlists as they are.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Make sure that the playback state matches what the Service thinks it is
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's copy keeps the current index and state the service
					// already has.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of this playlist
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist yet; give it ours
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				// autoPlayTrack takes precedence over startPlaybackPending; the branch that runs
				// clears what it used.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps the old reference.
			serviceBound = false;
		}
	};

	private AudioService audioService;

	// Audio cache service connection
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The two cache file calls return before a fresh CacheSyncTask starts, so the sync runs
	 * against the service after both.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio541322_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	private AudioCacheService audioCacheService;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Registered only between onStart and onStop. Every broadcast is dropped unless the service
	 * plays this activity's playlist, so another playlist's events never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts while a different playlist is active.
				return;
			}

			if ("com.syvovia.jeonsomi.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.syvovia.jeonsomi.extra.STATE");
				// The state extra is parsed with Enum.valueOf, so it must name a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing resets the bar and time to zero and shows the pause button while
					// the track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop clears the seekBar field, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.syvovia.jeonsomi.R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The title is cleared only when it isn't already the no_track text.
						if (statusText != null && !statusText.equals(getString(com.syvovia.jeonsomi.R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// Every state change redraws the list so row states follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.syvovia.jeonsomi.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, until refreshPlaybackUi
				// finds it again.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.syvovia.jeonsomi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.syvovia.jeonsomi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.syvovia.jeonsomi.extra.NOW_PLAYING_TEXT");

				// An empty now-playing text shows the no_track text.
				if (text == null || text.length() == 0) {
					text = getString(com.syvovia.jeonsomi.R.string.no_track);
				}
				else {
					// Keep the status area cleared once playback has stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(com.syvovia.jeonsomi.R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.syvovia.jeonsomi.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.syvovia.jeonsomi.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.syvovia.jeonsomi.extra.ERROR_MESSAGE");

				// Errors replace the title text; a broadcast without a message changes nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, takes the stored modes, is synced with the service and shown; a missing saved
	 * playlist starts an expansion, and an expansion error stops the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restart is computed before the playlist is replaced: it is true when the service
				// has no playlist or plays the old one, and then the service is handed the new
				// playlist.
				boolean restart = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// Get the loaded playlist from the playlist manager
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio541322_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// A loaded playlist is saved again right away, with the modes just applied.
					savePlaylist();

					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					refreshPlaybackUi();

					// Make sure that the playback state matches what the Service thinks it is
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restart = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// Get the expanded playlist from the playlist manager
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio541322_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// Progress stops even if the manager had no playlist to give.
				stopRefreshProgress();
			}
			else if ("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.syvovia.jeonsomi.Audio541322.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.syvovia.jeonsomi.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Enum.valueOf needs a PlaylistManagerStatus name; only ERROR_EXPANDING gets a
					// reaction, because it ends the progress display.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Both ringtone results are accepted without any visible reaction.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.syvovia.jeonsomi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.syvovia.jeonsomi.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	private LocalBroadcastManager localBroadcastManager;

	private String statusText;

	/**
	 * statusText is what gets saved across rotation and compared with the no_track text elsewhere;
	 * the view is looked up again after onStop or playTrackAt cleared it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.syvovia.jeonsomi.R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Overwritten from the preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Looks the view up once and keeps it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.syvovia.jeonsomi.R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.syvovia.jeonsomi.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Moves the playlist to index and, when the adapter returns an item for that index and a
	 * service is known, hands the playlist to the service and sends its play action with that
	 * index. Without an item or a service only the playlist index moves.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.syvovia.jeonsomi.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// Not bound yet: the play intent is reused to bind, and the connection callback
			// refreshes the UI.
			if (!serviceBound) {
				// The audio service connection listener will refresh the UI when it is bound
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Convenience method to determine if the audio service is currently playing
	 * the expected playlist.
	 *
	 * @return true if playing this Playlist, false otherwise
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Starts blinker, which is built around the runnable below that flips the current-time view.
	 */
	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping forces the time visible so it doesn't stay hidden mid-blink; without the time view
	 * nothing is stopped.
	 */
	void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = com.syvovia.jeonsomi.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = com.syvovia.jeonsomi.R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = com.syvovia.jeonsomi.R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The pause button shows only when playing and the service plays this playlist; exactly one of
	 * play and pause is visible, provided both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.play);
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
			pauseButton = (ImageButton) findViewById(com.syvovia.jeonsomi.R.id.pause);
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

	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Redraws the control bar from the service. Without a service playing this playlist the bar is
	 * disabled and reset to 0:00 and the no_track text; otherwise it shows the track's duration,
	 * position and title and polls every second while playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(com.syvovia.jeonsomi.R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.syvovia.jeonsomi.R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Make the seek bar show the duration of this track
					seekBar.setMax(audioService.getDuration());

					// The service title is written only when no title is shown or the no_track
					// text is, so an error or now-playing text stays.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(com.syvovia.jeonsomi.R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					String timeString;
					int position = audioService.getPosition();

					// -1 from the service means no known position and shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}

					setCurrentTimeText(timeString);

					String totalTimeString;
					int duration = audioService.getDuration();

					if (duration != -1) {
						totalTimeString = TimeFormatter.format(duration);
					}
					else {
						totalTimeString = "0:00";
					}

					setTotalTimeText(totalTimeString);

					// progressUpdater keeps reposting itself while the service plays.
					if (audioService.isPlaying()) {
						// Update the progress every second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh. A user drag seeks only while this
				// playlist plays, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())	{
								// Allow user to change place in currently-playing track.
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
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so setTrackInfo and the error
	 * paths can post UI work to it from any thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Each run flips currentTimeView and timeVisible, so successive runs alternate visible and
	 * invisible.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			int visibility;

			if (currentTimeView != null) {
				if (timeVisible) {
					visibility = View.VISIBLE;
				}
				else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reads the service position once and reposts itself after 1000 ms while the service is
	 * playing; a paused or stopped service ends the chain. A -1 position is passed to setProgress,
	 * which clamps it to the bar's minimum, and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTimeText(timeString);
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Update the progress every second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private int lastRotation = -1;

	/**
	 * One Toast is reused, so each new message replaces the text of the previous one instead of
	 * queueing another toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private Toast statusToast = null;

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; the return lands in onActivityResult with WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pendingPosition) {
		permissionRequestCode = requestCode;
		this.pendingPosition = pendingPosition;

		showPermissionDialog(getString(com.syvovia.jeonsomi.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.syvovia.jeonsomi"));
								startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								Audio541322.this.pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Canceled by the user
						permissionRequestCode = -1;
						Audio541322.this.pendingPosition = -1;
					}
				});
	}

	/**
	 * False when the cache service isn't connected or the name is null or empty; otherwise the
	 * service maps the name to a path that is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Before API 23 there is no runtime grant, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Only a reported phone type of NONE means no phone radio; a missing TelephonyManager counts
	 * as having one.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Devices without a phone radio can't use a phone ringtone
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	/**
	 * These switches are not reassigned in this class, so every context menu entry and the share
	 * action stay enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * -1 means no autoplay request is pending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Negative indices such as RecyclerView.NO_POSITION are ignored; any other row plays at once.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrackAt(itemIndex);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
}
