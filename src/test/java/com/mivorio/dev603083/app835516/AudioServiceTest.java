/*
 * Tests AudioService playing the Audio619696 tones on Robolectric's MediaPlayer, where every
 * source lasts TRACK_MS and takes 100 ms to prepare. setUp turns the service's local broadcasts
 * into short strings in events, then binds the service through its WeakBinder. It also builds a
 * sequential, non-repeating playlist from the Audio619696 arrays and hands it to the service.
 * Tests deliver transport actions with send and move simulated time forward with idle. Media
 * completion and preparation only fire when the main looper's clock moves forward.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Audio619696 tones through AudioService the way the screen drives it: bind, give it the
 * playlist, start it with the transport actions, follow its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String X = "com.mivorio.dev603083.app835516.";
	/**
	 * The length of every track, in milliseconds of looper time.
	 */
	private static final int TRACK_MS = 3000;

	/**
	 * Each STATE_CHANGED adds the state name, TRACK_CHANGED adds "track n", and POSITION_CHANGED
	 * adds "position n". Any other broadcast, which can only be ERROR, adds "error " plus its
	 * message.
	 */
	private final List<String> events = new ArrayList<>();
	private Context context;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// The device's part: Robolectric's MediaPlayer is told what every data source is.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
		context = RuntimeEnvironment.getApplication();

		IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
		filter.addAction(X + "broadcast.TRACK_CHANGED");
		filter.addAction(X + "broadcast.POSITION_CHANGED");
		filter.addAction(X + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				String action = intent.getAction();
				if (action.endsWith("STATE_CHANGED"))
					events.add(intent.getStringExtra(X + "extra.STATE"));
				else if (action.endsWith("TRACK_CHANGED"))
					events.add("track " + intent.getIntExtra(X + "extra.TRACK_INDEX", -1));
				else if (action.endsWith("POSITION_CHANGED"))
					events.add("position " + intent.getIntExtra(X + "extra.SEEK_POSITION", -1));
				else
					events.add("error " + intent.getStringExtra(X + "extra.ERROR_MESSAGE"));
			}
		}, filter);

		Intent bind = new Intent(X + "audio.action.START", null, context, AudioService.class);
		// PLAYER_TYPE 0 is passed with the bind intent, just as the play intent in
		// playIntentLoadsPlaylistThatIsNotInMemory passes it.
		bind.putExtra(X + "extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		WeakBinder<?> binder = (WeakBinder<?>) controller.get().onBind(bind);
		service = (AudioService) binder.reference.get();

		Playlist.Builder pb = new Playlist.Builder(context);
		pb.name = "Audio619696/playlist_2";
		pb.addTracks(context, R.array.Audio619696_track_files, R.array.Audio619696_track_titles,
				R.array.Audio619696_track_descriptions, R.array.Audio619696_track_types);
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist = pb.build();
		service.setPlaylist(playlist);
		// Position 0 and no resuming make every play start at the beginning of the track.
		service.startPosition = 0;
		service.setResumePlayback(false);
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (trackIndex >= 0)
			intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
		// Every command reuses start id 1. The following idle(0) runs only the work that is
		// already due, not prepare or completion.
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
	}

	private void idle(long ms)
	{
		// idleFor moves the clock forward and runs tasks due on the way. idle then runs anything
		// those tasks posted for the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trackEndFollowsRepeatMode()
	{
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		// 200 + 3000 ms covers the 100 ms prepare and the full 3000 ms track. With ONE_TRACK the
		// end restarts track 0, so "track 0", "Preparing", "Playing" appears twice.
		idle(200 + TRACK_MS);
		assertEquals(0, service.currentTrackIndex);
		assertEquals(List.of("track 0", "Preparing", "Playing", "track 0", "Preparing", "Playing"), events);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS the end of track 2 is expected to move on to index 0 and keep playing.
		send(service.getPlayAction(), 2);
		idle(200 + TRACK_MS);
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		idle(200);
		// Events are cleared once track 2 has prepared and is playing, so the track's end under
		// OFF is expected to give a single "Stopped".
		events.clear();
		idle(TRACK_MS);
		assertEquals(List.of("Stopped"), events);
	}

	@Test
	public void playIntentLoadsPlaylistThatIsNotInMemory() throws Exception
	{
		// The play intent the screen hands to the cache service: the service has lost its playlist.
		new Playlist.PlaylistFile(playlist).save(context, "Audio619696_playlist.json");
		service.setPlaylist(null);
		Intent play = new Intent(X + "audio.action.PLAY", null, context, AudioService.class);
		play.putExtra(X + "extra.TRACK_INDEX", 2);
		play.putExtra(X + "extra.PLAYER_TYPE", 0);
		play.putExtra(X + "extra.PLAYLIST_ID", playlist.id);
		play.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audio619696_PlaylistManager.getActionPrefix());
		play.putExtra(X + "extra.TITLE", "Tone 3");
		play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
				Audio619696_PlaylistManager.createLoadIntent(context, "Audio619696_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 2);
		idle(0);
		// With no playlist in memory the service cannot play yet. It is expected to stay stopped
		// and start the load intent instead.
		assertTrue(service.isStopped());

		// The service started through the pending intent is taken from the application's
		// started-services queue.
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Audio619696_PlaylistManager.ACTION_LOAD, load.getAction());
		// handleIntent runs the manager's work for the LOAD intent on this thread. The 200 ms idle
		// that follows lets the 100 ms prepare of track 2 finish.
		Robolectric.buildIntentService(Audio619696_PlaylistManager.class, load).create().handleIntent();
		idle(200);
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(2, service.currentTrackIndex);
		assertTrue(service.isPlaying());
	}

	@Test
	public void missingAssetEndsInError()
	{
		Playlist.Builder pb = new Playlist.Builder(context);
		pb.addTracks(context, R.array.Audio619696_track_files, R.array.Audio619696_track_titles,
				R.array.Audio619696_track_descriptions, R.array.Audio619696_track_types);
		Playlist other = pb.build();
		// A folder that does not exist makes opening track 0 fail, which is expected to end in
		// stopped with an "error " event last.
		other.folder = "no_such_folder";
		service.setPlaylist(other);
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertNotNull(events.get(events.size() - 1));
		assertTrue(events.get(events.size() - 1).startsWith("error "));
	}
}
