/*
 * Tests the per-screen playlist managers by calling onHandleIntent directly and checking the last
 * local broadcast. listen records the Podcast39749 manager's broadcasts and the ERROR broadcasts
 * of the three Audio screens' managers. serveFeed answers the feed URL in Podcast39749's track
 * arrays with a fixed body, and handle runs one action and delivers its broadcasts. expand and
 * load build the EXPAND and LOAD intents as the screen does. Each manager keeps the current
 * playlist in a static slot, set before an expand and cleared before a load that must read the
 * file.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts carry the screen's name in their prefix. Extras use EXTRA, which has
	 * no screen name and is the same for every manager.
	 */
	private static final String PREFIX = "com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev603083.app835516.PlaylistManager.extra.";
	private static final String FILE = "Podcast39749_playlist.json";
	/**
	 * A two-item feed. Item one has a description, a pubDate and an itunes:duration of 1:02:03,
	 * which is 3600 + 120 + 3 = 3723 seconds, the duration the test expects. Item two has only a
	 * title and an enclosure.
	 */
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
		for (String screen : new String[] {"Audio619696", "Audio619739", "Audio619758"}) {
			filter.addAction(audioPrefix(screen) + "broadcast.ERROR");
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
				// The server binds the port named in the feed URL, so the URL must state its port
				// explicitly.
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
				server.createContext(url.getPath(), exchange -> {
					// The declared length is the UTF-8 byte count, so the whole body is sent.
					byte[] bytes = body.getBytes("UTF-8");
					exchange.sendResponseHeaders(200, bytes.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(bytes);
					}
				});
				server.start();
				// Only the first FEED entry is served. If no entry is a feed, the test fails.
				return;
			}
		}
		fail("Podcast39749's arrays name no feed");
	}

	/** Sends the intent to the manager as the screen's startService does, and delivers the broadcasts. */
	private Intent handle(String action, Intent intent) {
		intent.setAction(PREFIX + "action." + action);
		broadcasts.clear();
		// onHandleIntent runs on the test thread. Its broadcasts are delivered by the idle that
		// follows.
		Robolectric.buildIntentService(Podcast39749_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The result is the last broadcast delivered. If the action sent none, get throws
		// IndexOutOfBoundsException.
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** EXPAND as Podcast39749.expandPlaylist sends it, with the template it puts in the static slot. */
	private Intent expand() {
		Playlist.Builder p = new Playlist.Builder(app);
		p.name = "Podcast39749/podcast_playlist_0";
		// The template's name becomes the playlist id, which the load later expects as
		// "Podcast39749/podcast_playlist_0".
		Podcast39749_PlaylistManager.setCurrentPlaylist(p.build());
		Intent intent = new Intent();
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast39749_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast39749_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast39749_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast39749_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With saving on, the last broadcast of a successful expand is PLAYLIST_SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return handle("EXPAND", intent);
	}

	private static String audioPrefix(String screen) {
		return "com.mivorio.dev603083.app835516." + screen + ".PlaylistManager.";
	}

	/** A CANCEL reaches the manager, then it handles an EXPAND as Audio619696.expandPlaylist sends it. */
	private void expandAfterCancel(Class<? extends IntentService> type, String screen) {
		Intent expand = new Intent(audioPrefix(screen) + "action.EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619696_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619696_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619696_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619696_track_types);
		expand.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(type, expand).create();
		// The CANCEL reaches the manager through onStartCommand before the queued EXPAND is
		// handled. handleIntent then runs the EXPAND, which must produce exactly one broadcast,
		// with status CANCELLED_EXPANDING.
		manager.get().onStartCommand(new Intent(audioPrefix(screen) + "action.CANCEL"), 0, 1);
		broadcasts.clear();
		manager.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen, 1, broadcasts.size());
		assertEquals(screen, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	private Intent load() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// 24 hours in milliseconds: a saved file older than this is expected to be reported as
		// STALE.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24L * 3600 * 1000);
		return handle("LOAD", intent);
	}

	@Test
	public void feedExpandsIsSavedAndLoadsWhileFresh() throws Exception {
		serveFeed(RSS);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expand().getAction());
		assertEquals(PlaylistStatus.SAVED, Podcast39749_PlaylistManager.readStatus(app));

		// Emptying the static slot means the playlist has to come from the saved file.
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
		// The file is backdated two days, past the 24 hour limit, so the same LOAD now answers
		// PLAYLIST_NOT_LOADED with STALE.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24L * 3600 * 1000));
		Intent stale = load();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAfterCancelIsReportedOnceAsCancelled() {
		Playlist.Builder p = new Playlist.Builder(app);
		p.name = "Audio619696/playlist_2";
		// Each manager gets its own template before its expand, since the slots are separate
		// statics.
		Audio619696_PlaylistManager.setCurrentPlaylist(p.build());
		Audio619739_PlaylistManager.setCurrentPlaylist(p.build());
		Audio619758_PlaylistManager.setCurrentPlaylist(p.build());
		expandAfterCancel(Audio619696_PlaylistManager.class, "Audio619696");
		expandAfterCancel(Audio619739_PlaylistManager.class, "Audio619739");
		expandAfterCancel(Audio619758_PlaylistManager.class, "Audio619758");
	}

	@Test
	public void feedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
		serveFeed("<html><body>Not here</body></html>");
		Intent result = expand();
		assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
		assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
		// With the server stopped the fetch cannot connect, and it is still expected to end in
		// ERROR_EXPANDING. server is set to null so that stop() skips it.
		server.stop(0);
		server = null;
		assertEquals("ERROR_EXPANDING", expand().getStringExtra(EXTRA + "STATUS"));
	}
}
