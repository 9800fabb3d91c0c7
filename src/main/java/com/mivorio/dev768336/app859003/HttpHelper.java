package com.mivorio.dev768336.app859003;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection requests: opening a connection and copying its body to a file, and
 * reading a stream, such as a body or a private file, as text.
 */
public final class HttpHelper {

	/**
	 * Reports a download's size and progress. onProgress returns true to stop the download.
	 */
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		int getUpdateThreshold();

		boolean onProgress(long progressBytes);
	}

	/**
	 * Opens a GET connection and reads the response code. An error status throws
	 * FileNotFoundException for 404 and IOException for the others.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_NOT_FOUND) {
			connection.disconnect();
			throw new FileNotFoundException(url);
		}
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/**
	 * Reads the stream to its end as UTF-8 text, then closes it.
	 */
	public static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * True if the response's content type, without its parameters, is one of the given types.
	 */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		int separator = contentType.indexOf(';');
		if (separator >= 0)
			contentType = contentType.substring(0, separator);
		contentType = contentType.trim();
		for (String mimeType : mimeTypes) {
			if (mimeType.equalsIgnoreCase(contentType))
				return true;
		}
		return false;
	}

	/**
	 * Copies the response body to dest. Progress is reported each time another threshold of bytes
	 * has arrived, and once at the end. A stop asked for by the callback deletes the partial file.
	 */
	public static void download(HttpURLConnection connection, File dest, ProgressCallback callback) throws IOException {
		File parent = dest.getParentFile();
		if (parent != null)
			parent.mkdirs();
		boolean stopped = false;
		try {
			if (callback != null)
				callback.setTotalBytes(connection.getContentLengthLong());
			InputStream in = new BufferedInputStream(connection.getInputStream());
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long nextReport = callback != null ? callback.getUpdateThreshold() : Long.MAX_VALUE;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					progress += n;
					if (progress >= nextReport) {
						nextReport = progress + callback.getUpdateThreshold();
						if (callback.onProgress(progress)) {
							stopped = true;
							break;
						}
					}
				}
				if (!stopped && callback != null)
					stopped = callback.onProgress(progress);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		if (stopped)
			dest.delete();
	}
}
