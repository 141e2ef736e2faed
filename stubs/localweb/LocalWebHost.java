package localweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web hosts that the playlist data names (a podcast feed, downloadable files, a live
 * stream and its SHOUTcast status page), served on the loopback address by one small local server.
 */
public class LocalWebHost {
	public static final int DEFAULT_PORT = 8541;
	/** Listener limit that the status page reports. */
	public static final int MAX_LISTENERS = 32;
	/** How long one stream connection is fed, in milliseconds. */
	public static final int STREAM_MILLIS = 60000;

	private static final int SAMPLE_RATE = 8000;
	private static final int BITS = 16;
	/** The stream's songs (tone name, pitch in Hz); each plays for SONG_MILLIS in turn. */
	private static final String[] SONGS = { "Low Tone", "Middle Tone", "High Tone" };
	private static final int[] SONG_PITCHES = { 330, 523, 784 };
	private static final int SONG_MILLIS = 10000;

	private final int port;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final long startTime = System.currentTimeMillis();
	private final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
	private int currentListeners;
	private int peakListeners;

	private LocalWebHost(int port) throws IOException {
		this.port = port;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server on the loopback address and the given port. */
	public static LocalWebHost start(int port) throws IOException {
		return new LocalWebHost(port);
	}

	/** Stops the server and ends open streams. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();

		try {
			switch (path) {
				case "/feed.xml":
					send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
					break;

				case "/episode1.mp3":
					// Both episodes and remote.mp3 are mono 16-bit RIFF WAV data labelled
					// audio/mpeg, unlike real MP3 downloads, which carry MPEG audio frames.
					send(exchange, 200, "audio/mpeg", wav(392, SAMPLE_RATE * 2));
					break;

				case "/episode2.mp3":
					send(exchange, 200, "audio/mpeg", wav(494, SAMPLE_RATE * 2));
					break;

				case "/remote.mp3":
					send(exchange, 200, "audio/mpeg", wav(587, SAMPLE_RATE));
					break;

				case "/stream":
					stream(exchange);
					break;

				case "/7.html":
					send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
					break;

				case "/page.html":
					send(exchange, 200, "text/html",
							"<html><body><p>A web page, not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8));
					break;

				default:
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
					break;
			}
		}
		finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);

		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** An RSS 2.0 feed of two episodes whose enclosures point at this server. */
	private String feed() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<title>Local Podcast</title><link>http://localhost:" + port + "/page.html</link>"
				+ "<description>Episodes served by the local web host.</description>\n");

		for (int i = 1; i <= 2; i++) {
			xml.append("<item><title>Episode ").append(i).append("</title>")
					.append("<description>Episode ").append(i).append(" of the local podcast.</description>")
					.append("<enclosure url=\"http://localhost:").append(port).append("/episode").append(i)
					.append(".mp3\" length=\"").append(44 + SAMPLE_RATE * 4).append("\" type=\"audio/mpeg\"/></item>\n");
		}

		return xml.append("</channel></rss>\n").toString();
	}

	/** The SHOUTcast status line: current listeners, status, peak, max, unique, bitrate, song title. */
	private String status() {
		int current;
		int peak;

		synchronized (this) {
			current = currentListeners;
			peak = peakListeners;
		}

		// Unlike a real SHOUTcast server, which reports the bitrate of the encoded stream, this
		// bitrate is worked out from the PCM format (8000 × 16 / 1000 = 128), and the stream
		// status is always 1.
		return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueClients.size() + ","
				+ (SAMPLE_RATE * BITS / 1000) + "," + SONGS[songIndex()] + "</body></html>";
	}

	private int songIndex() {
		return (int) ((System.currentTimeMillis() - startTime) / SONG_MILLIS % SONGS.length);
	}

	/** Feeds the current song's tone in real time for STREAM_MILLIS, or until the listener leaves. */
	private void stream(HttpExchange exchange) throws IOException {
		uniqueClients.add(exchange.getRemoteAddress().getAddress().getHostAddress());

		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
		}

		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// Unlike a real MP3 station, the stream is a WAV header with an oversized data length
			// followed by raw PCM, and it ends after STREAM_MILLIS instead of running until the
			// listener leaves.
			out.write(wavHeader(Integer.MAX_VALUE - 36));
			int chunk = SAMPLE_RATE / 4;
			long sample = 0;

			for (long sent = 0; sent < STREAM_MILLIS; sent += 250) {
				out.write(samples(SONG_PITCHES[songIndex()], sample, chunk));
				out.flush();
				sample += chunk;
				Thread.sleep(250);
			}

			out.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			// The listener left
		}
		finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	/** A mono 16-bit WAV file of the given pitch and number of samples. */
	private static byte[] wav(int pitch, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(wavHeader(count * 2));
		out.writeBytes(samples(pitch, 0, count));
		return out.toByteArray();
	}

	private static byte[] wavHeader(int dataBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 36 + dataBytes, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, SAMPLE_RATE, 4);
		writeInt(out, SAMPLE_RATE * BITS / 8, 4);
		writeInt(out, BITS / 8, 2);
		writeInt(out, BITS, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, dataBytes, 4);
		return out.toByteArray();
	}

	private static byte[] samples(int pitch, long first, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (long i = first; i < first + count; i++) {
			writeInt(out, (int) (12000 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE)), 2);
		}

		return out.toByteArray();
	}

	/** Writes the low bytes of value, least significant first. */
	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}
}
