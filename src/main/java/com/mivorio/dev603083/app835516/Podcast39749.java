/*
 * Shows a podcast episode list and lets the user play, pause, download, delete, share or set as a
 * phone sound any episode in it. The list is either built straight from resource arrays or, when
 * those arrays need expanding, requested from Podcast39749_PlaylistManager, which returns the
 * result through its static current playlist plus a local broadcast. onStart binds AudioService
 * and AudioCacheService and registers four local receivers; onStop saves state, unbinds and
 * unregisters. The service connections fill the shared playlist, audioService and
 * audioCacheService fields that most handlers read. Context menu entries carry the row position as
 * item id and the action as group id, and the sound-setting path threads pendingRequestCode and
 * pendingRequestValue through dialogs, the system settings screen and permission callbacks.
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
 * Row callbacks such as openEpisode and populateContextMenu are overrides that receive an adapter
 * position, and onClick handles the player buttons; they read the playlist field, so a reload that
 * swaps that field changes what every later callback sees.
 */
public class Podcast39749 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener,
        EpisodeListAdapter.OnPlaylistRowListener, EpisodeListAdapter.OnRowMenuListener {

    @Override
    protected boolean isParentReachable() {
    	return helper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39749_activity_title);
	}
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected static final String EVENT_NAME;
	static {
		// Built at class load: "Podcast" lower-cased plus "_event" gives "podcast_event", which
		// eventName returns.
		EVENT_NAME = "Podcast".toLowerCase() + "_event";			
	}
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; a key renamed
	 * in one place but not the other quietly restores defaults (false, 0 or null).
	 */
	private static final String INSTANCE_ITEM_INFO = "GettingTrackInfo";
	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_TRACK_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_DATE = "TrackInfoYear";
	private static final String INSTANCE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_BAD_HTML = "LastBad7Html";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";  
	private static final String INSTANCE_START_WHEN_READY = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Name of the shared preferences file that setRepeatMode writes KEY_REPEAT_MODE into; the list
	 * position, player state and current track go instead to getPreferences, the activity's own
	 * private file, which is where restoreScrollPosition reads KEY_POSITION back.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev603083.app835516.SoundBoardActivity";
	private static final String KEY_POSITION = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Static and true, so every instance offers the download entries in populateContextMenu for
	 * remote episodes that are not yet downloaded.
	 */
	private static boolean offlineDownloadEnabled = true;

	// Context menu group ids; the first three also serve as permission request codes.
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION = 2;
	private static final int CONTEXT_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int EPISODE_METADATA = 6;
	/**
	 * Each group id is paired in onContextItemSelected with the row position stored as the menu
	 * item id, so one id per action serves every row; changing a value here changes which case
	 * handles it.
	 */
	private static final int EPISODE_DOWNLOAD_AND_PLAY = 11;
	private static final int EPISODE_DOWNLOAD = 12;
	private static final int EPISODE_CANCEL_DOWNLOAD = 13;
	private static final int EPISODE_STREAM = 14;
	private static final int EPISODE_PLAY = 15;
	private static final int EPISODE_PAUSE = 16;
	private static final int EPISODE_STOP = 17;
	private static final int EPISODE_REWIND = 18;
	private static final int EPISODE_DELETE = 19;

	/**
	 * Ids for the managed dialogs of showDialog and onCreateDialog: DIALOG_TRACK_INFO is the
	 * spinner shown while metadata loads and DIALOG_DOWNLOAD_TRACK_INFO the finished info sheet.
	 * They are a separate namespace from the context menu ids, so the shared value 2 does not
	 * clash.
	 */
	private static final int DIALOG_DOWNLOAD_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO = 3;
	/**
	 * Request code passed to startActivityForResult for the system write-settings screen;
	 * onActivityResult matches on it to resume a pending sound change.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	
    /**
     * Stays -1 until onCreate resolves it through ActivityHelper; the share handlers pass it to
     * ActivityHelper.getActivityTitle for the fallback share text.
     */
    int activityIndex = -1;
    
	/**
	 * Ringtone type and row position of a sound change waiting on a dialog, a permission grant or
	 * the write-settings screen; -1 means nothing is waiting, and onActivityResult only resumes
	 * when both differ from -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

    private int toolbarColor;
	@Override
	protected boolean isDetailActivity() {
    	return false;
    }
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made on the preferences
     * screen takes effect when the user comes back.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Reused by setRepeatMode so repeated taps on the repeat indicator replace the text of one
	 * toast rather than queueing several.
	 */
	private Toast toast = null;
	private int unsetValueA = 0xDFFFFFFF;
	private int unsetValueB = 0xDFFFFFFF;
	/**
	 * audioServiceStarting is set as soon as bindService is called and audioServiceBound only once
	 * onServiceConnected runs; onStop unbinds when either is true, so a bind still in flight is
	 * released as well.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	/**
	 * Checked in onContextItemSelected before any of the three sound-setting actions runs; while
	 * false, a selection in that group is consumed without starting anything.
	 */
	private boolean contextGroup1Enabled = false;
	private boolean contextGroup2Enabled = false;
	private boolean contextGroup3Enabled = false;
	/**
	 * shareEnabled controls the per-row share entry and its handler; optionsShareVisible decides
	 * in onCreateOptionsMenu whether the toolbar share item is pinned or removed.
	 */
	private boolean shareEnabled = true;
	private boolean optionsShareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here from metadata
	 * callbacks run on the main thread, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
    
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered through LocalBroadcastManager, so only broadcasts sent inside this process
	 * arrive. Called from onStart while the field is null; onStop unregisters and nulls it, so
	 * each start registers one receiver.
	 */
	private void initAudioServiceReceiver() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	filter.addAction("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED");
    	filter.addAction("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED");
    	filter.addAction("com.mivorio.dev603083.app835516.broadcast.ERROR");
    	filter.addCategory(Intent.CATEGORY_DEFAULT);
    	audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
        	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
	}
    /**
     * Runs on the main thread for each local broadcast from the audio service, and does nothing
     * unless isPlaylistActive shows the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	public AudioServiceReceiver() {
    		super();
    	}

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		// The service broadcasts for whatever list it plays; without this check progress or
    		// errors from another screen's list would move this seek bar or status text.
    		if (!isPlaylistActive()) {
    			return;
    		}

    		if ("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED".equals(action)) {
    			intent.getStringExtra("com.mivorio.dev603083.app835516.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);
    			// Redraws every row so the play, pause and progress marks follow the new player
    			// state.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else if ("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED".equals(action)) {
    			// seekBar is nulled in onStop and looked up again here, like the time view below.
    			if (seekBar == null) {
    				seekBar = (SeekBar)findViewById(R.id.seekbar);
    			}
    			if (seekBar != null) {
    				// The same value drives the seek bar and the time label, so both stay in step;
    				// the label view is looked up lazily for the same reason as the seek bar.
    				int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
    				if (currentTimeView == null) {
    					currentTimeView = (TextView)findViewById(R.id.time_current);
    				}
    				if (currentTimeView != null) {
    					currentTimeView.setText(FormatUtils.formatDurationSeconds(seekPosition));
    				}
    			}
    		} else if ("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		} else if ("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.mivorio.dev603083.app835516.broadcast.ERROR".equals(action)) {
    			// setStatusText also keeps the message in statusText, so it is saved and shown
    			// again after recreation.
    			String message = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
    			if (message != null) {
    				setStatusText(message);
    			}
    		}
    	}
    }
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pattern as initAudioServiceReceiver: registered from onStart while the field is null,
	 * removed and nulled in onStop.
	 */
	private void initCacheServiceReceiver() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED");
		filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED");
		filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new AudioCacheServiceReceiver();
		if (cacheReceiver != null) {
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
	}
    /**
     * Unlike the audio receiver, this one applies no playlist check, so a status change for any
     * cached item redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	public AudioCacheServiceReceiver() {
    		super();
    	}
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED".equals(action)
    				|| "com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (playlist != null) {
    					playlist.indexOf(fromUri);
    				}
    			}
    		} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED".equals(action)) {
    			// Only deletions of a URI that belongs to this playlist raise the toast; indexOf
    			// returns -1 for any other.
    			String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (playlist != null && playlist.indexOf(fromUri) != -1) {
    					Toast.makeText(Podcast39749.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    				}
    			}
    		} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED".equals(action)) {
    			String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
    			if (fileName != null) {
    				// Only these two names are handled: they are the files chosen by switchToFile
    				// and loadAndMerge in onStart and onServiceConnected. A fresh cache status
    				// check runs so the rows reflect the newly loaded records before they are
    				// redrawn.
    				if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39749_cache.dat")) {
    					startCacheStatusTask();
    	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	    			if (adapter != null) {
    	    				adapter.notifyDataSetChanged();
    	    			}
    				}
    			}
    		} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED".equals(action)) {
    		} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR".equals(action)) {
    			String message = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
    			// Empty messages are skipped so no blank toast appears.
    			if (message != null && message.length() > 0) {
    				Toast.makeText(Podcast39749.this, message, Toast.LENGTH_LONG).show();
    			}
    		}
    	}
    }
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop like the other receivers, for the results
     * of SetRingtoneService, which setRingtone starts.
     */
    private void registerSetRingtoneReceiver() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev603083.app835516.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null) {
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	public SetRingtoneReceiver() {
    		super();
    	}
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action =  intent.getAction();
    		if ("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev603083.app835516.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    private void registerPlaylistManagerReceiver() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null) {
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	public PlaylistManagerReceiver() {
    		super();
    	}
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action =  intent.getAction();
    		if ("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Computed before the playlist field is replaced, so it asks whether the service
    			// holds no list or the old local one; only in that case is the new list set on the
    			// service again below.
    			boolean playlistInUse = audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
    			// The manager hands the result over through its static current playlist rather
    			// than the intent; when that is null nothing is replaced.
    			Playlist localPlaylist = Podcast39749_PlaylistManager.getCurrentPlaylist();
    			if (localPlaylist != null) {
    				playlist = localPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = playbackOrder;
    				// syncServicePlaylist runs before the adapter is set up so the current index
    				// and player state copied from the service show on the first draw;
    				// savePlaylist then writes the loaded list back through the manager.
    				syncServicePlaylist(playlist);
    				setupPlaylistAdapter();
				    savePlaylist();
				    if (playlistInUse) {
				    	audioService.setPlaylist(playlist);
				    	// Player type 2 is the value this screen passes on every hand-over to the
				    	// service and in every play intent.
				    	audioService.playerType = 2;
				    }
    				// Rebuilds the menu so onPrepareOptionsMenu recomputes whether the
    				// go-to-current-track item shows for the new list.
    				supportInvalidateOptionsMenu();
    			}
    		} else if ("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no saved list was loaded, the list is built again
				// by expanding the resource arrays.
				expandPlaylist();
    		} else if ("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same hand-over as PLAYLIST_LOADED minus savePlaylist: the expand request itself
    			// asked the manager to save afterwards through SAVE_AFTER_EXPANDING. The refresh
    			// spinner started by expandPlaylist is stopped below.
    			boolean playlistInUse = audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
    			Playlist localPlaylist = Podcast39749_PlaylistManager.getCurrentPlaylist();
    			if (localPlaylist != null) {
    				playlist = localPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = playbackOrder;
    				syncServicePlaylist(playlist);
    				setupPlaylistAdapter();
				    if (playlistInUse) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playerType = 2;
				    }
    				supportInvalidateOptionsMenu();
    			}
    			stopRefreshProgress();
    		} else if ("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String value = intent.getStringExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.STATUS");
    			if (value != null) {
    				// The status arrives as an enum name; PlaylistStatus.valueOf throws
    				// IllegalArgumentException for a name it does not know.
    				PlaylistStatus status = PlaylistStatus.valueOf(value);
    				switch (status) {
					case ERROR_SAVING:
						break;
    				case ERROR_LOADING:
    					break;
    				// Only a failed or cancelled expand has a spinner to stop; save and load errors
    				// are dropped without feedback.
    				case CANCELLED_EXPANDING:
    				case ERROR_EXPANDING:
        				stopRefreshProgress();
						break;
    				default:
    					break;
    				}
    			}
    		}
    	}
    }

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for the track-info sheet, written by showTrackInfo and restored from
     * the bundle, so onPrepareDialog can rebuild the sheet after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched: set before the spinner dialog is shown, read by
     * onPrepareDialog to start the lookup, and cleared by showTrackInfo, a cancel or a failed
     * asset open.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running lookup, cancelled when the spinner is cancelled and in onDestroy.
     */
    MetadataTaskBase metadataTask;
    /**
     * Saved and restored under INSTANCE_BAD_HTML and compared by isDifferentFromLastBad with a
     * live stream's URI.
     */
    volatile String lastBadUrl;

	/**
	 * Taken from Playlist.isExpandable on the track resource arrays; when true the list comes from
	 * the manager (load, expand, save on stop, refresh item), otherwise it is built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and both the list and the service are ready, track 0 starts playing; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoStart;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Records a spinner request made before onCreateOptionsMenu has found the refresh item;
	 * onCreateOptionsMenu starts the spinner then. Saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the menu; set when the list is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusTask cacheStatusTask;
	private AudioCacheStatusListener cacheStatusListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Passed to setVolumeControlStream in onCreate so the hardware volume keys change the music
	 * stream while this screen is in front.
	 */
	private static final int VOLUME_CONTROL_STREAM = AudioManager.STREAM_MUSIC;
    private Playlist.ShuffleMode getPlaybackOrder() {
    	Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
    	if (playbackOrder == null) {
    		if (playlist != null) {
    			playbackOrder = playlist.shuffleMode;
    		} else if (audioService != null) {
    			playbackOrder = audioService.getShuffleMode();
    		} else {
    			playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return playbackOrder;
    }

	/**
	 * Display rotation taken in onCreate; stays -1 if no default display was returned.
	 */
	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39749_activity_title);
    	
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    // The rows change content but not the RecyclerView's own size, which lets it skip relayout
	    // of itself on item changes.
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		if (activityIndex == -1) {
			activityIndex = ActivityHelper.getActivityIndex(this);
		}
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// The restored flag feeds the maximum age chosen below for the playlist load.
			wasShowingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
			showingTrackInfo = wasShowingTrackInfo;
			lastBadUrl = savedInstanceState.getString(INSTANCE_BAD_HTML);
			pendingTrackInfo = savedInstanceState.getParcelable(INSTANCE_ITEM_INFO);
			// A lookup running at save time counts as showing info too, which later forces a load
			// with a zero maximum age.
			if (pendingTrackInfo != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_DATE);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			if (statusText != null) {
				// Puts a restored error or status message back into the title view.
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_WHEN_READY);
			needRefreshAction =  savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable =  savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no EXTRA_AUTOPLAY_TRACK. A value of 0 or more is
			// consumed once the list and the service both exist, by setupPlaylistAdapter or by
			// onServiceConnected.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoStart = false;
		
		// When the manager is already busy, for example after a rotation during a reload, no new
		// request is sent; its result arrives through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
		if (!Podcast39749_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39749_track_types, R.array.Podcast39749_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is passed as MAX_AGE_MILLISECS: 0 while the info sheet was open,
				// otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
				long maxAge = wasShowingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
				
			} else {
				
				// Create playlist from the array constants.
				Playlist.Builder p = new Playlist.Builder(this);
		        // Name, sort, shuffle, repeat and detail activity match expandPlaylist, so lists
		        // built either way describe the same playlist; keep the two in step.
		        p.name = "Podcast39749/podcast_playlist_0";
		        p = p.addTracks(this, R.array.Podcast39749_track_files,
		        		R.array.Podcast39749_track_titles,
		        		R.array.Podcast39749_track_descriptions,
		        		R.array.Podcast39749_track_types);
		        p.sortMode = Playlist.SortMode.MANUAL;
		        p.shuffleMode = getPlaybackOrder();
		        p.repeatMode = Playlist.RepeatMode.OFF;
		    	p.detailActivityClassName = "com.mivorio.dev603083.app835516.Podcast39749_Episode";
		        playlist = p.build();
		        setupPlaylistAdapter();
			}
		} else {
			// After recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39749_track_types, R.array.Podcast39749_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu has not been built yet, the spinner is deferred through
			// startProgressWhenReady.
			if (Podcast39749_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(VOLUME_CONTROL_STREAM);
		
	    AdHelper.loadBannerAdForPlacement(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    
		// Only the rotation is read here.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Set from the shared preferences.
		playbackMode = PodcastPreferences.getDefaultPlayerType(this);

		// Start the service
		if (!audioServiceBound && !audioServiceStarting) {
			// A bind is issued only when none is active or pending; BIND_AUTO_CREATE creates the
			// service if needed, and the PLAYER_TYPE extra of 2 goes along with it.
			audioServiceStarting = true;
			Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. When it is already bound, the two cache files are loaded again instead.
			Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast39749_cache.dat");
			}
		}
		
		// Each receiver is registered only while its field is null; onStop nulls the fields, so
		// every start after a stop registers them again.
		if (cacheReceiver == null) {
			initCacheServiceReceiver();
		}
		if (audioServiceReceiver == null) {
			initAudioServiceReceiver();
		}
		if (ringtoneReceiver == null) {
			registerSetRingtoneReceiver();
		}
		if (playlistReceiver == null) {
			registerPlaylistManagerReceiver();
		}
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// See if the playlist was expanded while we were stopped...
		if (playlistExpandable) {
			// Only expandable lists are checked. The manager's stored status picks the step:
			// EXPANDED expands again, SAVED loads the saved file with a one-day age limit, and any
			// other status leaves the list as it is.
			AdHelper.resetInterstitialCount();
			PlaylistStatus status = Podcast39749_PlaylistManager.readStatus(this);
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
	
	/**
	 * Saves the list position, player state and current track to the preferences.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no
			// row is fully visible, and that is stored as 0; restoreScrollPosition reads the same
			// key back.
			int key = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (key == RecyclerView.NO_POSITION) {
				key = 0;
			}
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
    	    		editor.putInt(KEY_POSITION, key);
	    			if (playlist != null) {
    					editor.putString(KEY_PLAYER_STATE, playlist.state.name());
    					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
	    			}
    				// commit writes synchronously, so the values are on disk before the pause
    				// completes.
    				editor.commit();
		    	}
	    	}
		}
    }

	private static String eventName() {
		return EVENT_NAME;
	}

	@Override
    public void onPause() {
        super.onPause();

		// Runs on every pause, so the scroll position survives even if the process is later
		// killed.
		savePlayerState();
        retainingConfig = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBannerAdForPlacement(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
    public void onStop() {
		super.onStop();

		// No save while the manager is still saving or expanding; an expand already saves through
		// SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Podcast39749_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Pairs with the bind in onStart; both flags are reset so the next onStart binds again.
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
    	// The adapter stops listening to the cache service before the reference to it is dropped
    	// below.
    	EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
    	if (adapter != null) {
    		adapter.setCacheStatusListener(null);
    	}
    	// Uses the reference held at this moment, before the unbind and the null assignment that
    	// follow.
    	AudioCacheService.startSaveService(this, audioCacheService);
    	if (cacheServiceBound || cacheServiceStarted) {
    		unbindService(cacheServiceConnection);
    		cacheServiceBound = false;
    		cacheServiceStarted = false;
    		audioCacheService = null;
    	}
    	
    	// Receivers are removed so nothing updates the UI while stopped, and nulled so onStart
    	// registers fresh ones.
    	if (cacheReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(cacheReceiver);
    		cacheReceiver = null;
    	}
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

    	// Views looked up lazily are forgotten here and found again on next use;
    	// stopRefreshProgress also clears a deferred spinner request.
    	trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();

	}

	@Override
    public void onDestroy() {
		// A lookup still running would otherwise call showTrackInfo and post dialog work for a
		// destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
        super.onDestroy();
    }
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// Parcelled only when a lookup is pending, so onCreate can tell a pending lookup from
		// none.
		if (pendingTrackInfo != null) {
			savedInstanceState.putParcelable(INSTANCE_ITEM_INFO, pendingTrackInfo);
		}
		savedInstanceState.putString(INSTANCE_BAD_HTML, lastBadUrl);
		savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live sheet only while it shows; otherwise the key is
		// left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(INSTANCE_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(INSTANCE_TRACK_TITLE, trackInfoTitle);
		savedInstanceState.putString(INSTANCE_TRACK_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(INSTANCE_TRACK_ARTIST, trackInfoArtist);
		savedInstanceState.putString(INSTANCE_TRACK_DATE, trackInfoYear);
		savedInstanceState.putString(INSTANCE_TRACK_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(INSTANCE_TRACK_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(INSTANCE_START_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(INSTANCE_STATUS_TEXT, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}
    /**
     * Seeds the manager's static current playlist with an empty list carrying this screen's name
     * and modes, then asks the manager to fill it from the four resource arrays and save it to
     * Podcast39749_playlist.json. The answer comes back as PLAYLIST_EXPANDED or ERROR, whose
     * handlers stop the spinner started here.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39749_PlaylistManager.class);
		Playlist.Builder p = new Playlist.Builder(this);
		p.name = "Podcast39749/podcast_playlist_0";
        p.sortMode = Playlist.SortMode.MANUAL;
        p.shuffleMode = getPlaybackOrder();
        p.repeatMode = Playlist.RepeatMode.OFF;
    	p.detailActivityClassName = "com.mivorio.dev603083.app835516.Podcast39749_Episode";
		Podcast39749_PlaylistManager.setCurrentPlaylist(p.build());
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39749_track_files);
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39749_track_titles);
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39749_track_descriptions);
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39749_track_types);
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME", "Podcast39749_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
    }
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position and may start an auto-play.
	 */
	private void setupPlaylistAdapter() {
    	if (recyclerView == null) {
    		return;
    	}
    	if (recyclerView.getAdapter() == null) {
    		// On creation the cache service reference goes to the adapter constructor even if
    		// still null; cacheServiceConnection attaches it later.
    		recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39749));
    	} else {
    		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    			if (audioCacheService != null) {
    				adapter.setCacheStatusListener(audioCacheService);
    			}
    		}
    	}
    	restoreScrollPosition();
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
    			boolean playlistInUse = playlist.isSamePlaylist(audioService.getPlaylist());
    			// Operator precedence reads this as isStopped() || (isPaused() && !playlistInUse):
    			// a stopped player or one paused on another list gets the track, while anything
    			// playing, or paused on this list, is left alone. For example, paused on this list
    			// with autoPlayTrack 3 plays nothing but still clears autoPlayTrack.
    			if (audioService.isStopped() || audioService.isPaused() && !playlistInUse) {
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else if (pendingAutoStart) {
    			boolean playlistInUse = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || audioService.isPaused() && !playlistInUse) {
        			playTrack(0);
        		}
        	} else {
        		// Nothing was requested, so pendingAutoStart is left as it is.
        		return;
        	}
    		pendingAutoStart = false;
        }
	}

	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private int autoPlayTrack = -1;

	@Override
	public final void openEpisode(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    	if (position < 0) {
    		return;
    	}
		Intent intent = new Intent(this, Podcast39749_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_TRACK_INDEX, position);
		// The episode screen reads the list from the manager's static current playlist, so it is
		// set before the launch; the launch itself waits until any interstitial ad closes.
		Podcast39749_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.runAfterInterstitial(this, new ActivityStarter(this, intent));
	}

	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set even when the service is missing, so the list still marks
			// the chosen row.
			playlist.setCurrentIndex(position);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		// Nothing is sent when the adapter has no item at this position.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUpdatesEnabled(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", position);
				if (audioCacheService != null) {
					// The cache service keeps a resume position per URI; a negative value means
					// none and no SEEK_TO extra is added.
					int resumePos = audioCacheService.getProgress(item.uri);
					if (resumePos >= 0) {
						intent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", resumePos);
					}
				}
				startService(intent);
				// Forgetting the title view makes setStatusText look it up again on its next call.
				trackTitleView = null;
				// The intent that started playback is also used to bind when no binding exists, so
				// the connection callback fills audioService.
				if (!audioServiceBound) {
					audioServiceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, stores its enum name under
	 * KEY_REPEAT_MODE, and shows a toast only for a non-empty message; the options menu passes
	 * null, the repeat indicator passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(m);
		}
		if (playlist != null) {
		    playlist.repeatMode = m;
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, m.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when no position was saved.
			int key = prefs.getInt(KEY_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(key);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The toolbar share item is pinned to the action bar when optionsShareVisible is set and
		// removed otherwise.
		if (optionsShareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
			// The item is kept so startRefreshProgress can expand its action view; a spinner
			// requested before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item shows only while the service plays this list and the list has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
	    	if (playlist != null && audioService != null) {
	    		boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int index = playlist.getCurrentIndex();
	    		item.setVisible(visible && index != -1);
	    	} else {
	    		item.setVisible(false);
	    	}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
	      case R.id.goto_current_track:
	    	  if (playlist != null && audioService != null) {
		    		boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
		    		int index = playlist.getCurrentIndex();
		    		if (visible && index != -1) {
		    			final Intent intent;
		    			// Unlike openEpisode, this opens the episode screen at once, without
		    			// waiting for an interstitial.
		    			intent = new Intent(this, Podcast39749_Episode.class);
	    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				intent.putExtra(EXTRA_TRACK_INDEX, index);
	    				Podcast39749_PlaylistManager.setCurrentPlaylist(playlist);
	    				startActivity(intent);
		    		} else {
			    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    		}
	    		} else {
		    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	    		consumed = true;
	    		break;
	    case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			consumed = true;
			break;
	    case R.id.refresh:
    		// The scroll position is saved before the list is rebuilt by expandPlaylist.
    		savePlayerState();
			expandPlaylist();
    		eventName();
    		getActivityTitleForAnalytics();
	    	consumed = true;
	    	break;
	    case R.id.share:
	    	String text = "";
	    	// With a current track in the service, the text is the listening_to sentence for its
	    	// now-playing text, skipped when that text is empty or equals no_track, followed by a
	    	// space and the track URI. Otherwise the local list's current item goes through
	    	// buildShareText, and an empty result falls back to the activity title.
	    	if (audioService != null && audioService.hasCurrentTrack()) {
	    		String title = audioService.getNowPlayingText();
		    	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    		text = getString(R.string.listening_to, title);
		    	}
		    	AudioItem currentItem = audioService.getCurrentItem();
		    	if (currentItem != null) {
		    		if (text.length() > 0) {
		    			text += " ";
		    		}
		    		text += currentItem.uri;
		    	}
	    	} else {
		    	if (playlist != null && playlist.getCurrentIndex() != -1) {
			    	text = buildShareText(playlist.getCurrentItem());
		    	}
	    	}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
			}
	    	Intent sendIntent = new Intent();
	    	sendIntent.setAction(Intent.ACTION_SEND);
	    	sendIntent.setType("text/plain");
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    		this.startActivity(sendIntent);
		    consumed = true;
			break;
	    case R.id.repeat_mode_off:
			// Each repeat choice is consumed only when a list exists; otherwise the superclass
			// gets the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed =  true;
			}
			break;
	      case R.id.repeat_mode_single:
	    	  if (playlist != null) {
	    		  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		  consumed = true;
	    	  }
	    	  break;
	      case R.id.repeat_mode_all:
	    	  if (playlist != null) {
	    		  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		  consumed = true;
	    	  }
	    	  break;
	      case R.id.stop:
	    	  if (audioService != null) {
	              // The service is sent its stop action; the item counts as consumed even without
	              // a service.
	              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	  }
	    	  consumed = true;
	    	  break;
	      case R.id.shuffle_mode_on:
	    	  Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SHUFFLE;
	    	  break;
	      case R.id.shuffle_mode_off:
	    	  playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
	    	  break;
		}
		return consumed
				? consumed
				: super.onOptionsItemSelected(item);
	}

	private boolean isPlaylistActive() {
		// True only when the service is bound and plays the same list as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// An invalid position or missing list leaves the menu empty, without even the share entry.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
    	AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean isActivePlaylist, isActiveItem, isPlaying;
        // Play, download and rewind entries depend on the cache service; while it is unbound only
        // the share entry can appear.
        if (audioCacheService != null) {
	        // Remote episodes not yet downloaded get download, cancel and stream choices; every
	        // other item, local or already downloaded, goes to the play branch below.
	        if (item != null
	        		&& item.isRemote()
	        		&& !item.isLocalFile()
					&& !audioCacheService.isDownloaded(item.uri)
	    				) {
	    			if (offlineDownloadEnabled) {
	        			CacheItem.CacheItemState cacheState = audioCacheService.getState(item.uri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while the item
						// streams.
						boolean needsToDownload = cacheState != CacheItem.CacheItemState.QUEUED
								&& cacheState != CacheItem.CacheItemState.DOWNLOADING
								&& cacheState != CacheItem.CacheItemState.DOWNLOADED
								&& cacheState != CacheItem.CacheItemState.PLAYING;
						if (needsToDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheItemState.STREAMING) {
								menu.add(EPISODE_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(EPISODE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
	    			}
					boolean isDownloading =
							audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheItemState.DOWNLOADING;
					if (isDownloading) {
						menu.add(EPISODE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheItemState cacheState = audioCacheService.getState(item.uri);
					// Stream is offered unless the item already streams, downloads, is downloaded
					// or plays.
					boolean canStream = cacheState != CacheItem.CacheItemState.STREAMING
							&& cacheState != CacheItem.CacheItemState.DOWNLOADING
							&& cacheState != CacheItem.CacheItemState.DOWNLOADED
							&& cacheState != CacheItem.CacheItemState.PLAYING;
					if (canStream) {
						menu.add(EPISODE_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// Pause, stop and rewind here follow the live service: pause only while
					// playing, stop while playing or paused, and rewind when the service position
					// is above 0. A row that is not the service's current item gets rewind when
					// its stored progress is above 0.
					isActivePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					isActiveItem = isActivePlaylist && playlist.isCurrentIndex(position);
					if (isActiveItem && audioService.isPlaying()) {
						menu.add(EPISODE_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isActiveItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(EPISODE_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(EPISODE_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(EPISODE_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
	        } else {
					isActivePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					isActiveItem = isActivePlaylist && playlist.isCurrentIndex(position);
					// In this branch the list's stored state is used, not a live query of
					// the service.
					AudioService.State playerState = playlist.state;
	        		// Play is offered unless this row is the current item of the active list and
	        		// the list's state is Playing; pause also covers Preparing, and stop covers
	        		// anything but Stopped.
	        		isPlaying = isActiveItem && playerState == AudioService.State.Playing;
	        		if (!isPlaying) {
		        		menu.add(EPISODE_PLAY, position, 0, R.string.audio_context_menu_play);
	        		}
	        		if (isActiveItem) {
	        			if (playerState == AudioService.State.Playing
	        					|| playerState == AudioService.State.Preparing) {
	        				menu.add(EPISODE_PAUSE, position, 0, R.string.audio_context_menu_pause);
	        			}
	        			if (playerState != AudioService.State.Stopped) {
	        				menu.add(EPISODE_STOP, position, 0, R.string.audio_context_menu_stop);
	        			}
	        			if (audioService != null && audioService.getCurrentPosition() > 0) {
	        				menu.add(EPISODE_REWIND, position, 0, R.string.audio_context_menu_rewind);
	        			}
	        		} else if (audioCacheService.getProgress(item.uri) > 0) {
	        			menu.add(EPISODE_REWIND, position, 0, R.string.audio_context_menu_rewind);
	        		}
	        		// Delete appears only for items whose download the cache service records.
	        		if (item != null && audioCacheService.isDownloaded(item.uri)) {
	        			menu.add(EPISODE_DELETE, position, 0, R.string.audio_context_menu_delete);
	        		}
	        	}
        }
    	if (shareEnabled) {
    		// Share is added for every valid row, with or without the cache service.
    		menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		// The item id holds the row position set by populateContextMenu; -1 goes straight to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case EPISODE_METADATA:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					// The item is stored and the spinner dialog shown; onPrepareDialog then starts
					// the lookup for pendingTrackInfo.
					pendingTrackInfo = track;
					showDialog(DIALOG_TRACK_INFO);
				}
			}
			break;
		case EPISODE_PLAY:
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
			break;
		case EPISODE_PAUSE:
			// Pause and stop act only when the row is the service's current item on this list, so
			// a menu opened earlier cannot pause another track.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 2;
				audioService.setUpdatesEnabled(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case EPISODE_STOP:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 2;
				audioService.setUpdatesEnabled(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case EPISODE_REWIND:
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				// The current track is sought to 0 and its stored progress reset; another row only
				// has its stored progress reset, which needs the cache service. Rows are redrawn
				// only when something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setUpdatesEnabled(true);
					audioService.seekTo(0);
			    	if (audioCacheService != null) {
			    		audioCacheService.setProgress(playlist.getUri(position), 0);
			    	}
			    	rewound = true;
				} else if (audioCacheService != null) {
		    		audioCacheService.setProgress(playlist.getUri(position), 0);
		    		rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case EPISODE_DOWNLOAD:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				// Only remote, non-live items download. With the service bound the call is direct;
				// otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(selectedItem.uri, false);
					} else {
						Intent cacheIntent =
								new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", selectedItem.uri);
			            cacheIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case EPISODE_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
					// A fresh request code from IdGenerator keeps this PendingIntent distinct from
					// earlier ones, since PendingIntents that differ only in extras count as the
					// same. It goes to the cache service with the download, directly or in the
					// AUTOPLAY_INTENT extra.
					int requestCode = IdGenerator.nextId();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithOptions(selectedItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent =
									new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", selectedItem.uri);
				            cacheIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", true);
				            cacheIntent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT", pendingIntent);
				            startService(cacheIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case EPISODE_STREAM:
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
			break;
		case EPISODE_DELETE:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						// With the service bound the cached copy is removed directly; otherwise a
						// DELETE intent starts the service for it.
						audioCacheService.deleteFromCache(selectedItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", selectedItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		case EPISODE_CANCEL_DOWNLOAD:
			// Cancelling needs the bound service; without it the choice is consumed and nothing
			// else happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String text = buildShareText(selectedItem);
						// buildShareText wraps its text in listening_to; the activity title is
						// used only if that comes back empty.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
						}
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
				    startActivity(sendIntent);
				}
			}
			break;
		case CONTEXT_SET_RINGTONE:
			if (contextGroup1Enabled) {
				// A writable system settings store is needed first; otherwise the user is asked to
				// open the write-settings screen, and onActivityResult resumes with the same type
				// and position.
				if (canWriteSettings()) {
					handleSetRingtone(CONTEXT_SET_RINGTONE, position);
				} else {
					requestWriteSettings(CONTEXT_SET_RINGTONE, position);
				}
			}
			break;
		case CONTEXT_SET_NOTIFICATION:
			if (contextGroup2Enabled) {
				if (canWriteSettings()) {
					handleSetRingtone(CONTEXT_SET_NOTIFICATION, position);
				} else {
					requestWriteSettings(CONTEXT_SET_NOTIFICATION, position);
				}
			}
			break;
		case CONTEXT_SET_ALARM:
			if (contextGroup3Enabled) {
				if (canWriteSettings()) {
					handleSetRingtone(CONTEXT_SET_ALARM, position);
				} else {
					requestWriteSettings(CONTEXT_SET_ALARM, position);
				}
			}
			break;
		default:
			// Unknown groups are not consumed, so the superclass may handle them.
			consumed = false;
			break;
		}
		return consumed
				? consumed
				: super.onContextItemSelected(item);
	}

	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		// Flags 0 with a caller-chosen request code: an equal request code with an equal intent
		// returns the existing PendingIntent with its old extras, so callers pass a new
		// IdGenerator id each time.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		// The play intent carries the track index, player type 2, the playlist id when a list is
		// given, the manager's action prefix and a non-empty title, all as extras.
		Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
      	intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
      	if (playlist != null ) {
      		intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_ID", playlist.id);
      	}
      	intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_MANAGER_PREFIX", Podcast39749_PlaylistManager.getActionPrefix());
    	if (trackTitle != null && !trackTitle.isEmpty()) {
    		intent.putExtra("com.mivorio.dev603083.app835516.extra.TITLE", trackTitle);
    	}
		// A second PendingIntent wraps the manager's load intent for Podcast39749_playlist.json,
		// with its own IdGenerator request code, and travels inside the play intent.
		Intent loadIntent = Podcast39749_PlaylistManager.createLoadIntent(context, "Podcast39749_playlist.json");
      	intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYLIST_LOAD_INTENT",
      			PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	private void handleSetRingtone(int type, int position) {
		// Stores the type and position first so every later callback can finish the request. With
		// storage permission granted the sound is set at once and the pending values cleared;
		// otherwise the permission request uses the type as request code, and
		// onRequestPermissionsResult completes it with pendingRequestValue.
		boolean permissionGranted = false;
		pendingRequestCode = type;
		pendingRequestValue = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		switch (permissionCheck) {
			case PackageManager.PERMISSION_GRANTED:
				// Storage permission is already granted, so the sound is set straight away.
				permissionGranted = true;
				break;
			case PackageManager.PERMISSION_DENIED:
				// Fall through
			default:
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Show a dialog explaining the reason the permission is needed.
					showPermissionDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// The request code is the pending type, which selects
											// the matching case in onRequestPermissionsResult.
											ActivityCompat.requestPermissions(Podcast39749.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingRequestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
										default:
											// Declining or dismissing drops the pending request.
											pendingRequestCode = -1;
											pendingRequestValue = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingRequestValue = -1;
								}
							});
				} else {
					// No explanation needed. Request the permission.
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							type);
					// Don't reset the pending values.
				}
				break;
		}
		if (permissionGranted) {
			// Maps the context-menu type to the RingtoneManager type; an unknown type sets nothing
			// but still clears the pending values.
			switch (type) {
				case CONTEXT_SET_RINGTONE:
	    			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
	    			break;
				case CONTEXT_SET_NOTIFICATION:
	    			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
				case CONTEXT_SET_ALARM:
	    			setRingtone(position, RingtoneManager.TYPE_ALARM);
	    			break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by which; back or an outside
		// touch goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_SET_RINGTONE:
				// An empty grantResults array, which Android returns when the request is
				// interrupted, counts as not granted.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	private void requestWriteSettings(int type, int position) {
		// Stored before the dialog so onActivityResult can resume after the user returns from the
		// settings screen.
		pendingRequestCode = type;
		pendingRequestValue = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev603083.app835516"));
								// The request code brings the result back to onActivityResult; the
								// pending values stay set until then.
								startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Android versions 6 and above require permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Below API 23 result stays true and no grant is needed.
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		
		// Cleared first so a later spinner prepare does not reuse this item or task.
		metadataTask = null;
		pendingTrackInfo = null;

		if (handler != null) {
			// Posting to the main-thread handler keeps all dialog work on the main thread whatever
			// thread delivers the callback; the spinner is removed before the info sheet is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					removeDialog(DIALOG_TRACK_INFO);
					
					// A result counts as empty when it is null or is the very object
					// DownloadResult.empty() returns.
					if (result != null && result != DownloadResult.empty()) {
		    			String newl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// With a song title the sheet title reads the item title, a blank line
							// made of two line separators, then the song title.
							trackInfoTitle = item.title + newl + newl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream block lists, one per line, online or offline (a status other
						// than 0 means online), current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast =
								getString(result.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline)
								+ newl
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newl
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newl
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newl
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections; the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_DOWNLOAD_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}

	}
	private boolean isDifferentFromLastBad(String uri) {
		// A null URI counts as not different, and a null lastBadUrl makes every non-null URI
		// different.
		return uri != null && !uri.equals(lastBadUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DOWNLOAD_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog can fill it each time the sheet
			// is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clearing the flag on OK or cancel stops onSaveInstanceState from saving the
					// sheet as open.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_TRACK_INFO:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel stops the lookup and removes the dialog, so the next showDialog
					// builds a new one whose prepare starts a new lookup.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfo = null;
						removeDialog(DIALOG_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// Called before each show of a managed dialog, including the re-show after recreation, so
		// both cases must work from saved fields alone.
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_DOWNLOAD_TRACK_INFO:
			// Nothing is filled when the sheet was closed or its view is missing.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView stringView;
			View headerView, lineView;
			stringView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (stringView != null) {
				// Empty titles show the track_has_no_title text instead of a blank line.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					stringView.setText(trackInfoTitle);
				} else {
					stringView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			// Each optional section below, heading plus divider plus text, is shown only for a
			// non-empty value and hidden with GONE otherwise, so no empty heading takes space.
			headerView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			stringView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (stringView != null) {
					stringView.setText(trackInfoArtist);
					stringView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (stringView != null) {
					stringView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			stringView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (stringView != null) {
					stringView.setText(trackInfoAlbum);
					stringView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (stringView != null) {
					stringView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			stringView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (stringView != null) {
					stringView.setText(trackInfoYear);
					stringView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (stringView != null) {
					stringView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			stringView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (stringView != null) {
					stringView.setText(trackInfoShoutcast);
					stringView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (stringView != null) {
					stringView.setVisibility(View.GONE);
				}
			}
			
			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			stringView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (stringView != null) {
					stringView.setText(trackInfoDescription);
					stringView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved offset is applied after the text has been laid out;
						// scrolling earlier would be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0,  trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (stringView != null) {
					stringView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_TRACK_INFO:
			// Preparing the spinner starts the lookup, so a spinner rebuilt after recreation
			// restarts it from the restored pendingTrackInfo.
			AudioItem item = pendingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose path equals lastBadUrl skips the network lookup and
					// shows only the basic info.
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackInfo = item;
						MetadataCallback callback =
								new MetadataCallback() {
									@Override
									public void metadataAvailable(DownloadResult result) {
										showTrackInfo(item, result);
									}
								};
						// Live streams are queried by URI through Downloader; its result reaches
						// showTrackInfo through the callback.
						metadataTask = new Downloader(callback);
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingTrackInfo = item;
					MetadataCallback callback =
							new MetadataCallback() {
								@Override
								public void metadataAvailable(DownloadResult result) {
									showTrackInfo(item, result);
								}
							};
					// Packaged assets are read through an AssetFileDescriptor; other items go to
					// MetadataTask by URI.
					if (item.isAsset()) {
						metadataTask = new AssetMetadataTask(callback);
						try {
							String assetPath = item.uri;
							String foldername = playlist.folder;
							// A non-empty folder prefixes the path: folder "audio" and uri
							// "ep1.mp3" give "audio/ep1.mp3".
							if (foldername != null && !"".equals(foldername)) {
								assetPath = foldername + "/" + item.uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							metadataTask.execute(afd);
						} catch (IOException ex) {
							// openFd throws IOException when the asset cannot be opened; the
							// pending state is dropped and the spinner removed through a post,
							// after this prepare has returned.
							ex.printStackTrace();
							metadataTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						metadataTask = new MetadataTask(callback);
						metadataTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, as when the spinner came back without one, it is removed
				// the same way.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional
	 * data from it.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult().
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_MANAGE_WRITE_SETTINGS:
				// Back from the settings screen: if writing is now allowed and a request is still
				// pending, handleSetRingtone continues with the storage permission check;
				// otherwise the request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestValue != -1) {
						handleSetRingtone(pendingRequestCode, pendingRequestValue);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int position, int ringtoneType) {
		// Checks run in order: mounted storage, a list, a valid row, not a live stream, and for
		// ringtones a phone; the first failure shows its toast. A passing item goes to
		// SetRingtoneService with its folder and RingtoneManager type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev603083.app835516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used by handleSetRingtone and
				// onRequestPermissionsResult are named; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted() {
	    // Only MEDIA_MOUNTED passes, so storage mounted read-only fails the check.
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String buildShareText(AudioItem selectedItem) {
		// Builds "title (artist, album, date) URI" with each missing part left out, then wraps it
		// in listening_to. For title T, artist A, album B and no readable date the text is "T (A,
		// B) " followed by the URI; with no title it is just the URI, and with neither it is
		// empty.
		String text = "";
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist, hasAlbum, hasDate;
				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String date = selectedItem.date;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				// A date DateParser cannot read is left out, as on the episode screen.
				hasDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
				// The parenthesis is added only when at least one part exists, so a bare title
				// gives "T " and the URI.
				if (hasArtist || hasAlbum || hasDate) {
					long parsedDate;
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							parsedDate = DateParser.parse(date).getTime();
							// The date is shown with the month abbreviated, in the device locale's
							// date format.
							title += ", " + DateUtils.formatDateTime(this, parsedDate, DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							parsedDate = DateParser.parse(date).getTime();
							title += ", " + DateUtils.formatDateTime(this, parsedDate, DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						parsedDate = DateParser.parse(date).getTime();
						title += DateUtils.formatDateTime(this, parsedDate, DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				text = title + selectedItem.uri;
			} else {
				String path = selectedItem.uri;
				if (path != null && path.length() > 0) {
					text = selectedItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the list's current index, or 0 without a list; the play intent also
				// carries player type 2.
				intent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves to the previous track; otherwise only the
			// local cursor moves and the rows are redrawn.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as previous: the service advances when it plays this list, otherwise the
			// local cursor moves with AdvanceReason.MANUAL.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
			if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
				playbackOrder = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// with a toast; without a list the cycle starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * Returns true if the cached file with the given name exists on storage.
	 */
	private static boolean hasCachedFile(AudioCacheService audioCacheService, String fileName) {
		// A null service or a null or empty name gives false; otherwise the file at the service's
		// path for that name must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's
	 * current track and player state when it plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// When the service has no list the new one is handed over as is, without copying
			// state.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				// A list equal to the local one keeps its index and only takes the service's
				// state; a list that is not the same playlist at all returns here, and the service
				// keeps its own.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there matches the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item, then by its URI, and a not-found -1 leaves the index unset.
					if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * A check still running is cancelled, so onStop can stop every check it started.
	 */
	private void startCacheStatusTask() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		// The new task captures the fields as they are at this moment.
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.execute();
	}

	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		// Taken when the task is made: the main thread nulls or replaces these fields (onStop, a
		// reload) while it runs.
		private final Playlist playlist = Podcast39749.this.playlist;
		private final AudioCacheService audioCacheService = Podcast39749.this.audioCacheService;
		private final AudioService audioService = Podcast39749.this.audioService;

		public CacheStatusTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reconciles each cache record of this list with the files on storage and, when the
			// service is bound, with the player; the result says whether any record changed.
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// downloadOk needs external storage and autoDownload a network connection.
				boolean downloadOk = NetworkHelper.isExternalStorageAvailable();
				boolean autoDownload = NetworkHelper.isAvailable();
				if (audioService != null) {
					boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this list is not playing, each row is compared with an empty item
					// instead of the service's current one.
					AudioItem playerItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0 ; i<count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isPlayerItem = item.matches(playerItem);
						if (audioCacheService.isInCache(path)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(path);
							// A record marked downloaded loses the mark when storage is missing or
							// its file is gone. A record in DOWNLOADED state without the mark
							// gains it if the file exists, or drops to NONE otherwise; a deleted
							// file thus turns DOWNLOADED into NONE.
							if (cacheItem.downloaded) {
								if (!(downloadOk && hasCachedFile(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setDownloaded(path, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (downloadOk && hasCachedFile(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setDownloaded(path, true);
									} else {
										audioCacheService.setState(path, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheItemState state = cacheItem.state;
							// Queued items restart their download when a network is available, if
							// remote and not live.
							if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
								if (item.isRemote()
										&& !item.type.isLiveStream()) {
									audioCacheService.startDownload(item.uri, false);
								}
							} else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
								if (!isPlaylistActive || !isPlayerItem) {
									audioCacheService.setState(path, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// live player; a stopped player leaves its mark unchanged.
						if (isPlaylistActive && isPlayerItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(path, CacheItem.CacheItemState.STREAMING);
								} else {
									audioCacheService.setState(path, CacheItem.CacheItemState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setState(path, CacheItem.CacheItemState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the download marks are checked.
					int count = playlist.size();
					for (int i = 0 ; i<count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						if (audioCacheService.isInCache(path)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(path);
							if (cacheItem.downloaded) {
								if (!(downloadOk && hasCachedFile(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setDownloaded(path, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (downloadOk && hasCachedFile(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setDownloaded(path, true);
									} else {
										audioCacheService.setState(path, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// Cancelled or unchanged runs skip the redraw.
			if (!isCancelled() && status && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder holds the service through a weak reference, so audioService can be null
        	// here, and then the setup below is skipped.
        	audioService = (AudioService)((WeakBinder)service).reference.get();
			audioServiceBound = true;
	        if (playlist != null && audioService != null) {
		    	Playlist audioPlaylist = audioService.getPlaylist();
	        	// A service with no list or an empty one takes this list; one already playing the
	        	// same list is adopted, so this screen and the service share one object for index
	        	// and state.
	        	if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUpdatesEnabled(true);
	        	} else {
    				if (playlist.isSamePlaylist(audioPlaylist)) {
	        			playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setUpdatesEnabled(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
	        		}
	        	}
				startCacheStatusTask();
	        	// Unlike setupPlaylistAdapter, a pending auto-play here starts without checking
	        	// whether the service is busy.
	        	if (autoPlayTrack >= 0) {
	    			playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
					pendingAutoStart = false;
	        	} else if (pendingAutoStart) {
	    			playTrack(0);
					pendingAutoStart = false;
	        	}
			}
	        // Rebuilds the menu so the go-to-current-track item reflects the new connection.
	        supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
        	audioCacheService = (AudioCacheService)((WeakBinder)service).reference.get();
			cacheServiceBound = true;
			
			// Selects the shared cache file and merges this screen's own file, the two names the
			// LOADED handler watches, then attaches the adapter and reconciles states.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39749_cache.dat");
			// Updates are enabled only when the service plays this list.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUpdatesEnabled(true);
			}
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStatusListener(audioCacheService);
			}

			startCacheStatusTask();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The adapter stops listening; the audioCacheService reference stays until onStop
			// nulls it.
			cacheStatusListener = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
	    		adapter.setCacheStatusListener(null);
	    	}
		}
	};

    private BlinkTimer blinkTimer = new BlinkTimer(
    		new Runnable() {

				@Override
				public void run() {
				    // Each run flips the time label between visible and invisible.
				    if (currentTimeView != null) {
				    	if (blinkVisible) {
				    		currentTimeView.setVisibility(View.VISIBLE);
				    	} else {
				    		currentTimeView.setVisibility(View.INVISIBLE);
				    	}
				    	blinkVisible = !blinkVisible;
				    }
				}
    		});

    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    		// Updates the seek bar and time label from the service position and reposts itself
    		// every 1000 ms while playing; it stops once playback stops or the seek bar is gone. A
    		// position of -1 shows "0:00".
    		if (audioService != null) {
    			if (seekBar != null) {
    				int position = audioService.getCurrentPosition();
    				if (position != -1) {
    					seekBar.setProgress(position);
    					setCurrentTimeText(FormatUtils.formatDurationSeconds(position));
    				} else {
    					seekBar.setProgress(position);
    					setCurrentTimeText("0:00");
    				}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(Podcast39749.this.progressUpdater, 1000L);
    				}
    			}
    		}
    	}
    };

	private void setCurrentTimeText(String text) {
		// Looked up lazily because onStop drops view references.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startRefreshProgress() {
		// Expands the refresh item's action view when the menu exists; otherwise
		// startProgressWhenReady makes onCreateOptionsMenu do it.
		if (refreshMenuItem != null) {
	        MenuItemCompat.expandActionView(refreshMenuItem);
		    startProgressWhenReady = false;
		} else {
		    startProgressWhenReady = true;
		}
	}
	private void stopRefreshProgress() {
		// Also clears a deferred request so a menu built later does not start the spinner.
		if (refreshMenuItem != null) {
	        MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		Intent intent = new Intent("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.action.LOAD", null, this, Podcast39749_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME", "Podcast39749_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev603083.app835516.Podcast39749.PlaylistManager.action.SAVE", null, this, Podcast39749_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME", "Podcast39749_playlist.json");
		// The manager saves the list it reads from its static current playlist, so it is set
		// before the request starts.
		Podcast39749_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void setStatusText(String text) {
		// Stored so onSaveInstanceState can keep it; the view is looked up lazily.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no color and keeps the earlier one.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
