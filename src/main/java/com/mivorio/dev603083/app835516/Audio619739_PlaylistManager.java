/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. A load reads a playlist file, rejects it if older than
 * a maximum age, and stores the result in the static current playlist. An expand builds a fuller
 * playlist from that current playlist plus four string-array resources, then can save it. Every
 * step records a status both in a field and in shared preferences, so other components can query
 * progress through the static helpers. A cancel intent is handled early on the calling thread so
 * it can stop work that is already running.
 */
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

public class Audio619739_PlaylistManager extends IntentService
{
	public static String getActionPrefix() {
		return "com.mivorio.dev603083.app835516.Audio619739.PlaylistManager.";
	}
	
	/**
	 * Action and broadcast names all share the prefix from getActionPrefix, so senders and
	 * receivers must build them the same way.
	 */
	private static final String sActionLoad = 
		getActionPrefix() + "action.LOAD";
	
	private static final String sActionExpand = 
		getActionPrefix() + "action.EXPAND";
	
	private static final String sActionSave = 
		getActionPrefix() + "action.SAVE";
	
	private static final String sActionCancel = 
		getActionPrefix() + "action.CANCEL";
	
	private static final String sBroadcastLoaded = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String sBroadcastNotLoaded = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String sBroadcastExpanded = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String sBroadcastSaved = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String sBroadcastError = 
		getActionPrefix() + "broadcast.ERROR";
			
	private static final String sParamFilename = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.FILENAME";
	
	private static final String sParamFilesResId = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String sParamTitlesResId = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String sParamDescriptionsResId = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String sParamTrackTypesResId = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
	private static final String sParamSave = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String sParamStatus = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.STATUS";
	
	/**
	 * Evaluates to 86,400,000, which still fits in int arithmetic before widening to long.
	 */
	private static final long ONE_DAY_ms = 1000 * 60 * 60 * 24;
	
	private static final long sExpiry = ONE_DAY_ms;
	
	private static final String sParamMaxAgeMillisecs = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String sPlaylistId = 
		"com.mivorio.dev603083.app835516.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Strips the trailing dot from the prefix, giving the preferences file name
	 * "com.mivorio.dev603083.app835516.Audio619739.PlaylistManager".
	 */
	private static final String sPrefsName =
		getActionPrefix().replaceFirst("\\.$", "");
	
	// key under which the current status is kept in the preferences
	private static final String sPrefsStatusKey = "STATUS";
	
	private LocalBroadcastManager mBcMgr;
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	
	private volatile boolean mCancelled;
	
	/**
	 * Static, so the current playlist outlives any one service instance and is shared with the
	 * rest of the package through the accessors below.
	 */
	private static Playlist sPlaylist;
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		sPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sPlaylist;
	}
	
	public Audio619739_PlaylistManager() {
		super("Audio619739_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBcMgr = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// a save in progress is left to finish
		if (mStatus != PlaylistStatus.SAVING &&
			mLoader != null &&
			(mLoader.isPending() || mLoader.isRunning()))
		{
			mLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (mExpander != null &&
			(mExpander.isPending() ||
			mExpander.isRunning()))
			mExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so it can cancel a load or expand in progress. The
			// cancel intent still goes to super and is later ignored by onHandleIntent, which has
			// no branch for it.
			if (sActionCancel.equals(action)) {
				mCancelled = true;
				
				if (mLoader != null)
					mLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				
				if (mExpander != null)
					mExpander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (sActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(sParamFilename);
				// Without the extra the limit defaults to one day. A value of 0, as sent by
				// createLoadIntent, turns off the age check.
				final long maxAgeMillisecs = intent.getLongExtra(sParamMaxAgeMillisecs, sExpiry);
				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
							
					// Cancellation is checked first, so a playlist that finished loading after a
					// cancel is still reported as cancelled and is not made current.
					if (mCancelled ||
						(mLoader != null && mLoader.isCancelled()) ||
						(mExpander != null && mExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null) {						
							final Intent broadcast = new Intent();
							broadcast.setAction(sBroadcastLoaded);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							sPlaylist = playlist;
							
							broadcast.putExtra(sParamFilename, filename);
							broadcast.putExtra(sPlaylistId, playlist.id);
							
							mBcMgr.sendBroadcast(broadcast);
						}
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(sBroadcastNotLoaded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(sParamStatus, mStatus.name());
						broadcast.putExtra(sParamFilename, filename);
						mBcMgr.sendBroadcast(broadcast);
					}
				}
			} else if (sActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works only from a playlist already made current by a load or an
				// earlier expand.
				Playlist toExpand = sPlaylist;
				Playlist playlist = null;
				
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = toExpand.id;
				
				final String saveFilename;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
					// Each id defaults to 0 if its extra is missing, so callers must supply all
					// four valid array ids or getStringArray below will fail.
					filesResId =
						intent.getIntExtra(sParamFilesResId, 0);
					titlesResId =
						intent.getIntExtra(sParamTitlesResId, 0);
					descriptionsResId =
						intent.getIntExtra(sParamDescriptionsResId, 0);
					trackTypesResId =
						intent.getIntExtra(sParamTrackTypesResId, 0);
					saveFilename = intent.getStringExtra(sParamFilename);
				// An empty filename disables saving even when the save flag is set; a missing
				// filename is left for savePlaylist to reject.
				final boolean save =
					!"".equals(saveFilename) &&
					intent.getBooleanExtra(sParamSave, false);

				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				}
				else if (toExpand != null)
				{
					final Resources res = getResources();
					if (res != null) {
						mExpander = new Playlist.PlaylistExpander(toExpand.id,
																  toExpand.name);
						if (mExpander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							final Playlist.PlaylistExpander expander = mExpander;
							expander.baseUrl = toExpand.baseUrl;
							expander.userId = toExpand.userId;
							expander.fileType = toExpand.fileType;
							expander.trackType = toExpand.trackType;
							playlist
								=expander.expand(files,
													titles,
													descriptions,
													trackTypes)
										 .build();
								
						}
					}
				}
				if (mExpander != null && mExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(toExpand);
					
					if (playlist != null) {						
						final Intent broadcast = new Intent();
						broadcast.setAction(sBroadcastExpanded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one before any save, so a
						// later SAVE action writes the expanded version.
						sPlaylist = playlist;
						
						broadcast.putExtra(sPlaylistId, playlist.id);
						
						mBcMgr.sendBroadcast(broadcast);
					}
					if (save) savePlaylist(playlist, saveFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (sActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(sParamFilename);
				final Playlist playlist = sPlaylist;
				savePlaylist(playlist, filename);				
			} 
		}
	}
	
	/**
	 * Reads the file into a fresh PlaylistFile kept in mLoader so a cancel can reach it. Returns a
	 * playlist only when the load succeeds and passes the age check; otherwise returns null with
	 * the reason left in mStatus.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		mLoader = new Playlist.PlaylistFile();
			
		if (mLoader == null)
		{}
		else
		{
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				final long now = System.currentTimeMillis();
				
				mLoader.load(this, fileName);
					
				if (mLoader.isCancelled()) {
					// cancelled: onHandleIntent reports CANCELLED_LOADING
				} else if (mLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long lastModifiedMilliSecs = mLoader.lastModified;					
					final long age = now - lastModifiedMilliSecs;
					
					// For example, with now 10,000 and lastModified 4,000 the age is 6,000, which
					// is stale under a 5,000 limit. A negative age, meaning the file is dated in
					// the future, is also treated as stale.
					if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = mLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	

	/**
	 * Status ends as SAVED with a saved broadcast only when both arguments are usable and the
	 * write succeeds. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in mLoader so onDestroy can see that a save is under way.
			mLoader = new Playlist.PlaylistFile(playlist);
			if (mLoader == null)
			{
				return;
			}
			else
			{
				try {
					mLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * Must run before broadcastError, which copies mStatus into the broadcast.
	 */
	private void setStatus(PlaylistStatus newValue) {
		mStatus = newValue;
		
		putStatus(sPrefsStatusKey, newValue);
	}
	
	private void putStatus(String key, PlaylistStatus newValue) {
		final SharedPreferences prefs = getSharedPreferences(sPrefsName,
															 MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString(key, newValue.name());
				// commit writes synchronously, so once setStatus returns, getStoredStatus called
				// from another component sees the new value.
				edit.commit();
			}
		}
	}
	
	private static final PlaylistStatus sDefaultStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are only ever written with
	 * name(), so valueOf gets back a matching constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = sDefaultStatus;
		
		final SharedPreferences prefs = context.getSharedPreferences(sPrefsName,
												   Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains(sPrefsStatusKey))
			result = PlaylistStatus.valueOf(prefs.getString(sPrefsStatusKey,
															sDefaultStatus.name()));
		
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;		   
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;		   
	}
	
	/**
	 * Sets the max age to 0, so a load started from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String loadFilename) {
		final Intent intent =
			new Intent(sActionLoad,
					   null,
					   context,
					   Audio619739_PlaylistManager.class);
		intent.putExtra(sParamFilename,
							   loadFilename);
		intent.putExtra(sParamMaxAgeMillisecs,
							   0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(sBroadcastSaved);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(sParamFilename, filename);
		mBcMgr.sendBroadcast(broadcast);
	}
	
	/**
	 * Either identifier may be null and is then left out, so receivers must treat both extras as
	 * optional. The status extra is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(sBroadcastError);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(sParamStatus, mStatus.name());
		if (filename != null)
			broadcast.putExtra(sParamFilename, filename);
		if (playlistId != null)
			broadcast.putExtra(sPlaylistId, playlistId);
		mBcMgr.sendBroadcast(broadcast);
	}
}
