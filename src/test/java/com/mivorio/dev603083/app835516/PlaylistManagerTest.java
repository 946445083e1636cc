package com.mivorio.dev603083.app835516;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev603083.app835516.PlaylistManager.extra.";
	private static final String FILE = "Podcast39749_playlist.json";
	private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" "
			+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Test cast</title>"
			+ "<link>http://127.0.0.1/</link><image><url>http://127.0.0.1/i.png</url><title>x</title></image>"
			+ "<item><title>One</title><description>First</description><pubDate>Tue, 03 Jun 2008 11:05:30 GMT</pubDate>"
			+ "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\" length=\"1\"/><itunes:duration>1:02:03</itunes:duration></item>"
			+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The feed URL of Podcast39749's track arrays, served on loopback with the given body. */
	private void serveFeed(String body) throws Exception {
		String[] files = app.getResources().getStringArray(R.array.Podcast39749_track_files);
		String[] types = app.getResources().getStringArray(R.array.Podcast39749_track_types);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.FEED) {
				URL url = new URL(files[i]);
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
				server.createContext(url.getPath(), exchange -> {
					byte[] bytes = body.getBytes("UTF-8");
					exchange.sendResponseHeaders(200, bytes.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(bytes);
					}
				});
				server.start();
				return;
			}
		}
		fail("Podcast39749's arrays name no feed");
	}

	/** Sends the intent to the manager as the screen's startService does, and delivers the broadcasts. */
	private Intent handle(String action, Intent intent) {
		intent.setAction(PREFIX + "action." + action);
		broadcasts.clear();
		Robolectric.buildIntentService(Podcast39749_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** EXPAND as Podcast39749.expandPlaylist sends it, with the template it puts in the static slot. */
	private Intent expand() {
		Playlist.Builder p = new Playlist.Builder(app);
		p.name = "Podcast39749/podcast_playlist_0";
		Podcast39749_PlaylistManager.setCurrentPlaylist(p.build());
		Intent intent = new Intent();
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast39749_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast39749_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast39749_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast39749_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return handle("EXPAND", intent);
	}

	private Intent load() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24L * 3600 * 1000);
		return handle("LOAD", intent);
	}

	@Test
	public void feedExpandsIsSavedAndLoadsWhileFresh() throws Exception {
		serveFeed(RSS);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expand().getAction());
		assertEquals(PlaylistStatus.SAVED, Podcast39749_PlaylistManager.readStatus(app));

		Podcast39749_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load().getAction());
		Playlist loaded = Podcast39749_PlaylistManager.getCurrentPlaylist();
		assertEquals("Podcast39749/podcast_playlist_0", loaded.id);
		assertEquals("Test cast", loaded.title);
		assertEquals("http://127.0.0.1/i.png", loaded.imageUrl);
		assertEquals(2, loaded.size());
		AudioItem first = loaded.getItem(0);
		assertEquals("http://127.0.0.1/1.mp3", first.uri);
		assertEquals("One", first.title);
		assertEquals("First", first.description);
		assertEquals("Tue, 03 Jun 2008 11:05:30 GMT", first.date);
		assertEquals(3723, first.duration);
		assertEquals("Two", loaded.getItem(1).title);

		File saved = new File(app.getFilesDir(), FILE);
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24L * 3600 * 1000));
		Intent stale = load();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void feedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
		serveFeed("<html><body>Not here</body></html>");
		Intent result = expand();
		assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
		assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
		server.stop(0);
		server = null;
		assertEquals("ERROR_EXPANDING", expand().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist.Builder b = new Playlist.Builder(app);
		b.name = "Audio619696/playlist_2";
		Playlist p = b.addTracks(app, R.array.Audio619696_track_files, R.array.Audio619696_track_titles,
				R.array.Audio619696_track_descriptions, R.array.Audio619696_track_types).build();
		assertEquals(3, p.size());
		assertTrue(p.setCurrentIndex(2));
		assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 3; i++) {
			seen[p.getCurrentIndex()] = true;
			p.next(Playlist.AdvanceReason.MANUAL);
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void parsesAnAtomFeed() throws Exception {
		String atom = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<title>Atom cast</title><link rel=\"self\" href=\"http://127.0.0.1/feed\"/><link href=\"http://127.0.0.1/\"/>"
				+ "<author><name>Ann</name><email>a@127.0.0.1</email></author><logo>http://127.0.0.1/l.png</logo>"
				+ "<entry><title>Ep &amp; one</title><link href=\"http://127.0.0.1/e1\"/>"
				+ "<link rel=\"enclosure\" type=\"audio/mpeg\" href=\"http://127.0.0.1/e1.mp3\"/>"
				+ "<updated>2008-06-04T00:00:00Z</updated><published>2008-06-03T11:05:30Z</published>"
				+ "<summary>Sum</summary><content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">Body <b>text</b></div></content>"
				+ "<source><title>Other</title></source></entry></feed>";
		Playlist.Feed feed = Playlist.parseFeed(new ByteArrayInputStream(atom.getBytes("UTF-8")));
		assertEquals("Atom cast", feed.title);
		assertEquals("http://127.0.0.1/", feed.link);
		assertEquals("Ann", feed.author);
		assertEquals("http://127.0.0.1/l.png", feed.imageUrl);
		assertEquals(1, feed.items.size());
		Playlist.Feed.Item entry = feed.items.get(0);
		assertEquals("Ep & one", entry.title);
		assertEquals("http://127.0.0.1/e1", entry.link);
		assertEquals("http://127.0.0.1/e1.mp3", entry.enclosureUrl);
		assertEquals("2008-06-03T11:05:30Z", entry.date);
		assertEquals("Sum", entry.summary);
		assertEquals("Body text", entry.content);
	}

	@Test
	public void parsesRssAndAtomDates() {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2008, Calendar.JUNE, 3, 11, 5, 30);
		long expected = utc.getTimeInMillis();
		assertEquals(expected, DateParser.parse("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
		assertEquals(expected, DateParser.parse("Tue, 3 Jun 2008 13:05:30 +0200").getTime());
		assertEquals(expected, DateParser.parse("2008-06-03T11:05:30Z").getTime());
		assertEquals(expected + 250, DateParser.parse("2008-06-03T13:05:30.250+02:00").getTime());
		assertNull(DateParser.parse("next Tuesday"));
		assertNull(DateParser.parse(null));
		Date now = DateParser.parse(DateParser.getCurrentDate());
		assertTrue(Math.abs(System.currentTimeMillis() - now.getTime()) < 2000);
	}
}
