package com.mivorio.dev603083.app835516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists asynchronously.
 * Intents are handled one at a time on a worker thread.
 * <p/>
 * This service loads, expands and saves playlists. It broadcasts updates when
 * playlists are successfully loaded, expanded, saved, or an error occurs.
 */
public class Podcast39750_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by static callers; replaced after a successful
	 * load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel intent and polled by the worker thread after each step.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on the worker thread for each job but cancelled from the main thread, so both
	 * fields are volatile.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander builder;
	private LocalBroadcastManager broadcastManager;


	public Podcast39750_PlaylistManager() {
		super("Podcast39750_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never marked cancelled, so a file being written is not abandoned
		// half done; an expand is still cancelled.
		if(status != PlaylistStatus.SAVING) {

			if (store != null) {

				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if(builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Cancel is handled here because this runs on the main thread at once, while queued
			// intents wait for the current job. The intent is still passed on and later ignored by
			// onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; a value of 0 or less turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename fails at once without touching the store.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// A cancel may arrive while the file is read, so it is checked after loading
					// and wins over any result.
					if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							handlePlaylistLoaded(filename, playlist);
						} else {
							handlePlaylistNotLoaded(filename);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist rawPlaylist = currentPlaylist;
				if(rawPlaylist != null) {
					String playlistId = rawPlaylist.id;
					Playlist expandedPlaylist = null;

					//Get the resource IDs for the playlist info
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean needToSavePlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else {
						if (rawPlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								builder = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
								if(builder != null) {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);

									//Give the newly built playlist the same channel info
									//as the current one
									builder.imageUrl = rawPlaylist.imageUrl;
									builder.keywords = rawPlaylist.keywords;
									builder.link = rawPlaylist.link;
									builder.language = rawPlaylist.language;

									expandedPlaylist = builder
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// The builder may be cancelled from the main thread during build(); that
					// outcome wins over the result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							handlePlaylistExpanded(rawPlaylist, expandedPlaylist, needToSavePlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is when this intent runs; a null playlist or
				// filename reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when fresh. Otherwise returns null, with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or still LOADING if the store was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if(store != null) {
			try {
				// The time is taken before loading, so slow reads do not add to the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);

				if(store.isCancelled() || store.isFailed()) {
				} else {
					long timeSinceLastModified = now - store.lastModified;
					// A negative age means a modification time in the future and counts as stale.
					// Example: max age 86,400,000 ms (one day), file 25 hours old, age 90,000,000
					// ms, so STALE.
					if( (maxAgeMilliSecs > 0) && (timeSinceLastModified < 0 || timeSinceLastModified > maxAgeMilliSecs) ) {
						setStatus(PlaylistStatus.STALE);
					}  else {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean hasError = false;
		if((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFile(playlist);
			if(store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					hasError = true;
				}
			}
		} else {
			hasError = true;
		}

		if(hasError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The current playlist is replaced before broadcasting, so receivers calling
	 * getCurrentPlaylist see the new one.
	 */
	private void handlePlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			//Update the current playlist
			currentPlaylist = playlist;

			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

	private void handlePlaylistNotLoaded(String filename) {
		Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason for the failure, which loadPlaylist left in status.
		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}

	private void handlePlaylistExpanded(Playlist rawPlaylist, Playlist expandedPlaylist, boolean alsoSave, String filename) {
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService is given the raw playlist before the current playlist is replaced.
		AudioService.onPlaylistExpanded(rawPlaylist);

		if(expandedPlaylist != null) {

			Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			//Update the current playlist
			currentPlaylist = expandedPlaylist;

			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(playlistExpandedIntent);
		}

		// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and then SAVED
		// or ERROR.
		if(alsoSave) {
			savePlaylist(expandedPlaylist, filename);
		}
	}


	/**
	 * Every change is persisted so other components can read it through readStatus; commit blocks,
	 * but it only runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if(prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. The stored string must be a PlaylistStatus
	 * name or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if(prefs != null) {

			if(prefs.contains(PREF_STATUS)) {
				String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusStr);
			}
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent prepareIntent = new Intent(ACTION_LOAD, null, context, Podcast39750_PlaylistManager.class);
		prepareIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so any saved copy is accepted.
		prepareIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return prepareIntent;
	}

	//Let clients know the playlist has saved
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	//Let clients know about an error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * All playlist action and broadcast names will have this prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.";

	/**
	 * Name of the shared preferences holding the playlist manager status.
	 */
	public static String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager";

	/**
	 * Action to load a saved playlist from disk.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to expand the raw playlist.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to save the expanded playlist file to disk.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to cancel the current operation.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	/**
	 * Default max age of a saved playlist, in milliseconds. Older playlists
	 * are reported as stale instead of being returned.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Extra describing the filename belonging to the playlist. This is the name
	 * of file when saved locally on disk.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME";

	/**
	 * Extra describing the resource id for the file paths of the playlist entries.
	 * This is used to expand a raw playlist.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app835516.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra describing the resource id for the titles of the playlist entries.
	 * This is used to expand a raw playlist.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app835516.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra describing the resource id for the descriptions of the playlist entries.
	 * This is used to expand a raw playlist.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app835516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra describing the resource id for the track types of the playlist entries.
	 * This is used to expand a raw playlist.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app835516.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra describing the max age of a saved playlist, in milliseconds,
	 * before it is considered stale.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app835516.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra describing whether the expanded playlist should be saved after
	 * expanding, using the file name specified in {@link #EXTRA_FILENAME}.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app835516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Extra describing the status (for example LOADING, EXPANDING, SAVING, etc).
	 * The actual values and their descriptions can be found in {@link PlaylistStatus}.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev603083.app835516.PlaylistManager.extra.STATUS";

	/**
	 * Preference describing the status (for example LOADING, EXPANDING, SAVING, etc).
	 * The actual values and their descriptions can be found in {@link PlaylistStatus}.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Extra describing the playlist id
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app835516.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Action broadcasted when a playlist has loaded successfully.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";


	/**
	 * Action broadcasted when a playlist has not loaded successfully.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * Action broadcasted when a playlist has expanded successfully.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action broadcasted when an expanded playlist has been saved successfully.
	 */
	static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action broadcasted when an error occurs during load, expand, or save processes.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


}
