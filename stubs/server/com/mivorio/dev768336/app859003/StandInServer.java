package com.mivorio.dev768336.app859003;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to, for runs and tests on 127.0.0.1 (not the real
 * servers). Port 8765 serves the files of stubs/www: the RSS feed, its thumbnail and audio files.
 * Ports 8801 to 8803 are three Shoutcast v1 radio stations: GET /stream is an endless stream of
 * silent MP3 frames at the station's bitrate, and GET /7.html reports the station's own state (open
 * streams, peak, capacity, distinct client addresses, bitrate and the song of the moment).
 * stop makes a port stop answering until the next start().
 */
public class StandInServer {

	public static final int FILES_PORT = 8765;
	public static final int[] STATION_PORTS = { 8801, 8802, 8803 };
	public static final int[] STATION_KBPS = { 128, 96, 64 };
	public static final int MAX_LISTENERS = 100;
	/**
	 * Each station's songs, one played after the other for SONG_MILLIS each.
	 */
	public static final String[][] STATION_SONGS = {
		{ "Harbour Lights - One, Two, Three", "Harbour Lights - Evening Tide" },
		{ "The Fourth Street Band - Rain, Wind and Sun", "The Fourth Street Band - Blue Hour" },
		{ "Nora Vale - Salt", "Nora Vale - Rivers, Roads, Home" },
	};
	public static final long SONG_MILLIS = 180000;
	/**
	 * MPEG-1 layer III bitrate index of each station's kbps, at 44100 Hz.
	 */
	private static final int[] BITRATE_INDEX = { 9, 7, 5 };

	/** The servers that answer now, by port. */
	private static final Map<Integer, HttpServer> servers = new HashMap<>();
	private static final ExecutorService streams = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "stand-in station");
		thread.setDaemon(true);
		return thread;
	});

	private static final File www = new File(System.getProperty("standin.www", "stubs/www"));

	/**
	 * Starts the file server and the stations that are not answering: all of them the first time,
	 * then those that stop stopped.
	 */
	public static synchronized void start() throws IOException {
		if (!servers.containsKey(FILES_PORT)) {
			HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", FILES_PORT), 0);
			files.createContext("/", StandInServer::serveFile);
			files.start();
			servers.put(FILES_PORT, files);
		}
		for (int i = 0; i < STATION_PORTS.length; i++) {
			if (!servers.containsKey(STATION_PORTS[i]))
				servers.put(STATION_PORTS[i], startStation(i));
		}
	}

	/**
	 * Closes the server on the port, so that connecting to it is refused.
	 */
	public static synchronized void stop(int port) {
		HttpServer server = servers.remove(port);
		if (server != null)
			server.stop(0);
	}

	private static HttpServer startStation(int index) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", STATION_PORTS[index]), 0);
		Object lock = new Object();
		int[] listeners = new int[2]; // open streams, peak
		Set<String> addresses = new HashSet<>();
		server.createContext("/stream", exchange -> {
			synchronized (lock) {
				listeners[1] = Math.max(listeners[1], ++listeners[0]);
				addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			}
			byte[] frame = new byte[144000 * STATION_KBPS[index] / 44100];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) (BITRATE_INDEX[index] << 4);
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			try {
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				while (true) {
					out.write(frame);
					out.flush();
					Thread.sleep(26);
				}
			} catch (IOException | InterruptedException e) {
				// the listener left or the station stopped
			} finally {
				synchronized (lock) {
					listeners[0]--;
				}
				exchange.close();
			}
		});
		server.createContext("/7.html", exchange -> {
			String[] songs = STATION_SONGS[index];
			String song = songs[(int) (System.currentTimeMillis() / SONG_MILLIS % songs.length)];
			String body;
			synchronized (lock) {
				body = "<html><body>" + listeners[0] + ",1," + listeners[1] + "," + MAX_LISTENERS + ","
						+ addresses.size() + "," + STATION_KBPS[index] + "," + song + "</body></html>";
			}
			send(exchange, 200, "text/html", body.getBytes("UTF-8"));
		});
		server.setExecutor(streams);
		server.start();
		return server;
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(www, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(www.getCanonicalPath())) {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml"))
			return "application/rss+xml";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".wav"))
			return "audio/wav";
		return "application/octet-stream";
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
