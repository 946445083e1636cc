/*
 * Drives Podcast39749 end to end under Robolectric. Each test opens the list screen from its
 * launcher entry and waits for the feed's three episodes. It then works the rows' context menus,
 * the options menu and the episode screen, and checks the outcome in the bound AudioService and
 * AudioCacheService. setUp starts FeedHost and binds both services through device before any
 * screen is built, so every screen finds them already running. The helpers rows, rowText,
 * contextItem, offers and find reach the RecyclerView rows and context menus the way a user's taps
 * would. device.runUntil is used wherever a service, download or broadcast finishes
 * asynchronously.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.mivorio.dev603083.feedhost.FeedHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast39749 from its launcher entry, with the feed host stand-in serving its feed. The services
 * the screens start and bind are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39749Test {
	/**
	 * Package prefix that every action, extra and broadcast name below is built on, for example X
	 * + "audio.action.START".
	 */
	private static final String X = "com.mivorio.dev603083.app835516.";
	/**
	 * Episode URLs as the feed host serves them. Row 0 is episode 3 and row 2 is episode 1, so the
	 * list shows the newest first.
	 */
	private static final String EPISODE_3 = FeedHost.BASE_URL + "/audio/3.wav";
	private static final String EPISODE_2 = FeedHost.BASE_URL + "/audio/2.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	/**
	 * Kept closed so the slow handler in cancelStopsARunningDownload blocks mid-response. tearDown
	 * counts it down so that handler returns even when a test fails early.
	 */
	private final CountDownLatch releaseSlow = new CountDownLatch(1);
	/**
	 * Set only by cancelStopsARunningDownload and null otherwise, which is why tearDown checks it.
	 */
	private HttpServer slowHost;
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws Exception {
		// The host must be up before the first screen is built, since the list expands its feed as
		// soon as it opens.
		FeedHost.start();
		// The device's part: Robolectric's MediaPlayer is told what every data source is.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 50));
		// Done before the services are bound, so they start from the map set here and not from one
		// left by an earlier test.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// The service instances are kept so tests can read player and cache state directly, not
		// only through the screens.
		audioService = (AudioService) device.bindable(AudioService.class, X + "audio.action.START");
		cacheService = (AudioCacheService) device.bindable(AudioCacheService.class, X + "AudioCache.action.START");
	}

	@After
	public void tearDown() {
		// Released before slowHost stops, so its handler is not left waiting for up to 30 seconds.
		releaseSlow.countDown();
		if (slowHost != null) {
			slowHost.stop(0);
		}
		FeedHost.stop();
	}



	/** The list screen from its launcher entry, once it shows the feed's three episodes. */
	private Podcast39749 openList() throws Exception {
		// setup() runs create, start, post-create, resume and visible, so the screen is fully
		// shown before the wait starts.
		Podcast39749 screen = Robolectric.buildActivity(Podcast39749.class, launcherIntent()).setup().get();
		// Three children means the feed has expanded. A cache directory of non-zero length is
		// waited for as well, since the download and status tests read the cache.
		device.runUntil(() -> rows(screen).getChildCount() == 3 && cacheService.getCacheDirectory().length() > 0);
		return screen;
	}

	/** The MAIN/LAUNCHER intent of Podcast39749, as the manifest declares it. */
	private Intent launcherIntent() {
		// The package manager is asked instead of naming the class directly, so a test fails if
		// the manifest loses the MAIN/LAUNCHER filter for this activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
			if (entry.activityInfo.name.equals(Podcast39749.class.getName())) {
				// Pins the intent to the matched activity, as a launcher tap would.
				return launch.setClassName(app, entry.activityInfo.name);
			}
		}
		throw new AssertionError("Podcast39749 has no launcher entry");
	}

	/** Taps the row and opens the episode screen the list starts (through the interstitial path). */
	private Podcast39749_Episode openEpisode(Podcast39749 screen, int row) throws Exception {
		// The tap goes through the interstitial path first, so the started activity appears only
		// after the looper runs; hence the wait on peekNextStartedActivity.
		rows(screen).getChildAt(row).performClick();
		device.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast39749_Episode.class.getName(), open.getComponent().getClassName());
		// The episode screen is built from the exact intent the list sent, so it gets the list's
		// own extras, such as the track index.
		Podcast39749_Episode episode = Robolectric.buildActivity(Podcast39749_Episode.class, open).setup().get();
		// The seekbar is the sign that the episode layout has been inflated.
		device.runUntil(() -> episode.findViewById(R.id.seekbar) != null);
		return episode;
	}

	private static ViewGroup rows(Podcast39749 screen) {
		// The RecyclerView's first child is treated as a ViewGroup whose children are the episode
		// rows, so row indices count inside that child.
		return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private static String rowText(Podcast39749 screen, int position, int id) {
		return ((TextView) rows(screen).getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Long-presses the view and picks the context menu entry with this title. */
	private void contextItem(Activity screen, View view, int title) {
		// A fresh ContextMenuBuilder plays the part of a long-press: createContextMenu fills it
		// through the view's registered context-menu callbacks.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		view.createContextMenu(menu);
		MenuItem item = find(menu, screen.getString(title));
		// Fails with the entry's title when it is missing, for example Stream while the episode
		// already streams.
		assertNotNull(screen.getString(title) + " not offered", item);
		// The activity's handler is called directly, as the system would call it after the user
		// picks the entry.
		screen.onContextItemSelected(item);
	}

	/**
	 * Builds the same menu as contextItem but only reports whether the title is offered, without
	 * selecting anything.
	 */
	private static boolean offers(Activity screen, View view, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		view.createContextMenu(menu);
		return find(menu, screen.getString(title)) != null;
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as strings because getTitle returns a CharSequence; the first
			// match wins.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void listShowsTheFeedsEpisodesAndRefreshExpandsAgain() throws Exception {
		Podcast39749 screen = openList();
		assertEquals("Podcast 39749, episode 3", rowText(screen, 0, R.id.episode_title));
		assertEquals("Podcast 39749, episode 1", rowText(screen, 2, R.id.episode_title));

		// clickMenuItem returns true only when the item exists and the activity handled it.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// peek leaves the EXPAND start queued, so the wait that follows can see the queue drained
		// once it has run.
		assertEquals(X + "Podcast39749.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		// Done means every started service has run and the playlist manager has recorded SAVED for
		// the expand.
		device.runUntil(() -> shadowOf(app).peekNextStartedService() == null
				&& Podcast39749_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		assertEquals(3, rows(screen).getChildCount());
		// Row 1 is checked after the refresh to show the rows were rebound in the same order.
		assertEquals("Podcast 39749, episode 2", rowText(screen, 1, R.id.episode_title));
	}

	@Test
	public void playStreamsAnEpisodeThenPauseAndStop() throws Exception {
		Podcast39749 screen = openList();
		contextItem(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_stream);
		device.runUntil(() -> audioService.isPlaying());
		// Row 0 holds episode 3, so streaming it makes EPISODE_3 the player's current item.
		assertEquals(EPISODE_3, audioService.getCurrentItem().uri);
		assertTrue(audioService.isStreaming());
		// The player's state reaches the cache, so the row and its menu follow it.
		device.runUntil(() -> rowText(screen, 0, R.id.episode_status).equals(app.getString(R.string.cache_state_streaming)));
		assertFalse(offers(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_stream));

		// Pause keeps a status on the row (paused); only Stop below clears it to empty.
		contextItem(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_pause);
		device.runUntil(() -> rowText(screen, 0, R.id.episode_status).equals(app.getString(R.string.cache_state_paused)));
		contextItem(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_stop);
		device.runUntil(() -> audioService.isStopped() && rowText(screen, 0, R.id.episode_status).isEmpty());
	}

	@Test
	public void downloadSavesAnEpisodeThatPlaysFromTheCopyUntilDeleted() throws Exception {
		Podcast39749 screen = openList();
		View row = rows(screen).getChildAt(0);
		contextItem(screen, row, R.string.audio_context_menu_download);
		// The download must be finished before getFilePath is read.
		device.runUntil(() -> cacheService.isDownloaded(EPISODE_3));
		File copy = new File(cacheService.getFilePath(EPISODE_3));
		assertTrue(copy.length() > 0);
		device.runUntil(() -> rowText(screen, 0, R.id.episode_status).equals(app.getString(R.string.cache_state_downloaded)));

		contextItem(screen, row, R.string.audio_context_menu_play);
		device.runUntil(() -> audioService.isPlaying());
		// With a downloaded copy, Play uses the local file instead of the stream.
		assertTrue(audioService.isPlayingLocalFile());

		contextItem(screen, row, R.string.audio_context_menu_delete);
		// The toast marks the end of the delete; only then are the file and the cache state
		// checked.
		device.runUntil(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(copy.exists());
		assertFalse(cacheService.isDownloaded(EPISODE_3));
		// READY, as after a delete, shows no status, as on the episode screens.
		assertEquals(CacheItem.CacheItemState.READY, cacheService.getState(EPISODE_3));
		assertEquals("", rowText(screen, 0, R.id.episode_status));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		Podcast39749 screen = openList();
		// The episode's host now sends the file slowly, so the download is still running.
		FeedHost.stop();
		// The new server binds the same port, so the episode URLs now reach it instead of
		// FeedHost.
		slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", FeedHost.PORT), 0);
		slowHost.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// Announces 100000 bytes but sends only 1000, so the download reaches DOWNLOADING and
			// stays there.
			exchange.sendResponseHeaders(200, 100000);
			try {
				OutputStream out = exchange.getResponseBody();
				out.write(new byte[1000]);
				out.flush();
				// Silent for longer than the test waits: only the Cancel ends the download.
				releaseSlow.await(30, TimeUnit.SECONDS);
			} catch (Exception e) {
				// the download was cancelled
			}
			// Reached once the latch opens, the wait times out or the write fails after a cancel.
			exchange.close();
		});
		slowHost.start();

		View row = rows(screen).getChildAt(0);
		contextItem(screen, row, R.string.audio_context_menu_download);
		// Cancel is offered only while the download runs, so the state must reach DOWNLOADING
		// first.
		device.runUntil(() -> cacheService.getState(EPISODE_3) == CacheItem.CacheItemState.DOWNLOADING);
		contextItem(screen, row, R.string.audio_context_menu_cancel_download);
		device.runUntil(() -> cacheService.getState(EPISODE_3) == CacheItem.CacheItemState.CANCELLED);
		assertFalse(cacheService.isDownloaded(EPISODE_3));
	}

	@Test
	public void shareSendsTheEpisodesTitleDateAndAddress() throws Exception {
		Podcast39749 screen = openList();
		contextItem(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_share);
		// Share starts ACTION_SEND at once, so no wait is needed before reading it.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Podcast 39749, episode 3 ("));
		assertTrue(text, text.contains("Jan 3, 2025)"));
		assertTrue(text, text.endsWith(") " + EPISODE_3));

		// The feed gave episode 2's date in a form DateParser does not read: it is left out.
		audioService.getPlaylist().getItem(1).date = "2025-01-02";
		// The item is changed in the player's playlist just before the tap, so the share text
		// takes its date from that playlist at the time of sharing.
		contextItem(screen, rows(screen).getChildAt(1), R.string.audio_context_menu_share);
		// Without a readable date, the parentheses hold only the artist and the podcast name.
		assertEquals("Listening to Podcast 39749, episode 2 (Feed host, Podcast 39749) " + EPISODE_2,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void repeatModesReachThePlayerAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
		Podcast39749 screen = openList();
		// Row 2 is episode 1, the last track, at index 2.
		contextItem(screen, rows(screen).getChildAt(2), R.string.audio_context_menu_stream);
		device.runUntil(() -> audioService.isPlaying());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		// setUp gives every source a 60000 ms duration, so idling 61 seconds lets the track
		// complete once. ONE_TRACK then replays index 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(2, audioService.currentTrackIndex);
		assertTrue(audioService.isPlaying());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		// With ALL_TRACKS, finishing the last track (index 2) wraps playback to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, audioService.currentTrackIndex);
		assertTrue(audioService.isPlaying());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast39749_Episode.class.getName(), open.getComponent().getClassName());
		// The intent carries the playing track's index, which is 0 after the wrap.
		assertEquals(0, open.getIntExtra("TRACK_INDEX", -1));

		// The repeat indicator goes on from the mode in force: all, off, one track, all.
		View indicator = new View(screen);
		indicator.setId(R.id.indicator_repeat);
		// A bare view with the indicator's id is enough, because onClick is reached with that id
		// just as a tap on the real indicator would reach it.
		screen.onClick(indicator);
		assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
		screen.onClick(indicator);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		screen.onClick(indicator);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
	}

	@Test
	public void episodeScreenGoesToThePlayingEpisodeAndSharesIt() throws Exception {
		Podcast39749 screen = openList();
		contextItem(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_stream);
		device.runUntil(() -> audioService.isPlaying());
		// Episode 3 plays while row 1 (episode 2) is opened, so the screen first shows a different
		// episode from the player's.
		Podcast39749_Episode episode = openEpisode(screen, 1);
		assertEquals("Podcast 39749, episode 2", text(episode, R.id.title_text));
		// goto_current_track switches this same screen to the playing episode.
		assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
		assertEquals("Podcast 39749, episode 3", text(episode, R.id.title_text));

		assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
		String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Podcast 39749, episode 3 ("));
		assertTrue(text, text.endsWith(", Jan 3, 2025) " + EPISODE_3));
	}

	@Test
	public void rowOpensItsEpisodeAfterOneInterstitialAVisit() throws Exception {
		// The controller is kept so the list can later go through pause, stop, restart and resume.
		// Unlike openList, this wait does not involve the cache.
		ActivityController<Podcast39749> list = Robolectric.buildActivity(Podcast39749.class, launcherIntent()).setup();
		Podcast39749 screen = list.get();
		device.runUntil(() -> rows(screen).getChildCount() == 3);
		// The interstitial is shown first; the episode opens once it is dismissed.
		rows(screen).getChildAt(0).performClick();
		// Nothing has started yet, because the interstitial is still pending on the main looper.
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Idling the main looper lets the interstitial finish, and then the episode starts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Podcast39749_Episode.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// One interstitial a visit: the next row opens at once.
		rows(screen).getChildAt(1).performClick();
		// A second tap in the same visit skips the interstitial, so the intent is there without
		// idling.
		assertNotNull(shadowOf(screen).getNextStartedActivity());

		// Back on the list, the count starts again.
		list.pause().stop().restart().start().resume();
		device.runUntil(() -> rows(screen).getChildCount() == 3);
		rows(screen).getChildAt(2).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void rowOpensTheEpisodeScreen() throws Exception {
		Podcast39749_Episode episode = openEpisode(openList(), 0);
		assertEquals("Podcast 39749, episode 3", text(episode, R.id.title_text));
		// Row 0 is the first of three tracks.
		assertEquals("1 of 3", text(episode, R.id.track_text));
		// The labels' tint stands out from the header's colour.
		int header = ((ColorDrawable) episode.findViewById(R.id.episode_header).getBackground()).getColor();
		int label = ((TextView) episode.findViewById(R.id.track_text)).getCurrentTextColor();
		// Both colours go through ThemeUtils.getContrastColor, so the check passes only when
		// header and label fall on different sides of its choice.
		assertNotEquals(ThemeUtils.getContrastColor(header), ThemeUtils.getContrastColor(label));
		assertEquals("Episode 3: a 2-second tone.", text(episode, R.id.description_text));
		assertEquals("Feed host", text(episode, R.id.artist_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
		// This is 0:02, not the 60000 ms that setUp gives every source, so the total shown here
		// does not come from the player's duration.
		assertEquals("0:02", text(episode, R.id.time_total));

		episode.findViewById(R.id.play).performClick();
		device.runUntil(() -> audioService.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		episode.findViewById(R.id.pause).performClick();
		device.runUntil(() -> audioService.isPaused());
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 30000 ms would (fromUser true); the player and the
		// label both follow it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		device.runUntil(() -> audioService.getCurrentPosition() == 30000);
		assertEquals("0:30", text(episode, R.id.time_current));
		assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
		device.runUntil(() -> audioService.getCurrentPosition() == 0);
		assertEquals("0:00", text(episode, R.id.time_current));
		// Rewinding also stores a progress of 0 for the episode in the cache.
		assertEquals(0, cacheService.getProgress(EPISODE_3));

		// Home goes up by starting the list and finishing this screen.
		assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
		assertEquals(Podcast39749.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
		assertTrue(episode.isFinishing());
	}

	@Test
	public void downloadOnTheEpisodeScreenKeepsItsResumePointAndOffersDelete() throws Exception {
		Podcast39749 screen = openList();
		contextItem(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_stream);
		device.runUntil(() -> audioService.isPlaying());
		// Episode 3 is moved to 30000 ms and episode 2 gets a stored progress of 10000, so any
		// mix-up between the playing and the downloading episode would show.
		audioService.seekTo(30000);
		cacheService.setProgress(EPISODE_2, 10000);
		Podcast39749_Episode episode = openEpisode(screen, 1);

		// Episode 3 plays on while episode 2 downloads: episode 2 keeps its own resume point.
		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		device.runUntil(() -> cacheService.isDownloaded(EPISODE_2)
				&& text(episode, R.id.status_text).equals(app.getString(R.string.cache_state_downloaded)));
		// Still 10000, not the playing episode's 30000.
		assertEquals(10000, cacheService.getProgress(EPISODE_2));
		// A fresh MenuBuilder is passed through create and then prepare, so item visibility
		// reflects the downloaded state.
		MenuBuilder menu = new MenuBuilder(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
	}

	@Test
	public void anotherPlaylistsTrackLeavesTheEpisodeScreenOnItsEpisode() throws Exception {
		Podcast39749_Episode episode = openEpisode(openList(), 0);
		// A playlist built from resources, unrelated to the feed, replaces the one the player had.
		Playlist.Builder tones = new Playlist.Builder(app);
		tones.name = "tones";
		audioService.setPlaylist(tones.addTracks(app, R.array.Audio619696_track_files, R.array.Audio619696_track_titles,
				R.array.Audio619696_track_descriptions, R.array.Audio619696_track_types).build());
		// Plays index 2 of that playlist; the episode screen must ignore track changes in a
		// playlist it did not open.
		app.startService(new Intent(X + "audio.action.PLAY", null, app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 2));
		device.runUntil(() -> audioService.isPlaying() && audioService.currentTrackIndex == 2);
		assertEquals("Podcast 39749, episode 3", text(episode, R.id.title_text));
	}

	@Test
	public void aCancelBeforeAnExpandIsReportedOnce() throws Exception {
		Podcast39749 screen = openList();
		// An array, so the anonymous receiver can increment it.
		int[] errors = new int[1];
		IntentFilter filter = new IntentFilter(X + "Podcast39749.PlaylistManager.broadcast.ERROR");
		// CATEGORY_DEFAULT is added so that ERROR broadcasts carrying that category still match
		// the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors[0]++;
			}
		}, filter);
		// CANCEL is sent before any expand runs; the refresh that follows is the expand it applies
		// to.
		app.startService(new Intent(X + "Podcast39749.PlaylistManager.action.CANCEL", null, app, Podcast39749_PlaylistManager.class));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// Everything is run to rest before counting, so a second ERROR broadcast would be counted
		// too.
		device.settle();
		assertEquals(1, errors[0]);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast39749_PlaylistManager.readStatus(app));
		// The cancelled expand leaves the three rows already shown.
		assertEquals(3, rows(screen).getChildCount());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void withTheFeedHostStoppedTheErrorIsShown() throws Exception {
		Podcast39749 screen = openList();
		// Stopping the host after the list has loaded makes the download fail, not the feed.
		FeedHost.stop();
		contextItem(screen, rows(screen).getChildAt(0), R.string.audio_context_menu_download);
		device.runUntil(() -> cacheService.getState(EPISODE_3) == CacheItem.CacheItemState.ERROR);
		device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only checks that the toast is non-empty; its wording is not fixed here.
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		device.runUntil(() -> Podcast39749_PlaylistManager.readStatus(app) == PlaylistStatus.ERROR_EXPANDING);
		// A failed refresh keeps the rows from the earlier expand.
		assertEquals(3, rows(screen).getChildCount());
	}

	@Test
	public void firstStartWithTheFeedHostStoppedShowsAnEmptyList() throws Exception {
		// Stopped before the screen is built, so the very first expand fails and there are no rows
		// to keep.
		FeedHost.stop();
		Podcast39749 screen = Robolectric.buildActivity(Podcast39749.class, launcherIntent()).setup().get();
		device.runUntil(() -> Podcast39749_PlaylistManager.readStatus(app) == PlaylistStatus.ERROR_EXPANDING);
		assertEquals(0, rows(screen).getChildCount());
	}
}
