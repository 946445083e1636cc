/*
 * Runs an audio player screen: a RecyclerView lists a playlist while a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar, times, title) mirrors and steers AudioService.
 * onStart binds the service and registers three local broadcast receivers, and onStop undoes both,
 * so UI updates arrive only while the activity is started. The playlist is either built from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio619696_PlaylistManager
 * and adopted in PlaylistManagerReceiver. Row menus add track info lookups through managed
 * dialogs, cache downloads, and setting system sounds behind a permission chain held in pending
 * fields. Shuffle and repeat persist in shared preferences.
 */
package com.mivorio.dev603083.app835516;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing the playlist and the music controls.
 */
public class Audio619696 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener,
        EpisodeListAdapter.OnPlaylistRowListener, EpisodeListAdapter.OnRowMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it, passing
     * STYLE_NAME.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Toolbar swatch last reported by onToolbarSwatchReady; it is stored only when the swatch is
     * not -1, and is then painted behind the music controls.
     */
    private int swatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under STATUS_TEXT_KEY and restored. Several checks compare it with the no_track string
     * to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Set from the WeakBinder in audioConnection and cleared in onDestroy; it is null before the
     * first connection, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Holds a receiver only between registration in onStart and unregistration in onStop; the null
     * check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cacheConnection binding; set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Cache service obtained through cacheConnection. Where it is null, the cache commands in
     * onContextItemSelected fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Ringtone result receiver, registered and cleared on the same onStart and onStop schedule as
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error events from the playlist manager, following the same
     * onStart and onStop registration pattern.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate; all three receivers register through it, so they only see broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task reconciling cache states; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheStatusListener cacheStatusListener;
    /**
     * The list shown here. It is built from resources in onCreate, replaced by the playlist
     * manager's result in PlaylistManagerReceiver, or swapped for the service's own instance in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Cached view lookups. seekBar and titleView are nulled in onStop, and updatePlaybackState and
     * setTrackTitle look them up again when null, so they follow a recreated layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Whether the options menu keeps its refresh item; only expandable playlists turn it on, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is wanted before the menu exists; onCreateOptionsMenu consumes it
     * once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it selects the
     * load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * -1 means not yet looked up; onCreate fills it once, and the share fallback text uses it to
     * name this activity.
     */
    int activityIndex = -1;

    /**
     * These three codes serve both as pendingPermissionType values and as request codes for
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which sound to set
     * from the code alone.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when a result arrives under this code.
     */
    private static final int ACTIVITY_RESULT_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Which type of permission request, if any, we're waiting for a result of.
     */
    private int pendingPermissionType = -1;

    /**
     * The index of the track we're attempting to set the ringtone on, if any.
     * This is necessary because we'll get the result of the permission check
     * in the Activity.OnRequestPermissionsResult() method, but we won't get
     * passed the track index there so we'll have to get it from this saved
     * value.
     */
    private int pendingTrackIndex = -1;

    // Group identifiers of the different context menu commands.
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, while populateContextMenu adds only
     * groups 1 to 4 and 6; in every group the menu item id carries the row position.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RANDOM_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE = 19;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, so each message updates that instance rather than
     * creating another.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and the tint for inactive shuffle and repeat indicators; both keep
     * this default until applyThemeColors runs in onCreate.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True if we've bound to the AudioService.
     */
    private boolean serviceBound = false;

    /**
     * True if we are in the process of binding to the AudioService.
     */
    private boolean bindingInProgress = false;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * recreation caused by a configuration change.
     */
    private boolean configChanging;
    /**
     * Switches for the sound and share context menu entries; populateContextMenu and
     * onContextItemSelected both check them, so a disabled entry is neither offered nor acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the action bar or removes it from
     * the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that blinkTimer applies on its next tick; it is flipped after every tick that
     * finds the time view.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread; metadata
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; each key must
     * be written and read with the same type.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Intent extra naming a track index to start once the playlist and service are ready; a
     * missing extra reads as -1.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Index of the track we want to start playing, or -1 if we don't
     * have an auto-play request outstanding.
     */
    private int autoPlayTrack = -1;

    /**
     * Flag to indicate whether we have a pending auto-play request outstanding.
     */
    private boolean pendingAutoPlay;

    // Values shown in the track info dialog.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView, captured on save while the dialog is open and
     * reapplied by onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * View inflated by onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Progress dialog instance kept so closeProgressDialog can dismiss it before removing it.
     */
    private ProgressDialog trackInfoProgressDialog;
    /**
     * Item whose metadata is being fetched. It is set before
     * showDialog(TRACK_INFO_PROGRESS_DIALOG), read by onPrepareDialog, saved as a Parcelable, and
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTaskBase pendingMetadataTask;

    /**
     * The last stream URL for which no 7.html metadata could be found.
     */
    volatile String lastBadUrl;

    // Identifiers of the different dialogs that we can show.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids passed to showDialog and removeDialog and matched in the onCreateDialog
     * and onPrepareDialog switches.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private static final String AUDIO_EVENT_NAME_SUFFIX = "_event";

    /**
     * Lower-cases the prefix and appends the suffix, yielding "audio_event".
     */
    private static String getAudioEventName() {
        return ("Audio".toLowerCase() + AUDIO_EVENT_NAME_SUFFIX);
    }

    /**
     * The playlist view.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for the playlist view, used to restore/save scroll position
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Reference to the refresh menu item in the action bar so we
     * can start the progress button.
     */
    private MenuItem refreshMenuItem;

    /**
     * Passed to parentChecker together with this activity to decide whether the parent screen is
     * reachable.
     */
    private static final String STYLE_NAME = "material";

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, STYLE_NAME));
    }

    /**
     * Parent class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619696_activity_title);
    }

    /**
     * onCreate looks up the stub and list right after super.onCreate returns, so this layout must
     * be in place by then.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Fixed activity type reported for analytics.
     */
    private static final String ACTIVITY_TYPE_ANALYTICS = "Audio";

    @Override
    protected String getActivityTypeForAnalytics() {
        return (ACTIVITY_TYPE_ANALYTICS);
    }

    /**
     * Used to time text blinking between hiding and showing the current playback time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies timeVisible and then flips it, so starting from false the time text
        // goes hidden, visible, hidden on successive ticks. Ticks before the time view exists do
        // nothing and leave the flag unchanged.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar in the UI to reflect that of the service.
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second while it plays. It reposts itself only when isPlaying is
        // true, so pausing or stopping ends the loop without any explicit removal.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the text falls back to 0:00 and the
                    // bar is handed -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationSeconds(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    checkSeekBar();
                }
            }
        }
    };

    /**
     * Asks the base class to set up a toolbar for this screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Marks this as a list screen rather than a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be fetched here, before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619696_activity_title);

        // Inflate the music player controls.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has no such stub nothing is inflated, and the button lookups below
        // simply find nothing.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep its own layout id. onToolbarSwatchReady
            // finds R.id.music_controls as a LinearLayout only if that layout's root uses this id.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Register to be notified when the playback buttons are clicked.
        if (playButton == null) {
            // Buttons found here are kept in fields that setPlayButtonsVisible also fills lazily,
            // so either place may do the lookup first.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route through onClick, which tells them apart by
        // view id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list is expected in audio_main. Its size does not depend on the adapter contents, so
        // setHasFixedSize lets it skip relayout when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field because saveListPosition and restoreListPosition read and scroll it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The activity index is looked up once. Share uses it for its fallback text.
        if (activityIndex == -1) {
            activityIndex = ActivityHelper.getActivityIndex(this);
        }

        // Becomes true when a track info dialog was showing or a lookup was running before
        // recreation; it then forces a fresh playlist load with age 0 below.
        boolean needPendingUpdate = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            needPendingUpdate = showingTrackInfo;
            lastBadUrl =
                    savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            // A lookup that was running is restored only as its item; the task itself is not
            // resumed here.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) needPendingUpdate = true;
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The saved title is put back in the title view right away, before any service
            // connection.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) setTrackTitle(statusText);

            // These three flags restore menu and playlist behaviour; without saved state they keep
            // their defaults until the branches below set them.
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Check for an auto-play request in the incoming intent.
        Intent intent = getIntent();
        if (intent != null) {
            // The -1 default means the launching intent asked for no auto-play.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay starts false on every creation, so only autoPlayTrack can request
        // playback from the intent.
        pendingAutoPlay = false;

        // When the playlist manager is idle this activity decides how to obtain its playlist; when
        // it is already loading or expanding, the manager's later broadcast delivers it instead.
        if (!Audio619696_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio619696_track_types,
                    R.array.Audio619696_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is 0 when a track info dialog or lookup is being restored, and one day
                // otherwise.
                long maxAgeMillis =
                        ((showingTrackInfo) || (needPendingUpdate)) ?
                                0 : DateUtils.DAY_IN_MILLIS;
                // The age limit travels to the manager as MAX_AGE_MILLISECS. Example: a fresh
                // start passes 86,400,000 ms (one day), while a restore with an open dialog or
                // pending lookup passes 0.
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays and shown at once; its name matches the one expandPlaylist gives the
                // shell playlist.
                Playlist.Builder pb = new Playlist.Builder(this);
                pb.name = "Audio619696/playlist_2";
                pb = pb.addTracks(this,
                        R.array.Audio619696_track_files,
                        R.array.Audio619696_track_titles,
                        R.array.Audio619696_track_descriptions,
                        R.array.Audio619696_track_types);
                // Shuffle and repeat come from the stored preferences, so the new playlist starts
                // in the user's last chosen modes.
                pb.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.detailActivityClassName = this.getClass().getName();
                playlist = pb.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio619696_track_types,
                                R.array.Audio619696_track_files);
            }
            // An expansion already under way keeps the spinner going; its PLAYLIST_EXPANDED or
            // expansion error broadcast stops it later.
            if (Audio619696_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Automatically use the music volume controls for this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAdForPlacement(this, contentAdLayout);

        // Remember the device's current rotation.
        final WindowManager wm =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        // Rotation is read from the default display; a missing display leaves lastRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text color until a swatch arrives
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        // -1 signals that no swatch is available; the control background is then left as is, but
        // the colors below are still reapplied.
        if (toolbarSwatch != -1) {
            swatchColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Tints the control bar. With textColor -1 the toolbar theme's text color is used when the
     * theme attribute resolves, otherwise the previous toolbarColor stays. inactiveColor is
     * derived from that color through the theme. Play, pause, previous, next, title and both times
     * take toolbarColor; shuffle and repeat start inactive, and updateShuffleIcon and
     * updateRepeatIcon recolor them when active.
     */
    private void applyThemeColors(int textColor) {
        // Set the default colors.
        if (textColor == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            toolbarColor = textColor;
        }
        inactiveColor = toolbarColor;
        // The theme id is looked up again because the first lookup only happens when textColor is
        // -1.
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), toolbarColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(toolbarColor);
    }

    /**
     * Called when the activity starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default player type is reread from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // If we haven't done so yet, connect to and start the AudioService.
        if (!serviceBound && !bindingInProgress) {
            // bindingInProgress is set before binding so a second onStart arriving before
            // onServiceConnected does not bind again.
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.START", null,
                    this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
            // audioConnection.onServiceConnected.
            intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Five service actions are routed to AudioServiceReceiver, which additionally ignores
            // them unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835516.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // SetRingtoneService reports its results through these two actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app835516.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Every playlist manager outcome listed here is handled in PlaylistManagerReceiver,
            // including PLAYLIST_NOT_LOADED, which starts an expansion.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state: disabled seek bar, 0:00 times and
        // the no_track title.
        updatePlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from being stopped, an expandable playlist is refreshed by the status the
        // manager recorded: EXPANDED starts a new expansion, SAVED reloads with a one-day age
        // limit, and any other status changes nothing.
        if (playlistExpandable) {
            // The interstitial count is reset only for expandable playlists.
            AdHelper.resetInterstitialCount();
            PlaylistStatus status =
                    Audio619696_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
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
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it
        // after any reload.
        saveListPosition();
        // Cleared here so the flag covers only the recreation it was set for.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAdForPlacement(this, ll);
    }

    /**
     * Called when the activity stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back unless the manager is already saving or expanding;
        // expansions started here ask the manager to save afterwards.
        if (playlistExpandable
                && !Audio619696_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass; the reference is dropped so a later
        // start needs a new task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only when bound, and both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Receivers are unregistered so no broadcast touches this activity's views while stopped;
        // nulling them lets onStart register fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups after a restart, since updatePlaybackState and
        // setTrackTitle find them again when null.
        titleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady, so no parked spinner request survives the stop.
        stopRefreshAnimation();
    }

    /**
     * Cancels any pending track info task before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true); // If still running, kill the task.
            pendingMetadataTask = null;
        }
        // The service binding itself was already released in onStop; only the reference is dropped
        // here.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Note the fact that the system is calling us because a configuration
     * change has occurred.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before delegating; onPause clears it again.
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Stash away the track info and playlist state needed to restore
     * this activity.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // pendingItem is stored only while a lookup runs; onCreate restores it and treats its
        // presence as a reason to reload with age 0.
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_7HTML_KEY, lastBadUrl);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the key is not written and onCreate's default of 0 applies.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View theView = trackInfoView.findViewById(R.id.scrollview);
            if (theView != null) {
                trackInfoScrollY = theView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // The texts are saved even when no dialog is showing; null values round-trip as null.
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Kicks off the playlist expander.
     */
    private void expandPlaylist() {
        // The manager receives the EXPAND action through startService with the application
        // context.
        Intent intent = new Intent("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio619696_PlaylistManager.class);
        // Before the service starts, an empty shell carrying the playlist name, modes and detail
        // class is handed to the manager through its static setCurrentPlaylist. The intent then
        // supplies the resource ids of the parallel arrays, the file name, and
        // SAVE_AFTER_EXPANDING.
        Playlist.Builder pb = new Playlist.Builder(this);
        pb.name = "Audio619696/playlist_2";
        pb.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.detailActivityClassName = this.getClass().getName();
        Audio619696_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra(
                "com.mivorio.dev603083.app835516.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio619696_track_files);
        intent.putExtra(
                "com.mivorio.dev603083.app835516.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619696_track_titles);
        intent.putExtra(
                "com.mivorio.dev603083.app835516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619696_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev603083.app835516.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619696_track_types);
        intent.putExtra(
                "com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME",
                "Audio619696_playlist.json");
        intent.putExtra(
                "com.mivorio.dev603083.app835516.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING or CANCELLED_EXPANDING
        // broadcast arrives.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, then serves any outstanding auto-play request. The adapter
     * is created once and afterwards only handed the new playlist; the stored scroll position is
     * reapplied every time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return; // nothing to update
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619696);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and the service; otherwise the request stays for
        // onServiceConnected to serve.
        if (playlist == null || audioService == null) {
            return;
        }

        // Start the requested track if the player is stopped, or if it is
        // paused on a different playlist.
        if (autoPlayTrack >= 0) {
            // An explicit track wins over pendingAutoPlay. Example: autoPlayTrack 3 with the
            // service stopped plays track 3; with the service already playing this same playlist
            // nothing starts, yet the request is still cleared to -1.
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isSame = playlist.isSamePlaylist(currentPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (pendingAutoPlay) {
            // pendingAutoPlay plays the first track under the same rule: service stopped, or
            // paused on a different playlist.
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isSame = playlist.isSamePlaylist(currentPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            // With no request at all the method returns before pendingAutoPlay is touched.
            return;
        }
        pendingAutoPlay = false;
    }

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Begin playing the specified track
     *
     * @param position 0-based index of the track in the playlist
     */
    private void playTrack(int position) {
        // The local current index is set first, even without a service, so the list shows the
        // choice. The item comes from the adapter and must exist; the service then gets this
        // playlist with startPosition 0 and resume off, so the track buffers from its beginning.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Set the playlist and reset the player so it buffers from the
            // beginning of the new track, then start the player.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            //Start the playback service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent targets the service's own class and play action and names the row in
            // TRACK_INDEX.
            intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title view to be looked up again.
            titleView = null;

            // If the connection is not up yet, the same intent is used to bind and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Connection to AudioService. The binder is a WeakBinder whose reference may already be empty,
     * leaving audioService null. On connect it refreshes the controls, starts the blink when
     * paused on this playlist, reconciles playlists, serves auto-play and redraws the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public final void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updatePlaybackState();
            checkSeekBar();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // An empty service takes this playlist. A service already holding the same playlist
            // lends its instance to this activity, so both share one current index and state. A
            // different playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // make sure the service is configured with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(syncCacheState());
                } else {
                    boolean isSame = playlist.isSamePlaylist(currentPlaylist);
                    // use the service's instance of the same playlist
                    if (isSame) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(syncCacheState());
                        syncCacheState();
                        //refresh list view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                syncCacheState();
                // Here auto-play fires regardless of the service state, unlike
                // refreshPlaylistView; both kinds of request are cleared once served.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On every connect it selects audio_cache.dat, then calls
     * loadAndMerge with Audio619696_cache.dat, in that order, before syncing cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public final void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio619696_cache.dat");
            syncCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache service is marked unbound on disconnect, and the cache status listener
            // is cleared.
            cacheBound = false;
            cacheStatusListener = null;
            syncCacheState();
        }
    };

    /****************************************************************************
     *   Section for "Track Info" ("metadata") support.                         *
     ***************************************************************************/

    /**
     * Shows the track info dialog for the item using the downloaded metadata.
     */
    private void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        // The lookup markers are cleared before the post, so a state save in between does not
        // record a finished lookup as pending. Dialog work is posted to handler because this code
        // does not fix which thread the metadata callback runs on.
        pendingMetadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeProgressDialog();
                    // DownloadResult.empty() is compared by reference, like a sentinel. A null or
                    // empty result shows only the item title, and the empty Shoutcast text hides
                    // that whole section.
                    // A file's tags are no stream figures: it shows the item's title and no
                    // stream section.
                    if ((result == null) || (result == DownloadResult.empty()) || !item.type.isLiveStream()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // For a live stream with a song title, the title gets two line separators
                        // and then the song. Example: item "Morning Show" with song "Tune A" shows
                        // "Morning Show", a blank line, "Tune A". The stream text lists online or
                        // offline (status 0 is offline), listeners, peak, maximum and bitrate, one
                        // per line.
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString((result.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year come from the looked-up tags; without a result
                    // they are blanked, so their sections stay hidden.
                    boolean hasTags = (result != null) && (result != DownloadResult.empty());
                    trackInfoArtist = (hasTags && result.artist != null) ? result.artist : "";
                    trackInfoAlbum = (hasTags && result.album != null) ? result.album : "";
                    trackInfoYear = (hasTags && result.year != null) ? result.year : "";
                    // The description always comes from the playlist item, not from the lookup.
                    trackInfoDescription = item.description;
                    // The scroll is reset so a new track opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A new dialog each time, so onPrepareDialog fills it with this track.
                    removeDialog(TRACK_INFO_DIALOG);
                    showDialog(TRACK_INFO_DIALOG);

                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Dismisses the progress dialog before it is removed: removing alone need not close it.
     */
    private void closeProgressDialog() {
        if (trackInfoProgressDialog != null) {
            trackInfoProgressDialog.dismiss();
        }
        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
    }

    /**
     * Compares a string against lastBadUrl.
     * @param url Url for comparison
     * @return Whether url is non-null and not equal to lastBadUrl
     */
    private boolean isUrlChanged(String url) {
        // Example: with lastBadUrl null any non-null URL counts as changed; once a URL is recorded
        // as bad, asking again with that same URL returns false.
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The track info dialog gets a freshly inflated
        // trackInfoView each time it is created; both OK and cancel clear showingTrackInfo, so a
        // later save does not reopen it.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this).setTitle(
                                R.string.track_info_dialog_title).setView(
                                trackInfoView).setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
            {
                // The progress dialog is indeterminate and can be cancelled by the user;
                // cancelling stops the running lookup and discards the dialog so the next request
                // builds a new one.
                ProgressDialog progDialog =
                        new ProgressDialog(this);
                dialog = progDialog;
                trackInfoProgressDialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true); // Kill the task.
                            pendingMetadataTask = null;
                            pendingItem = null;
                            // removeDialog sits inside the check, so a cancel with no running task
                            // leaves the dialog instance registered.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs each time they are shown. For track info, each section
        // (artist, album, year, stream text, description) shows its heading, divider and text only
        // when the text is non-empty, and hides all three otherwise; the title falls back to
        // track_has_no_title.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled when the dialog is not meant to be showing or its view is
                // missing.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post, after layout, since a ScrollView
                        // cannot scroll before it has measured its content; this happens only when
                        // there is a description.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog is what starts the lookup, choosing one of four paths
            // from pendingItem: a live stream not yet known as bad downloads metadata; a known bad
            // stream gets the empty result at once; an asset is opened as a file descriptor; any
            // other file goes to MetadataTask by URI.
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isUrlChanged(item.uri)) {
                            Downloader downloader =
                                    new Downloader(new MetadataCallback() {

                                        @Override
                                        public void metadataAvailable(DownloadResult result) {
                                            // A non-blank response means the download was successful.
                                            if ((result != DownloadResult.empty()) &&
                                                    (result.getSongTitle().length() == 0)) {
                                                result = null;
                                                // A real result with an empty song title counts as
                                                // no result and the URL is remembered, so the next
                                                // request for it skips the download; a usable result
                                                // clears that memory.
                                                lastBadUrl = item.uri;
                                            } else {
                                                lastBadUrl = null;
                                            }
                                            showTrackInfo(item, result);
                                        }
                                    });
                            pendingMetadataTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            // The empty sentinel makes showTrackInfo show just the item title,
                            // with the stream section hidden.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void metadataAvailable(DownloadResult result) {
                                // File lookups also drop results without a song title, but they
                                // never record a bad URL.
                                if ((result != DownloadResult.empty()) &&
                                        (result.getSongTitle().length() == 0)) {
                                    result = null;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingMetadataTask = task;
                            try {
                                // Asset paths are joined to the playlist folder when it is
                                // non-empty. Example: folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3".
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the markers are cleared and a
                                // null result is posted, which shows the dialog with only the
                                // item's title.
                                e.printStackTrace();
                                pendingMetadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(callback);
                            pendingMetadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // The item to look up was lost; close the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(Audio619696.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled. Its result code is ignored and the permission
        // rechecked directly; if granted, the chain continues with the storage step for the saved
        // type and track.
        switch (requestCode) {
            case ACTIVITY_RESULT_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        // Continue with the storage permission request, which will
                        // set the sound if that permission has already been granted.
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // The permission wasn't granted, so give up on the pending request.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE
        // reports a device without it.
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Set the specified track as the device's ringtone.
     *
     * @param trackIndex Index of track in playlist to set as ringtone.
     * @param type       Type of ringtone (RingtoneManager.TYPE_RINGTONE for
     *                   ringtone, TYPE_NOTIFICATION for notification sound,
     *                   etc.).
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and telephony for the ringtone type only. Passing all sends the item,
        // folder and type to SetRingtoneService; each failure shows its own toast instead.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio619696.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only TYPE_RINGTONE requires it.
                        if (hasTelephony || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent =
                                    new Intent(Audio619696.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio619696.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio619696.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio619696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio619696.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized name of the specified ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager constants here throws; this class only
        // calls setRingtone with those three.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));
            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns a value indicating whether the primary external storage is
     * currently mounted.
     *
     * @return true if external storage is mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Fills the context menu for the playlist row at the given position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Items are added with the command as group id and the row position as item id, which
        // onContextItemSelected decodes. An invalid position leaves the menu empty; a null item
        // gets a generic header and no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else { // audioItem was null...menu non-specific to position
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id and the command as the group id; -1 goes to
        // the base class.
        final int position = item.getItemId();
        if (position == -1) {
            // Not a selected item, so we can't do anything.
            return super.onContextItemSelected(item);
        }

        boolean result = true;
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {

            // Each sound command first asks for write-settings access when it is missing,
            // otherwise goes straight to the storage step. Either way the type and position are
            // kept in the pending fields for the later callbacks.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            // Share builds the listening text for the row and hands it to any ACTION_SEND
            // receiver; an empty text is replaced by one naming this activity's title.
            case MENU_SHARE: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                ActivityHelper.getActivityTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Audio619696.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio619696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // pendingItem is set before showDialog because onPrepareDialog reads it to start the
            // lookup.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }
            // Pause and stop act only when this row is the current track of the playlist the
            // service holds; otherwise the command does nothing.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track, playback seeks to 0 and cached progress is zeroed; for any
            // other row only cached progress is zeroed, which needs cacheService. The list redraws
            // only when something was reset.
            case MENU_RESET_POSITION: {
                boolean resetList = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        resetList = true;
                    }
                    if (resetList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Downloads apply only to remote, non-stream items. With the cache service bound it
            // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts
            // AudioCacheService.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Builds a PLAY intent for AudioService naming the track, player type, playlist id,
            // manager action prefix and title, wraps it in a PendingIntent, and nests a second
            // PendingIntent that loads the saved playlist file. The play PendingIntent then
            // travels with the download request.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, since PendingIntent matching ignores extras and could
                        // otherwise return an existing one that differs only in extras.
                        int requestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio619696_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio619696_PlaylistManager.createLoadIntent(this,
                                "Audio619696_playlist.json");
                        intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId,
                                intent,
                                0);
                        // A null PendingIntent shows an error toast instead of starting the
                        // download.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the command does nothing.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and random play both start the chosen row through playTrack.
            case MENU_PLAY: {
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_RANDOM_PLAY: {
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Deletes the cached copy, directly through cacheService when bound or through a
            // DELETE intent otherwise.
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Saves the request, then either sets the sound at once when storage permission is already
     * granted, shows a rationale dialog whose OK asks the system, or asks the system directly. The
     * answer comes back in onRequestPermissionsResult with permissionType as its request code; a
     * decline or cancel resets both pending fields.
     */
    private void requestStoragePermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission and set the sound
                                        // in the callback.
                                        ActivityCompat.requestPermissions(Audio619696.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset so we can accept any user requests
                                        // in the future.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            // This will cause a call to "onRequestPermissionsResult()"
        } else {
            // With the permission granted, the type maps to a RingtoneManager constant; an unknown
            // type sets nothing but still resets the pending fields.
            switch (permissionType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset so we can accept any user requests in the future.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a back
     * press or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Check to see if the user granted or denied the storage permission
     * requested by a previous call to requestStoragePermission().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result carries no track index, so the pendingTrackIndex saved before the request
        // supplies it. An empty grant array, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Actually set the ringtone.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Actually set the notification sound.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Actually set the alarm sound.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset so we can accept any user requests in the future.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
        // Stores the request, then explains why write-settings access is needed. OK opens the
        // system screen for this package, whose return lands in onActivityResult; any other answer
        // clears the request.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Navigate to the UI where the user can grant
                                // us this permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev603083.app835516"));
                                startActivityForResult(intent,
                                        ACTIVITY_RESULT_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset so we can accept any user requests
                                // in the future.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so access counts as given.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist as this activity, whether it is
        // playing, paused or stopped; the service receiver and the play buttons depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the "listening to" text describing the given item.
     *
     * @return the formatted "listening to" text
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Composes the share text: the title with any metadata in parentheses, then the URI for
        // remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
        // 1999)", and a remote item adds a space and its URI. With no title the URI alone is used.
        // The result is always wrapped in the listening_to format.
        String nowPlaying = "";

        if (audioItem != null) {
            // Do we have a title for the current episode? If not,
            // use the URL as the description.
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Do we have any metadata? If so, add it to the
                // end of the description in parentheses.
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // No title, use the URL, if any.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return (getString(R.string.listening_to, nowPlaying));
    }

    @Override
    public void onClick(View v) {
        // Dispatches the control bar by view id.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the service this playlist and starts its current row, or row 0 when there is
        // no playlist, from position 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // The same stop action is also reachable from the options menu.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the list redraws, so the next play
            // starts from there.
            if (isCurrentPlaylistPlaying()) {
                //Start the playback service
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio619696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                //Start the playback service
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio619696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the spinner by expanding the refresh item's action view; if the menu has not been
     * created yet, the request is parked in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The refresh item isn't available yet; start the animation once the menu is created.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner when the item exists and always drops a parked request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, pins or removes the share item, and keeps the refresh item
        // only when needRefreshAction is set, starting a parked spinner request once the item is
        // found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (showShareAction) {
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem may still be null if the menu has no refresh entry;
            // startRefreshAnimation then parks the request again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries matching the stored modes each time the
        // menu opens.
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        // Repeat entries act only when a playlist exists and otherwise fall to the base class;
        // shuffle entries apply the mode and still pass the item on to the base class.
        switch (item.getItemId()) {
            // Respond to the "Goto current track" action.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Refresh saves the scroll position and starts a new expansion.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share prefers the service's now-playing text, skipping its no_track placeholder, and
            // appends the URI of a remote current item. Without a current service track it uses
            // the playlist's current row, and if nothing yields text it names this activity.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Try to get the current track description.
                    String currentTrackDesc = audioService.getNowPlayingText();
                    if (currentTrackDesc != null && currentTrackDesc.length() > 0 && !currentTrackDesc.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTrackDesc);
                    }
                    // Append the URL of the current track, if it has one.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // Not playing. If we have a playlist, share the current track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    ActivityHelper.getActivityTitle(this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any cache broadcast triggers a cache state sync.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCacheState();
        }
    }

    /**
     * Receives broadcast events from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies service broadcasts to the control bar; every broadcast is dropped unless the
         * service holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED".equals(action))
            {
                String state =
                        intent.getStringExtra("com.mivorio.dev603083.app835516.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an AudioService.State constant name; valueOf throws on
                // any other string or on null.
                switch (AudioService.State.valueOf(state))
                {
                    // Preparing shows the pause button, the now-playing title and a zeroed bar and
                    // time while the track buffers.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        // Reset the progress bar and time text to 0:00
                        // while the player is preparing.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the bar and time, shows the play button and blanks a real
                    // title, leaving a no_track placeholder as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        stopTimeBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole bar, which also posts another one-second position
                    // poll.
                    case Playing:
                        prepareForUpdate();
                        updatePlaybackState();
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and blinks the current time until a later state change
                    // stops it.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Row states are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION reads as 0 when the extra is absent.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev603083.app835516.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationSeconds(position));
                } else {
                    checkSeekBar();
                }

            } else if ("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                acceptNowPlayingText();
                // An empty text shows no_track. A non-empty one is blanked when the service is
                // stopped and a real title is already shown, matching the Stopped handling.
                String text = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Once stopped, clear the text from the UI.
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev603083.app835516.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Neither broadcast needs any handling.
            if ("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app835516.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, carry
     * over the current shuffle and repeat modes, sync it to the service and redraw; LOADED also
     * saves it back. NOT_LOADED starts an expansion, and errors stop the spinner only for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This must be computed before playlist is replaced below. It is true when the
                // service exists and either has no playlist or holds the same playlist (isSamePlaylist) as the
                // playlist shown until now. It is false while the service plays an unrelated
                // playlist, so a load never takes over someone else's playback.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are captured before the swap and applied to the loaded playlist, so it
                // follows the current choices rather than whatever it was saved with.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio619696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Bring the service's playlist in sync with the newly loaded playlist
                    syncServicePlaylist(playlist);

                    // Update the playlist UI to reflect the playlist's current selection
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load rewrites the playlist file with the applied modes.
                    savePlaylist();

                    // updateService was computed against the previous playlist; when true, the
                    // service is given the new instance even if syncServicePlaylist returned
                    // early.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    prepareForUpdate();
                    updatePlaybackState();
                    checkSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    syncCacheState();
                }
            } else if ("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED but without the save, since expansions started here
                // ask the manager to save afterwards; the spinner stops whether or not a playlist
                // came back.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio619696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Bring the service's playlist in sync with the newly expanded playlist
                    syncServicePlaylist(playlist);

                    // Update the playlist UI to reflect the playlist's current selection
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncCacheState();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Save operation completed successfully. Nothing to do here.
            } else if ("com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only a failed or cancelled expansion stops the spinner. Save and load errors
                    // return without any UI change.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track selected if the service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The caller has already stored the loaded playlist in playlist, so the equalsPlaylist
        // test compares the service's copy with the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // The service playlist differs in content from this activity's playlist. Adopt the
                // loaded playlist only when it is the same playlist as the service's (isSamePlaylist).
                // Otherwise return early: the service keeps playing another playlist, and
                // setPlaylist below is skipped entirely.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item still matches what is
                    // playing; otherwise the playing item is searched in the loaded list, first as
                    // an object, then by URI. Example: service index 2 now holds another track and
                    // the playing item sits at 5 in the loaded list, so 5 is selected. An index
                    // the loaded list rejects as invalid leaves its current index as is.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.matches(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // First try to find the item by identity, then by its source path
                            newIndex = loadedPlaylist.indexOf(nowPlaying);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The loaded playlist copies the service's player state.
                loadedPlaylist.state = audioService.getState();
            }
            // When the service has no playlist yet, the loaded one is handed over directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Scrolls to the row saved in this activity's private preferences, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0. Player
            // state and current track are written too when a playlist exists; commit writes
            // synchronously.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the playlist file with the age limit in milliseconds; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.action.LOAD",
                null, this, Audio619696_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME",
                "Audio619696_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist, which may be null, is placed in the manager's static slot before the SAVE
        // action starts.
        Intent intent = new Intent(
                "com.mivorio.dev603083.app835516.Audio619696.PlaylistManager.action.SAVE",
                null, this, Audio619696_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME",
                "Audio619696_playlist.json");
        Audio619696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat live in this shared preferences file, separate from the per-activity
        // file holding the scroll position.
        return getSharedPreferences("com.mivorio.dev603083.app835516.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A stored value that is not a ShuffleMode constant name makes valueOf throw; with
            // nothing saved the default is SEQUENTIAL.
            shuffle =
                    Playlist.ShuffleMode.valueOf(prefs.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The fallbacks apply only when the stored lookup returns null, which happens only when
        // the preferences object is null; otherwise the stored value, or OFF, wins.
        Playlist.RepeatMode repeat = getStoredRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored value first, then playlist, service, and finally
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffle = getStoredShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        // Shuffling reorders the local list at once. The service's list is shuffled only when
        // hasSameOrder reports a different order, so the shared instance adopted in
        // onServiceConnected is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist as well
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon, the stored PLAYLIST_MODE value and the optional toast follow; a null or empty
        // message shows no toast.
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // Repeat goes to the service through its setter and to the local playlist field, then to
        // the icon and the REPEAT_MODE preference.
        if (audioService != null) audioService.setRepeatMode(repeat);
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show or hide the play and pause buttons.
     */
    private void setPlayButtonsVisible(boolean playing) {
        // Pause is shown only while playing on this activity's playlist; every other case shows
        // play. Buttons are looked up on first use.
        boolean isCurrent = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current image with the active color; SEQUENTIAL also resets the image and
     * uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image; ALL_TRACKS and OFF share the repeat image and differ
     * in tint, active versus inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the playlist and playback status.
     */
    private void updatePlaybackState() {
        // Redraws the control bar from the service. The seek bar is looked up anew on each call
        // and nothing happens without it. When the service is missing or holds another playlist,
        // the bar shows the idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Seek bar max is the duration, in the same units as positions, so progress can be set
        // directly. The title is replaced only when none is shown or it is the placeholder, so
        // broadcast texts are not overwritten. -1 from position or duration shows 0:00.
        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            if ((titleView == null) ||
                    (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(FormatUtils.formatDurationSeconds(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(FormatUtils.formatDurationSeconds(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Each call made while playing posts one updater run.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only when the service holds this playlist; the time text
        // follows the drag whenever the service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(FormatUtils.formatDurationSeconds(progress));
                    }
                }
            }
        });

        // Sync up the play/pause buttons with the service's state.
        setPlayButtonsVisible(audioService.isPlaying());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Stops blinking and leaves the time visible; nothing happens before the time view has
        // been found.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns whether the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service to resolve the name to a path; a null or empty name counts
        // as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static boolean prepareForUpdate() {
        return true;
    }

    private static boolean checkSeekBar() {
        return false;
    }

    private static boolean acceptNowPlayingText() {
        return true;
    }

    private static boolean syncCacheState() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache states of the playlist items up to date with the
     * cache and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads it without a null check.
         */
        Audio619696 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Reconciles each playlist row's cache entry with the files on storage and, when the
            // player is known, with what it plays. Runs on a background thread and reads the
            // activity's playlist and services directly.
            Playlist summaryPlaylist = activity.playlist;
            boolean updated = false;

            if (summaryPlaylist != null && activity.cacheService != null) {
                boolean storageReady = NetworkHelper.isExternalStorageAvailable();
                boolean downloadAllowed = NetworkHelper.isAvailable();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackUrl = track.uri;
                        boolean currentTrack = track.matches(nowPlayingItem);

                        // Only rows the cache reports as downloaded are reconciled. A pinned entry
                        // whose file is gone is unpinned; an entry in DOWNLOADED state without the
                        // flag is pinned when the file exists, or reset to NONE.
                        if (activity.cacheService.isDownloaded(trackUrl)) {
                            CacheItem item = activity.cacheService.getCacheItem(trackUrl);

                            if (item.downloaded) {
                                // Unpin the item if its downloaded file is not available
                                if (!(storageReady && activity.isCachedFileAvailable(item.fileName))) {
                                    activity.cacheService.setDownloaded(trackUrl, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (storageReady && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.cacheService.setDownloaded(trackUrl, true);
                                } else {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheItemState.NONE);
                                }
                                updated = true;
                            }

                            // Queued downloads start only with network available and only for
                            // remote, non-stream tracks; PLAYING or STREAMING on a row that is not
                            // the current track is reset to STOPPED.
                            CacheItem.CacheItemState cacheState = item.state;

                            // Start queued downloads
                            if (downloadAllowed && cacheState == CacheItem.CacheItemState.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    activity.cacheService.startDownload(track.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheItemState.PLAYING
                                    || cacheState == CacheItem.CacheItemState.STREAMING)
                                    && (!isPlayingPlaylist || !currentTrack)) {
                                activity.cacheService.setState(trackUrl, CacheItem.CacheItemState.STOPPED);
                                updated = true;
                            }
                        }

                        // Reflect the player's state on the current track
                        if (isPlayingPlaylist && currentTrack) {
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused; any other player state leaves the row
                            // untouched and skips the updated flag.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheItemState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setState(trackUrl, CacheItem.CacheItemState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are reconciled, by the same
                    // rules as above.
                    int itemCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackUrl = track.uri;
                        if (activity.cacheService.isDownloaded(trackUrl)) {
                            CacheItem item = activity.cacheService.getCacheItem(trackUrl);
                            if (item.downloaded) {
                                if (storageReady && activity.isCachedFileAvailable(item.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(trackUrl, false);
                            } else {
                                if (item.state != CacheItem.CacheItemState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.cacheService.setDownloaded(trackUrl, true);
                                } else {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheItemState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // onPostExecute runs on the main thread; the list redraws only when something changed
            // and the task was not cancelled.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
