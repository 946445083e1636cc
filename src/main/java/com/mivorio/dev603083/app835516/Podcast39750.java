/*
 * Lists a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: an audio player service and an audio cache service. The playlist is built straight
 * from four parallel resource arrays, or, when it is expandable, comes from a playlist-manager
 * service that loads or expands a saved JSON file and answers with local broadcasts. onStart binds
 * both services and registers four local receivers, and onStop saves state, cancels the cache
 * status task, unbinds and unregisters them. Row context menus lead to download, stream, play,
 * pause, rewind, delete, share and ringtone actions; the ringtone actions go through a two-step
 * permission flow. Track info is fetched by a task that starts when progress dialog 3 is prepared,
 * and the result is shown in dialog 2.
 */
package com.mivorio.dev603083.app835516;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to EpisodeListAdapter as the listener for clicks and row menus, so the overridden
 * openEpisode and populateContextMenu are reached through these listener interfaces, and view
 * clicks arrive in onClick.
 */
public class Podcast39750 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener,
        EpisodeListAdapter.OnPlaylistRowListener, EpisodeListAdapter.OnRowMenuListener {

    /**
     * Static, so every instance of the activity shares it. populateContextMenu reads it to decide
     * whether the Download and Download-and-play entries can be added for a remote track that is
     * not yet downloaded.
     */
    private static boolean downloadActionsEnabled = true;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker shared by all instances and passes the fixed key
        // "material".
        return parentCheckHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so
        // changing the list needs no change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast39750_activity_title); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch was produced, so the previously stored toolbarSwatch is
        // kept instead of being overwritten.
        if (color != -1)
            toolbarSwatch = color;
    }
    @Override
    protected void onUserLeaveHint() { }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Static and created once, so every instance of the activity uses the same checker for
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentCheckHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    /**
     * Last status or error message written into the track_title view. It is saved under
     * "StatusText" and shown again in onCreate, so an error from the audio service survives
     * recreation.
     */
    private String statusText;
    private int toolbarSwatch;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs or when
     * refresh is removed; in that case showRefreshItem only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Deferred request to expand the refresh action view. It is set when showRefreshItem runs
     * before the menu exists, and onCreateOptionsMenu applies it once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by
     * Podcast39750_PlaylistManager rather than built directly. It controls saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioCacheStatusListener cacheStatusListener;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made on the preferences
     * screen is picked up when the user returns.
     */
    private PlayerType downloadMode = PlayerType.STREAM;
    private int statusColor = -536870913;
    private int statusColorDark = -536870913;
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display captured in onCreate. It stays -1 when the window manager
     * reports no display.
     */
    private int displayRotation = -1;
    /**
     * Stays -1 until onCreate asks ActivityHelper for it. The share actions pass it to
     * ActivityHelper.getActivityTitle to build their fallback text.
     */
    int activityIndex = -1;

    /**
     * Builds the list, restores the saved track-info and menu state, and then either asks the
     * playlist manager for a playlist or builds one from resources. Binding the services is left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The local broadcast manager is obtained here, before onStart, because onStart registers
        // all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39750_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is marked fixed-size so that changes to its contents do not re-measure the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Holds the value from ActivityHelper.getActivityIndex, which is also passed to ActivityHelper.getActivityTitle for
        // the share fallback text.
        if (activityIndex == -1)
            activityIndex = ActivityHelper.getActivityIndex(this);

        // Becomes true when the saved state shows that the track-info dialog was open or its
        // metadata fetch was still running. This choice sets the maximum age passed to
        // loadPlaylist below.
        boolean trackInfoPending;
        if (savedState != null) {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedState.getString("LastBad7Html");
            // A restored pendingTrackItem means dialog 3 was fetching metadata. The framework
            // re-prepares that dialog on restore, which starts the fetch again in onPrepareDialog.
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            // A restored message is written straight back into the title view, so the last error
            // stays visible after rotation.
            if (statusText != null)
                showStatusText(statusText);

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. Otherwise refreshAdapter or the service connection
            // plays this index once both the playlist and the audio service exist.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        //do not auto-start playing just by launching the podcast activity
        pendingAutoStart = false;
        // While the manager is already loading or expanding, no new request is started. The
        // running job's broadcast reaches PlaylistManagerReceiver instead.
        if (!Podcast39750_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39750_track_types, R.array.Podcast39750_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is asked for. While the track info dialog is
                // showing or its fetch is pending restore, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // For a non-expandable playlist, tracks come directly from the files, titles,
                // descriptions and types arrays, index by index. The name and detail activity set
                // here must match expandPlaylist so that isSamePlaylist comparisons with the
                // service's playlist line up.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Podcast39750/podcast_playlist_1";
                Playlist.Builder tracks = builder.addTracks(this,
                        R.array.Podcast39750_track_files, R.array.Podcast39750_track_titles,
                        R.array.Podcast39750_track_descriptions, R.array.Podcast39750_track_types);
                tracks.sortMode = Playlist.SortMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev603083.app835516.Podcast39750_Episode";
                playlist = tracks.build();

                refreshAdapter();
            }
        }
        else {
            // With no saved state the expandable flag is worked out from the resources again.
            // After recreation it was already restored from the bundle, together with
            // needRefreshAction.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39750_track_types, R.array.Podcast39750_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress keeps showing refresh progress. If the menu is not built
            // yet, showRefreshItem defers this through startProgressWhenReady.
            if (Podcast39750_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAdForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, so displayRotation keeps -1 in that case.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay;
        defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
    }

    /**
     * Lowercases the fixed type and appends a suffix, so the result is "podcast_event".
     */
    private static String getEventName() {
        final String kType = "Podcast";
        return kType.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // The same pattern is used for both services: a binding flag is set before bindService and
        // cleared in onStop. Because of it, an onStart that arrives while a bind is still pending
        // does not bind a second time.
        super.onStart();
        downloadMode = PodcastPreferences.getDefaultPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.START", null,
                    this, AudioService.class);
            // The player service is bound with BIND_AUTO_CREATE, so it is created if needed.
            // Binding on its own delivers no play command.
            intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises the priority of the binding while it lasts.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            // When the cache service is already connected, the same file order as in the
            // connection callback is repeated: switch to the shared cache file first, then merge
            // this podcast's own cache file into it.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39750_cache.dat");
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field. This keeps registrations and unregistrations paired
        // one to one across repeated start and stop cycles.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Player broadcasts are filtered again inside AudioServiceReceiver, which drops every one
        // of them unless the service is playing this activity's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app835516.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Results of loadPlaylist, expandPlaylist and savePlaylist arrive here and are handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart. The manager's last status decides
        // between a new expansion and a reload of the saved file.
        super.onRestart();
        if (playlistExpandable) {
            // For expandable playlists the interstitial counter in AdHelper is reset on every
            // restart.
            AdHelper.resetInterstitialCount();
            PlaylistStatus status = Podcast39750_PlaylistManager.readStatus(this);
            // EXPANDED means a fresh expansion is requested again. SAVED reloads the file with a
            // one-day limit, the same as in onCreate.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The first fully visible row and the player state are written to preferences on every
        // pause, and restoreListScroll reads them back when the adapter is refreshed.
        super.onPause();

        saveListState();
        // Cleared on each pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity is kept for a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded again into the same contentAdLayout that onCreate used.
        AdHelper.loadBannerAdForPlacement(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is idle, so a save is not sent while a load
        // or expansion is still producing the playlist.
        if (playlistExpandable && !Podcast39750_PlaylistManager.isLoadingOrExpanding(this))
            savePlaylist();

        // The status task works on its own references to both services; it is cancelled before
        // they are released below, so it stops at its next item.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding is done whether the connection is complete or still pending, because
        // bindService has already been called in both cases.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        EpisodeListAdapter adapter;
        // The adapter stops listening to the cache service before that service is released below.
        adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheStatusListener(null);

        // The save request is made before the cache connection is dropped, while audioCacheService
        // still holds the connected instance. The field may already be null if the connection
        // never completed.
        AudioCacheService.startSaveService(this, audioCacheService);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            // The reference is cleared here, so code that runs later, such as menu actions, falls
            // back to sending intents to AudioCacheService.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached view references are dropped, so showStatusText and the progress code look the
        // views up again after the next start.
        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled, and the pending item is cleared, so a callback
        // that arrives late has nothing to restore.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The player reference is kept through onStop and released only here. The service
        // connection sets it again after the next bind.
        audioService = null;

        super.onDestroy();
    }



    //=====================================
    // State saving
    //=====================================

    private boolean retainingInstance;

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saves every key that onCreate reads back. The track-info texts are stored even when the
        // dialog is closed, because dialog 2 is prepared from these fields.
        super.onSaveInstanceState(savedState);

        // A pending item is written only when a fetch is in progress. On restore its presence sets
        // trackInfoPending in onCreate.
        if (pendingTrackItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedState.putString("LastBad7Html", lastBadUrl);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from the live view at save time. onPrepareDialog
        // restores it by posting a scrollTo after layout.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }



    //=====================================
    // Loader
    //=====================================

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Starts an expansion of the playlist in Podcast39750_PlaylistManager and shows refresh
     * progress. The outcome comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver,
     * which takes the result from getCurrentPlaylist.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast39750_PlaylistManager.class);

        Playlist.Builder builder;
        // The template has a name, modes and a detail activity but no tracks. It matches the
        // values used by the non-expandable path in onCreate.
        builder = new Playlist.Builder(this);
        builder.name = "Podcast39750/podcast_playlist_1";
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev603083.app835516.Podcast39750_Episode";
        // The template is published through the static setCurrentPlaylist before startService is
        // called.
        Podcast39750_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids are passed rather than the arrays themselves, and SAVE_AFTER_EXPANDING asks
        // for the result to be written to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39750_track_files);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39750_track_titles);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39750_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39750_track_types);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME",
                "Podcast39750_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * URI of a live stream whose last fetch returned no song title. onPrepareDialog skips fetching
     * it again, and it is saved under "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Text shown in track-info dialog 2. Each field is saved and restored, so the dialog can be
     * prepared again after recreation without fetching.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running metadata fetch. It is cleared when the result arrives or the fetch fails, and
     * cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    MetadataTaskBase trackInfoTask;

    /**
     * Binds the current playlist to the list and then runs any pending auto-play. It is called
     * after the playlist is built in onCreate and after each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once. Later calls swap its playlist instead, which keeps
            // the RecyclerView's view holders.
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast39750));
        }
        else {
            EpisodeListAdapter adapter;
            adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache listener is attached again only when the cache service is connected.
                // If not, the cache connection callback attaches it later.
                if (audioCacheService != null)
                    adapter.setCacheStatusListener(audioCacheService);
            }
        }

        // Scrolls back to the row saved in onPause, or row 0 if nothing has been saved.
        restoreListScroll();

        // Auto-play needs both the playlist and the player. If either is missing, the service
        // connection callback handles the request instead.
        if (playlist == null || audioService == null)
            return;

        // An auto-play request does not interrupt playback of this same playlist. For example, if
        // the service is paused on this playlist, the track is not restarted, but the request is
        // still consumed (set to -1).
        if (autoPlayTrackIndex >= 0) {
            final boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                playTrack(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
        }
        else if (pendingAutoStart) {
            final boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                playTrack(0);
        }
        else
            return;
        // Reached only when one of the two branches ran, so a pending auto-start is consumed at
        // most once.
        pendingAutoStart = false;
    }

    /**
     * Returns false for a missing service or an empty file name without touching the disk.
     * Otherwise it checks for a file at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startCacheStatusTask() {
        // A check still running is cancelled, so onStop can stop every check it started.
        if (cacheStatusTask != null)
            cacheStatusTask.cancel(true);
        // A fresh instance is needed on each call, because an AsyncTask can be executed only once.
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute();
    }

    /**
     * Reconciles cache entries with the files on disk and with the player. It returns true when
     * any entry changed, so the list is redrawn only once, in onPostExecute. doInBackground works
     * on the playlist and services the activity held when the task was made, since onStop nulls
     * and a playlist reload replaces the activity's fields while the worker thread runs.
     */
    final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean> {
        private final Playlist playlist = Podcast39750.this.playlist;
        private final AudioService audioService = Podcast39750.this.audioService;
        private final AudioCacheService audioCacheService = Podcast39750.this.audioCacheService;

        @Override
        protected void onPostExecute(Boolean anyItemAffected) {
            // A task cancelled by onStop or by a newer task leaves the list alone, even if it
            // finished its loop.
            if (!isCancelled() && anyItemAffected && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean anyItemAffected = false;

            if (playlist != null && audioCacheService != null) {
                // Storage and network availability are sampled once per run, and every row is
                // judged against the same values.
                final boolean storageReady = NetworkHelper.isExternalStorageAvailable();
                final boolean connected = NetworkHelper.isAvailable();

                if (audioService != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays some other playlist, an empty item stands in for the
                    // current track, so sameTrack is false for every row and no row is marked as
                    // playing.
                    AudioItem playerItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        boolean sameTrack = item.matches(playerItem);

                        if (audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                            // A row flagged as downloaded whose file is gone, or whose storage is
                            // unavailable, loses the flag.
                            if (cacheItem.downloaded) {
                                if (!(storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setDownloaded(fromUri, false);
                                    anyItemAffected = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (storageReady && cachedFileExists(audioCacheService, cacheItem.fileName)) //still downloaded ok
                                    audioCacheService.setDownloaded(fromUri, true);
                                else
                                    audioCacheService.setState(fromUri, CacheItem.CacheItemState.NONE);
                                anyItemAffected = true;
                            }

                            CacheItem.CacheItemState state = cacheItem.state;
                            // Queued downloads are started only while connected, and only for
                            // remote tracks that are not live streams.
                            if (connected && state == CacheItem.CacheItemState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    audioCacheService.startDownload(item.uri, false);
                            }
                            else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                    && (!samePlaylist || !sameTrack)) {
                                audioCacheService.setState(fromUri, CacheItem.CacheItemState.STOPPED);
                                anyItemAffected = true;
                            }
                        }

                        // The current track's row mirrors the player. It becomes STREAMING or
                        // PLAYING while playing, depending on isStreaming, and PAUSED while
                        // paused; in other states the row is left as it is.
                        if (samePlaylist && sameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setState(fromUri, CacheItem.CacheItemState.STREAMING);
                                else
                                    audioCacheService.setState(fromUri, CacheItem.CacheItemState.PLAYING);
                                anyItemAffected = true;
                            }
                            else
                            if (audioService.isPaused()) {
                                audioCacheService.setState(fromUri, CacheItem.CacheItemState.PAUSED);
                                anyItemAffected = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the downloaded flag is reconciled with the files on
                    // disk. Playback states are not changed.
                    int trackCount = playlist.size();

                    for (int curIndex = 0; curIndex < trackCount && !isCancelled(); curIndex++) {
                        AudioItem item = playlist.getItem(curIndex);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        if (audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.downloaded) {
                                // A file that is still present skips the row and leaves
                                // anyItemAffected unchanged.
                                if (storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))
                                    continue;
                                audioCacheService.setDownloaded(fromUri, false);
                            }
                            else {
                                // Rows that are neither flagged as downloaded nor in state
                                // DOWNLOADED are left untouched.
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                    continue;
                                if (storageReady && cachedFileExists(audioCacheService, cacheItem.fileName)) //still downloaded ok
                                    audioCacheService.setDownloaded(fromUri, true);
                                else
                                    audioCacheService.setState(fromUri, CacheItem.CacheItemState.NONE);
                            }
                            anyItemAffected = true;
                        }
                    }
                }
            }

            return anyItemAffected;
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Looked up lazily by setCurrentTimeText and kept afterwards. The blink timer does nothing
     * until it has been found.
     */
    private TextView currentTimeView;

    /**
     * Connects the player service to the list. It adopts the service's playlist when it is the
     * same one, or gives the service this playlist when the service holds none, and then runs the
     * cache check and any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds only a weak reference, so get() may return null. The checks on
            // audioService below cover that case.
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            audioServiceBound = true;
            showsPlayerControls();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different non-empty playlist is left alone, so opening this
                // list does not replace what is playing elsewhere.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's own instance is adopted, so its current index and state
                        // show up in the list.
                        playlist = servicePlaylist;

                        //do not reset position back to 0
                        audioService.playerType = 2;
                        // showsCacheStatus returns true, so cache updates are enabled in the
                        // service.
                        audioService.setUpdatesEnabled(showsCacheStatus());
                        showsCacheStatus();

                        EpisodeListAdapter adapter;
                        adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // An empty or missing service playlist is replaced with this one. Nothing
                    // starts playing unless an auto-play request follows.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(showsCacheStatus());
                }
                showsCacheStatus();

                startCacheStatusTask();

                // The intent's auto-play index takes priority over pendingAutoStart. Both are
                // cleared once a track has been asked to play.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoStart = false;
                }
                else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }

            // Rebuilds the options menu, so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy or
            // the next connection.
            audioServiceBound = false;
        }
    };

    /**
     * Connects the cache service: loads the cache files, enables player updates for this playlist,
     * attaches the adapter and starts the status check.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            audioCacheBound = true;

            // Switches to the shared cache file and then merges this podcast's file into it, the
            // same order onStart uses for an existing connection. The LOADED broadcasts for either
            // file start a new status check.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39750_cache.dat");
            showsCacheStatus();

            // Player updates are enabled only when the player is already on this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setUpdatesEnabled(true);

            EpisodeListAdapter adapter;
            adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusListener(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and detaches the adapter. The audioCacheService reference
            // stays set until onStop.
            audioCacheBound = false;
            cacheStatusListener = null;
            showsCacheStatus();

            EpisodeListAdapter adapter;
            adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusListener(null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. It does nothing while the view
     * has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });



    //=====================================
    // View actions
    //=====================================

    @Override
    public final void openEpisode(final int episodeIndex) {
        // Negative indices are ignored. The detail activity is opened with CLEAR_TOP and the row
        // index, after the current playlist has been published through setCurrentPlaylist, and the
        // start is passed through AdHelper.runAfterInterstitial.
        if (episodeIndex < 0)
            return;

        final Intent intent = new Intent(Podcast39750.this, Podcast39750_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //clear above detail activities on back
        intent.putExtra("TRACK_INDEX", episodeIndex);
        Podcast39750_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.runAfterInterstitial(this, new ActivityStarter(Podcast39750.this, intent));
    }

    /**
     * Created with the main thread's looper when the activity is constructed, so runnables posted
     * from metadata callbacks on worker threads run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Updates the seek bar and time text, and posts itself again every 1000 ms for as long as the
     * player reports playing. A missing progressBar ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (progressBar == null) {
                showsPlayerControls();
                return;
            }

            int pos = audioService.getCurrentPosition();
            // A position of -1 is passed to the bar unchanged, and the text is reset to "0:00"
            // rather than formatted.
            if (pos != -1) {
                progressBar.setProgress(pos);
                setCurrentTimeText(formatTime(pos));
            }
            else {
                //audio service is dead
                progressBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                progressBar.postDelayed(progressRunnable, 1000L);
        }
    };

    private static String formatTime(int position) {
        return FormatUtils.formatDurationSeconds(position);
    }

    /**
     * The view is found once and cached. Setting text before the layout holds time_current does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist's current index even when no service is bound. It starts playback only
     * when the adapter has an item at that index and the player exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        EpisodeListAdapter adapter;
        AudioItem item;
        adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        else
            item = null;

        if (item == null || audioService == null)
            return;

        // The service gets this playlist before the play intent is sent, so TRACK_INDEX refers to
        // rows of this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUpdatesEnabled(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);

        // Playback resumes from the cache service's saved progress. For example, a value of 0 is
        // sent as SEEK_TO 0, while a negative value sends no seek, so the service's own default
        // applies.
        if (audioCacheService != null) {
            int seekPos;
            seekPos = audioCacheService.getProgress(item.uri);
            if (seekPos >= 0)
                intent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", seekPos);
        }

        startService(intent);

        titleView = null; //force reload

        // When not yet bound, the same play intent is used to bind, and the connection callback
        // then finishes the setup.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * One Toast instance is reused, so quick repeated changes replace the visible text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Applies a repeat mode to the player and the playlist and stores its enum name under
     * REPEAT_MODE, using commit so it is written synchronously. A null or empty toastString shows
     * nothing, which is how the menu entries call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastString) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs;
        prefs = getSharedPreferences("com.mivorio.dev603083.app835516.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor;
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            if (toastString != null && toastString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reads the row index saved by saveListState. It defaults to 0 when none has been saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex;
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int listIndex;
            // NO_POSITION, for example for an empty list or when no row is fully visible, is saved
            // as 0 so restoreListScroll always gets a valid index.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor;
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    // The playlist's state name and current index are stored next to the scroll
                    // position, under "playerState" and "currentTrack".
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }



    //=====================================
    // Button actions
    //=====================================

    private boolean pendingAutoStart;
    /**
     * Track index requested by the launching intent. It is reset to -1 once it has been used,
     * either in refreshAdapter or in the player connection.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is forced into the toolbar with its icon. The refresh entry is kept only
        // for expandable playlists, and any progress requested before the menu existed is shown
        // now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem share;
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant that also takes the inflater and a flag is called to finish the
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only when the player holds this playlist and the playlist
        // has a current index, -1 meaning none.
        MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
        if (goToCurrent != null) {
            boolean isVisibleCurrentTrack = false;
            if (playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex;
                currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1)
                    isVisibleCurrentTrack = true;
            }
            goToCurrent.setVisible(isVisibleCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean menuPerformed = false;
        int itemId;
        itemId = menuItem.getItemId();

        Intent intent;
        switch (itemId) {
            case R.id.goto_current_track:
                // Opens the detail activity on the playing row. Without a shared playlist or
                // current index, a toast explains that there is no current track.
                if (playlist != null && audioService != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex;
                    currentIndex = playlist.getCurrentIndex();
                    if (!samePlaylist || currentIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent detailIntent = new Intent(this, Podcast39750_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39750_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(detailIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                menuPerformed = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                menuPerformed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter scrolls back to
                // the same row when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                menuPerformed = true;
                break;

            case R.id.share:
                String listeningToText;
                listeningToText = "";

                // Share text is built from the player's now-playing text, unless it is empty or
                // the no_track string, followed by the current item's URI. For example,
                // now-playing text "X" and URI u give listening_to("X") followed by " u". Without
                // a current track in the player, the playlist's current item is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText;
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item;
                    item = audioService.getCurrentItem();
                    if (item != null) {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += item.uri;
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        listeningToText = buildListeningToText(playlist.getCurrentItem());

                // The last fallback names the activity by its title, using activityIndex.
                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);

                menuPerformed = true;

                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop:
                // Stop is sent as an intent with the service's own stop action, so it reaches the
                // service through startService.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                menuPerformed = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes are applied only when a playlist exists, and without a toast. When
                // there is no playlist, the item falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuPerformed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuPerformed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuPerformed = true;
                }
                break;

            default:
                break;
        }

        if (menuPerformed)
            return true;
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the player exists and holds a playlist that isSamePlaylist considers the same
     * as this one. Because of that, callers that get true can use audioService without a null
     * check.
     */
    private boolean isPlaybackActive() {
        boolean isActive = false;

        if (audioService != null && playlist != null) {
            isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isActive;
    }

    /**
     * Context menu group ids. Each entry's group id names the action, and its item id carries the
     * row position; onContextItemSelected splits them in that way.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Ringtone, notification and alarm actions run in onContextItemSelected only when their flag
     * is set. Share is enabled, and shareOptionVisible keeps the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Adds entries in a fixed order for the row at this position. An invalid position leaves the
     * menu empty, and without a connected cache service only Share is added.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item;
        item = playlist.getItem(position);

        if (item != null)
            contextMenu.setHeaderTitle(item.title);
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) { //menu items in correct order
            boolean isCurrentTrack = true;
            // This branch covers remote tracks that are neither local files nor downloaded.
            // Entries here depend on the cache state of the track's URI.
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.isDownloaded(item.uri)) {
                if (downloadActionsEnabled) {
                    CacheItem.CacheItemState cacheState = audioCacheService.getState(item.uri);
                    // Downloading is offered unless the track is already queued, downloading,
                    // downloaded or playing. While it streams, only plain Download is offered,
                    // because Download-and-play is left out.
                    boolean downloadAllowed = cacheState != CacheItem.CacheItemState.QUEUED
                            && cacheState != CacheItem.CacheItemState.DOWNLOADING
                            && cacheState != CacheItem.CacheItemState.DOWNLOADED
                            && cacheState != CacheItem.CacheItemState.PLAYING;

                    if (downloadAllowed) {
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheItemState.STREAMING)
                            contextMenu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        contextMenu.add(CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService.getState(item.uri) == CacheItem.CacheItemState.DOWNLOADING)
                    contextMenu.add(CONTEXT_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);

                // Stream is offered unless the track is already streaming, downloading, downloaded
                // or playing.
                CacheItem.CacheItemState streamState = audioCacheService.getState(item.uri);
                boolean streamAllowed = streamState != CacheItem.CacheItemState.STREAMING
                        && streamState != CacheItem.CacheItemState.DOWNLOADING
                        && streamState != CacheItem.CacheItemState.DOWNLOADED
                        && streamState != CacheItem.CacheItemState.PLAYING;
                if (streamAllowed)
                    contextMenu.add(CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);

                // isCurrentTrack stays true only when the player holds this playlist and this row
                // is its current index, so audioService is non-null wherever isCurrentTrack is
                // used.
                if (!isPlaybackActive() || !playlist.isCurrentIndex(position))
                    isCurrentTrack = false;

                if (isCurrentTrack && audioService.isPlaying())
                    contextMenu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);

                // Stop and Rewind need the player to be playing or paused on this row. For other
                // rows, Rewind appears only when the cache service holds progress greater than 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        contextMenu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                    contextMenu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
            else {
                if (!isPlaybackActive() || !playlist.isCurrentIndex(position))
                    isCurrentTrack = false;

                // For local or downloaded tracks the playlist's recorded state is used instead of
                // asking the player. Play is offered except for the current row while it is
                // Playing.
                AudioService.State playerState = playlist.state;
                if (!isCurrentTrack || playerState != AudioService.State.Playing)
                    contextMenu.add(CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);

                if (isCurrentTrack) {
                    if (playerState == AudioService.State.Playing
                            || playerState == AudioService.State.Preparing)
                        contextMenu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    if (playerState != AudioService.State.Stopped)
                        contextMenu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        contextMenu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                    contextMenu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);

                // Delete is offered only for tracks whose file the cache service reports as
                // downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri))
                    contextMenu.add(CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareMenuEnabled)
            contextMenu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Decodes the row position from the item id and the action from the group id. Items with id
     * -1, and unknown groups, are passed to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        int contextItemID = menuItem.getGroupId();

        // Only records the item and shows progress dialog 3. The metadata fetch itself starts when
        // that dialog is prepared.
        if (contextItemID == CONTEXT_INFO) {
            if (playlist != null) {
                AudioItem item;
                item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
        }
        else if (contextItemID == CONTEXT_RINGTONE)
        {
            // Ringtone flow: first the WRITE_SETTINGS permission through the system screen (result
            // code 50), then the storage permission, then setAsRingtone for the row's position.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings())
                    requestStoragePermission(CONTEXT_RINGTONE, position);
                else
                    requestWriteSettingsPermission(CONTEXT_RINGTONE, position);
            }
        }
        else if (contextItemID == CONTEXT_NOTIFICATION)
        {
            if (notificationMenuEnabled) {
                if (canWriteSettings())
                    requestStoragePermission(CONTEXT_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(CONTEXT_NOTIFICATION, position);
            }
        }
        else if (contextItemID == CONTEXT_ALARM)
        {
            if (alarmMenuEnabled) {
                if (canWriteSettings())
                    requestStoragePermission(CONTEXT_ALARM, position);
                else
                    requestWriteSettingsPermission(CONTEXT_ALARM, position);
            }
        }
        else if (contextItemID == CONTEXT_SHARE)
        {
            // The share text of a row is built from its title, details and URI, with the activity
            // title as the fallback.
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningToText = buildListeningToText(audioItem);
                        if (listeningToText.length() == 0)
                            listeningToText = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
        }
        else if (contextItemID == CONTEXT_DOWNLOAD_AND_PLAY)
        {
            if (playlist != null) {
                AudioItem audioItem;
                audioItem = playlist.getItem(position);
                // Only remote tracks that are not live streams can be downloaded. A fresh request
                // code from IdGenerator gives each play PendingIntent its own identity, so one
                // download's autoplay intent does not replace another's.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    final PendingIntent playIntent;
                    int requestCode = IdGenerator.nextId();
                    playIntent = buildPlayPendingIntent(this, playlist, position,
                            audioItem.title, requestCode);

                    if (playIntent != null) {
                        // A connected cache service is called directly. Otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent carrying the URI and
                        // autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, playIntent);
                        }
                        else {
                            Intent intent;
                            intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (contextItemID == CONTEXT_DOWNLOAD)
        {
            if (playlist != null) {
                AudioItem audioItem;
                audioItem = playlist.getItem(position);
                // Same checks as Download-and-play, but without autoplay: AUTOPLAY is false and no
                // play intent is attached.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false);
                    }
                    else {
                        Intent intent;
                        intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        }
        else if (contextItemID == CONTEXT_CANCEL)
        {
            // Cancelling needs the connected cache service. There is no intent fallback for it.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem;
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        else if (contextItemID == CONTEXT_STREAM) {
            // Stream and Play both go through playTrack. The service decides from the item how it
            // is played.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (contextItemID == CONTEXT_PLAY) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (contextItemID == CONTEXT_PAUSE) {
            // Pause is sent only if the row is the current track of this playlist in the player,
            // so a stale menu cannot pause some other playback.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 2;
                audioService.setUpdatesEnabled(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (contextItemID == CONTEXT_STOP) {
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 2;
                audioService.setUpdatesEnabled(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (contextItemID == CONTEXT_REWIND) {
            // For the playing row the player seeks to 0 and the saved progress is reset. For any
            // other row only the saved progress is reset. In both cases the list is redrawn so the
            // row's progress changes.
            if (audioService != null && playlist != null) {
                boolean refreshList = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    refreshList = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    refreshList = true;
                }
                if (refreshList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        else if (contextItemID == CONTEXT_DELETE) {
            // Deletion uses the connected cache service when there is one, and a DELETE intent to
            // AudioCacheService otherwise.
            if (playlist != null) {
                AudioItem audioItem;
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    } else {
                        Intent intent;
                        intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. Callers supply distinct
     * request codes so that separate downloads keep separate intents.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int trackIndex,
                                                String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id,
     * the manager's action prefix and an optional title. It also nests a PendingIntent for a
     * manager LOAD of the JSON file, so the service can get the playlist loaded without this
     * activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String trackTitle) {
        final Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY",
                null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39750_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra("com.mivorio.dev603083.app835516.extra.TITLE", trackTitle);

        //use a pending intent to get the playlist loaded by the service
        Intent playlistIntent = Podcast39750_PlaylistManager.createLoadIntent(context, "Podcast39750_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), playlistIntent, 0));

        return intent;
    }



    //=====================================
    //other actions
    //=====================================

    private void requestStoragePermission(int requestCode, int position) {
        // The action and row are kept in fields because the permission result arrives later, in
        // onRequestPermissionsResult, which reads pendingPosition.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user accepts the dialog.
            // Declining or cancelling clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast39750.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // When the permission is already held, the action runs at once and the pending fields
            // are cleared. The request code is the context menu constant, which selects the
            // ringtone type.
            switch (requestCode) {
                case CONTEXT_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share okResult, which tells them apart by whichButton. The cancel listener
     * covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okResult,
                                      DialogInterface.OnCancelListener cancelResult) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okResult)
            .setNegativeButton(android.R.string.cancel, okResult)
            .setOnCancelListener(cancelResult)
            .create()
            .show();
    }

    /**
     * Hold the context action and row between a permission request and its result. Both are reset
     * to -1 on every completion, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The request code is the context constant passed to requestPermissions. For example,
     * CONTEXT_ALARM (3) granted in the first result calls setAsRingtone(pendingPosition,
     * TYPE_ALARM). The pending fields are cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Explains the need and then opens the system's write-settings screen for this package with
     * request code 50. onActivityResult continues with the storage permission once the right is
     * granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent;
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev603083.app835516"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Before Android M the write-settings right came with installation, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * For request 50 the outcome is read from canWriteSettings rather than from resultCode. The
     * storage step continues only if a pending action and row are still recorded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingPosition);
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE blocks
     * setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone for the ringtone type. The first failing check shows its toast and stops;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(position))
            item = playlist.getItem(position);
        else
            item = null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. For example, TYPE_NOTIFICATION gives
     * notification_sound, while an unknown value such as 99 throws
     * IllegalArgumentException("Invalid type: 99").
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Only MEDIA_MOUNTED passes. A read-only mount reports a different state string and is treated
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, date) uri" using only the parts that are present. For example,
     * title "Ep 1", artist "A" and a date give "Ep 1 (A, <abbreviated date>) uri". Without a title
     * only the URI is used, and a null item yields empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasDate)
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasDate)
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play uses the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // When the player holds this playlist, the previous action goes to the service.
            // Otherwise only the local current index moves, and the list is redrawn.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step. Without a playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }



    //=====================================
    // Track info
    //=====================================

    AudioItem pendingTrackItem;

    /**
     * Clears the task and the pending item right away, because this may run on the fetch's worker
     * thread. All dialog and field updates for the result are posted to the main thread.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem,
                                   final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // For a stream result the title gets the song title after a blank line. The
                    // status block lists online or offline status, chosen by a non-zero status,
                    // followed by listener counts and bitrate. An empty result shows the item's
                    // title alone.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        final String newLine;
                        newLine = System.getProperty("line.separator");
                        final int formatResID;

                        String title;
                        if (downloadResult.getSongTitle().length() > 0)
                            title = audioItem.title + newLine + newLine + downloadResult.getSongTitle();
                        else
                            title = audioItem.title;
                        trackInfoTitle = title;

                        if (downloadResult.status != 0)
                            formatResID = R.string.metadata_status_online;
                        else
                            formatResID = R.string.metadata_status_offline;
                        String status = getString(formatResID);
                        status += newLine + getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners, downloadResult.uniqueListeners);
                        status += newLine + getString(R.string.metadata_peak_listeners,
                                downloadResult.peakListeners);
                        status += newLine + getString(R.string.metadata_max_listeners,
                                downloadResult.maxListeners);
                        status += newLine + getString(R.string.metadata_bitrate,
                                downloadResult.bitrate);

                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so stale values from an earlier track
                    // are not shown for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadUrl. That field is volatile because it may
     * be written off the main thread.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both closing paths clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else
        if (id == 3) {
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and clears the pending item, so a
            // later restore does not restart it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        else
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the saved fields, and dialog 3 starts a fetch. Preparation runs
        // on every show, so dialog 3 starts a new fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing, or when its view has
            // not been inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText;
            titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View heading;
            heading = trackInfoView.findViewById(R.id.artist_heading);
            View line;
            line = trackInfoView.findViewById(R.id.artist_line);
            TextView text;
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, status, description) shows its heading, divider
            // and text only when its value is non-empty, and is removed from the layout with GONE
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    //set scroll after layout is done
                    final ScrollView scrollView;
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
        }

        else if (id == 3) {
            // Dialog 3 starts the metadata fetch when it is prepared. Because of this, a recreated
            // activity restarts the fetch from the saved pendingTrackItem. Live streams use
            // Downloader, assets use AssetMetadataTask, and anything else uses MetadataTask.
            final AudioItem audioItem = pendingTrackItem;
            // The item is copied into a final local first, because the callbacks below run later
            // and capture it.
            if (audioItem != null) {
                // A live stream whose URI equals lastBadUrl is not fetched again; the dialog
                // shows the title and description only.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        MetadataCallback listener;
                        listener = new MetadataCallback() {
                            @Override
                            public final void metadataAvailable(DownloadResult downloadResult) {
                                // A stream that gave no status is remembered, so it is not fetched again.
                                if (downloadResult.getSongTitle().length() == 0)
                                    lastBadUrl = audioItem.uri;
                                onTrackInfoLoaded(audioItem, downloadResult);
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] { audioItem.uri });
                        return;
                    }
                    onTrackInfoLoaded(audioItem, DownloadResult.empty());
                    return;
                }

                // Non-live items start their fetch here. pendingTrackItem stays set until the
                // result arrives, so a recreation before then restarts the fetch.
                pendingTrackItem = audioItem;
                MetadataCallback listener;
                listener = new MetadataCallback() {
                    @Override
                    public final void metadataAvailable(final DownloadResult metadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    if (metadata != null) {
                                        String title;
                                        title = metadata.title;
                                        // A missing or empty metadata title falls back to the
                                        // playlist title. The other metadata fields are taken as
                                        // the fetch returned them.
                                        if (title == null || title.isEmpty())
                                            title = audioItem.title;
                                        trackInfoTitle = title;

                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                    }
                                    else {
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened by path. With folder "audio" and URI "ep1.mp3" the path is
                // "audio/ep1.mp3", and an empty or null folder uses the URI alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName;
                        fileName = audioItem.uri;

                        String folder;
                        folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException e) {
                        // A missing asset ends the fetch with an empty result, so the dialog still
                        // opens and shows the title and description.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    onTrackInfoLoaded(audioItem, DownloadResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                MetadataTask remoteTask = new MetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { audioItem.uri });
                return;
            }

            // Without a pending item (for example after the fetch was cancelled before
            // recreation), the progress dialog is dismissed with a toast.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast39750.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }



    //=====================================
    //AudioService binders
    //=====================================

    private AudioService audioService;
    /**
     * Set by the cache connection callback and cleared in onStop. While it is null, menu actions
     * send intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Bound is set by the connection callbacks. Binding is set just before bindService. onStop
     * clears both, so onStart binds again on the next start.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping its current
     * track. If the service holds an equivalent playlist (isSamePlaylist) but a different instance
     * (equalsPlaylist), the current index is carried over. If the service plays something unrelated, it is
     * left untouched. A null service playlist is simply replaced.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a player or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.clearCache();
            if (!audioServicePlaylist.equalsPlaylist(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                int newPosition;
                newPosition = audioServicePlaylist.getCurrentIndex();
                // If the service's saved index is -1, or no longer matches the item it is playing,
                // the position is looked up in the new playlist, first by item and then by URI. It
                // ends as -1 if neither is found.
                if (newPosition == -1 || !AudioItem.matches(
                        audioServicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newPosition = newPlaylist.indexOf(currentItem);
                        if (newPosition == -1)
                            newPosition = newPlaylist.indexOf(currentItem.uri);
                    }
                    else
                        newPosition = -1;
                }
                if (newPlaylist.isValidIndex(newPosition))
                    newPlaylist.setCurrentIndex(newPosition);
            }
            // The new playlist takes over the player's state whenever the service already had a
            // playlist, so the list shows the right playing or paused state.
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    private static boolean showsPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Fixed at true. The player connection passes its value to setUpdatesEnabled, so cache updates
     * are turned on there.
     */
    private static boolean showsCacheStatus() {
        return true;
    }

    private static boolean autoStartsPlayback() {
        return false;
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService, RINGTONE_SET or ERROR, matched
     * against the actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
            if ("com.mivorio.dev603083.app835516.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Applies playlists produced by Podcast39750_PlaylistManager. Loaded and expanded playlists
     * replace the current one and are synced to the player, a failed load falls back to expansion,
     * and expansion errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, by comparing against the old one. For
                // example, when the service has no playlist the test is false and updateService
                // stays true; when it holds another playlist, updateService is false.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();

                // The result is read from the manager's static current playlist. If it is null the
                // broadcast changes nothing.
                Playlist newPlaylist = Podcast39750_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded playlist is saved again at once, after the repeat and
                    // shuffle modes have been applied.
                    savePlaylist();

                    if (updateService) {
                        //do not reset position back to 0
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    autoStartsPlayback();
                    showsPlayerControls();
                    showsCacheStatus();
                    supportInvalidateOptionsMenu();
                }
            }
            else
            if ("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();

                // Same handling as a loaded playlist, except that it is not saved here, since the
                // expansion request asked the manager to save after expanding, and the refresh
                // progress ends.
                Playlist newPlaylist = Podcast39750_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updateService) {
                        //do not reset position back to 0
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    showsCacheStatus();
                    supportInvalidateOptionsMenu();
                }

                hideRefreshItem();
            }
            else
            if ("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                statusString = intent.getStringExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    // The status extra holds an enum name. Only the two expansion failures change
                    // the screen, by ending refresh progress.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it leaves a request
     * that onCreateOptionsMenu applies.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view when there is one, and always drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum age in milliseconds as given.
     * The caller picks the value: one day from onCreate and onRestart, or 0 in onCreate while
     * track info is showing or pending. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.action.LOAD", null,
                this, Podcast39750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME",
                "Podcast39750_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the playlist through the static setCurrentPlaylist before sending SAVE for the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev603083.app835516.Podcast39750.PlaylistManager.action.SAVE", null,
                this, Podcast39750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME",
                "Podcast39750_playlist.json");
        Podcast39750_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to player broadcasts, but drops every one of them unless the player holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;

            if ("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev603083.app835516.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text take the reported position directly when the bar
                // exists.
                if (progressBar != null) {
                    int trackPosition;
                    trackPosition = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(trackPosition);
                    setCurrentTimeText(formatTime(trackPosition));
                    return;
                }
                showsPlayerControls();
            }
            else
            if ("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            }
            else
            if ("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.mivorio.dev603083.app835516.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
                // Player errors go through showStatusText, so they are also stored in statusText
                // and survive recreation.
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Found lazily by showStatusText. onStop and playTrack reset it to null, so the next status
     * text looks the view up again.
     */
    private TextView titleView;

    /**
     * Records the text before touching the view, so it is saved even when the layout has no
     * track_title view.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw the rows, deletions in
     * this playlist show a toast, a reload of either cache file restarts the status check, and
     * errors with text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showsCacheStatus();
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            }
            else
            if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if (playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast39750.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                // Only reloads of the two cache files this activity uses, the shared
                // audio_cache.dat and Podcast39750_cache.dat, trigger a new status check and a
                // redraw.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39750_cache.dat")))
                {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else
            if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast39750.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * At most one status task is kept. startCacheStatusTask cancels the previous task before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheStatusTask cacheStatusTask;
}
