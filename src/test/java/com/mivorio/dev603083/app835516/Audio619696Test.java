/*
 * Drives the home screen against a real AudioService instance. setUp builds the service and makes
 * the screen's bind return its binder; launch starts the screen, and the tests act through views,
 * menus and context commands. Started-service intents are only queued by the test framework, so
 * deliverToService and runSetRingtoneService hand them over by hand, and idle lets posted work and
 * AsyncTask results reach the views. A playlist can be set on the service before launch, because
 * the screen takes the service's copy when it connects.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen as the launcher opens it: the shipped tones, playing them through AudioService,
 * the modes, track info, setting a sound and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio619696Test {

	/**
	 * Package prefix for the audio action names.
	 */
	private static final String X = "com.mivorio.dev603083.app835516.";

	private Application app;
	private AudioService service;

	@Before
	public void setUp() {
		// The device's part: what each data source is, and the bound service the screen gets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(X + "audio.action.START", null, app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		IBinder binder = service.onBind(bind);
		// Without this, the screen's bindService would get no binder; with it, the screen drives
		// the very service the tests assert on.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
		// Track-info lookups run at once; their results arrive when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ActivityController<Audio619696> launch() {
		ActivityController<Audio619696> controller = Robolectric.buildActivity(Audio619696.class).setup();
		// setup runs create through resume, and idling afterwards lets posted work such as the
		// service connection land before a test looks.
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the intents the screen started to AudioService, as the system would. */
	private void deliverToService() {
		Intent intent;
		// Intents for other services are taken off the queue and dropped; every AudioService
		// delivery uses start id 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		idle();
	}

	private static View row(Audio619696 screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list's first child holds the rows, so row positions index into that child rather
		// than into the list.
		return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row's menu open and picks the command (the item's group). */
	private static void contextCommand(Audio619696 screen, int position, int command) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The item's group is the command and its id is the row position, so a mismatch fails
			// at once. In these tests, 6 opens the track info dialog, and 1 and 3 lead to the
			// ringtone and alarm toasts.
			if (item.getGroupId() == command) {
				assertEquals(position, item.getItemId());
				screen.onContextItemSelected(item);
				idle();
				return;
			}
		}
		// Reached only when no menu item has that group.
		throw new AssertionError("no command " + command);
	}

	@Test
	public void listsTheTonesAndPlaysTheTappedOne() {
		Audio619696 screen = launch().get();
		ViewGroup rows = (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
		// The screen lists three rows and shows no track until one is tapped.
		assertEquals(3, rows.getChildCount());
		assertEquals("Tone 1", text(rows.getChildAt(0), R.id.row_title));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));

		row(screen, 1).performClick();
		// The tap only starts a service intent; the service plays once that intent is delivered.
		deliverToService();
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Tone 2", text(screen.getWindow().getDecorView(), R.id.track_title));
		// setUp's media info provider gives every source 2000 ms, shown here as minutes and
		// seconds.
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.now_playing_indicator).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));

		screen.findViewById(R.id.pause).performClick();
		deliverToService();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// A drag on the seek bar moves the service's position and the elapsed time.
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		idle();
		assertEquals(1500, service.getCurrentPosition());
		// 1500 ms shows as 0:01, so elapsed time is cut to whole seconds.
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

		screen.findViewById(R.id.next).performClick();
		deliverToService();
		// Next moves from row 1 to row 2, and the now-playing mark follows it.
		assertEquals("Tone 3", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.now_playing_indicator).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		deliverToService();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping resets the elapsed time to 0:00 and brings back the play button.
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		ActivityController<Audio619696> first = launch();
		first.get().findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		first.get().findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// The first screen is destroyed, so the second must get both modes from something that
		// outlives it.
		first.pause().stop().destroy();

		Audio619696 again = launch().get();
		// PopupMenu only supplies an empty Menu; the screen's own menu callbacks fill it and set
		// the checks.
		Menu menu = new PopupMenu(again, again.findViewById(R.id.recycler)).getMenu();
		again.onCreateOptionsMenu(menu);
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void showsTrackInfoOfTheTrackAskedEachTime() {
		Audio619696 screen = launch().get();
		// Row 0 first, then row 2, to show that the dialog follows the row asked each time and not
		// the first one.
		contextCommand(screen, 0, 6);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone 1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short generated tone.", text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		contextCommand(screen, 2, 6);
		assertEquals("Tone 3", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		// No ProgressDialog from the lookups may still be showing.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse("progress dialog left", shown instanceof ProgressDialog && shown.isShowing());
		}
	}

	@Test
	public void trackInfoOfATaggedFileShowsItsTagsAndNoStreamSection() {
		String song = "/music/song.mp3";
		// Metadata is keyed by path, so only this source returns tags.
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		service.setPlaylist(new Playlist("Audio619696/playlist_2", "Audio619696/playlist_2",
				Arrays.asList(new AudioItem(song, "Song", "", AudioItem.Type.AUDIO))));
		contextCommand(launch().get(), 0, 6);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The item's own title, not the tag title, heads the dialog.
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals("Band", text(info, R.id.artist_text));
		assertEquals("Album", text(info, R.id.album_text));
		assertEquals("2021", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aFailedLookupShowsTheTitleAloneAndOneCutShortByATurnSaysUnable() {
		// missing.wav has no metadata, so its lookup fails.
		service.setPlaylist(new Playlist("Audio619696/playlist_2", "Audio619696/playlist_2",
				Arrays.asList(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.AUDIO))));
		ActivityController<Audio619696> controller = launch();
		contextCommand(controller.get(), 0, 6);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Gone", text(info.getWindow().getDecorView(), R.id.title_text));
		// With the lookup failed, only the title is shown.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		info.dismiss();

		// Asked again, the screen turns before the failure is shown: the system saves the open
		// progress dialog with the state and shows it again on the new screen.
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(controller.get(), 0).createContextMenu(menu);
		// The first menu item is the track info command.
		assertEquals(6, menu.getItem(0).getGroupId());
		controller.get().onContextItemSelected(menu.getItem(0));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Bundle dialogs = new Bundle();
		// Built by hand under the Activity's managed-dialog keys, so the rebuilt screen finds the
		// progress dialog in its state as the system would store it.
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();
		// The new screen restores from this state and must report the failed lookup with a toast.
		Robolectric.buildActivity(Audio619696.class).setup(state);
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsATrackAsRingtoneAndAsAlarm() {
		// Shared storage must be mounted and writable for the copy to succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio619696 screen = launch().get();

		contextCommand(screen, 0, 1);
		// The service runs synchronously here; the idle then shows the toast it posted to the main
		// looper.
		runSetRingtoneService();
		assertEquals("Tone 1 set as the ringtone.", ShadowToast.getTextOfLatestToast());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// A media store content uri, not a file path, becomes the default.
		assertTrue(ringtone.toString(), ringtone.toString().startsWith("content://media/"));

		contextCommand(screen, 2, 3);
		runSetRingtoneService();
		assertEquals("Tone 3 set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	private void runSetRingtoneService() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				// Only the first SetRingtoneService intent is run, and intents ahead of it for
				// other services are discarded.
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
				idle();
				return;
			}
		}
		throw new AssertionError("SetRingtoneService was not started");
	}

	@Test
	public void liveStreamShowsItsStatusAndIsNotSetAsRingtone() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the stream url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// A status page the dialog reads. The assertions below show the first field as
			// listeners, the fifth as unique listeners, and the text after the sixth comma, commas
			// included, as the song.
			byte[] page = "<html><body>3,1,9,100,2,128,Song A, live</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// The service already holds this screen's playlist, here a live stream; the screen
			// takes the service's copy when it connects.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
			service.setPlaylist(new Playlist("Audio619696/playlist_2", "Audio619696/playlist_2",
					Collections.singletonList(new AudioItem(url, "Radio", "", AudioItem.Type.STREAM))));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Audio619696 screen = launch().get();

			// The server answers only /7.html, so the stream info shown must come from that page
			// on the stream's host.
			contextCommand(screen, 0, 6);
			View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// The song from the status page is appended to the item title after a blank line.
			assertEquals("Radio\n\nSong A, live", text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

			contextCommand(screen, 0, 1);
			// A stream is refused from the menu with a toast, so no service intent has to be run
			// here.
			assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopped with no delay whether or not the assertions pass.
			server.stop(0);
		}
	}
}
