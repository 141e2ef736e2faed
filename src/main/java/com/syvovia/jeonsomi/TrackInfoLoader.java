/*
 * Fetches a SHOUTcast server's status page on AsyncTask's background thread, parses it into a
 * LoadResult and reports on the main thread. doInBackground leaves the URL and an error code in
 * fields that onPostExecute reads afterwards, so an instance serves one lookup. An error code of 0
 * means the page parsed.
 */
package com.syvovia.jeonsomi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status from its server's 7.html page, whose body is
 * "CurrentListeners,Status,Peak,Max,Unique,Bitrate,SongTitle" (the song title may hold commas).
 * A page that cannot be fetched fails with -1, one in another format with -3; after a failure the
 * listener still gets LoadResult.empty().
 */
final class TrackInfoLoader extends TrackInfoTask<String> {
	/** Gets onFailed (when the lookup failed) and then onLoaded, on the main thread. */
	interface Listener {
		void onLoaded(LoadResult result);

		void onFailed(String url, int errorCode);
	}

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;
	private String url;
	private int errorCode;

	TrackInfoLoader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... urls) {
		url = urls[0];
		String page;

		try {
			URL streamUrl = new URL(url);
			// Only protocol, host and port of the stream URL are kept; getPort gives -1 when none
			// is written, and the new URL then uses the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
					streamUrl.getPort(), "/7.html").openConnection();
			// SHOUTcast servers answer a browser with the page and anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			try (InputStream in = connection.getInputStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			// A malformed URL is also an IOException and ends here.
			errorCode = -1;
			return LoadResult.empty();
		}

		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas after the sixth inside the title: "3,1,9,100,2,128,Song,
		// Live" gives fields[6] = "Song, Live". A page without a body tag gives an empty array,
		// which fails the length check below.
		String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];

		try {
			if (fields.length == 7) {
				return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			}
		}
		catch (NumberFormatException e) {
			// Falls through to the bad format code
		}
		errorCode = -3;
		return LoadResult.empty();
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (errorCode != 0) {
			listener.onFailed(url, errorCode);
		}
		listener.onLoaded(result);
	}
}
