/*
 * Tests AudioCacheService against a loopback HTTP server and checks what it broadcasts and what it
 * leaves on disk. setUp fills AUDIO with a byte pattern, starts the server on a free port, and
 * empties the static cache map for "audio_cache.dat". It also registers recorder for the service's
 * local broadcasts. Each test starts the service with startCacheService, calls switchToFile, and
 * sends actions through send. It then lets Device.runUntil pump the main looper and any helper
 * services until the awaited broadcast arrives, which last() then finds. tearDown destroys every
 * controller still in services and stops the server.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven as the screens drive it: START, bind, switchToFile, then intents and
 * the bound service's methods. The helper services it starts are run here, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String P = "com.mivorio.dev603083.app835516.";
	/**
	 * The body served for every ordinary path, 40000 bytes. setUp sets each byte to (byte) i, so
	 * the pattern repeats every 256 bytes, and the downloaded file's length is checked against
	 * AUDIO.length.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private HttpServer server;
	private String base;
	/**
	 * Every recorded broadcast in arrival order. Tests clear it between steps so that last() can
	 * only see broadcasts from the step under test.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Controllers destroyed in tearDown. A test that destroys one early removes it from this list
	 * first, so it is not destroyed twice.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	/**
	 * Runs the helper services the cache service starts and the main looper, while runUntil waits.
	 */
	private final Device device = new Device();
	private Application app;
	/**
	 * Shared by startCacheService and send, so every onStartCommand in a test gets a new,
	 * increasing start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				if (path.equals("/missing.mp3")) {
					// A length of -1 sends the 404 with no body at all.
					exchange.sendResponseHeaders(404, -1);
				} else if (path.equals("/page.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					// The declared length of 5 matches the five bytes of "<html", so the only
					// thing wrong with the answer is the HTML content type.
					exchange.sendResponseHeaders(200, 5);
					exchange.getResponseBody().write("<html".getBytes());
				} else {
					// The host of /short.mp3 closes the connection half way through the file.
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// For /short.mp3 the header promises 80000 bytes but only the 40000 of AUDIO
					// are written before the exchange closes. The client therefore sees a body cut
					// short, and the test expects the message to contain "40000 of 80000".
					exchange.sendResponseHeaders(200, path.equals("/short.mp3") ? AUDIO.length * 2 : AUDIO.length);
					OutputStream out = exchange.getResponseBody();
					out.write(AUDIO);
					out.flush();
				}
			} catch (Exception e) {
				// the response was cut short
			}
			// This runs after the catch, so the exchange is closed even when writing the body
			// failed.
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		AudioCacheService.putCacheMap("audio_cache.dat", null);    // a new process has no maps
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent only matches if every category it carries is in the filter, so adding DEFAULT
		// lets broadcasts that carry that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
		server.stop(0);
	}

	/** Started as Podcast39749 does: START, bind, switchToFile of the shared cache file. */
	private AudioCacheService startCacheService() throws Exception {
		Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create();
		services.add(controller);
		// The START intent is delivered by calling onStartCommand directly, with the next start
		// id.
		controller.get().onStartCommand(start, 0, ++startId);
		@SuppressWarnings("unchecked")
		WeakBinder<AudioCacheService> binder = (WeakBinder<AudioCacheService>) controller.get().onBind(start);
		return binder.reference.get();
	}

	private void send(AudioCacheService service, String action, String fromUri) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		if (fromUri != null) {
			intent.putExtra(P + "extra.FROM_URI", fromUri);
		}
		// The command runs at once on the calling thread. Any work it starts elsewhere only moves
		// on while device.runUntil steps.
		service.onStartCommand(intent, 0, ++startId);
	}

	private Intent last(String action) {
		// Searching from the end returns the newest broadcast with that action. It returns null
		// when there is none, which is what the runUntil conditions poll for.
		for (int i = received.size() - 1; i >= 0; i--) {
			if ((P + "AudioCache.broadcast." + action).equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		return null;
	}

	/** The "Downloading" notification is showing. */
	private boolean downloadNotificationShown() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification counts as shown only while the manager holds a notification
		// under R.id.audio_download_notification.
		return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
	}

	@Test
	public void downloadThenAlreadyInCache() throws Exception {
		final AudioCacheService service = startCacheService();
		service.switchToFile("audio_cache.dat");
		final String uri = base + "/episode1.mp3";
		send(service, "DOWNLOAD", uri);
		// runUntil fails with "timed out" if DOWNLOADED has not arrived within 10 s.
		device.runUntil(() -> last("DOWNLOADED") != null);

		String path = service.getFilePath(uri);
		assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(AUDIO.length, new File(path).length());
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getState(uri));
		assertFalse(downloadNotificationShown());

		// A second DOWNLOAD of the same uri must not fetch again. It must answer ALREADY_IN_CACHE
		// with the same path and show no notification.
		send(service, "DOWNLOAD", uri);
		device.runUntil(() -> last("ALREADY_IN_CACHE") != null);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(downloadNotificationShown());
	}

	@Test
	public void notFoundHtmlAndCutShortAnswersEndInError() throws Exception {
		final AudioCacheService service = startCacheService();
		service.switchToFile("audio_cache.dat");
		device.runUntil(() -> last("ERROR") != null);    // first run: no cache file yet
		// Clearing here keeps the startup ERROR from being taken for an ERROR caused by a download
		// below.
		received.clear();
		// Each row pairs a path with text its error message must contain. The third row becomes
		// "40000 of 80000", the bytes received of the bytes promised.
		String[][] answers = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}, {"/short.mp3", AUDIO.length + " of " + AUDIO.length * 2}};
		for (String[] answer : answers) {
			final String name = answer[0];
			final String uri = base + name;
			send(service, "DOWNLOAD", uri);
			// The loop waits for both the item's ERROR state and the ERROR broadcast, since either
			// one may come first.
			device.runUntil(() -> service.getState(uri) == CacheItem.CacheItemState.ERROR && last("ERROR") != null);
			Intent error = last("ERROR");
			assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
			String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
			assertTrue(message, message.contains(answer[1]));
			assertFalse(service.isDownloaded(uri));
			// A failed download must leave no partial file at the path the service would have
			// used.
			assertFalse(new File(service.getFilePath(uri)).exists());
			received.clear();
		}
		assertFalse(downloadNotificationShown());
	}

	@Test
	public void savedCacheComesBackInAFreshService() throws Exception {
		final AudioCacheService first = startCacheService();
		first.switchToFile("audio_cache.dat");
		// Item 1 gets progress 1234 and PAUSED, and item 2 is marked downloaded. Both are checked
		// after reloading from the saved file.
		first.setProgressAndState("http://a/1.mp3", 1234, CacheItem.CacheItemState.PAUSED);
		first.setDownloaded("http://a/2.mp3", true);
		first.setState("http://a/2.mp3", CacheItem.CacheItemState.DOWNLOADED);
		send(first, "SAVE_CACHE", null);
		device.runUntil(() -> last("SAVED") != null);
		// The first service is removed from services before it is destroyed, so tearDown does not
		// destroy it again. The static map is then emptied, so the second service must read the
		// file.
		services.remove(0).destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		received.clear();

		// Set before the first switchToFile: kept and merged into the loaded file.
		final AudioCacheService second = startCacheService();
		second.setState("http://a/3.mp3", CacheItem.CacheItemState.QUEUED);
		second.switchToFile("audio_cache.dat");
		device.runUntil(() -> last("LOADED") != null);
		assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(1234, second.getProgress("http://a/1.mp3"));
		assertEquals(CacheItem.CacheItemState.PAUSED, second.getState("http://a/1.mp3"));
		assertTrue(second.isDownloaded("http://a/2.mp3"));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, second.getState("http://a/2.mp3"));
		// Item 3 exists only in the second service's map from before the load, so finding it shows
		// the loaded file was merged in rather than replacing the map.
		assertNotNull(second.getCacheItem("http://a/3.mp3"));
		assertEquals(CacheItem.CacheItemState.QUEUED, second.getState("http://a/3.mp3"));
	}
}
