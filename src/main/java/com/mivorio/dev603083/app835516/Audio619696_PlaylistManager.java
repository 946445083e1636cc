/*
 * Runs playlist work on the service's single worker thread: loading a playlist from a file,
 * expanding the current playlist from string-array resources, and saving it back to a file. Each
 * intent sets a status that is kept both in a field and in shared preferences, so other components
 * can query progress through readStatus without binding to the service. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. The loaded or expanded playlist
 * is stored in a static field, so expanding or saving only works after a load or
 * setCurrentPlaylist has set it. A cancel intent is acted on at once on the main thread, while the
 * worker checks the shared flags after each step.
 */
package com.mivorio.dev603083.app835516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio619696_PlaylistManager extends IntentService {

  protected static final String ACTION_PREFIX = "com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.";
  public  static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
  public  static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
  public  static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
  public  static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";
  
  public static final String EXTRA_FILENAME            = "com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev603083.app835516.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev603083.app835516.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev603083.app835516.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev603083.app835516.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app835516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev603083.app835516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev603083.app835516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS              = "com.mivorio.dev603083.app835516.PlaylistManager.extra.STATUS";
  
  /**
   * Public so receivers can filter on this prefix; each result action below appends its own suffix
   * to it.
   */
  public  static final String ACTION_BROADCAST                  = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED  = ACTION_BROADCAST + "PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED= ACTION_BROADCAST + "PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_ERROR            = ACTION_BROADCAST + "ERROR";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED   = ACTION_BROADCAST + "PLAYLIST_SAVED";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  // This is a static reference to the currently loaded playlist.
  private static Playlist                currentPlaylist = null;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These fields are volatile because onStartCommand and onDestroy read and change them on the
   * main thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus        status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile          loader = null;
  private volatile Playlist.PlaylistExpander      expander = null;
  private volatile boolean               cancelled;

  // Used for broadcasters
  private LocalBroadcastManager                broadcaster;

  public Audio619696_PlaylistManager() {
    super("Audio619696_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this); 
  }

  @Override
  public void onDestroy() {
    // A loader created for saving is left alone while the status is SAVING; only a load that is
    // pending or running is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // This check runs on the main thread before the intent is queued, so it can stop a load or
      // expansion that is already running on the worker.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued and later reaches the empty cancel branch in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        Playlist playlist;
        String filename;
        long maxAgeMillisecs;
        setStatus(PlaylistStatus.LOADING);
        filename        = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the maximum age is one day.
        // createLoadIntent passes 0, which turns off the age check.
        maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && ! "".equals(filename)) 
          playlist = loadPlaylist(filename, maxAgeMillisecs);
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // The load may have been cancelled while it ran, so the flags are checked again before any
        // result is broadcast.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // The status carried here gives the cause: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }

        if (playlist != null) {
          // Broadcast the fact that we have a new playlist
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is replaced only after a successful load; a failed or stale load
            // keeps the previous one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // The unexpanded playlist is kept because AudioService is told about the source
          // playlist, not the expanded one.
          final Playlist sourcePlaylist = playlist;
          String playlistId;
          playlistId = playlist.id;
          int resourceIdFiles        = 0;
          int resourceIdTitles       = 0;
          int resourceIdDescriptions = 0;
          int resourceIdTrackTypes   = 0;
          String filename = null;
          boolean doSave = false;

          // A missing extra reads as 0, and that value goes straight to getStringArray below.
          resourceIdFiles        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          resourceIdTitles       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          resourceIdTrackTypes   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off here; a null filename still passes, but
          // savePlaylist then rejects it and reports ERROR_SAVING.
          doSave = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Playlist expandedPlaylist = null;
            String[] allFiles        = null;
            String[] allTitles       = null;
            String[] allDescriptions = null;
            String[] allTrackTypes   = null;

            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id,
                  playlist.name);
              if (this.expander != null) {
                allFiles        = resources.getStringArray(resourceIdFiles);
                allTitles       = resources.getStringArray(resourceIdTitles);
                allDescriptions = resources.getStringArray(resourceIdDescriptions);
                allTrackTypes   = resources.getStringArray(resourceIdTrackTypes);

                // The expander takes its id and name from the constructor and its other metadata
                // from the source playlist, so the expanded playlist keeps them.
                this.expander.description = playlist.description; 
                this.expander.author = playlist.author;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.link = playlist.link;

                // The four arrays are passed together, and build turns the expander's result into
                // a new Playlist.
                expandedPlaylist = this.expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
              }
            }
            playlist = expandedPlaylist;
          }

          // Cancellation is checked before success, so an expansion cancelled from onStartCommand
          // is reported as CANCELLED_EXPANDING even if it returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            // Broadcast the fact that we have a new playlist
            setStatus(PlaylistStatus.EXPANDED);
 
            AudioService.onPlaylistExpanded(sourcePlaylist);
            
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the current one before saving, so a later
              // ACTION_SAVE writes the expanded version.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
            
            if (doSave) {
              savePlaylist(playlist, filename);
            }

          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The filename is checked inside savePlaylist; a null current playlist or a missing name
        // ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // The loader is stored in a field so onStartCommand and onDestroy can mark it cancelled while
    // load runs.
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward its age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled or failed load returns null. A cancel leaves the status as LOADING for
        // onHandleIntent to report; a failure is ERROR_LOADING.
        if (! this.loader.isCancelled() && ! this.loader.isFailed()) {
          // The age is measured from the file's last change. With now 10,000 and lastModified
          // 4,000 the age is 6,000, so a limit of 5,000 gives STALE. A limit of 0 or less skips
          // the check, and a negative age, meaning a change time in the future, is also stale.
          long fileAge = now - this.loader.lastModified;
          if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent runs its cancel check and broadcasts the
            // result.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && ((filename != null) && ! "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now holds a save loader, and the SAVING status stops onDestroy from
      // marking it cancelled.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Success returns here; every other path, including a null playlist, an empty or null name
        // or an IOException, falls through to the error broadcast.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
}
  
  /**
   * Each change is written to preferences as well, so readStatus in another component sees it.
   * broadcastError reads this field, so the status must be set before any error broadcast.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void persistStatus(String key, PlaylistStatus value) {
    // The preferences file name is the action prefix without its trailing dot; readStatus must use
    // the same name.
    final SharedPreferences playlistManagerState = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
    if (playlistManagerState != null) {
      final SharedPreferences.Editor   playlistManagerStateEditor = playlistManagerState.edit();

      if (playlistManagerStateEditor != null) {
        playlistManagerStateEditor.putString(key, value.name());
        // commit writes synchronously, so the stored status is current before the worker goes on.
        playlistManagerStateEditor.commit();
      }
    }
  }

  
  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    String key = "STATUS";
    final SharedPreferences playlistManagerState = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
    if ((playlistManagerState != null) && (playlistManagerState.contains(key)))
      playlistStatus = PlaylistStatus.valueOf(playlistManagerState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename) {
    // The intent names this class explicitly, so it can only start this service.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio619696_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME          , filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS , 0L);
    return intent;
  }
  
  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(broadcastIntent);
  }
  
  /**
   * The status extra is whatever status was last set, so receivers learn the cause; a null
   * filename or id is left out of the intent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)   
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcaster.sendBroadcast(broadcastIntent);
  }
}
