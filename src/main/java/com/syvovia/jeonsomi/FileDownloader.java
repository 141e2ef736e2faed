/*
 * Fetches files over HTTP for the cache on the IntentService's single worker thread, so downloads
 * run one after another in request order. Each response is checked by status code and content type
 * before any byte is stored, then streamed into a .part file, and only a finished download is
 * renamed into place. Every path through onHandleIntent sends exactly one result broadcast.
 * Cancelling uses the shared cancelled set: onStartCommand marks the url at once on the main
 * thread, the worker's copy loop sees the mark between reads, and the queued CANCEL unmarks it.
 */
package com.syvovia.jeonsomi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER as the
 * Accept header and refusing a response whose Content-Type is in UNACCEPTABLE_MIME_TYPES. The
 * body goes to TO_PATH.part, renamed to TO_PATH when complete. Action CANCEL stops the download of
 * its FROM_URI, running or queued. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES;
 * at most twice a second), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE) locally, each with the
 * request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.syvovia.jeonsomi.extra.";
	private static final String BROADCAST = "com.syvovia.jeonsomi.FileDownloader.broadcast.";
	private static final String CANCEL = "com.syvovia.jeonsomi.FileDownloader.action.CANCEL";

	/** Urls whose CANCEL came and is still queued behind the downloads it stops. */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL is marked at once and queued too: the downloads queued before it see the mark,
		// and handling it clears the mark.
		if (CANCEL.equals(intent.getAction())) {
			// The set is concurrent because this runs on the main thread while the worker reads
			// and removes.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

		if (CANCEL.equals(intent.getAction())) {
			// When CANCEL reaches the worker, every download queued before it has finished, so the
			// mark is cleared and a later request for the same url runs normally.
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File part = new File(toPath + ".part");
		// The default result; the cancel and error branches replace it.
		Intent result = broadcast("DOWNLOADED", intent);
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// Only the media type before any parameters is compared: "audio/mpeg; charset=x" is
			// checked as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			send(broadcast("DOWNLOADING", intent));
			// -1 when the server sends no length; receivers then get TOTAL_BYTES -1.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			// Starting at 0 makes the first chunk always send PROGRESS.
			long lastProgressTime = 0;

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;

				// The mark is checked before each read, so a cancel takes effect within one 8 KB
				// chunk; read gives -1 at the end of the stream.
				while (!cancelled.contains(fromUri) && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					bytes += n;

					// At most one PROGRESS per 500 ms: a chunk at 0 ms is reported, and chunks up
					// to 499 ms later are not.
					if (System.currentTimeMillis() - lastProgressTime >= 500) {
						lastProgressTime = System.currentTimeMillis();
						send(broadcast("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			// A cancelled download deletes its part file instead of renaming it, so TO_PATH never
			// holds a partial body.
			if (cancelled.contains(fromUri)) {
				part.delete();
				result = broadcast("CANCELLED", intent);
			}
			else if (!part.renameTo(new File(toPath))) {
				throw new IOException("Unable to rename " + part + " to " + toPath);
			}
		}
		catch (IOException e) {
			// Any failure, including the status and type checks, deletes the part file and puts
			// the exception message in ERROR_MESSAGE.
			part.delete();
			result = broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
		}
		finally {
			if (connection != null) {
				// Runs in every outcome, so the connection is released even after an error.
				connection.disconnect();
			}
		}
		// Sent after cleanup, so receivers see the final state of the files.
		send(result);
	}

	private static Intent broadcast(String event, Intent request) {
		return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
