/*
 * Runs in the background through MetadataTaskBase. It derives the status page address from the
 * stream URL, fetches the page with timeouts, reads the body as UTF-8 text and parses the seven
 * fields into a DownloadResult. Any I/O failure or non-200 response gives back the blank result
 * rather than an error.
 */
package com.mivorio.dev603083.app835516;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's status page ("/7.html" on the stream's host and
 * port), a line of seven comma-separated fields: current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners, bitrate, song title.
 */
public class Downloader extends MetadataTaskBase<String> {

	private static final int TIMEOUT_MS = 15000;

	public Downloader(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		DownloadResult result = new DownloadResult();
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			// Keeps the stream's protocol, host and port and swaps the path, so a stream at /live
			// on port 8000 is checked at /7.html on port 8000.
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			// The server sends the stream itself, not the page, to clients that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				parse(read(connection.getInputStream()), result);
			}
		} catch (IOException e) {
			// the result stays blank
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Fills the result from the page; a page that isn't a status line leaves it blank.
	 */
	static void parse(String page, DownloadResult result) {
		// Html.fromHtml drops the page's markup so that only the status line's text remains.
		String text = Html.fromHtml(page).toString().trim();
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,Song, Live" gives
		// the title "Song, Live".
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return;
		}
		try {
			// All six numbers are parsed before any field is set, so one bad number leaves the
			// result wholly blank rather than half filled.
			int current = Integer.parseInt(fields[0].trim());
			int status = Integer.parseInt(fields[1].trim());
			int peak = Integer.parseInt(fields[2].trim());
			int max = Integer.parseInt(fields[3].trim());
			int unique = Integer.parseInt(fields[4].trim());
			int bitrate = Integer.parseInt(fields[5].trim());
			result.currentListeners = current;
			result.status = status;
			result.peakListeners = peak;
			result.maxListeners = max;
			result.uniqueListeners = unique;
			result.bitrate = bitrate;
			result.songTitle = fields[6].trim();
		} catch (NumberFormatException e) {
			// not a status line
		}
	}
}
