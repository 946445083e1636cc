/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. onStart binds to AudioService and to AudioCacheService and
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. The shared state is the playlist, trackIndex (the episode on screen)
 * and the two service references, which stay null until their connection callbacks run. Before
 * showing live playback, most updates check that the audio service holds the same playlist and
 * that its currentTrackIndex equals trackIndex. Positions otherwise come from the cache service's
 * stored progress, and a one-second repeating poll keeps the seek bar current while this track
 * plays.
 */
package com.mivorio.dev603083.app835516;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The activity is a detail screen inside MivorioActivity's framework. The overrides in this first
 * group only supply fixed answers (title, analytics type, toolbar flags) that the base class asks
 * for.
 */
public class Podcast39750_Episode extends MivorioActivity
{
    // region State
    int sourceId = -1;

    /**
     * Position in playlist of the episode on screen, or -1 before any track is shown. Only
     * showTrack assigns it, and only when the playlist has an item at that index. It is saved
     * under "Track" and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible action with its own
     * icon. When false, the share item is removed from the menu.
     */
    private boolean showShareItem = true;

    // endregion

    // region Parent activity checker instance
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether a parent screen can be reached, passing the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activities are read from the activity_000_classes string array
        // resource, not hard-coded here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39750_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label reported as this screen's type to the analytics layer.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // region Audio playback
    private PlayerType playMode = PlayerType.STREAM; // Play mode from the podcast preferences
    /**
     * The playlist this screen shows and hands to the audio service. audioConnection replaces it
     * with the service's own instance when isSamePlaylist says both are the same, so the two sides
     * then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the buttons row between them
     * without allocating.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();

	// Backs operations on our background service
	private AudioService audioService;
    /**
     * Set only once audioConnection has received a live service.
     */
    private boolean audioBound;
    /**
     * Set before bindService returns, so a second onStart or startAndBind does not issue a
     * duplicate bind while the connection is pending. onStop unbinds if either flag is set and
     * clears both.
     */
    private boolean audioBindRequested;

    // endregion

    // region Audio cache
    private boolean cacheBound;
    /**
     * Plays the same role for the cache connection as audioBindRequested does for the audio
     * connection.
     */
    private boolean cacheBindRequested;

    // endregion

    // region Broadcast notifications
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls it again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcasts stay inside this process. They carry the audio, downloader and cache
     * events.
     */
    private LocalBroadcastManager broadcastManager;

    // endregion

    // region UI Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;

    // endregion

    // region Views, menu items, pointers, caches
    private MenuItem downloadItem;
    /**
     * Menu items cached from onCreateOptionsMenu, so updateDownloadMenu and updateGoToCurrentItem
     * can toggle visibility later without rebuilding the menu. They stay null until the options
     * menu has been created.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Shown only when the service plays another track of this playlist, letting the user jump to
     * it.
     */
    private MenuItem goToCurrentItem;

    /**
     * These view fields are found lazily by findViewById on first use. onStop nulls statusText and
     * seekBar so that they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    // Blinking of the current time while paused
    private boolean blinkOn;
    private BlinkTimer blinkTimer;

    /**
     * Bound cache service, or null before cacheConnection delivers it and after onStop. Every use
     * is guarded by a null check, and most actions fall back to an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Static gate for the download, cancel and delete menu entries and for the download context
     * entries. When false, those entries stay hidden.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Created on the UI thread, so delayed runnables posted here update views safely. It is used
     * to restore the status line a few seconds after a delete.
     */
    private final Handler handler = new Handler();

    private int swatchColor; // Background color for the controls and episode header
    /**
     * Replaced by applyTint with the toolbar theme's text colour or with the tint reported by
     * onToolbarSwatchReady.
     */
    private int toolbarTint = 0xDFFFFFFF; // Tint for the play + pause buttons and labels

    // endregion

    @Override
    protected void setContentView() {
        // Called by the base class to install this layout before the views below are looked up.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39750_activity_title);

        // Playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the episode_controls layout on the first inflate, so later
        // findViewById calls for R.id.music_controls get the inflated view. If inflation yields
        // nothing, the stub is hidden.
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The fields are normally null on a fresh instance, so the buttons are looked up here.
        // Registering them for a context menu makes a long press open the menu that
        // onCreateContextMenu builds.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if(buttonsLayout != null)
            registerForContextMenu(buttonsLayout);

        // The timer drives blinkRunnable. It is started while playback is paused and stopped on
        // play, stop or prepare.
        blinkTimer = new BlinkTimer(blinkRunnable);

        if(sourceId == -1)
            sourceId = ActivityHelper.getActivityIndexByName(this, "com.mivorio.dev603083.app835516.Podcast39750");

        // Restores trackIndex from saved state. The track is shown here only if a playlist is
        // already set; otherwise onStart loads the playlist and shows the restored trackIndex.
        if(savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Falls back to the TRACK_INDEX extra of the launching intent when no track was restored.
        // showTrack ignores an index with no item, including the default -1.
        if(playlist != null && trackIndex == -1)
        {
            Intent startIntent = getIntent();
            if(startIntent != null)
            {
                int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39750_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Loads a banner into contentAdLayout. onDelayedAdLoad repeats this call.
        AdHelper.loadBannerAdForPlacement(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Ensure media volume is controlled during playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTint derive the tint from the theme, because no swatch is known yet.
        applyTint(-1);
    }

    /**
     * A tint of -1 is a sentinel: the colour is taken from the text colour of the theme named by
     * the toolbar_theme attribute, and if that attribute resolves to 0 the previous toolbarTint is
     * kept. An opaque white tint has the int value -1, so it is treated as this sentinel too. Any
     * other value is stored as the tint. The result is then applied to the play and pause icons
     * and to five labels.
     */
    private void applyTint(int tint) {
        if(tint == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarTint = tint;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's alpha shape and replaces its colour with the tint.
        if(playIcon != null)
            playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if(pauseIcon != null)
            pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView currLbl = (TextView) findViewById(R.id.time_current);
        // Each label may be absent from the layout, so each one is null-checked on its own.
        if(currLbl != null)
            currLbl.setTextColor(toolbarTint);

        TextView statusLbl = (TextView) findViewById(R.id.status_text);
        if(statusLbl != null)
            statusLbl.setTextColor(toolbarTint);

        TextView totalLbl = (TextView) findViewById(R.id.time_total);
        if(totalLbl != null)
            totalLbl.setTextColor(toolbarTint);

        TextView trackLbl = (TextView) findViewById(R.id.track_text);
        if(trackLbl != null)
            trackLbl.setTextColor(toolbarTint);

        TextView dateLbl = (TextView) findViewById(R.id.date_text);
        if(dateLbl != null)
            dateLbl.setTextColor(toolbarTint);
    }

    /**
     * Called by the base class once a toolbar colour swatch is known.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 leaves the control and header backgrounds unchanged. The tint is applied
        // in every case, and a -1 tint goes through the theme lookup in applyTint.
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;

            // The cast relies on the inflated controls root being a LinearLayout that keeps the
            // music_controls id.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(this.swatchColor);

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if(header != null)
                header.setBackgroundColor(this.swatchColor);
        }

        applyTint(tintColor);
    }

    /**
     * The order here is: load the playlist and show the track, read the play mode, request the
     * service binds, then register the receivers. The connection callbacks arrive later, so the
     * views show cached state first and live service state once bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Only loaded when missing, so a playlist adopted from the audio service or from
        // onNewIntent survives a stop and start.
        if (playlist == null)
            playlist = Podcast39750_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // A trackIndex already chosen, from saved state or an earlier showTrack, takes
            // priority over the intent's TRACK_INDEX extra.
            if(trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Refreshed on every start, so a preference changed elsewhere applies on return.
        playMode = PodcastPreferences.getDefaultPlayerType(this);

        // Binds only when neither bound nor pending. The START action and player type 2 (the code
        // labels 2 as the playlist type) travel in the bind intent. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if(audioBound == false && audioBindRequested == false) {
            audioBindRequested = true;
            Intent i = new Intent("com.mivorio.dev603083.app835516.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is also started, not just bound, so it keeps running after the unbind
        // in onStop. BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's visibility.
        if(cacheBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent i = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else {
            // Already bound: reselect and merge the cache files directly, with the same two calls,
            // in the same order, as cacheConnection makes on connect.
            if(cacheBound == true && cacheService != null) {
                cacheService.switchToFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39750_cache.dat");
            }
        }

        // Listens for the audio service's state, now-playing text, position, track-change and
        // error broadcasts. Every action has to be added here, or AudioServiceReceiver never sees
        // it.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Download progress, completion, cancellation and errors, for FileDownloaderReceiver.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Cache events, for AudioCacheServiceReceiver. The receiver's branches only run for
        // actions listed in this filter.
        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // The binds are usually still pending here, so beyond re-finding the seek bar this does
        // nothing until audioConnection calls it again.
        refreshProgress();
    }

    @Override
	public void onResume() {
    	super.onResume();
    }

    /**
     * Reuses this instance for a new episode request. setIntent makes a later onStart read the new
     * TRACK_INDEX. The manager's current playlist replaces the field only when it is non-null. An
     * index of -1 leaves the screen as it was.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);

            Playlist checkList = Podcast39750_PlaylistManager.getCurrentPlaylist();
            if (checkList != null)
                playlist = checkList;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * This undoes onStart in reverse: save the cache, drop both bindings, unregister the receivers
     * and forget the cached views, so the next onStart starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The bound cache service is handed over and may be null if the connection never
        // completed.
        AudioCacheService.startSaveService(this, cacheService);

        // Unbinds when only a request is pending too, which cancels a connection that has not
        // arrived yet. Clearing both flags lets the next onStart bind again.
        if (audioBound == true || audioBindRequested == true) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound == true || cacheBindRequested == true) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered while stopped, so broadcasts during that time are not seen.
        // onStart and the connection callbacks rebuild the display.
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling these makes setStatusState, getSeekBar and refreshProgress look the views up
        // again. The progressUpdater chain also ends at its next tick because it checks seekBar
        // for null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner once the base class signals that a delayed ad load may go ahead.
        AdHelper.loadBannerAdForPlacement(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores -1 when no track has been shown yet. onCreate then falls back to the intent's
        // extra.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*** Start region: Menu ***/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the episode menu and caches the items that are toggled later. The
        // three-argument super call receives the inflater so the base class can add its own
        // entries.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        // Downloadable items
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service holds this same playlist, the playlist
        // has a current index, and that index differs from the one on screen.
        if(goToCurrentItem != null) {
            if(playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(isServicePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            } else
                goToCurrentItem.setVisible(false);
        }

        // Example: a remote item with cache state NONE shows Download and hides Cancel and Delete;
        // once it is DOWNLOADED, only Delete shows. Here Cancel also shows for a QUEUED item,
        // whereas updateDownloadMenu checks DOWNLOADING only.
        if(downloadsEnabled == true && cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and Cancel require a remote item that is not yet in the cache; Delete
            // requires one that is.
            boolean downloadableItem = item != null && item.isRemote() && !cacheService.isDownloaded(fromUri);

            // Download
            if(downloadItem != null)
                downloadItem.setVisible(downloadableItem == true && isDownloadable(fromUri));

            // Cancel download
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadableItem == true && isQueuedOrDownloading(fromUri));

            // Delete download
            if(deleteItem != null)
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
        } else {
            // Download
            if(downloadItem != null)
                downloadItem.setVisible(false);

            // Cancel download
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            // Delete download
            if(deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every handled id. Other ids go to the base class.
        switch (item.getItemId()) {
            // Go to current track
            case R.id.goto_current_track:
                // Jumps to the playlist's own current index, which the audio service shares once
                // audioConnection has adopted its instance. A toast explains when there is no
                // current track or no playlist.
                if(playlist != null) {
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1)
                        showTrack(playlistTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;
            // Preferences
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Download podcast episode
            case R.id.download:
                // Calls the bound service directly when it is bound. Otherwise a DOWNLOAD intent
                // with AUTOPLAY false asks the service to start and do the same.
                if(cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    Intent dlIntent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;
            // Cancel needs the bound service. Without it the item is handled but nothing is sent.
            case R.id.cancel_download:
                if(cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());

                return true;
            case R.id.delete:
                // Deletes through the bound service, or through a DELETE intent when the cache is
                // not bound. The DELETED broadcast then updates the screen.
                if(cacheService != null) {
                    cacheService.deleteFromCache(getCurrentUri());

                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            // Rewind playback
            case R.id.rewind:
                // Acts only when the service holds this playlist. It seeks the service to 0 and
                // clears the stored progress of the playlist's current item, which may differ from
                // the track on screen; the seek bar is reset only when the service's track is the
                // one shown.
                if(isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if(playlistItem != null)
                            cacheService.setProgress(playlistItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if(isServicePlayingThis()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            // Stop playback
            case R.id.stop:
                // The stop goes to the service as a STOP intent, not a direct call, but it is sent
                // only when the service holds this playlist.
                if(isServicePlayingPlaylist()){
                    Intent stopIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case R.id.share:
                // Builds "Title (Artist, Album, Date) uri", keeping only the parts that are
                // present; for example, a title "Ep 5", artist "Host" and album "Show" with no
                // date give "Ep 5 (Host, Show) " followed by the uri. With a playlist but no item
                // at trackIndex, the shared title becomes empty.
                String formattedSubject = "";
                // Without a playlist, the activity title is shared as the title.
                String itemTitle = getTitle().toString();
                if(playlist != null) {
                    AudioItem playlistCurrentItem = playlist.getItem(trackIndex);
                    if(playlistCurrentItem != null) {
                        String itemTitleStr = playlistCurrentItem.title;
                        String itemArtist = playlistCurrentItem.artist;
                        String itemAlbum = playlistCurrentItem.album;
                        String itemReleaseDate = playlistCurrentItem.date;

                        boolean hasItemArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean hasItemAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean hasItemReleaseDate = itemReleaseDate != null && itemReleaseDate.length() > 0;
                        if(hasItemArtist || hasItemAlbum || hasItemReleaseDate) {
                            itemTitleStr += " (";
                            if(hasItemArtist) {
                                itemTitleStr += itemArtist;
                                if(hasItemAlbum)
                                    itemTitleStr += ", " + itemAlbum;

                                if(hasItemReleaseDate) {
                                    // A date that DateParser cannot parse is left out, but the
                                    // other parts inside the parentheses remain.
                                    Date releaseDate = DateParser.parse(itemReleaseDate);
                                    if(releaseDate != null) {
                                        String formattedDate = DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        itemTitleStr += ", " + formattedDate;
                                    }
                                }
                            } else if(hasItemAlbum) {
                                itemTitleStr += itemAlbum;
                                if(hasItemReleaseDate) {
                                    Date releaseDate = DateParser.parse(itemReleaseDate);
                                    if(releaseDate != null) {
                                        String formattedDate = DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        itemTitleStr += ", " + formattedDate;
                                    }
                                }
                            } else if(hasItemReleaseDate) {
                                Date releaseDate = DateParser.parse(itemReleaseDate);
                                if(releaseDate != null) {
                                    String formattedDate = DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    itemTitleStr += formattedDate;
                                }
                            }

                            itemTitleStr += ")";
                        }

                        itemTitleStr += " ";
                        itemTitleStr += playlistCurrentItem.uri;
                        formattedSubject = itemTitleStr;
                    }
                    itemTitle = formattedSubject;
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts text. The
                // listening_to string wraps the title.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitle));
                startActivity(sendIntent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds an entry only when its id is absent, so repeated or overlapping calls never duplicate
     * an entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int resourceId) {
        if(contextMenu.findItem(id) == null)
            contextMenu.add(Menu.NONE, id, Menu.NONE, resourceId);
    }

    /**
     * The context menu uses ids 11 download and play, 12 download, 13 cancel, 14 stream, 15 play,
     * 16 pause, 17 stop, 18 rewind and 19 delete. Apart from the header, entries appear only when
     * the cache is bound and a playlist is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // First branch: a remote episode not yet in the cache, which can be downloaded,
            // streamed or cancelled as well as paused or stopped.
            if(item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
                if (downloadsEnabled == true && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheItemState cacheState = getCacheState(getCurrentUri());
                // Stream is offered only when the cache entry is not already streaming,
                // downloading, downloaded, playing or paused.
                if (cacheState != CacheItem.CacheItemState.STREAMING && cacheState != CacheItem.CacheItemState.DOWNLOADING &&
                        cacheState != CacheItem.CacheItemState.DOWNLOADED && cacheState != CacheItem.CacheItemState.PLAYING && cacheState != CacheItem.CacheItemState.PAUSED)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                if(isServicePlayingThis() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                // Stop appears only while the service is on this track and either playing or
                // paused.
                if(isServicePlayingThis() && (audioService.isPlaying() || audioService.isPaused())) // Playing or paused
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // Second branch: local files and already-downloaded episodes, which only need
                // play, pause or stop.
                if (audioService != null) {
                    if (!isServicePlayingThis() || audioService.isPlaying() == false)
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    else if(isServicePlayingThis() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isServicePlayingThis() == true && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    // With no audio service, isServicePlayingThis is false, so the first test
                    // passes and Play is added without calling into the null service.
                    if (!isServicePlayingThis() || audioService.isPlaying() == false)
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind is offered only once the seek bar has moved past 0. A seek bar not yet looked
            // up since onStop hides the entry.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if(cacheService != null && cacheService.isDownloaded(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: // download and play
                if(playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        // The pending intent asks Podcast39750 to play this track of this
                        // playlist, and each call takes a fresh request code from IdGenerator. The
                        // cache service receives it either directly or as the AUTOPLAY_INTENT
                        // extra along with AUTOPLAY true.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast39750.buildPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, requestCode);
                        if(cacheService != null) {
                            cacheService.startDownloadWithOptions(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent dlIntent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
                            dlIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(dlIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // download
                if(cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    Intent dlIntent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;
            case 13: // cancel
                if(cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());

                return true;
            case 14: // stream
                // Stream forces PlayerType.STREAM whatever the saved preference is.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // play
                // Play uses the preferred mode. For an uncached remote item that mode decides
                // between streaming and downloading first.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause is sent only while the service is on the track shown here. pausePlayback
                // repeats that check.
                if(isServicePlayingThis())
                    pausePlayback();

                return true;
            case 17: // stop
                if(isServicePlayingPlaylist()){
                    Intent stopIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case 18: // rewind
                // Same rewind steps as the options menu rewind.
                if(isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if(playlistItem != null)
                            cacheService.setProgress(playlistItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if(isServicePlayingThis() == true) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            case 19: // delete
                if(cacheService != null) {
                    cacheService.deleteFromCache(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }
    /*** End region: Menu ***/

    // region Start region: Playback Control
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons row.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Returns null when the layout has no seek bar. Callers then skip their seek-bar updates.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's current index, not the service's, with the track on screen.
     */
    private boolean isAtCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service's playlist and track index both match this screen. It does not say
     * whether the service is actually playing; callers check isPlaying or isPaused for that.
     */
    private boolean isServicePlayingThis() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /*** Service Control***/
    private boolean isDownloadable(String fileName) {
        if(cacheService == null)
            return false;

        CacheItem.CacheItemState state = cacheService.getState(fileName);
        return state != CacheItem.CacheItemState.QUEUED && state != CacheItem.CacheItemState.DOWNLOADING &&
                state != CacheItem.CacheItemState.DOWNLOADED && state != CacheItem.CacheItemState.PLAYING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED item returns false here.
     */
    private boolean isDownloading(String fileName) {
        if(cacheService == null)
            return false;

        CacheItem.CacheItemState state = cacheService.getState(fileName);
        return state == CacheItem.CacheItemState.DOWNLOADING;
    }

    /**
     * Used for the cancel entries, since a queued download can be cancelled before it starts.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if(cacheService == null)
            return false;

        CacheItem.CacheItemState state = cacheService.getState(fileName);
        return state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING;
    }

    /**
     * Does nothing unless the service is on this exact track. The cache entry is marked PAUSED
     * before the PAUSE intent is sent, so the status lookups see the paused state right away.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSelectedIndex = audioService.currentTrackIndex == trackIndex;
            boolean isSameTrack = isServicePlaylist && isSelectedIndex;
            if(isSameTrack) { // Check same tracks
                if(cacheService != null)
                    cacheService.setState(getCurrentUri(), CacheItem.CacheItemState.PAUSED); // Mark the cached item as paused

                Intent pauseIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if(getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * setCurrentIndex must accept trackIndex, or nothing happens. Local files and resources play
     * at once. Remote items that are not live streams play from the cache if downloaded, stream
     * when mode is STREAM, and otherwise start a download when isDownloadable allows it. Every
     * play path sends the seek bar position as SEEK_TO.
     */
    private void startPlayback(PlayerType mode) {
        if(playlist != null) {
            if(playlist.setCurrentIndex(trackIndex)) {
                // Pushes the playlist into a bound service before the PLAY intent. If the service
                // is unbound, the intent's TRACK_INDEX and PLAYER_TYPE extras carry the request.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if(item.isLocalFile() || item.isResource()) {
                        Intent playIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);

                        // Seek
                        int seekTo = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", seekTo);
                        if(cacheService != null)
                            cacheService.setProgress(item.uri, seekTo);

                        // Prep status
                        setStatusState(CacheItem.CacheItemState.PLAYING);

                        // Start service
                        startAndBind(playIntent);
                    } else if(!item.isLiveStream() && item.isRemote()) {
                        if(cacheService != null) {
                            String itemUri = item.uri;
                            if (cacheService.isDownloaded(itemUri)) {
                                Intent playIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2); // Playlist type

                                // Seek
                                int seekTo2 = getSeekProgress();
                                playIntent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", seekTo2);
                                cacheService.setProgress(item.uri, seekTo2);

                                // Prep status
                                if(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                    setStatusState(CacheItem.CacheItemState.STREAMING);
                                else
                                    setStatusState(CacheItem.CacheItemState.PLAYING);

                                // Start service
                                startAndBind(playIntent);
                            } else {
                                if(mode == PlayerType.STREAM) {
                                    Intent playIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2); // Playlist type

                                    // Seek
                                    int seekTo2 = getSeekProgress();
                                    playIntent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", seekTo2);
                                    cacheService.setProgress(item.uri, seekTo2);

                                    // Prep status
                                    if(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                                        setStatusState(CacheItem.CacheItemState.PLAYING);
                                    else
                                        setStatusState(CacheItem.CacheItemState.STREAMING);

                                    // Start service
                                    startAndBind(playIntent);
                                } else {
                                    // Download-first mode. Nothing happens for an item that is
                                    // already queued, downloading, downloaded or playing. The
                                    // resume point is stored before the download starts.
                                    boolean downloadable = isDownloadable(itemUri);
                                    if (downloadable) {
                                        String fromUri = item.uri;
                                        if (fromUri != null && fromUri.length() > 0) {
                                            if (NetworkHelper.isExternalStorageAvailable()) {
                                                cacheService.setProgress(item.uri, getSeekProgress());
                                                // Same call as the Download menu entry, but with
                                                // true as its second argument. A false result is
                                                // reported in a toast.
                                                boolean downloadStarted = cacheService.startDownload(fromUri, true);
                                                if (downloadStarted == false)
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            } else
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the uri of the episode on screen, or "" without a playlist or item. The receivers
     * check that an incoming uri is non-empty before comparing, so "" never matches a broadcast.
     */
    private String getCurrentUri() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Rejects null and empty uris before comparing, so nothing matches while no track is shown.
     */
    private boolean isCurrentItem(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
    }

    /*** Service Connection ***/
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioService = (AudioService)binder.reference.get();
            if(audioService == null)
                return; // The service is already gone

            audioBound = true;

            // Refreshes first, so the seek bar and buttons reflect the service before the
            // playlists are reconciled.
            refreshProgress();

            // With a non-empty service playlist: adopt it when it is the same playlist, so both
            // share one instance, or replace it with ours only when the service is not preparing,
            // playing or paused. A busy service keeps its own playlist. An empty or missing
            // service playlist always receives ours.
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist) == true)
                        playlist = servicePlaylist;
                    else if(servicePlaylist.state != AudioService.State.Preparing && servicePlaylist.state != AudioService.State.Playing &&
                            servicePlaylist.state != AudioService.State.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so go-to-current and the download items match the
                // newly known service.
                supportInvalidateOptionsMenu(); // Prep play menu item for current selection

                // Resumes the paused blink when the service is paused on the item this screen
                // shows.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.State.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if(item != null && item.matches(audioService.getCurrentItem()))
                        startBlink();
                }
            } else {
                // Check if we're restoring a view with existing state
                // Require two prereqs: the service is playing a podcast, and the current class is the source class
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String currentClassName = Podcast39750_Episode.this.getClass().getName();
                        // With no playlist of its own, the activity takes the service's playlist
                        // only if it came from this source: either an exact class name match, or
                        // the class name contains activityName.
                        if(currentClassName.equals(servicePlaylist.activityClassName) || currentClassName.contains(servicePlaylist.activityName)) {
                            // Adopts the service's playlist and shows its current track.
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The service process died. The bind is kept by the system, which reconnects and calls
            // onServiceConnected again.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After a connect, the cache files are loaded and merged first; the status, resume
            // point and download items for the episode on screen are then rebuilt.
            WeakBinder binder = (WeakBinder) service;
            cacheService = (AudioCacheService)binder.reference.get();
            cacheBound = true;

            if(cacheService != null) {
                cacheService.switchToFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39750_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        showCacheState(item.uri);

                        // Seek: check service
                        boolean isServicePlaying = false;
                        if (audioService != null) {
                            // The position is restored only when the audio service is not on this
                            // track. Otherwise refreshProgress shows the live position and the
                            // stored one would overwrite it.
                            isServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }

                        if (isServicePlaying == false)
                            restoreProgress(item.uri);
                    }

                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * startService keeps the service alive past the binding, and the same play intent is used to
     * bind when this activity is not yet bound. If already bound, the display is refreshed at
     * once, since no connection callback will do it.
     */
    private void startAndBind(Intent playIntent) {
        startService(playIntent);
        if(audioBound == false) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshProgress();
    }

    /**
     * Safe before onCreate has built the timer: a null timer is skipped.
     */
    private void startBlink() {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Always leaves the time label visible, so a blink stopped while the label is hidden never
     * hides the position.
     */
    private void stopBlink() {
        if(blinkTimer != null) {
            if(currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * INVISIBLE keeps the label's space, so the layout does not shift while blinking.
     */
    final private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentTimeText  != null) {
                if (blinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    };

    // Service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app835516.extra.CURRENT_ITEM");
                // Applies a state change only when it is for a playlist player (type 2), the
                // playlist's current index is the track on screen and the broadcast item matches
                // the current item. Any other state change resets this screen's seek bar, shows
                // the play button and stops blinking.
                if(playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem())) {

                    // Enum.valueOf throws when the STATE extra is missing or is not a State name.
                    AudioService.State state = AudioService.State.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.State.Playing);

                    if(state == AudioService.State.Playing) {
                        refreshProgress();
                        stopBlink();
                        // A known cache state, such as DOWNLOADED, is shown instead of PLAYING.
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.PLAYING));
                    } else if(state == AudioService.State.Paused) {
                        startBlink();
                        setStatusState(CacheItem.CacheItemState.PAUSED);
                    } else if(state == AudioService.State.Stopped) {
                        // A stopped track goes back to 0:00 and shows its cache state, or an empty
                        // status when the cache has none.
                        resetSeekBar();
                        stopBlink();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.STOPPED));
                    } else if(state == AudioService.State.Preparing) {
                        stopBlink();

                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if(selectedItem != null && selectedItem.isRemote()) {
                                boolean cached = false;
                                if (cacheService != null)
                                    cached = cacheService.isDownloaded(selectedItem.uri);

                                // Buffering is shown only for remote items that are not yet
                                // downloaded, because a downloaded file needs no network wait.
                                if(cached == false)
                                    setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    if(AudioService.State.valueOf(stateString) == AudioService.State.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED".equals(action)) {
                String itemUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILE");
                // The FILE extra must be the uri on screen. The position goes to the seek bar and
                // to the cache, so it survives leaving the screen.
                if(isCurrentItem(itemUri)) {
                    int seek = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seek);
                        setCurrentTime(FormatUtils.formatDurationSeconds(seek));
                    }

                    if (cacheService != null)
                        cacheService.setProgress(itemUri, seek);
                }

            } else if("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text
            } else if("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", -1);
                // When the service moves to another track of this playlist, this screen follows
                // it. An index with no item, including the default -1, leaves the screen unchanged
                // because showTrack ignores it.
                if(index != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(index);
                }
            } else if("com.mivorio.dev603083.app835516.broadcast.ERROR".equals(action)) {
                // An error is shown only while bound, so an error from a service this screen is
                // not bound to leaves the status alone.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheItemState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress for the episode on screen. Events for other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev603083.app835516.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("com.mivorio.dev603083.app835516.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev603083.app835516.extra.TOTAL_BYTES", 0);
                        // With a known total, for example 5,000,000 of 20,000,000 bytes, the text
                        // shows both and the bar gets max 20000000 and progress 5000000; it hides
                        // once progress reaches max. An unknown total of 0 shows only the
                        // downloaded byte count.
                        if (max > 0) {
                            setStatusText(FormatUtils.formatByteProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // toIntChecked converts the long byte counts, because ProgressBar
                            // takes ints.
                            int intProgress = FormatUtils.toIntChecked(progress);
                            int intMax = FormatUtils.toIntChecked(max);
                            if(downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                            if (downloadProgress != null) {
                                downloadProgress.setMax(intMax);
                                downloadProgress.setProgress(intProgress);
                                downloadProgress.setVisibility(intProgress < intMax ? View.VISIBLE : View.GONE);
                            }
                        } else
                            setStatusText(FormatUtils.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize)));

                        updateDownloadMenu();
                    }
                }
            } else if("com.mivorio.dev603083.app835516.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        // A cancelled download hides the progress bar and re-offers the download
                        // entry.
                        setStatusState(CacheItem.CacheItemState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            } else if("com.mivorio.dev603083.app835516.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
                        // The service's own message is shown when present; otherwise the generic
                        // ERROR label.
                        if(errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusState(CacheItem.CacheItemState.ERROR);

                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Follows cache-service events that can change the status line or the download menu entries
     * for the episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                // Only a load of one of the two cache files this screen merges affects the menu.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39750_cache.dat")))
                    updateDownloadMenu();

            } else if("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()))
                    updateDownloadMenu();

            } else if("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenu();
                        // ALREADY_IN_CACHE is handled like a finished download: the bar is hidden,
                        // Delete becomes available and the status reads DOWNLOADED.
                        setStatusState(CacheItem.CacheItemState.DOWNLOADED);

                        if (cacheService != null) {
                            // -1 marks "no position known". With no bound service, or one on
                            // another track, the entry is marked DOWNLOADED without touching its
                            // stored position.
                            int position = -1;
                            if (isServicePlayingThis())
                                position = audioService.getCurrentPosition();

                            if (position != -1)
                                cacheService.setProgressAndState(fileName, position, CacheItem.CacheItemState.DOWNLOADED);
                            else
                                cacheService.setState(fileName, CacheItem.CacheItemState.DOWNLOADED);
                        }
                    }
                }

            } else if("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        // The deleted notice stays for 4.5 seconds, then the runnable shows the
                        // playback state if the service is playing or paused, or else the file's
                        // cache state.
                        setStatusText(context.getString(R.string.status_deleted));

                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Check if we were playing the file so we can show the correct state
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setStatusState(CacheItem.CacheItemState.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusState(CacheItem.CacheItemState.PAUSED);
                                        else {
                                            if (cacheService != null)
                                                setStatusState(cacheService.getState(getCurrentUri())); // Show cache state of file
                                        }
                                    } else {
                                        if (cacheService != null)
                                            setStatusState(cacheService.getState(getCurrentUri())); // Show cache state of file
                                    }

                                    // Deleting changes Download and Delete visibility, so the menu
                                    // is refreshed after the notice.
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast39750_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusState(CacheItem.CacheItemState.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            } else if("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusState(CacheItem.CacheItemState.ERROR);

                        updateDownloadMenu();
                    }
                }
            } else if("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILE");
                if(fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String state = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.STATUS");
                        if(state != null) {
                            // valueOf throws for a STATUS name that is not a CacheItemState.
                            CacheItem.CacheItemState newState = CacheItem.CacheItemState.valueOf(state);
                            setStatusState(newState);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheItemState newState) {
        if(statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if(statusText != null) {
            if (newState == CacheItem.CacheItemState.STOPPED || newState == CacheItem.CacheItemState.READY)
                statusText.setText("");
            else
                statusText.setText(newState.getLabel(this));
        }
    }

    /**
     * NONE when unbound, so callers treat an unbound cache like an item with no entry.
     */
    private CacheItem.CacheItemState getCacheState(String forUri) {
        if(cacheService != null)
            return cacheService.getState(forUri);

        return CacheItem.CacheItemState.NONE;
    }

    /**
     * Used for free text (buffering, byte counts, error messages) that has no state label.
     */
    private void setStatusText(String newStatus) {
        if(statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if(statusText != null)
            statusText.setText(newStatus);
    }

    /**
     * Looks the bar up if needed, so it can be hidden before any progress broadcast has arrived.
     */
    private void hideDownloadProgress() {
        if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }
    // endregion

    // region View handlers
    private void showTrack(int index) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                trackIndex = index;

                String itemTitle = item.title;
                String itemDescription = item.description;

                String itemDate = "";
                if(item.date != null && item.date.length() > 0) {
                    Date posted = DateParser.parse(item.date);
                    Date now = new Date();
                    if(posted != null) {
                        // Relative time is given at minute resolution. A date that fails to
                        // parse is shown as raw text instead.
                        CharSequence dateString = DateUtils.getRelativeTimeSpanString(posted.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

                        if(dateString != null)
                            itemDate = dateString.toString();
                    } else {
                        itemDate = item.date;
                    }
                }

                TextView title = (TextView) findViewById(R.id.title_text);
                if (title != null)
                    title.setText(itemTitle);

                TextView track = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown one-based: trackIndex 0 in a playlist of 12 passes 1 and
                    // 12 to the x_of_y string.
                    String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(track != null) {
                        track.setText(trackStr);
                        track.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(track != null)
                        track.setVisibility(View.GONE);
                }

                // Date
                TextView date = (TextView) findViewById(R.id.date_text);
                if (itemDate != null && itemDate.length() > 0) {
                    if(date != null) {
                        date.setText(itemDate);
                        date.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(date != null)
                        date.setVisibility(View.GONE);
                }

                TextView description = (TextView) findViewById(R.id.description_text);
                if (description != null) {
                    // Only a null description gets the placeholder; an empty one is shown as
                    // empty.
                    if (itemDescription != null) {
                        description.setText(itemDescription);
                    } else {
                        description.setText(getString(R.string.no_description));
                    }
                }

                // Artist
                final String itemArtistStr = item.artist != null ? item.artist : "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider and text are shown or hidden together, so there is
                // no empty artist section.
                if(itemArtistStr.length() > 0) {
                    // Heading and line
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if(artistText != null) {
                        artistText.setText(itemArtistStr);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Heading and line
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                showCacheState(item.uri);

                // The progress bar stays only while this episode is downloading; any other state
                // hides one left over from the previous track.
                if(getCacheState(item.uri) != CacheItem.CacheItemState.DOWNLOADING)
                    hideDownloadProgress();

                restoreProgress(item.uri);

                String total = "";
                // The seek bar max is item.duration scaled by 1000, so a duration of 1800 gives a
                // max of 1,800,000. A duration of 0 or less leaves the total label and the max as
                // they were.
                if(item.duration > 0) {
                    total = FormatUtils.formatDuration(item.duration);
                    setTotalTime(total);

                    // Set the max duration from the podcast episode
                    if(getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                updateGoToCurrentItem();
                updateDownloadMenu();
                // Finally matches the buttons, blink and status to the service, in case the new
                // track is the one playing.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityHelper.getActivityTitle(this, sourceId)).append(")");
            }
        }
    }

    /**
     * Changes visibility, and invalidates the menu, only when the wanted state differs from the
     * current one, avoiding needless menu rebuilds. Visible when the service plays this playlist
     * but the playlist's current index is not the track on screen.
     */
    private void updateGoToCurrentItem() {
        if(goToCurrentItem != null) {
            boolean goToCurrentItemVisible = goToCurrentItem.isVisible();
            boolean showGoToCurrentItem = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isAtCurrentTrack();

            if(goToCurrentItemVisible != showGoToCurrentItem) {
                goToCurrentItem.setVisible(showGoToCurrentItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The same visibility rules as onPrepareOptionsMenu, applied to the cached items. The menu is
     * invalidated only when at least one item actually changed. An unbound cache or no playlist
     * hides all three.
     */
    private void updateDownloadMenu() {
        boolean invalidateMenu = false;
        if(cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadableItem = item != null && item.isRemote() && !cacheService.isDownloaded(fromUri);

            // Download
            if(downloadItem != null) {
                boolean downloadItemVisible = downloadItem.isVisible();
                boolean showDownloadItem = downloadableItem == true && isDownloadable(fromUri);
                if(downloadItemVisible != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    invalidateMenu = true;
                }
            }

            // Cancel download
            if(cancelDownloadItem != null) {
                boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
                boolean showCancelDownload = downloadableItem == true && isDownloading(fromUri);
                if(cancelDownloadVisible != showCancelDownload) {
                    cancelDownloadItem.setVisible(showCancelDownload);
                    invalidateMenu = true;
                }
            }

            // Delete
            if(deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                boolean showDelete = cacheService.isDownloaded(getCurrentUri());
                if(deleteVisible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    invalidateMenu = true;
                }
            }
        } else { // Not load state
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if(invalidateMenu)
            supportInvalidateOptionsMenu();
    }

    /**
     * Prefers the cache's own state and falls back to defaultState only for NONE. For example, a
     * downloaded episode that starts playing shows DOWNLOADED, and an uncached one shows PLAYING.
     */
    private CacheItem.CacheItemState resolveCacheState(String itemUri, CacheItem.CacheItemState defaultState) {
        CacheItem.CacheItemState resolvedState = CacheItem.CacheItemState.NONE;
        if(cacheService != null)
            resolvedState = cacheService.getState(itemUri); // Get state from cached file

        if(resolvedState != CacheItem.CacheItemState.NONE)
            return resolvedState;

        return defaultState;
    }

    /**
     * Pulls the current state from the bound service and updates the screen as the STATE_CHANGED
     * branch does. Unlike the receiver, it does not check that the service is on this track.
     */
    private void syncWithService() {
        if(audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.State state = audioService.getState();
            if(state == AudioService.State.Playing) { // Started playing
                refreshProgress();
                stopBlink();

                setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.PLAYING));
            } else if(state == AudioService.State.Paused) {
                startBlink();
                setStatusState(CacheItem.CacheItemState.PAUSED);
            } else if(state == AudioService.State.Stopped) {
                resetSeekBar();
                stopBlink();

                setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheItemState.STOPPED));
            } else if(state == AudioService.State.Preparing) {
                stopBlink();

                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if(selectedItem != null && selectedItem.isRemote()) {
                        boolean cached = false;
                        if (cacheService != null)
                            cached = cacheService.isDownloaded(selectedItem.uri);

                        if(cached == false)
                            setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Leaves the status line untouched when the cache is not bound.
     */
    private void showCacheState(String itemUri) {
        // Show the cache state
        if(cacheService != null) {
            CacheItem.CacheItemState state = cacheService.getState(itemUri);
            setStatusState(state);
        }
    }

    /**
     * Only a stored position above 0 is applied; 0 or less leaves the seek bar and time label as
     * they are.
     */
    private void restoreProgress(String itemUri) {
        // Seek
        if(cacheService != null) {
            int position = cacheService.getProgress(itemUri);
            if(position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatDurationSeconds(position));
                }
            }
        }
    }

    /**
     * Looks up the seek bar when it is null. The time label shows 0:00 even when the layout has no
     * seek bar.
     */
    private void resetSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call. The display comes from the cache's stored progress
     * unless the service is prepared and on this track; in that case the live position and
     * duration are used, and a one-second poll is scheduled while playing. It also installs the
     * drag listener and updates the play/pause buttons.
     */
    private void refreshProgress() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null) {
            boolean isServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSelectedIndex = audioService.currentTrackIndex == trackIndex;
            boolean isSameTrack = isServicePlaylist && isSelectedIndex;

            // The service is not prepared or is on another track: the stored resume point is
            // shown, or 0:00 when there is none or no cache.
            if(audioService.isPrepared() == false || isSameTrack == false) {
                AudioItem item = null;
                if(playlist != null)
                    item = playlist.getItem(trackIndex);

                // Restore from cache file
                if(cacheService != null && item != null) {
                    int seek = cacheService.getProgress(item.uri);
                    if (seek > 0) {
                        seekBar.setProgress(seek);
                        setCurrentTime(FormatUtils.formatDurationSeconds(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                // On this track, the service's duration replaces the max that showTrack derived
                // from the episode metadata.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(FormatUtils.formatDurationSeconds(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Set the total track time if available
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDurationSeconds(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Set a timer to continue updating the UI
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }

            // Seek: listen for updates
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Reacts only to drags by the user, not to the progress set by code. The
                    // service seeks only when on this track, but the dragged position is always
                    // stored, so the next play starts there through getSeekProgress.
                    if(fromUser && audioService != null) {
                        boolean isServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectedIndex = audioService.currentTrackIndex == trackIndex;
                        boolean isSameTrack = isServicePlaylist && isSelectedIndex;
                        if(isSameTrack) { // Check same track
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatDurationSeconds(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only if the service plays this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    // Update the progress every second
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if(audioService.isPlaying() || audioService.isPaused()) {
                    boolean isServicePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedIndex = audioService.currentTrackIndex == trackIndex;
                    boolean isSameTrack = isServicePlaylist && isSelectedIndex;
                    // Another track's position is never written to this screen's seek bar.
                    if(isSameTrack) { // Check same track
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(FormatUtils.formatDurationSeconds(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Set a timer to continue updating the UI
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible. A tap on the buttons row does the opposite of the
     * current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if(buttonsLayout  != null)
            buttonsLayout.setOnClickListener(serviceIsPlaying ? pauseClickListener : playClickListener);

        if(playButton != null)
            playButton.setVisibility(serviceIsPlaying ? View.GONE : View.VISIBLE);

        if(pauseButton != null)
            pauseButton.setVisibility(serviceIsPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks the label up once and then reuses it. It is skipped silently if the layout lacks it.
     */
    private void setTotalTime(String text) {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if(totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * The blink hides and shows this same label, so its text stays current while blinking.
     */
    private void setCurrentTime(String text) {
        if(currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if(currentTimeText != null)
            currentTimeText.setText(text);
    }

    // endregion
}
