/*
 * Drives Podcast39750 end to end under Robolectric. setUp starts FeedHost, gives every media
 * source a 2000 ms duration, reports external storage as mounted, resets both cache maps and binds
 * AudioService and AudioCacheService before any screen is built. openList keeps the
 * ActivityController in list so a test can stop the screen in the middle of work. row and text
 * accept a missing row container or a null view, so the same helpers read both list rows and whole
 * episode screens. Tests work the list's context menus and the episode screen's buttons and menu.
 * They also call the playlist manager service directly to pin down the order of cancel and expand.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev603083.feedhost.FeedHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast39750 from its launcher entry, with the feed host stand-in serving its feed; the services
 * the screens start and bind are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39750Test {
	private static final String X = "com.mivorio.dev603083.app835516.";
	/**
	 * Row 0's episode, titled episode 3, served at /audio/6.wav.
	 */
	private static final String EPISODE_3 = FeedHost.BASE_URL + "/audio/6.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Set by openList; leavingTheListWhileItChecksTheCacheCrashesNothing stops the screen through
	 * it.
	 */
	private ActivityController<Podcast39750> list;

	@Before
	public void setUp() throws Exception {
		FeedHost.start();
		// Every source gets a 2000 ms duration and a 50 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 50));
		// Reported as mounted before the cache service starts, for any code that checks the
		// storage state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// This screen's own cache map file is reset as well as the shared audio_cache.dat.
		AudioCacheService.putCacheMap("Podcast39750_cache.dat", null);
		audioService = (AudioService) device.bindable(AudioService.class, X + "audio.action.START");
		cacheService = (AudioCacheService) device.bindable(AudioCacheService.class, X + "AudioCache.action.START");
	}

	@After
	public void tearDown() {
		FeedHost.stop();
	}



	private Podcast39750 openList() throws Exception {
		// setClass pins the component; resolveActivity then checks that the MAIN/LAUNCHER intent
		// still resolves through the manifest.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Podcast39750.class);
		assertNotNull(app.getPackageManager().resolveActivity(launch, 0));
		list = Robolectric.buildActivity(Podcast39750.class, launch).setup();
		Podcast39750 screen = list.get();
		// A non-null row at index 2 means all three rows are bound. row returns null while the
		// container is missing, so polling it never throws.
		device.runUntil(() -> row(screen, 2) != null && cacheService.getCacheDirectory().length() > 0);
		return screen;
	}

	/** Taps the row and opens the episode screen the list starts. */
	private Podcast39750_Episode openEpisode(Podcast39750 screen, int position) throws Exception {
		row(screen, position).performClick();
		device.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast39750_Episode.class.getName(), open.getComponent().getClassName());
		Podcast39750_Episode episode = Robolectric.buildActivity(Podcast39750_Episode.class, open).setup().get();
		device.runUntil(() -> episode.findViewById(R.id.seekbar) != null);
		return episode;
	}

	private static View row(Podcast39750 screen, int position) {
		ViewGroup rows = (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
		// Returns null while the RecyclerView has no child yet, and also for a position past the
		// last row.
		return rows == null ? null : rows.getChildAt(position);
	}

	private static String text(Activity screen, View view, int id) {
		// A null view reads from the whole window, which suits episode screens whose labels are
		// not inside a row.
		return ((TextView) (view != null ? view : screen.getWindow().getDecorView()).findViewById(id)).getText().toString();
	}

	/** Long-presses the view and picks the context menu entry with this title. */
	private static void contextItem(Activity screen, View view, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// Throws instead of returning null, so a missing entry fails at the call that asked for
		// it.
		throw new AssertionError(screen.getString(title) + " not offered");
	}

	/**
	 * Takes the next started activity, which must be the ACTION_SEND share, and returns its text.
	 */
	private static String shared(Activity screen) {
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsTheFeedsEpisodes() throws Exception {
		Podcast39750 screen = openList();
		assertEquals("Podcast 39750", screen.getTitle().toString());
		assertEquals("Podcast 39750, episode 3", text(screen, row(screen, 0), R.id.episode_title));
		assertEquals("Podcast 39750, episode 1", text(screen, row(screen, 2), R.id.episode_title));
	}

	@Test
	public void streamPauseAndStop() throws Exception {
		Podcast39750 screen = openList();
		contextItem(screen, row(screen, 0), R.string.audio_context_menu_stream);
		device.runUntil(() -> audioService.isPlaying());
		assertEquals(EPISODE_3, audioService.getCurrentItem().uri);
		assertTrue(audioService.isStreaming());
		contextItem(screen, row(screen, 0), R.string.audio_context_menu_pause);
		device.runUntil(() -> audioService.isPaused());
		contextItem(screen, row(screen, 0), R.string.audio_context_menu_stop);
		device.runUntil(() -> audioService.isStopped());
	}

	@Test
	public void shareSendsTheEpisode() throws Exception {
		Podcast39750 screen = openList();
		contextItem(screen, row(screen, 0), R.string.audio_context_menu_share);
		assertEquals("Listening to Podcast 39750, episode 3 (Feed host, Podcast 39750, Jan 3, 2025) " + EPISODE_3, shared(screen));
	}

	@Test
	public void episodeScreenPlaysDownloadsDeletesSharesAndGoesUp() throws Exception {
		Podcast39750 screen = openList();
		// The episode's Play reads the player's current item (null before anything played: left
		// as the original has it), so the list streams the episode first.
		contextItem(screen, row(screen, 0), R.string.audio_context_menu_stream);
		device.runUntil(() -> audioService.isPlaying());
		Podcast39750_Episode episode = openEpisode(screen, 0);
		assertEquals("Podcast 39750, episode 3", text(episode, null, R.id.title_text));
		assertEquals("1 of 3", text(episode, null, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Feed host", text(episode, null, R.id.artist_text));
		// Labels drawn in the toolbar's text colour stand on the toolbar's colour.
		for (int id : new int[] { R.id.track_text, R.id.status_text }) {
			TextView label = (TextView) episode.findViewById(id);
			// The status label is checked against its own background, and the track label against
			// the header's.
			View behind = id == R.id.status_text ? label : episode.findViewById(R.id.episode_header);
			int background = ((ColorDrawable) behind.getBackground()).getColor();
			assertNotEquals(ThemeUtils.getContrastColor(background), ThemeUtils.getContrastColor(label.getCurrentTextColor()));
		}

		// Waits until the screen has caught up with the player: Pause is shown and the status
		// reads streaming.
		device.runUntil(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE
				&& text(episode, null, R.id.status_text).equals(app.getString(R.string.cache_state_streaming)));
		episode.findViewById(R.id.pause).performClick();
		device.runUntil(() -> audioService.isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE
				&& text(episode, null, R.id.status_text).equals(app.getString(R.string.cache_state_paused)));
		// Play after a pause resumes the same current item.
		episode.findViewById(R.id.play).performClick();
		device.runUntil(() -> audioService.isPlaying());
		episode.findViewById(R.id.pause).performClick();
		device.runUntil(() -> audioService.isPaused());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		device.runUntil(() -> text(episode, null, R.id.status_text).equals(app.getString(R.string.cache_state_downloaded)));
		// The options menu offers Delete for the downloaded episode.
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
		// Delete is reached through the context menu of the play button.
		contextItem(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
		// After a delete, this screen shows status_deleted rather than a blank status.
		device.runUntil(() -> text(episode, null, R.id.status_text).equals(app.getString(R.string.status_deleted)));
		assertFalse(cacheService.isDownloaded(EPISODE_3));

		assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
		assertTrue(shared(episode).endsWith(EPISODE_3));

		assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
		assertEquals(Podcast39750.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
		assertTrue(episode.isFinishing());
	}

	@Test
	public void withTheFeedHostStoppedTheErrorIsShown() throws Exception {
		Podcast39750 screen = openList();
		// Stopping the host after the list has loaded makes only the download and the later
		// refresh fail.
		FeedHost.stop();
		contextItem(screen, row(screen, 0), R.string.audio_context_menu_download);
		device.runUntil(() -> cacheService.getState(EPISODE_3) == CacheItem.CacheItemState.ERROR);
		device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		device.runUntil(() -> Podcast39750_PlaylistManager.readStatus(app) == PlaylistStatus.ERROR_EXPANDING);
		// The refresh fails, yet row 2 still shows episode 1 from the first expand.
		assertEquals("Podcast 39750, episode 1", text(screen, row(screen, 2), R.id.episode_title));
	}

	@Test
	public void leavingTheListWhileItChecksTheCacheCrashesNothing() throws Exception {
		openList();
		// A STOPPED state for the first row's episode gives the cache check an entry to act on.
		cacheService.setState(EPISODE_3, CacheItem.CacheItemState.STOPPED);
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on any thread are recorded by their cause instead of ending the run;
		// the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e.getCause()));
		try {
			// The cache reloads twice: the first check waits on the cache at the first row, the
			// second waits behind it, and the screen stops meanwhile.
			synchronized (AudioCacheService.getCacheMap("audio_cache.dat")) {
				Intent loaded = new Intent(X + "AudioCache.broadcast.LOADED").putExtra(X + "extra.FILENAME", "audio_cache.dat");
				LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
				LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
				// Waits until some thread with CacheStatusTask on its stack is BLOCKED, that is,
				// on this monitor.
				device.runUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
						&& Arrays.toString(t.getValue()).contains("CacheStatusTask")));
				// The screen stops while the task is still waiting; leaving the synchronized block
				// then lets the task go on against a stopped screen.
				list.pause().stop();
			}
			CountDownLatch checked = new CountDownLatch(1);
			// A marker queued on AsyncTask's serial executor runs only after the tasks queued
			// before it, so the checks are done when the latch opens.
			AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
			assertTrue(checked.await(5, TimeUnit.SECONDS));
			// A short extra wait for any callback the finished tasks posted.
			Thread.sleep(200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Compared as a string, so the cause of any crash is printed in the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void repeatIndicatorCyclesThroughTheModes() throws Exception {
		Podcast39750 screen = openList();
		View indicator = new View(screen);
		indicator.setId(R.id.indicator_repeat);
		List<Playlist.RepeatMode> modes = new ArrayList<>();
		// Three taps starting from the initial mode give one track, all, then off.
		for (int tap = 0; tap < 3; tap++) {
			screen.onClick(indicator);
			modes.add(audioService.getRepeatMode());
		}
		assertEquals("[ONE_TRACK, ALL_TRACKS, OFF]", modes.toString());
	}

	@Test
	public void downloadEndingWhileAnotherEpisodeIsPausedKeepsThisOnesPosition() throws Exception {
		Podcast39750 screen = openList();
		// Row 1, not row 0, is streamed and then paused, so the paused item is a different episode
		// from the one downloaded below.
		contextItem(screen, row(screen, 1), R.string.audio_context_menu_stream);
		device.runUntil(() -> audioService.isPlaying());
		contextItem(screen, row(screen, 1), R.string.audio_context_menu_pause);
		device.runUntil(() -> audioService.isPaused());
		cacheService.setProgress(EPISODE_3, 1234);
		Podcast39750_Episode episode = openEpisode(screen, 0);
		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		device.runUntil(() -> text(episode, null, R.id.status_text).equals(app.getString(R.string.cache_state_downloaded)));
		// The download leaves the stored 1234 in place and does not take the paused episode's
		// position.
		assertEquals(1234, cacheService.getProgress(EPISODE_3));
	}

	@Test
	public void anotherPlaylistsTrackChangeLeavesTheShownEpisode() throws Exception {
		Podcast39750_Episode episode = openEpisode(openList(), 0);
		Playlist.Builder other = new Playlist.Builder(app);
		other.name = "Audio619696/playlist_2";
		other.addTracks(app, R.array.Audio619696_track_files, R.array.Audio619696_track_titles,
				R.array.Audio619696_track_descriptions, R.array.Audio619696_track_types);
		audioService.setPlaylist(other.build());
		// getPlayAction supplies the play action name instead of building it from X.
		app.startService(new Intent(audioService.getPlayAction(), null, app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 1));
		device.runUntil(() -> audioService.isPlaying());
		// The track text stays on the shown episode's own position, 1 of 3, not the other
		// playlist's index 1.
		assertEquals("1 of 3", text(episode, null, R.id.track_text));
	}

	@Test
	public void expandAfterACancelEndsCancelledWithOneError() throws Exception {
		String manager = X + "Podcast39750.PlaylistManager.";
		List<String> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(manager + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra(X + "PlaylistManager.extra.STATUS"));
			}
		}, filter);
		// A playlist with only a name is set as current before the service is created.
		Playlist.Builder template = new Playlist.Builder(app);
		template.name = "Podcast39750/podcast_playlist_1";
		Podcast39750_PlaylistManager.setCurrentPlaylist(template.build());
		Podcast39750_PlaylistManager service = Robolectric.buildService(Podcast39750_PlaylistManager.class).create().get();
		// Called directly with start id 1, so the cancel is recorded before the expand runs on
		// this thread.
		service.onStartCommand(new Intent(manager + "action.CANCEL"), 0, 1);
		// onHandleIntent runs synchronously here, not on a worker thread.
		service.onHandleIntent(new Intent(manager + "action.EXPAND"));
		// Idling the main looper delivers any broadcasts posted during the expand to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one ERROR broadcast arrives, carrying CANCELLED_EXPANDING as its status.
		assertEquals("[CANCELLED_EXPANDING]", errors.toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast39750_PlaylistManager.readStatus(app));
	}
}
