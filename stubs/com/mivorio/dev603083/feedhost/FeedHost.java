// Stand-in for the podcast/RSS feed hosts the app reads: a tiny HTTP server on 127.0.0.1:8765
// (com.sun.net.httpserver) serving the news feed /rss.xml, the podcast feeds /podcast39749.xml and
// /podcast39750.xml, their audio enclosures /audio/1.wav ... (generated tones) and the articles
// the feed items link to (/articles/N.html). Start it with start() (or main() from the command
// line) before opening the feed screens; the app's feed URLs are string resources pointing here.
package com.mivorio.dev603083.feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FeedHost {
	public static final int PORT = 8765;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;

	// Length of each generated tone, in seconds.
	private static final int TONE_SECONDS = 2;
	private static final int SAMPLE_RATE = 8000;

	private static HttpServer server;
	private static final List<String[]> rssItems = new ArrayList<>();

	private FeedHost() {
	}

	/** Starts the host (if it isn't running) with the news feed back at its first three items. */
	public static synchronized void start() throws IOException {
		resetRssItems();
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", FeedHost::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Adds a fourth, newer item to /rss.xml (a feed that got a new article). Returns its link.
	 */
	public static synchronized String addRssItem() {
		int n = rssItems.size() + 1;
		rssItems.add(0, rssItem(n, "Fourth story: the feed has news", "Sat, 04 Jan 2025 09:00:00 +0000"));
		return BASE_URL + "/articles/" + n + ".html";
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Feed host on " + BASE_URL + "/ (rss.xml, podcast39749.xml, podcast39750.xml); Ctrl-C stops it.");
	}

	private static void resetRssItems() {
		synchronized (FeedHost.class) {
			rssItems.clear();
			// Newest first, as feeds list them.
			rssItems.add(rssItem(3, "Third story: harbour reopens", "Fri, 03 Jan 2025 09:00:00 +0000"));
			rssItems.add(rssItem(2, "Second story: town library extends hours", "Thu, 02 Jan 2025 09:00:00 +0000"));
			rssItems.add(rssItem(1, "First story: new bridge opens", "Wed, 01 Jan 2025 09:00:00 +0000"));
		}
	}

	private static String[] rssItem(int n, String title, String pubDate) {
		return new String[] { title, BASE_URL + "/articles/" + n + ".html", "<p>" + title + ". Full text of story " + n + ".</p>", pubDate };
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type;
		if (path.equals("/rss.xml")) {
			body = newsFeed().getBytes(StandardCharsets.UTF_8);
			type = "application/rss+xml; charset=utf-8";
		} else if (path.equals("/podcast39749.xml")) {
			body = podcastFeed("Podcast 39749", 1, 3).getBytes(StandardCharsets.UTF_8);
			type = "application/rss+xml; charset=utf-8";
		} else if (path.equals("/podcast39750.xml")) {
			body = podcastFeed("Podcast 39750", 4, 6).getBytes(StandardCharsets.UTF_8);
			type = "application/rss+xml; charset=utf-8";
		} else if (path.matches("/audio/[1-6]\\.wav")) {
			int n = path.charAt(7) - '0';
			body = tone(220 * (n + 1));
			type = "audio/wav";
		} else if (path.matches("/articles/\\d+\\.html")) {
			String n = path.substring(10, path.length() - 5);
			body = ("<html><body><h1>Story " + n + "</h1><p>Article " + n + " of the news feed.</p></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}

	private static synchronized String newsFeed() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
				.append("<title>Local News</title>\n<link>").append(BASE_URL).append("/</link>\n")
				.append("<description>Stories from the town.</description>\n");
		for (String[] item : rssItems) {
			sb.append("<item>\n<title>").append(item[0]).append("</title>\n<link>").append(item[1]).append("</link>\n")
					.append("<guid>").append(item[1]).append("</guid>\n")
					.append("<description><![CDATA[").append(item[2]).append("]]></description>\n")
					.append("<pubDate>").append(item[3]).append("</pubDate>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	private static String podcastFeed(String title, int first, int last) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
				.append("<title>").append(title).append("</title>\n<link>").append(BASE_URL).append("/</link>\n")
				.append("<description>Episodes of ").append(title).append(".</description>\n")
				.append("<itunes:author>Feed host</itunes:author>\n");
		// Newest (highest number) first.
		for (int n = last; n >= first; n--) {
			int episode = n - first + 1;
			String audio = BASE_URL + "/audio/" + n + ".wav";
			sb.append("<item>\n<title>").append(title).append(", episode ").append(episode).append("</title>\n")
					.append("<link>").append(BASE_URL).append("/articles/").append(100 + n).append(".html</link>\n")
					.append("<guid>").append(audio).append("</guid>\n")
					.append("<description>Episode ").append(episode).append(": a ").append(TONE_SECONDS).append("-second tone.</description>\n")
					.append("<pubDate>").append(String.format("%s, 0%d Jan 2025 08:00:00 +0000", day(episode), episode)).append("</pubDate>\n")
					.append("<enclosure url=\"").append(audio).append("\" length=\"").append(44 + SAMPLE_RATE * 2 * TONE_SECONDS)
					.append("\" type=\"audio/wav\"/>\n")
					.append("<itunes:duration>0:0").append(TONE_SECONDS).append("</itunes:duration>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	private static String day(int dayOfJan2025) {
		return new String[] { "Wed", "Thu", "Fri", "Sat", "Sun", "Mon", "Tue" }[(dayOfJan2025 - 1) % 7];
	}

	/** A mono 16-bit PCM WAV file holding a sine tone of the given frequency. */
	private static byte[] tone(int frequency) {
		int samples = SAMPLE_RATE * TONE_SECONDS;
		int dataSize = samples * 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataSize);
		writeAscii(out, "RIFF");
		writeInt(out, 36 + dataSize);
		writeAscii(out, "WAVE");
		writeAscii(out, "fmt ");
		writeInt(out, 16);
		writeShort(out, 1); // PCM
		writeShort(out, 1); // mono
		writeInt(out, SAMPLE_RATE);
		writeInt(out, SAMPLE_RATE * 2);
		writeShort(out, 2);
		writeShort(out, 16);
		writeAscii(out, "data");
		writeInt(out, dataSize);
		for (int i = 0; i < samples; i++) {
			writeShort(out, (int) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000));
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		writeShort(out, v);
		writeShort(out, v >>> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >>> 8) & 0xff);
	}
}
