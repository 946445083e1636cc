/*
 * Owns one MediaPlayer at a time and the state around it. Start commands arrive in onStartCommand
 * and go to handlePlay, pause, stop, previous or next. Playing and track changes all end in
 * startTrack, which builds a new player and prepares it asynchronously; onPrepared, onCompletion
 * and onError carry on from there. Every state change goes through setState, which mirrors the
 * state into the playlist, reschedules the once-a-second position updater, broadcasts
 * STATE_CHANGED and, for remote tracks, writes the state into the audio cache. The static instance
 * reference lets the playlist managers' static hooks reach the live service on the main thread.
 */
package com.mivorio.dev603083.app835516;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind to it (the binder is a
 * WeakBinder), give it their playlist and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions; it reports what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/** The player's state; the STATE extra of STATE_CHANGED carries its name. */
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev603083.app835516.";

	/**
	 * The actions onStartCommand dispatches on; screens read them through the get...Action
	 * methods.
	 */
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app process get them.
	 */
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_FILE = PREFIX + "extra.FILE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final long POSITION_UPDATE_MS = 1000;

	/**
	 * The static hooks post here so they touch service fields on the main thread, the same thread
	 * where onStartCommand runs.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak so the static hooks do not keep a destroyed service alive; it is set in onCreate and
	 * cleared in onDestroy.
	 */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	/** Where the next started track begins, in ms; a SEEK_TO extra overrides it. */
	public int startPosition;
	/** Which kind of screen drives the player (0 music list, 2 podcast); sent with STATE_CHANGED. */
	public int playerType;
	/** Playlist index of the track the player holds, -1 for none. */
	public int currentTrackIndex = -1;

	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	// The downloaded file played for the current remote track, or null while it streams.
	private String cachedCopy;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; getCurrentPosition, getDuration and seekTo ask the
	 * player only while it is set.
	 */
	private boolean prepared;
	/**
	 * pause clears this during preparation, so onPrepared ends in Paused instead of starting.
	 */
	private boolean startWhenPrepared;
	/**
	 * The target in ms that onPrepared seeks to; -1 or 0 means no seek.
	 */
	private int seekWhenPrepared = -1;
	private boolean resumePlayback;
	/**
	 * The track that was playing at the last stop, and its position below, which play uses when
	 * resumePlayback is on.
	 */
	private AudioItem stoppedItem;
	private int stoppedPosition;
	private boolean updatesEnabled;
	private String nowPlayingText = "";

	/** A PLAY request waiting for its playlist, which the playlist manager is loading. */
	private Intent pendingPlay;
	/**
	 * Listens for the loading manager's failure broadcasts while pendingPlay waits; at most one
	 * receiver is registered at a time.
	 */
	private BroadcastReceiver loadFailureReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Reposts itself every POSITION_UPDATE_MS while playing with updates on; any other state ends
	 * the chain, and setState and releasePlayer also remove it.
	 */
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == State.Playing && updatesEnabled)
			{
				broadcastPosition();
				mainHandler.postDelayed(this, POSITION_UPDATE_MS);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new WeakBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			handlePlay(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			previous();
		}
		else if (ACTION_NEXT.equals(action))
		{
			next();
		}
		// The system does not recreate the service after killing it, so playback does not resume
		// on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Pending callbacks go first so the updater does not run on a destroyed service.
		mainHandler.removeCallbacks(positionUpdater);
		unregisterLoadFailureReceiver();
		releasePlayer();
		// Another instance may already have registered itself, so only this service's own entry is
		// cleared.
		if (instance.get() == this)
		{
			instance = new WeakReference<AudioService>(null);
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------- members the screens use

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The playlist that PLAY, PREVIOUS and NEXT work on. A track already playing goes on until the
	 * next request.
	 */
	public void setPlaylist(Playlist playlist)
	{
		// Switching to a different playlist drops a PLAY still waiting for a load; setting the
		// same playlist keeps it.
		if (playlist != this.playlist)
		{
			cancelPendingPlay();
		}
		this.playlist = playlist;
	}

	/**
	 * When true, a track started again after a stop continues where it was stopped instead of at
	 * startPosition.
	 */
	public void setResumePlayback(boolean resumePlayback)
	{
		this.resumePlayback = resumePlayback;
	}

	/**
	 * While enabled, POSITION_CHANGED is broadcast every second during playback, and the state of
	 * a remote track is written into the audio cache as the player changes.
	 */
	public void setUpdatesEnabled(boolean enabled)
	{
		updatesEnabled = enabled;
		// Removed before it may be posted again, so repeated calls never leave two update chains
		// running.
		mainHandler.removeCallbacks(positionUpdater);
		if (enabled && state == State.Playing)
		{
			mainHandler.postDelayed(positionUpdater, POSITION_UPDATE_MS);
		}
	}

	public State getState()
	{
		return state;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/** True once the current track is ready to play (playing or paused). */
	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean hasCurrentTrack()
	{
		// Stopped counts as having no track, even though currentItem still holds the last one.
		return currentItem != null && state != State.Stopped;
	}

	/** True while the current track comes over the network. */
	public boolean isStreaming()
	{
		// cachedCopy is set by setDataSource when a remote track was found already downloaded.
		return hasCurrentTrack() && currentItem.isRemote() && cachedCopy == null;
	}

	/** True while the current track is a file on the device's storage, a downloaded episode's too. */
	public boolean isPlayingLocalFile()
	{
		return hasCurrentTrack() && (currentItem.isLocalFile() || cachedCopy != null);
	}

	/** The track being played, or AudioItem.empty() when there is none. */
	public AudioItem getCurrentItem()
	{
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	/**
	 * The title of the track being played, or the "no track" text when there is none.
	 */
	public String getNowPlayingText()
	{
		// While a PLAY waits for its playlist, the title taken from the request is shown.
		if (!hasCurrentTrack() && pendingPlay == null)
		{
			return getString(R.string.no_track);
		}
		return nowPlayingText;
	}

	/** Position in the current track in ms, -1 when unknown. */
	public int getCurrentPosition()
	{
		return (prepared && player != null) ? player.getCurrentPosition() : -1;
	}

	/** Length of the current track in ms, -1 when unknown. */
	public int getDuration()
	{
		return (prepared && player != null) ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (prepared && player != null)
		{
			// Before onPrepared, a seek made while Preparing is kept for onPrepared; in other
			// unprepared states it is ignored.
			player.seekTo(position);
		}
		else if (state == State.Preparing)
		{
			seekWhenPrepared = position;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// A null playlist or mode reads as OFF.
		return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// With no playlist the mode is not stored anywhere.
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// ---------------------------------------------------------------- hooks of the playlist managers

	/**
	 * A playlist manager loaded a playlist (called on its worker thread). A PLAY request that waits
	 * for this playlist is carried out now.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		// Posted because the managers call from a worker thread; the service may be gone by then,
		// so instance is read inside the Runnable.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance.get();
				if (service != null && loaded != null)
				{
					service.playlistLoaded(loaded);
				}
			}
		});
	}

	/**
	 * A playlist manager expanded a playlist (called on its worker thread with the playlist as it
	 * was before expanding). A stopped player lets go of that unexpanded playlist, so the next
	 * screen that connects gives it the expanded one.
	 */
	public static void onPlaylistExpanded(final Playlist source)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance.get();
				// Only when this exact playlist object is still held and playback is stopped; a
				// playing or paused service keeps it.
				if (service != null && source != null && service.playlist == source && service.state == State.Stopped)
				{
					service.playlist = null;
				}
			}
		});
	}

	// ---------------------------------------------------------------- commands

	private void handlePlay(Intent intent)
	{
		// The player type carries over from earlier requests unless this one sets it.
		if (intent.hasExtra(EXTRA_PLAYER_TYPE))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Loads only when an id and a load intent are both given and the held playlist has another
		// id or none. With playlist p1 in memory, id "p2" loads while id "p1" plays at once.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			// The playlist is not in memory: the manager loads it, then onPlaylistLoaded plays.
			cancelPendingPlay();
			// The whole intent is kept so playlistLoaded can read the track index and seek from it
			// later.
			pendingPlay = intent;
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null)
			{
				setNowPlayingText(title);
			}
			// With no manager prefix no failure receiver is registered, so a failed load leaves
			// pendingPlay waiting until the next stop or request.
			registerLoadFailureReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				cancelPendingPlay();
				broadcastError(getString(R.string.error_no_playlist));
			}
			return;
		}
		// The -1 defaults mean the current track and no seek; see play.
		play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
	}

	private void playlistLoaded(Playlist loaded)
	{
		Intent intent = pendingPlay;
		// A playlist that arrives for another id, or when nothing waits, is ignored and does not
		// replace the current one.
		if (intent == null || loaded.id == null || !loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID)))
		{
			return;
		}
		cancelPendingPlay();
		playlist = loaded;
		play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
	}

	/**
	 * Plays a track of the playlist: index -1 means the playlist's current track. The track the
	 * player holds paused goes on from where it is (or from seekTo when one is given).
	 */
	private void play(int index, int seekTo)
	{
		if (playlist == null || playlist.size() == 0)
		{
			// A missing or empty playlist reports an error and leaves the player as it is.
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// Index -1 with current index 3 plays track 3; when the current index is invalid too,
			// track 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		// The player already holds this track prepared and paused, so it restarts without
		// reloading; the uri check covers a playlist whose item at that index changed.
		if (state == State.Paused && prepared && index == currentTrackIndex && AudioItem.matches(item, currentItem))
		{
			playlist.setCurrentIndex(index);
			if (seekTo >= 0)
			{
				player.seekTo(seekTo);
			}
			player.start();
			setState(State.Playing);
			return;
		}
		// A fresh start uses an explicit seek if given, else startPosition; a stopped track being
		// resumed takes stoppedPosition instead.
		int position = seekTo >= 0 ? seekTo : startPosition;
		if (seekTo < 0 && resumePlayback && state == State.Stopped && AudioItem.matches(item, stoppedItem))
		{
			position = stoppedPosition;
		}
		startTrack(index, position);
	}

	private void pause()
	{
		if (state == State.Playing && player != null)
		{
			player.pause();
			setState(State.Paused);
			// A position update is sent because the updater chain ends with the state change.
			broadcastPosition();
		}
		else if (state == State.Preparing)
		{
			// There is no player to pause yet; onPrepared sees the cleared flag and ends in
			// Paused.
			startWhenPrepared = false;
			setState(State.Paused);
		}
	}

	private void stop()
	{
		cancelPendingPlay();
		// When already stopped, only the pending load is dropped.
		if (state == State.Stopped)
		{
			return;
		}
		stoppedItem = currentItem;
		// Clamped at 0 because getCurrentPosition returns -1 when the player is not prepared.
		stoppedPosition = Math.max(getCurrentPosition(), 0);
		releasePlayer();
		setState(State.Stopped);
		setNowPlayingText("");
		// This ends the started state; while screens are still bound the service stays.
		stopSelf();
	}

	private void next()
	{
		// When the playlist does not move, next returns false and the current track is left alone.
		if (playlist != null && playlist.size() > 0 && playlist.next(Playlist.AdvanceReason.MANUAL))
		{
			// Starts at 0, not at startPosition or a saved position.
			startTrack(playlist.getCurrentIndex(), 0);
		}
	}

	private void previous()
	{
		if (playlist != null && playlist.size() > 0 && playlist.previous())
		{
			startTrack(playlist.getCurrentIndex(), 0);
		}
	}

	// ---------------------------------------------------------------- the player

	private void startTrack(int index, int position)
	{
		AudioItem item = playlist.getItem(index);
		// Released first, so callbacks from the old player no longer match player and are ignored.
		releasePlayer();
		// When leaving a remote track for a different one with updates on, the old track's cache
		// state is reset, because setState below only writes the new track's state.
		if (updatesEnabled && state != State.Stopped && currentItem != null && currentItem.isRemote() && !currentItem.matches(item))
		{
			// The track left behind no longer plays.
			writeCacheState(currentItem.uri, State.Stopped);
		}
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		currentItem = item;
		// An index with no item stops the player and leaves currentItem null.
		if (item == null)
		{
			setState(State.Stopped);
			return;
		}
		setNowPlayingText(item.title != null ? item.title : "");
		// TRACK_CHANGED goes out before preparation, so screens switch to the new track while it
		// loads.
		broadcastTrackChanged();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			setDataSource(player, item);
		}
		catch (IOException | RuntimeException e)
		{
			// A source that cannot be opened stops the player and reports the track's title.
			fail(item);
			return;
		}
		startWhenPrepared = true;
		// A position of 0 or less plays from the start without a seek.
		seekWhenPrepared = position > 0 ? position : -1;
		setState(State.Preparing);
		// Returns at once; onPrepared or onError carries on later.
		player.prepareAsync();
	}

	/**
	 * Assets are opened under the playlist's folder, resources and files by their uri, anything
	 * remote from its downloaded copy in the audio cache when there is one, else by its URL.
	 */
	private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException
	{
		String uri = item.uri;
		// Reset on every track so a copy path from the previous track does not stay set.
		cachedCopy = null;
		if (item.isAsset())
		{
			String folder = playlist != null ? playlist.folder : null;
			// Folder "music" and uri "a.mp3" open the asset path music/a.mp3; an empty folder uses
			// the uri as it is.
			String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try
			{
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				// The descriptor is closed once the player has it, and also when setDataSource
				// throws.
				afd.close();
			}
		}
		else if (item.isResource())
		{
			mediaPlayer.setDataSource(this, Uri.parse(uri));
		}
		else if (item.isLocalFile())
		{
			mediaPlayer.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
		}
		else if ((cachedCopy = AudioCacheService.getDownloadedFilePath(uri)) != null)
		{
			mediaPlayer.setDataSource(cachedCopy);
		}
		else
		{
			mediaPlayer.setDataSource(uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that has already been released and replaced are ignored.
		if (mp != player)
		{
			return;
		}
		prepared = true;
		// Only positive targets seek, and the target is cleared so a later prepare does not reuse
		// it.
		if (seekWhenPrepared > 0)
		{
			mp.seekTo(seekWhenPrepared);
		}
		seekWhenPrepared = -1;
		if (startWhenPrepared)
		{
			mp.start();
			setState(State.Playing);
		}
		else
		{
			setState(State.Paused);
		}
	}

	/**
	 * At the end of a track: repeat one plays it again, otherwise the playlist moves on (repeat
	 * all wraps round at the end); with nothing left the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player)
		{
			return;
		}
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
		{
			// Repeat one restarts the same index from 0 with a new player.
			startTrack(currentTrackIndex, 0);
		}
		else if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
		{
			startTrack(playlist.getCurrentIndex(), 0);
		}
		else
		{
			// Unlike stop, the service keeps running and the saved position is 0, so a resumed
			// track starts again from the beginning.
			stoppedItem = currentItem;
			stoppedPosition = 0;
			releasePlayer();
			setState(State.Stopped);
			setNowPlayingText("");
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
		{
			fail(currentItem);
		}
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		if (mp == player)
		{
			broadcastPosition();
		}
	}

	private void fail(AudioItem item)
	{
		releasePlayer();
		// currentItem is kept, so getCurrentItem still returns the failed track.
		setState(State.Stopped);
		String title = (item != null && item.title != null) ? item.title : "";
		broadcastError(getString(R.string.error_playing_track, title));
	}

	private void releasePlayer()
	{
		mainHandler.removeCallbacks(positionUpdater);
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	// ---------------------------------------------------------------- pending load

	private void registerLoadFailureReceiver(String managerPrefix)
	{
		if (managerPrefix == null)
		{
			return;
		}
		// Actions are built from the manager's prefix: prefix "x." listens for
		// x.broadcast.PLAYLIST_NOT_LOADED and x.broadcast.ERROR.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loadFailureReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A load that succeeded already cleared pendingPlay, so a late failure broadcast
				// does nothing.
				if (pendingPlay != null)
				{
					cancelPendingPlay();
					broadcastError(getString(R.string.error_no_playlist));
				}
			}
		};
		broadcastManager.registerReceiver(loadFailureReceiver, filter);
	}

	private void unregisterLoadFailureReceiver()
	{
		if (loadFailureReceiver != null)
		{
			broadcastManager.unregisterReceiver(loadFailureReceiver);
			loadFailureReceiver = null;
		}
	}

	private void cancelPendingPlay()
	{
		pendingPlay = null;
		// handlePlay calls this before registering again, so an older receiver is removed before a
		// new one replaces it.
		unregisterLoadFailureReceiver();
	}

	// ---------------------------------------------------------------- broadcasts

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			// Mirrored into the playlist so the playlist object carries the player state too.
			playlist.state = newState;
		}
		// Every change cancels the updater, and only Playing with updates on restarts it, so at
		// most one chain runs.
		mainHandler.removeCallbacks(positionUpdater);
		if (newState == State.Playing && updatesEnabled)
		{
			mainHandler.postDelayed(positionUpdater, POSITION_UPDATE_MS);
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		if (currentItem != null)
		{
			intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		}
		broadcastManager.sendBroadcast(intent);
		// Only remote tracks have cache entries to update; local, asset and resource tracks are
		// skipped.
		if (updatesEnabled && currentItem != null && currentItem.isRemote())
		{
			writeCacheState(currentItem.uri, newState);
		}
	}

	/** The cache's setters broadcast STATUS_CHANGE, which the podcast screens redraw on. */
	private void writeCacheState(String uri, State playerState)
	{
		AudioCacheService cache = AudioCacheService.getRunning();
		// With no running cache service, nothing is recorded.
		if (cache == null)
		{
			return;
		}
		if (playerState == State.Playing)
		{
			// isStreaming looks at the current track, which is the one passed whenever the state
			// is Playing; a downloaded copy shows PLAYING and a stream STREAMING.
			cache.setState(uri, isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
		}
		else if (playerState == State.Paused)
		{
			cache.setState(uri, CacheItem.CacheItemState.PAUSED);
		}
		else if (playerState == State.Stopped)
		{
			// A downloaded episode goes back to showing that it is downloaded.
			cache.setState(uri, cache.isDownloaded(uri) ? CacheItem.CacheItemState.DOWNLOADED : CacheItem.CacheItemState.STOPPED);
		}
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastTrackChanged()
	{
		Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
		intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition()
	{
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		// Clamped at 0 so receivers never get -1.
		intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getCurrentPosition(), 0));
		if (currentItem != null)
		{
			intent.putExtra(EXTRA_FILE, currentItem.uri);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, matching the category the cache services'
		// replies also carry.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
