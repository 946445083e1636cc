/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping a status both in a volatile field and in private SharedPreferences so other components
 * can poll it through the static helpers. Loading reads a saved file, rejects it as stale when
 * older than the requested age, and publishes it as the shared current playlist. Expanding builds
 * a new playlist from four string-array resources plus the current playlist's metadata, optionally
 * saving it afterwards; saving writes the current playlist. A cancel request is handled on the
 * main thread in onStartCommand, which marks the live loader or expander cancelled so the running
 * job notices after its step returns. Every outcome is reported as a local broadcast carrying a
 * filename, a playlist id or a status name.
 */
package com.mivorio.dev603083.app835516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the outcome through local broadcasts.
 */
public class Podcast39749_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and callers: broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it, and the expand and save requests read it as their
     * input.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the worker thread and read on the main thread in onDestroy and in the broadcast
     * helpers, hence volatile; setStatus also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever file object the worker created last, for loading or for saving, so the main
     * thread can mark it cancelled; the expander field plays the same role for expansion.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and not cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast39749_PlaylistManager() {
        super("Podcast39749_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so they rely on onCreate having run first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write already under way can finish; the
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            // Reads the volatile field once so the null check and the use see the same object.
            final Playlist.PlaylistFile localLoader = loader;
            if (localLoader != null) {
                if (localLoader.isPending() || localLoader.isRunning()) {
                    localLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        final Playlist.PlaylistExpander localExpander = expander;
        if (localExpander != null) {
            if (localExpander.isPending() || localExpander.isRunning()) {
                localExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running instead of waiting its turn; the intent is still passed on and reaches
     * onHandleIntent, where a cancel does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                final Playlist.PlaylistFile localLoader = loader;
                if (localLoader != null) {
                    localLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                final Playlist.PlaylistExpander localExpander = expander;
                if (localExpander != null) {
                    localExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the intent for this request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String localFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sends 0 to accept
                // any age.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING and never creates a
                // loader.
                if (localFilename == null || "".equals(localFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFilename, null);
                } else {
                    Playlist localPlaylist = loadPlaylist(localFilename, maxAgeMs);
                    final Playlist.PlaylistFile localLoader = loader;
                    final Playlist.PlaylistExpander localExpander = expander;
                    // Checked after loadPlaylist returns: any of the three flags turns the request
                    // into CANCELLED_LOADING even when a playlist was read, and the expander
                    // tested may be left from an earlier expand request.
                    if (cancelled ||
                        (localLoader != null && localLoader.isCancelled()) ||
                        (localExpander != null && localExpander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localFilename, null);
                    } else {
                        // A null result leaves the reason in status, for example STALE or
                        // NOT_FOUND, which broadcastPlaylistNotLoaded sends along.
                        if (localPlaylist != null) {
                            broadcastPlaylistLoaded(localPlaylist, localFilename);
                        } else {
                            broadcastPlaylistNotLoaded(localFilename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static playlist so a concurrent replacement cannot
                // change the input part way through.
                final Playlist _currentPlaylist = currentPlaylist;
                if (_currentPlaylist != null) {
                    final String localPlaylistId = _currentPlaylist.id;
                    // Each id defaults to 0, which getStringArray cannot resolve, so the request
                    // must carry all four resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name; a null name passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this job started reports CANCELLED_EXPANDING
                    // and skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylistId);
                        return;
                    } else {
                        if (_currentPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // A fresh expander per request, stored in the field so a
                                // main-thread cancel can reach it; id, name and the four metadata
                                // fields come from the current playlist.
                                expander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.name);
                                final Playlist.PlaylistExpander localExpander = expander;
                                if (localExpander != null) {
                                    final String files[] = resources.getStringArray(filesResId);
                                    final String titles[] = resources.getStringArray(titlesResId);
                                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                                    final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    localExpander.description = _currentPlaylist.description;
                                    localExpander.imageUrl = _currentPlaylist.imageUrl;
                                    localExpander.author = _currentPlaylist.author;
                                    localExpander.link = _currentPlaylist.link;
                                    expandedPlaylist = localExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    final Playlist.PlaylistExpander localExpander = expander;
                    // A cancel during expansion wins over any result produced.
                    if (localExpander != null && localExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the playlist from before expansion, before the
                            // broadcast replaces the shared current playlist with the expanded
                            // one.
                            AudioService.onPlaylistExpanded(_currentPlaylist);
                            
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // Runs after the broadcast, so listeners hear about the expansion
                            // first and status then moves on from EXPANDED to SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, localPlaylistId);
                        }
                    }
                } else {
                    // Nothing to expand, so the error carries neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this job runs; if it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Creates a new loader in the shared field, reads the file, and returns a playlist only when
     * the read was neither cancelled nor failed and passed the age test; otherwise it returns null
     * with status set by the branch taken, or left at LOADING when the loader reports cancellation
     * or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist localPlaylist = null;
        loader = new Playlist.PlaylistFile();
        final Playlist.PlaylistFile localLoader = loader;
        if (localLoader != null) {
            try {
                // With maxAgeMs of one day (86,400,000 ms) and a file modified 25 hours earlier,
                // elapsed is 90,000,000 ms and the result is STALE; a modification time later than
                // now gives a negative elapsed and is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!localLoader.isCancelled() && !localLoader.isFailed()) {
                    long elapsed = now - localLoader.lastModified;
                    // a non-positive max age accepts any saved playlist
                    if (maxAgeMs > 0L && (elapsed < 0L || elapsed > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        localPlaylist = localLoader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    
	                    AudioService.onPlaylistLoaded(localPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    /**
     * Any path that does not return after broadcastSaved ends in ERROR_SAVING: a null playlist, a
     * null or empty filename, or an IOException from the write.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a writer, so a later cancel or onDestroy targets the
            // save rather than an old load.
            loader = new Playlist.PlaylistFile(playlistToSave);

            final Playlist.PlaylistFile localLoader = loader;
            if (localLoader == null) {
                return;
            }
            try {
                localLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field serves this instance; the preference copy lets readStatus answer for other
     * components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the job takes
                // its next step; blocking is acceptable on the worker thread.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * @param context the calling context
     * @return whether the service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the calling context
     * @return whether the service is currently expanding or loading a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status once and compares that single value, so both tests see the same
        // snapshot.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the calling context
     * @return whether the service is currently expanding or saving a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 skips the staleness test in loadPlaylist, so any saved copy is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Shared by the request actions and the broadcast actions; extras use the separate
     * EXTRA_PREFIX string.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
        "com.mivorio.dev603083.app835516.PlaylistManager.extra.";

    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";

    /**
     * Holds the status constant name in not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preference key under which setStatus stores and readStatus reads the status name.
     */
    private static final String KEY_STATUS =
        "STATUS";

    /**
     * Publishing also makes the playlist current, so later expand and save requests use it; a null
     * playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Podcast39749_PlaylistManager.BROADCAST_PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    static final String BROADCAST_PLAYLIST_LOADED_ACTION =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast39749_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is at send time, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Podcast39749_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the current one, so a later save request writes it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast39749_PlaylistManager.BROADCAST_PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Filename and id are added only when non-null, so receivers should test for their presence;
     * the status name tells which failure occurred, for example CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(Podcast39749_PlaylistManager.BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static final String BROADCAST_ERROR_ACTION =
        ACTION_PREFIX + "broadcast.ERROR";
}
