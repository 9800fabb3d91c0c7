package com.mivorio.dev768336.app859003;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the servers the app talks to, for runs and tests on 127.0.0.1 (not the real
 * servers). Port 8765 serves the files of stubs/www: the RSS feed, its thumbnail and audio files.
 */
public class StandInServer {

	public static final int FILES_PORT = 8765;

	private static StandInServer running;

	private final File www;
	private final HttpServer files;

	private StandInServer(File www) throws IOException {
		this.www = www;
		files = HttpServer.create(new InetSocketAddress("127.0.0.1", FILES_PORT), 0);
		files.createContext("/", this::serveFile);
		files.start();
	}

	/**
	 * Starts the server once per process; later calls return the running one.
	 */
	public static synchronized StandInServer start() throws IOException {
		if (running == null)
			running = new StandInServer(new File(System.getProperty("standin.www", "stubs/www")));
		return running;
	}

	private void serveFile(HttpExchange exchange) throws IOException {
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
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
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
