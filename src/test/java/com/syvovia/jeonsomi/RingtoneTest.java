/*
 * Drives the ringtone, notification and alarm entries of a row's context menu on two screens,
 * covering the granted path, each refusal and the remote copy. Each test gets a fresh AndroidHost
 * and registers MediaStoreStandIn under the "media" authority, so media inserts made while setting
 * a sound land in its static rows list. The granted path must go in a fixed order: write-settings
 * prompt, the system settings screen and its result, the storage permission request and its grant,
 * then the copy and the new default sound. The refusal test changes one condition at a time
 * (stream row, storage state, phone type). The remote test listens for the service's local
 * broadcasts.
 */
package com.syvovia.jeonsomi;

import static com.syvovia.jeonsomi.TrackInfoTest.entry;
import static com.syvovia.jeonsomi.TrackInfoTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localweb.LocalWebHost;

/** Set as ringtone, notification or alarm sound from a row's context menu and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Rows are found by exact url match in entry(), so these must equal the urls the screens' rows
	 * carry.
	 */
	static final String STREAM = "http://localhost:8541/stream";
	static final String REMOTE = "http://localhost:8541/remote.mp3";
	AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost().start();
		// rows is static and outlives each provider instance, so it is cleared here; otherwise ids
		// from an earlier test would shift the id checks below.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		MediaStoreStandIn.rows.clear();
		// Mounted is the starting state for every test; the refusal test removes storage and puts
		// it back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Sets the WRITE_SETTINGS op for this uid and package: true gives MODE_ALLOWED, false gives
	 * MODE_ERRORED so the op reads as denied.
	 */
	void canWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setsASoundThroughTheWriteSettingsAndStoragePrompts() throws Exception {
		canWriteSettings(false);
		// Each case is screen class, asset row, menu entry string, public directory the copy must
		// land in and RingtoneManager type that must become default. One ringtone case and one
		// alarm case cover both IS_RINGTONE and IS_ALARM.
		Object[][] cases = { { Audio541322.class, "intro.wav", R.string.audio_context_menu_ringtone,
				Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE },
				{ Audio541327.class, "chime.wav", R.string.audio_context_menu_alarm_sound,
						Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM } };
		for (Object[] c : cases) {
			Activity activity = launch(host, (Class<? extends Activity>) c[0]);
			activity.onContextItemSelected(entry(host, activity, (String) c[1], (int) c[2]));
			// With write-settings denied, the first tap must bring up the permission prompt rather
			// than start a copy.
			AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(prompt).getMessage());
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs pending main-thread work so the positive button's handler has started the
			// settings activity before it is read.
			host.pump();
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
			assertEquals(Uri.parse("package:com.syvovia.jeonsomi"), settings.intent.getData());

			// The op is allowed before the result is delivered, as a user granting it in settings
			// would leave it; the storage request is expected to follow.
			canWriteSettings(true);
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
			ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
			assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storage.requestedPermissions);
			// Grants in the shadow first, then calls back, the same order the system uses: state
			// changes before the callback reports it.
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });

			File copy = new File(Environment.getExternalStoragePublicDirectory((String) c[3]), (String) c[1]);
			// The copy runs in the background, so the test waits for the case's default URI to
			// become non-null before checking the file and the inserted row.
			assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, (int) c[4]) != null));
			// Compares with the asset under src/main/assets/<screen class name>/, so a partial
			// copy fails.
			assertEquals(new File("src/main/assets/" + activity.getClass().getSimpleName(), (String) c[1]).length(), copy.length());
			ContentValues row = MediaStoreStandIn.rows.get(MediaStoreStandIn.rows.size() - 1);
			assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(c[4].equals(RingtoneManager.TYPE_ALARM), row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
			assertEquals(c[4].equals(RingtoneManager.TYPE_RINGTONE), row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
			assertEquals(MediaStoreStandIn.rows.size(), ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, (int) c[4])));
			// Both permissions go back to denied so the next case starts again from the prompt.
			shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			canWriteSettings(false);
			activity.finish();
		}
	}

	@Test
	public void refusesLiveStreamsNoStorageAndRingtoneWithoutPhone() throws Exception {
		// Everything is granted up front so each refusal below comes from the single condition
		// changed for it.
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		String[][] cases = { { Audio541322.class.getName(), "intro.wav" }, { Audio541327.class.getName(), "bell.wav" } };
		for (String[] c : cases) {
			Activity activity = launch(host, Class.forName(c[0]).asSubclass(Activity.class));
			// Storage is mounted and a phone is present here, so the stream row alone causes this
			// refusal.
			refused(activity, entry(host, activity, STREAM, R.string.audio_context_menu_alarm_sound),
					"A live stream cannot be set as the alarm sound");
			// Only storage is missing for this entry; mounting it again right after keeps the
			// later steps and the next case unaffected.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			refused(activity, entry(host, activity, c[1], R.string.audio_context_menu_notification_sound),
					"Unable to set the notification sound: no external storage");
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// The entry is taken while a phone is present, then the phone type is cleared before
			// selecting it, so the refusal is checked at selection time; a fresh menu then no
			// longer offers the entry.
			MenuItem ringtone = entry(host, activity, c[1], R.string.audio_context_menu_ringtone);
			shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			refused(activity, ringtone, "This device has no phone, so it has no ringtone");
			assertNull(entry(host, activity, c[1], R.string.audio_context_menu_ringtone));
			// GSM gives the next screen a phone again.
			shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
			activity.finish();
		}
	}

	/** The entry shows the toast and starts no copy. */
	void refused(Activity activity, MenuItem entry, String toast) {
		activity.onContextItemSelected(entry);
		// Only the latest toast is read, so each refusal must be checked right after its own
		// selection.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void copiesARemoteFileAndReportsOneThatCannotBeCopied() throws Exception {
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.syvovia.jeonsomi.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.syvovia.jeonsomi.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, e.g. "RINGTONE_SET" or "ERROR".
				results.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
		Activity activity = launch(host, Audio541327.class);
		activity.onContextItemSelected(entry(host, activity, REMOTE, R.string.audio_context_menu_notification_sound));
		assertTrue(host.await(() -> results.size() == 1));
		assertEquals("RINGTONE_SET", results.get(0));
		File notifications = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
		// The exact byte count of the served file, so a partial download fails.
		assertEquals(44 + 8000 * 2, new File(notifications, "remote.mp3").length());

		// With the web server stopped the second copy cannot download; it must report ERROR, leave
		// no alarm file and set no alarm default.
		host.web.stop();
		activity.onContextItemSelected(entry(host, activity, REMOTE, R.string.audio_context_menu_alarm_sound));
		assertTrue(host.await(() -> results.size() == 2));
		assertEquals("ERROR", results.get(1));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.mp3").exists());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		// Starts a new server on the same port and puts it back in host.web.
		host.web = LocalWebHost.start(8541);
	}

	/** The device's media store: keeps the rows it is given. */
	public static class MediaStoreStandIn extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// E.g. the third insert returns the URI with id 3 appended.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
