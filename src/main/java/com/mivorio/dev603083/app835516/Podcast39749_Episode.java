/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, rewind,
 * stream, download, cancel a download of, delete or share it. onStart resolves the playlist and
 * displayed track, binds to AudioService for playback and to AudioCacheService for cached-file
 * state and saved positions, and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. loadTrack fills the episode views
 * for trackIndex and then asks both services for status. The receivers and service connections
 * keep the status text, seek bar, download progress bar, play/pause buttons and menu items in step
 * as events arrive. Most helpers look views up lazily and skip their work when a view, the
 * playlist or a service is missing.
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

public class Podcast39749_Episode extends MivorioActivity
{
    /**
     * Gates the download, cancel and delete items in onPrepareOptionsMenu and the two download
     * entries of the context menu; when false those are hidden or not added.
     */
    private static boolean DOWNLOADS_ENABLED = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate looks it up by activity name, and loadTrack passes it to
	 * ActivityHelper.getActivityTitle.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, -1 for none. Only loadTrack changes it, and
	 * only when the playlist has an item at the new index; it is saved under "Track" so a
	 * recreated activity shows the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * When true the share item is forced into the toolbar with an icon; when false it is removed
	 * from the menu.
	 */
	private boolean shareEnabled = true;
    /**
     * Source used by the play button and the context menu's play entry; STREAM until onStart reads
     * the stored preference.
     */
    private PlayerType preferredSource = PlayerType.STREAM;

	/**
	 * Null until PodcastPlaylistManager or the bound AudioService supplies one, so nearly every
	 * method checks it first. The audio service connection may swap it for the service's own
	 * instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Used only to delay restoring the status text after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Taken from the binder's weak reference on connect and cleared on disconnect or in onStop;
	 * every use is guarded against null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once the connection delivers a live service; serviceBinding is true
	 * from bindService until onStop. Together they stop onStart from binding twice and tell onStop
	 * whether unbindService is needed.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	/**
	 * cacheServiceStarted is set as soon as onStart starts and binds the cache service;
	 * cacheServiceBound only once the connection arrives. onStop resets both.
	 */
	private boolean cacheServiceStarted;
	private boolean cacheServiceBound;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why each visibility
	 * helper checks them one by one.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;

	/**
	 * Default tint for controls and texts until applyColors derives one from the theme or the
	 * toolbar swatch.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	/**
	 * Background applied to the controls and header once a toolbar swatch arrives.
	 */
	private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap them on buttonsView
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	/**
	 * Flipped by blinkTimer on each tick so the current time alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null, so registrations and
     * unregistrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	@Override
	protected boolean isParentReachable() {
		// The "material" key selects which parent check the shared helper applies for this
		// activity.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39749_activity_title);
    }

    @Override
    protected void setContentView() {
        // The episode layout holds a ViewStub for the controls that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and before onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39749_activity_title);

		// The controls layout is inflated into the stub only if the stub is still in the
		// hierarchy; a second lookup after inflation finds nothing, so this runs once per view
		// tree.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// Inflating viewStub will replace it in the view hierarchy
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and registered for a context menu, so a long press on
		// play, pause or the button row opens onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved by activity name, so the index is found even when the intent carries no podcast
		// id.
		if (podcastId == -1) {
			podcastId = ActivityHelper.getActivityIndexByName(this, "com.mivorio.dev603083.app835516.Podcast39749");
		}

		// trackIndex is restored from the saved state; loadTrack only runs here if a playlist is
		// already set, otherwise onStart loads the track once it has fetched the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				// If activity was previously created, maybe sent to background and recreated after a configuration change, set the track
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		// With no restored track, the TRACK_INDEX extra picks the episode; -1 from a missing extra
		// makes loadTrack find no item and change nothing.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				final int selectTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39749_PlaylistManager.getCurrentPlaylist();
				loadTrack(selectTrack);
			}
		}

        AdHelper.loadBannerAdForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to derive the tint from the theme rather than use a given color.
        applyColors(-1);
    }

    /**
     * Applies one tint to the play and pause icons and to the time, status, track and date texts.
     * A color of -1 means derive it: the contrast color of the theme behind the toolbar_theme
     * attribute, or the previous tint if that attribute resolves to 0. Since -1 is also opaque
     * white (0xFFFFFFFF), passing white always takes the theme path.
     */
    private void applyColors(int color) {
	    if (color == -1) {
		    final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		    if (themeId != 0) {
			    toolbarTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
		    }
	    } else {
		    toolbarTint = color;
	    }

		ImageView playIcon = (ImageView)findViewById(R.id.play);
	    if (playIcon != null) {
		    playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	    }

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
	    if (pauseIcon != null) {
		    pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	    }

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
	    if (timeCurrent != null) {
		    timeCurrent.setTextColor(toolbarTint);
	    }

		TextView statusView = (TextView)findViewById(R.id.status_text);
	    if (statusView != null) {
		    statusView.setTextColor(toolbarTint);
	    }

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
	    if (timeTotal != null) {
		    timeTotal.setTextColor(toolbarTint);
	    }

		TextView trackText = (TextView)findViewById(R.id.track_text);
	    if (trackText != null) {
		    trackText.setTextColor(toolbarTint);
	    }

	    TextView dateText = (TextView)findViewById(R.id.date_text);
	    if (dateText != null) {
		    dateText.setTextColor(toolbarTint);
	    }
    }

	/**
	 * A backColor of -1 leaves both backgrounds unchanged; textColor goes straight to applyColors,
	 * so -1 there also means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(textColor);
	}

	/**
	 * Order matters: the playlist and track are resolved first so service callbacks find them,
	 * then the preference is read, the services are bound, the receivers registered, and finally
	 * the playback UI is refreshed. Binding is asynchronous, so that last refresh does nothing
	 * until audioService has connected, and the connection refreshes again itself.
	 */
	@Override
    public void onStart() {
        super.onStart();

		// A playlist set by onCreate, onNewIntent or an earlier connection is kept; otherwise the
		// manager's current playlist is used.
		if (playlist == null) {
			playlist = Podcast39749_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				// If activity was previously created, maybe sent to background and recreated after a configuration change, set the track
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					final int selectTrack = intent.getIntExtra("TRACK_INDEX", -1);
					// -1 means the intent named no track, and the previously shown episode, if
					// any, stays.
					if (selectTrack != -1) {
						loadTrack(selectTrack);
					}
				}
			}
		}

	    // Read on every start so a change made on the preferences screen applies on return.
	    preferredSource = PodcastPreferences.getDefaultPlayerType(this);

		// The audio service is only bound here, not started, so it runs for as long as this
		// binding lasts unless something else starts it; startAndBind starts it when playback is
		// requested.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound so it keeps running after onStop unbinds
		// it. If a binding already exists, the shared cache file is reselected and this podcast's
		// file merged again, as the connection callback does.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;

			Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39749_cache.dat");
		}

		// Five playback actions in the default category; the local broadcast manager only delivers
		// broadcasts sent inside this app.
		if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Download progress, cancellation and errors from the file downloader; DOWNLOADED is part
		// of the filter too.
		if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
		// Eight cache actions, covering downloads, deletion, status changes and cache file
		// loading.
		if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADING");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

		// Refreshes from the service if it is already bound, otherwise from the saved cache
		// position once the cache service is bound.
		refreshPlaybackUi();
    }

	@Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * setIntent makes later getIntent calls in onStart see the new TRACK_INDEX. A null playlist
	 * from the manager keeps the current one, and a missing extra leaves the displayed track
	 * unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			final Playlist currentPlaylist = Podcast39749_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			final int selectTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectTrack != -1) {
				loadTrack(selectTrack);
			}
		}
	}

	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
    public void onStop() {
        super.onStop();

	    // Runs before the binding is dropped, while audioCacheService still refers to the bound
	    // service.
	    AudioCacheService.startSaveService(this, audioCacheService);

		// Unbinds even while a bind is still pending; clearing both flags lets the next onStart
		// bind again from scratch.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		// Same pattern for the cache service; after this, the cache state is reached only through
		// the service intents in the menu handlers.
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		// Receivers are unregistered and cleared so onStart can register fresh ones.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart. A null seekBar
		// also makes a pending progressUpdater do nothing and stop rescheduling itself.
		statusText = null;
		seekBar = null;
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is requested again when the base class signals a delayed ad load.
        AdHelper.loadBannerAdForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

		// Only the track index is saved; the playlist is fetched again from the manager or service
		// on restart.
		savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Item references are kept for the visibility helpers, which toggle them later without
	 * rebuilding the menu. The final call uses the base class overload that takes the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The go-to item shows only when the service plays this playlist, it has a current index, and
	 * that index is not the one shown; for example with episode 2 shown and the service on 5 it is
	 * visible. A remote item that is not yet downloaded offers download when canDownload allows it
	 * and cancel when queued or downloading; delete needs a downloaded remote item.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (DOWNLOADS_ENABLED && audioCacheService != null && playlist != null) {
			final String currentFile = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean downloadableItem = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				final boolean menuShouldBeVisible = downloadableItem && canDownload(currentFile);
				downloadItem.setVisible(menuShouldBeVisible);
			}
			if (cancelDownloadItem != null) {
				final boolean menuShouldBeVisible = downloadableItem && isQueuedOrDownloading(currentFile);
				cancelDownloadItem.setVisible(menuShouldBeVisible);
			}
			if (deleteItem != null) {
				final boolean menuShouldBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
				deleteItem.setVisible(menuShouldBeVisible);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Cancel needs the bound service; delete and download fall back to sending the cache
			// service an intent when it is not bound.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFromCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Shows the playlist's current track; a toast explains when there is none or no
			// playlist.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			}
			// Acts only when the service plays this playlist. The saved position is cleared for
			// the playlist's current item, and the on-screen bar is reset only when the displayed
			// track is the one playing.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Builds "title (artist, album, date) uri", leaving out parts that are empty and dates
			// that DateParser cannot parse. For example title T, artist A, album B and no date
			// give "T (A, B) " followed by the uri. A date that fails to parse while it is the
			// only extra part leaves "T () uri".
			case R.id.share:
				// Without a playlist the activity title is shared
				String what = getTitle().toString();
				if (playlist != null) {
					String shareText = "";
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = audioItem.title;
						final String artist = audioItem.artist;
						final String album = audioItem.album;
						final String date = audioItem.date;
						
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							shareText += " (";
							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) {
									shareText += ", " + album;
								}
								if (hasDate) {
									Date publishedDate = DateParser.parse(date);
									if (publishedDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareText += album;
								if (hasDate) {
									Date publishedDate = DateParser.parse(date);
									if (publishedDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date publishedDate = DateParser.parse(date);
								if (publishedDate != null) {
									shareText += DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText += " " + audioItem.uri;
					}
					// With a playlist but no item at trackIndex, shareText stays empty and
					// replaces the title.
					what = shareText;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
				startActivity(shareIntent);
				return true;
			// Stop goes through a service intent, and only when the service is on this playlist.
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds an item only if its id is not already in the menu, so each entry appears once however
	 * many branches ask for it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, text);
		}
	}

	/**
	 * Entries 11 to 19 are matched by onContextItemSelected. Without the cache service or a
	 * playlist the menu only has its header. A remote, not yet downloaded episode gets download,
	 * cancel, stream, pause and stop entries as its state allows; a local or downloaded one gets
	 * play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
				if (DOWNLOADS_ENABLED && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused, for example after a cancel or an error.
				final CacheItem.CacheItemState status = getCacheStatus(getCurrentUri());
				boolean showStream = status != CacheItem.CacheItemState.STREAMING &&
						status != CacheItem.CacheItemState.DOWNLOADING &&
						status != CacheItem.CacheItemState.DOWNLOADED &&
						status != CacheItem.CacheItemState.PLAYING &&
						status != CacheItem.CacheItemState.PAUSED;
				if (showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			// Rewind appears only when the bar is past the start.
			if (seekBar != null && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Checked outside the branches above, so delete appears for any downloaded episode.
			if (audioCacheService.isDownloaded(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			// A fresh id and a play PendingIntent are built so the cache service can start
			// playback of this track once the download finishes; the fallback intent carries the
			// same PendingIntent with AUTOPLAY true.
			case 11: // download and play
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						final int downloadId = IdGenerator.nextId();
						final PendingIntent pendingIntent = Podcast39749.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, downloadId);
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithOptions(getCurrentUri(), false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
                    }
                }
				return true;
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			// Stream forces the STREAM source, while play uses the stored preference.
			case 14: // stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15: // play
				startPlayback(preferredSource);
				getActivityTitleForAnalytics();
				return true;
			// Pause does nothing unless the displayed track is the one the service plays.
			case 16: // pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Same steps as the toolbar rewind.
			case 18: // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteFromCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Looks the seek bar up once and caches it; onStop clears the cache.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the bound service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the displayed one, without asking the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only when the service holds this playlist and its current track is the displayed one.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * False when the cache service is unbound; otherwise any state except queued, downloading,
	 * downloaded or playing allows a download, so a streaming or paused item can still be
	 * downloaded.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheItemState status = audioCacheService.getState(uri);
		return status != CacheItem.CacheItemState.QUEUED &&
				status != CacheItem.CacheItemState.DOWNLOADING &&
				status != CacheItem.CacheItemState.DOWNLOADED &&
				status != CacheItem.CacheItemState.PLAYING;
	}
	/**
	 * Only DOWNLOADING counts here; refreshMenuVisibility uses it for the cancel item.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			return audioCacheService.getState(uri) == CacheItem.CacheItemState.DOWNLOADING;
		}
	}
	/**
	 * A queued download counts as well as one in progress.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheItemState status = audioCacheService.getState(uri);
		return status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING;
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent is sent, so the cached state
	 * already reads paused when the service reports back.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUri(), CacheItem.CacheItemState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev603083.app835516.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Playback only begins if setCurrentIndex accepts trackIndex. Local files and resources always
	 * play. A remote, non-live item plays from the cache if present, streams if asked, or
	 * otherwise starts a download. The current seek position is saved before each request so
	 * playback or the download can resume there.
	 */
	private void startPlayback(PlayerType playerType) {
		// setCurrentIndex must accept trackIndex, otherwise nothing happens. The service gets the
		// playlist and updates enabled before any PLAY intent, so the index in that intent refers
		// to this playlist.
		if (playlist != null && playlist.setCurrentIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUpdatesEnabled(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Local files and resources need no cache check and are always reported as
				// PLAYING.
				if (audioItem.isLocalFile() || audioItem.isResource()) {
					final Intent playIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
					final int seekTo = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekTo);
					}
					setStatus(CacheItem.CacheItemState.PLAYING);
					startAndBind(playIntent);
				} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(audioItem.uri)) {
							final Intent playIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							// If the service is already streaming this same uri, the status stays
							// STREAMING even though a cached copy exists.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatus(CacheItem.CacheItemState.STREAMING);
							} else {
								setStatus(CacheItem.CacheItemState.PLAYING);
							}
							startAndBind(playIntent);
						} else if (playerType == PlayerType.STREAM) {
							final Intent playIntent = new Intent("com.mivorio.dev603083.app835516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev603083.app835516.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
								setStatus(CacheItem.CacheItemState.PLAYING);
							} else {
								setStatus(CacheItem.CacheItemState.STREAMING);
							}
							startAndBind(playIntent);
						} else if (canDownload(audioItem.uri)) {
							String downloadUrl = audioItem.uri;
							if (downloadUrl != null && downloadUrl.length() > 0) {
								if (NetworkHelper.isExternalStorageAvailable()) {
									audioCacheService.setProgress(audioItem.uri, getSeekProgress());
									if (!audioCacheService.startDownload(downloadUrl, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; isCurrentFile refuses empty
	 * uris, so broadcasts then never match.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void setStatus(CacheItem.CacheItemState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheItemState.STOPPED || status == CacheItem.CacheItemState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * NONE stands in for an unbound cache service, so callers compare states without a null check.
	 */
	private CacheItem.CacheItemState getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		} else {
			return CacheItem.CacheItemState.NONE;
		}
	}
	/**
	 * Shows free text such as byte progress or an error, unlike setStatus, which shows a state
	 * label.
	 */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	/**
	 * Looks the bar up once and then hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * An index with no item leaves the whole screen and trackIndex unchanged. Otherwise the texts
	 * are filled, then status, download bar, saved position and duration are set, and the go-to
	 * item, menu and play buttons are synced with the services.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;

				String title = audioItem.title;
				String description = audioItem.description;
				String dateText = "";
				// A parseable date becomes a relative span measured against now in minute steps;
				// an unparseable one is shown as given, and an empty one hides the date view.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date audioItemDate = DateParser.parse(audioItem.date);
					final Date currentDate = new Date();

					if (audioItemDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString(audioItemDate.getTime(), currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = audioItem.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a playlist of 10 passes 1 and 10 to the x_of_y
					// format.
					String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(track);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
                }
                // The artist heading, divider and text are shown or hidden together.
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                String artist = audioItem.artist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(audioItem.uri);

				// Hide the download progress if the item is not currently downloading
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheItemState.DOWNLOADING) {
					hideDownloadProgress();
				}

                restoreProgress(audioItem.uri);

                // Show the episode duration
				if (audioItem.duration > 0) {
					setTotalTimeText(FormatUtils.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				updateGotoItem();

				refreshMenuVisibility();
                syncWithService();

                getActivityTitleForAnalytics();
                final StringBuilder sb = new StringBuilder();
                sb.append("Podcast (").append(ActivityHelper.getActivityTitle(this, podcastId)).append(")");
            }
        }
    }

	/**
	 * Shows go-to only while the service plays this playlist on another track, and rebuilds the
	 * menu only when that visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items like onPrepareOptionsMenu and invalidates
	 * the menu only when at least one changed, so frequent progress broadcasts do not rebuild it
	 * each time.
	 */
	private void refreshMenuVisibility() {
		if (audioCacheService != null && playlist != null) {
			final String currentFile = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean downloadableItem = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFile);

			boolean updateMenu = false;
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean menuShouldBeVisible = downloadableItem && canDownload(currentFile);
				if (visible != menuShouldBeVisible) {
					downloadItem.setVisible(menuShouldBeVisible);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean menuShouldBeVisible = downloadableItem && isDownloading(currentFile);
				if (visible != menuShouldBeVisible) {
					cancelDownloadItem.setVisible(menuShouldBeVisible);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean menuShouldBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
				if (visible != menuShouldBeVisible) {
					deleteItem.setVisible(menuShouldBeVisible);
					updateMenu = true;
				}
			}

			if (updateMenu) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean updateMenu = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
			if (updateMenu) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Prefers the cache's state for uri and falls back to defaultValue when it is NONE or the
	 * cache is unbound; for example a playing episode with no cache entry shows PLAYING.
	 */
	private CacheItem.CacheItemState resolveStatus(String uri, CacheItem.CacheItemState defaultValue) {
		CacheItem.CacheItemState state;
		if (audioCacheService != null) {
			state = audioCacheService.getState(uri);
		} else {
			state = CacheItem.CacheItemState.NONE;
		}
		if (state == CacheItem.CacheItemState.NONE) {
			state = defaultValue;
		}
		return state;
	}

	/**
	 * Brings buttons, blink, seek bar and status in line with the service's current state;
	 * STATE_CHANGED broadcasts repeat the same steps later.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			final AudioService.State currentState = audioService.getState();

			if (currentState == AudioService.State.Playing) {
				refreshPlaybackUi();
				stopBlink();
				setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemState.PLAYING));
            } else if (currentState == AudioService.State.Paused) {
                startBlink();
				setStatus(CacheItem.CacheItemState.PAUSED);
			} else if (currentState == AudioService.State.Stopped) {
				resetSeekBar();
				stopBlink();
				setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemState.STOPPED));
			} else if (currentState == AudioService.State.Preparing) {
				stopBlink();

				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Buffering is shown only for remote items with no cached copy; local and
						// cached items keep their previous text.
						if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Leaves the status as it is while the cache service is unbound.
	 */
	private void updateStatusFor(String uri) {
		if (audioCacheService != null) {
			setStatus(audioCacheService.getState(uri));
		}
	}
	/**
	 * Only a positive saved position moves the bar, so 0 leaves whatever the bar already shows.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			final int position = audioCacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatDurationSeconds(position));
			}
		}
	}
	/**
	 * The time text is reset even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	/**
	 * Looks the seek bar up again each time and needs the audio service. When the service has
	 * prepared the displayed track, position and duration come from it, and progressUpdater is
	 * scheduled every 1000 ms while it plays. Otherwise the cache's saved position for the
	 * displayed item is shown.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && currentTrack) {
				seekBar.setMax(audioService.getDuration());

				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(FormatUtils.formatDurationSeconds(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int fileDuration = audioService.getDuration();
				if (fileDuration > 0) {
					setTotalTimeText(FormatUtils.formatDurationSeconds(fileDuration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				final AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null) {
					final int position = audioCacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationSeconds(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags act: they seek the service when it is on the displayed track, and
			// always update the time and the saved position, so a drag on a track that is not
			// playing sets where it will start.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatDurationSeconds(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			});

			// Buttons show pause only when the service is playing the displayed track.
			updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
        }
    }

	/**
	 * Exactly one of play and pause is visible, and the row's click listener matches the visible
	 * button, so tapping the row pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looked up once and cached; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
	        totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
	        currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// A cleared weak reference returns early, leaving serviceBound false. The playlists are
		// then reconciled: an empty service takes ours, a matching one replaces ours so both share
		// one instance, and a different one is replaced only when the service is not preparing,
		// playing or paused.
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a weak reference to the service
			WeakBinder binder = (WeakBinder) service;
			audioService = (AudioService) binder.reference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			refreshPlaybackUi();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != AudioService.State.Preparing && servicePlaylist.state != AudioService.State.Playing && servicePlaylist.state != AudioService.State.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();

				// Blinking resumes only if the service is paused on the item that is both the
				// playlist's current one and the displayed track.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.State.Paused) {
					final AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null) {
						if (playingItem.matches(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				// With no playlist of our own, the service's playlist is adopted only when its
				// player type is 2 and it belongs to this activity class, either by full class
				// name or by containing activityName; its current track is then shown.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					final String className = Podcast39749_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the service side is cleared; serviceBinding stays set until onStop.
			serviceBound = false;
			audioService = null;
		}
	};

    /**
     * The service is started so it keeps playing after this activity unbinds. A bind is requested
     * only while not yet bound; when already bound the UI is refreshed straight away.
     */
    private void startAndBind(Intent intent) {
		startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
	        refreshPlaybackUi();
        }
    }

	/**
	 * Set from the cache binder's weak reference, so it can be null even while cacheServiceBound
	 * is true.
	 */
	private AudioCacheService audioCacheService;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// The cache connection selects the shared cache file and then merges this podcast's file
		// into it. Every later isDownloaded/getState call depends on that order, and onStart repeats
		// the same two calls when already bound.
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a weak reference to the service
			WeakBinder binder = (WeakBinder) service;
			audioCacheService = (AudioCacheService) binder.reference.get();
			// Marked bound before the null check, so a cleared reference still counts as bound
			// until onStop.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast39749_cache.dat");

				// The saved position is restored only when the service is not on the displayed
				// track, since refreshPlaybackUi and progressUpdater show the live position of
				// that track.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);

						if (audioService != null) {
							boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean currentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
							if (!currentTrack) {
								restoreProgress(item.uri);
							}
						} else {
							restoreProgress(item.uri);
						}
					}

					refreshMenuVisibility();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * BlinkTimer drives blinkTimer's runnable, which toggles the current time's visibility.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
        }
    }

    /**
     * Acts only once currentTimeText has been looked up, and then leaves the time visible.
     */
    private void stopBlink() {
	    if (blinkTimer != null && currentTimeText != null) {
		    blinkTimer.stop();

		    // Leave the time visible once blinking stops
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Each tick shows or hides the current time according to blinkVisible and flips the flag, so
	 * consecutive ticks alternate.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
	                currentTimeText.setVisibility(View.VISIBLE);
                } else {
	                currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Runs while the service plays or is paused, but moves the bar only for the displayed track.
	 * It reschedules itself every 1000 ms only while playing, so a pause ends the chain after one
	 * update, and a null seekBar after onStop ends it at once.
	 */
	private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
                if (currentTrack) {
                    int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(FormatUtils.formatDurationSeconds(seekPos));
                    } else {
	                    seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
        }
    };

    // Event Handlers
	final class PlayClickListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
			// Plays the displayed track from the preferred source.
			Podcast39749_Episode.this.startPlayback(preferredSource);
			getActivityTitleForAnalytics();
        }
    }
	/**
	 * Pauses only when the service is on the displayed track; pausePlayback checks this itself.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast39749_Episode.this.pausePlayback();
		}
    }

	/**
	 * Follows playback broadcasts for the displayed episode: state changes, positions, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // A broadcast for any other player type, playlist position or item resets the bar and
            // buttons and stops blinking, so this screen never shows another track's progress.
            if ("com.mivorio.dev603083.app835516.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev603083.app835516.extra.CURRENT_ITEM");

				// Only follow this player's state while it plays the displayed track
				if (playerType == 2
						&& playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem())) {
					// The STATE extra must be an exact State name, or valueOf throws.
					AudioService.State playerState = AudioService.State.valueOf(state);

					// Shows pause only for the Playing state.
					updatePlayPauseButtons(playerState == AudioService.State.Playing);

					if (playerState == AudioService.State.Playing) {
						refreshPlaybackUi();
						stopBlink();
						setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemState.PLAYING));
						updateGotoItem();
					} else if (playerState == AudioService.State.Paused) {
						startBlink();
						setStatus(CacheItem.CacheItemState.PAUSED);
					} else if (playerState == AudioService.State.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheItemState.STOPPED));
					} else if (playerState == AudioService.State.Preparing) {
						stopBlink();

						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
            } else if ("com.mivorio.dev603083.app835516.broadcast.POSITION_CHANGED".equals(action)) {
	            String uri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILE");
                if (isCurrentFile(uri)) {
	                int seekPos = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(FormatUtils.formatDurationSeconds(seekPos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, seekPos);
					}
				}
			} else if ("com.mivorio.dev603083.app835516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev603083.app835516.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 is the default when the extra is missing.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev603083.app835516.extra.TRACK_INDEX", -1);
				// The displayed episode follows the service's track changes while it plays this
				// playlist, and only when the index actually differs.
				if (isPlaylistActive() && newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev603083.app835516.broadcast.ERROR".equals(action)) {
				// Shown only while the service is bound.
				if (audioService != null) {
					setStatus(CacheItem.CacheItemState.ERROR);
                }
            }
		}
	}

	/**
	 * Reacts to file downloader broadcasts whose FROM_URI is the displayed episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app835516.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app835516.extra.TOTAL_BYTES", 0);
					// With a known total the text reads as progress of the total and the bar shows
					// it, hiding once progress reaches the total: 500 of 1000 stays visible, 1000
					// of 1000 hides. An unknown total of 0 shows only the bytes received.
					if (totalBytes > 0) {
						setStatusText(FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						final int iProgressBytes = FormatUtils.toIntChecked(progressBytes);
						final int iTotalBytes = FormatUtils.toIntChecked(totalBytes);

						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(iTotalBytes);
							downloadProgressBar.setProgress(iProgressBytes);
							downloadProgressBar.setVisibility(iProgressBytes < iTotalBytes ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(FormatUtils.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					refreshMenuVisibility();
				}
			} else if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatus(CacheItem.CacheItemState.CANCELLED);
					hideDownloadProgress();
					refreshMenuVisibility();
				}
			} else if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.ERROR".equals(action)) {
				// A non-empty error message is shown verbatim inside the error format; otherwise
				// the ERROR state label is shown.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(CacheItem.CacheItemState.ERROR);
					}
					hideDownloadProgress();
					refreshMenuVisibility();
				}
			}
		}
	}
	/**
	 * Reacts to cache service broadcasts for the displayed uri, or for the shared and podcast
	 * cache files, keeping the status text and menu items current.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only a load of the shared file or this podcast's file changes the menu.
			if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
				if (filename != null && (
						filename.equals("audio_cache.dat") ||
								filename.equals("Podcast39749_cache.dat"))
						) {
					refreshMenuVisibility();
				}
			} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					refreshMenuVisibility();
				}
			} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							"com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					refreshMenuVisibility();
					setStatus(CacheItem.CacheItemState.DOWNLOADED);

					// Store the current playback position with the DOWNLOADED state, so the cached
					// copy resumes where streaming was. When the service is not on this episode,
					// only the state is set.
					if (fromUri != null && audioCacheService != null && playlist != null) {
						// -1 marks that the service is not on the displayed episode, since
						// positions from getCurrentPosition are not expected to be negative.
						final int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
						if (position != -1) {
							audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheItemState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted notice stays for 4500 ms; then the status is rebuilt from the
				// service's playing or paused state, or otherwise from the cache state, and the
				// menu is refreshed.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheItem.CacheItemState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatus(CacheItem.CacheItemState.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatus(audioCacheService.getState(getCurrentUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatus(audioCacheService.getState(getCurrentUri()));
									}
								}
								refreshMenuVisibility();
							}
						}, 4500);
					}
					Toast.makeText(Podcast39749_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatus(CacheItem.CacheItemState.CANCELLED);
					refreshMenuVisibility();
				}
			} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(CacheItem.CacheItemState.ERROR);
					}
					refreshMenuVisibility();
				}
			} else if ("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS must be an exact CacheItemState name, or valueOf throws; a missing STATUS
				// changes nothing.
				String uri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.STATUS");
					if (statusName != null) {
						CacheItem.CacheItemState status = CacheItem.CacheItemState.valueOf(statusName);
						setStatus(status);

						refreshMenuVisibility();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to the base class for analytics.
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returning false leaves custom window coloring to the base class's default handling.
		return false;
	}

	@Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
