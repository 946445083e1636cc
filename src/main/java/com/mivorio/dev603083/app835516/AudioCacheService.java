/*
 * Keeps one in-memory audio cache map for a named cache file and coordinates the background
 * services that download audio files, save and load maps, and record downloads in other cache
 * files. Requests arrive as start intents or as direct calls on the running instance. Results come
 * back as local broadcasts handled by four inner receivers, which update the map and re-broadcast
 * AudioCache events. A static table maps file names to cache maps, so a map handed to the saver or
 * produced by the loader can be found by name. Status changes stamp lastUsedTime and confirmed
 * saves stamp lastSavedTime, and comparing them decides whether an automatic save is due; a
 * counter of started downloads decides when the service leaves the foreground.
 */
package com.mivorio.dev603083.app835516;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache and runs downloads, saves and loads through separate background services
 */
public class AudioCacheService extends Service implements AudioCacheStatusListener {

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and nulls the field again, so a null field means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the current map belongs to; empty until switchToFile picks one.
     * Download intents carry it so that results can be matched to this file after a switch.
     */
    private String currentFileName = "";
    /**
     * Declared above cache on purpose: field initializers run in textual order, so this callback
     * already exists when the cache initializer passes it to the first map. It reports map-driven
     * deletions as a DELETED broadcast, or as an error broadcast with the unable_to_delete_file
     * text.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                notifyDeleted(fromUri, toPath);
            else
                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * First map, built at construction; onCreate replaces it only if it is null or the shared
     * EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    
    //=========== Local Broadcasts
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the save and the load in progress, empty when none. startSave and startLoad drop a
     * request for the same name, and the saver and loader receivers accept only results whose name
     * matches before clearing it.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Load waiting for the running save to finish; each saver result starts it when non-empty, and
     * startLoad or a matching LOADED clears it.
     */
    private String queuedLoadFileName = "";
    /**
     * Milliseconds of the last status change and of the last confirmed save; hasUnsavedChanges is
     * true while lastUsedTime is later. Both start at 0, so a new instance reports no changes
     * until a status change happens.
     */
    private long lastUsedTime;
    private long lastSavedTime;

    /**
     * Optional extra listener; cacheListener forwards each status change to it after broadcasting,
     * when it is non-null.
     */
    private AudioCacheStatusListener.StatusListener listener;
    /**
     * Attached to each map this service adopts. Every change broadcasts STATUS_CHANGE with the
     * state's enum name and the URI, then reaches the optional listener.
     */
    private AudioCacheStatusListener.StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.CacheItemState state) {
            lastUsedTime = System.currentTimeMillis();    // Triggers auto-save
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev603083.app835516.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Built lazily by getNotificationBuilder and shared by the foreground notification and the
     * progress updates, which all use the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs handed to the downloader whose result has not arrived yet; created on the first add and
     * set back to null whenever its last entry is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground starts not yet matched by a finished, cancelled or failed download; clamped at 0
     * whenever it is lowered.
     */
    private int foregroundCount;

    /** The created service, through which AudioService writes the player's state into the cache. */
    private static WeakReference<AudioCacheService> running = new WeakReference<>(null);

    /**
     * Null before the first onCreate, after onDestroy, or once the instance has been collected, so
     * callers must check the result.
     */
    static AudioCacheService getRunning() {
        return running.get();
    }

    /**
     * Publishes this instance, creates the low-importance notification channel on Android 8.0 and
     * later, ensures a map wired to cacheListener, and registers the four receivers. Local
     * broadcasts reach only receivers registered at the time they are sent, so results sent before
     * this runs are not delivered to them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = new WeakReference<>(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one getNotificationBuilder uses; creating a channel whose
            // id already exists does not reset the settings the user chose for it.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Set here rather than in the constructor: cache is initialized before cacheListener in
        // declaration order, so at that point cacheListener is still null.
        cache.statusListener = cacheListener;
        
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // savingFileName is null until here; setting it to empty means no save counts as
            // running.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Same reset for loads: no load counts as running once registration is done.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835516.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835516.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must be non-null and carry an action, since getAction is used without a
        // check. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is missing
        // or empty; if both are empty, startSave and startLoad ignore the request.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app835516.AudioCache.action.START")) {
            // Starting the service is all that is needed
        } else if (action.equals("com.mivorio.dev603083.app835516.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save is requested only when a status change came after the
            // last confirmed save; without it the save is requested regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev603083.app835516.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.mivorio.dev603083.app835516.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev603083.app835516.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
            // Handed to the downloader, and fired by a receiver once the download finishes with
            // AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT");
            startDownloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev603083.app835516.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
            
            deleteFromCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is explicitly started again.
        return START_NOT_STICKY;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call raises the counter that download results lower; calling startForeground again
        // with the same id replaces the shown notification instead of adding another.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        // With an empty currentFileName or a null map, startSave does nothing even when changes
        // are pending.
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    private void startSave(String fileName, AudioCacheMap map) {
        // The map is registered under fileName before AudioCacheSaver starts with only the name,
        // so getCacheMap(fileName) returns it while the save runs. A request for the name already
        // being saved is dropped until the saver reports back; for example, two SAVE_CACHE intents
        // for "a" in a row start one save. Because startForegroundService is used, on Android 8.0
        // and later the saver must call startForeground soon after it starts.
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, map);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void startLoad(String fileName) {
        // Starts AudioCacheLoader unless the same name is already loading; the outcome arrives as
        // a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast. A queued load for the same name
        // is cleared because this call covers it.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedLoadFileName))
                    queuedLoadFileName = "";
            }
        }
    }
    
    /**
     * Static, so its entries outlive any one service instance; created on first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // ConcurrentHashMap rejects null keys and values, so a null or empty name is ignored and a
        // null map turns the call into a removal.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }
    
    public static AudioCacheMap getCacheMap(String fileName) {
        // Null for a null or empty name, before any put, or when nothing is registered under the
        // name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }
    
    /**
     * The downloaded file of fromUri in any cache map in the table, or null. AudioService plays it
     * instead of streaming the URL.
     */
    static String getDownloadedFilePath(String fromUri) {
        // Maps are visited in the table's iteration order, which is unspecified, and the first one
        // that marks the URI downloaded and whose file still exists wins; a map whose file is gone
        // is skipped.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                String path = map.isDownloaded(fromUri) ? map.getFilePath(fromUri) : null;
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * fileName must be non-null. The current file and names marked not found are skipped.
     * loadingFileName is neither checked nor set, so this load can run next to a normal one, and
     * MERGE_AND_DELETE routes its result to the merge branch of the loader receiver.
     */
    public final void loadAndMerge(String fileName) {
        // Files that were not found before are not loaded again
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev603083.app835516.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev603083.app835516.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    
    private void persistCurrent() {
        // Registering the map before the switch replaces cache keeps it reachable by name for the
        // saver.
        putCacheMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * If no map is registered for the name, a fresh empty map (with merge, the current one) becomes current and a load is
     * started. When LOADED arrives for that name, this runs again with merge=true: the map then
     * registered is adopted, and whatever the placeholder collected meanwhile is merged into it. A
     * null name skips the lookup, registration and load, and leaves currentFileName null.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap map = fileName == null ? null : getCacheMap(fileName);
        if (map == null) {
            // With merge the existing map is kept, so entries gathered before the switch stay;
            // otherwise a new empty map takes its place.
            cache = merge && cache != null ? cache : new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = cacheListener;
            putCacheMap(fileName, cache);
            startLoad(fileName);
        } else{
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheListener;
            // Skipping the merge when both are the same object avoids merging a map into itself,
            // which happens when the registered map is the placeholder itself.
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // Set last; the loader receiver compares incoming LOADED names against this value.
        currentFileName = fileName;
    }

    public final void switchToFile(String fileName) {
        // fileName must be non-null; an empty name is ignored. Example: with currentFileName ""
        // and a map holding downloads, switchToFile("a") takes the last branch and keeps those
        // entries under "a"; a later switchToFile("b") first registers and saves "a", then starts
        // from an empty map for "b" unless one is already registered.
        if (fileName.length() > 0) {
            boolean switched = false;
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    switched = true;        // Already current
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    persistCurrent();
                    switchCache(fileName, false);
                    switched = true;
                } else {
                    switchCache(fileName, true);
                    switched = true;
                }
            }
            // Reached only when cache is null, as after onDestroy.
            if (!switched) {
                switchCache(fileName, false);
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true; a
        // SAVED result stamped at 6000 ms makes it false again.
        return lastUsedTime > lastSavedTime;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        // False for a null URI; otherwise plain membership in the pending set.
        return pendingDownloads != null && pendingDownloads.contains(fromUri) && fromUri != null;
    }

    public final boolean startDownload(String fromUri, boolean autoplay) {
        // Same result as the full form, without overwrite and without an autoplay intent.
        return startDownloadWithOptions(fromUri, false, autoplay, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once and reused, so text and progress set on it carry into later builds;
        // startDownloadWithOptions clears the text before building the foreground notification.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Returns true when the URI is already pending, already downloaded with its file present and
     * overwrite false, or handed to FileDownloader. Returns false when the cache is null, the URI
     * is null or empty, or no network is available. Only the hand-off path raises the foreground
     * counter and adds the URI to pendingDownloads.
     */
    public final boolean startDownloadWithOptions(String fromUri, boolean overwrite,
                                    boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // The foreground notification is started only once a download is handed to the downloader.
        final NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An entry marked downloaded whose file has vanished falls through and is downloaded
            // again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setState(fromUri, CacheItem.CacheItemState.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkHelper.isAvailable()) {
                startForegroundNotification(notification);
                cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                // The directory exists before a path inside it is created, and the path is stored
                // in the map before the intent reads it back.
                new File(cache.getDirectory()).mkdirs();
                String toPath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev603083.app835516.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download so the receiver can tell whether
                // the result still belongs to the map in use after a switch.
                intent.putExtra("com.mivorio.dev603083.app835516.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev603083.app835516.extra.OVERWRITE", false);
                ArrayList<String> names = new ArrayList<>();
                names.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev603083.app835516.extra.UNACCEPTABLE_MIME_TYPES", names);
                startService(intent);
                
                // Added after the intent is sent; the first check in this method then drops repeat
                // requests for the URI until a result removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    
    public final void cancelDownload(String fromUri) {
        // Only queued or downloading items get a CANCEL request; the receiver's CANCELLED handling
        // then sets the state and lowers the counter.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemState state = cache.getState(fromUri);
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev603083.app835516.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev603083.app835516.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev603083.app835516.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes cached file and resets cache item status
     * @param fromUri
     * @return true if the item is downloaded in the cache
     */
    public final boolean deleteFromCache(final String fromUri) {
        // The result says only whether the item was marked downloaded: the deletion runs in
        // FileDeleteTask and its outcome arrives later in the callback as DELETED or an error
        // broadcast. A file that is already gone resets the entry at once with no broadcast, and
        // an entry with an empty path returns true without being reset.
        boolean success = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isDownloaded(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheItemState.READY);
                                    notifyDeleted(fromUri, filePath);
                                } else {
                                    notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        cache.setDownloaded(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    public final String getCacheDirectory() {
        // This and the accessors below fall back to neutral values while cache is null, as after
        // onDestroy: empty string, empty item, false, -1 or NONE; the setters then do nothing.
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isInCache(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    public final boolean isDownloaded(String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     *
     * @param fromUri
     * @return the progress, or -1 if there is no cache
     */
    @Override
    public final int getProgress(String fromUri) {
        return cache != null ? cache.getProgress(fromUri) : -1;
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem.CacheItemState getState(String fromUri) {
        return cache != null ? cache.getState(fromUri) : CacheItem.CacheItemState.NONE;
    }

    public final void setState(String fromUri, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setProgressAndState(fromUri, progress, state);
        }
    }

    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }
    
    public final String getDisplayName(String fromUri) {
        return cache != null ? cache.getDisplayName(fromUri) : "";
    }
    
    @Override
    public void onDestroy() {
        // Receivers go first so no late result touches the map that is detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is cleared, since startSave ignores a null map; with an empty
        // currentFileName nothing is saved.
        saveIfChanged();
        // The map can stay in the static table after this instance ends, so clearing its listener
        // and callback drops its links to this service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        // Cleared only if it still points to this instance, so a newer instance published by its
        // own onCreate is kept.
        if (running.get() == this)
            running = new WeakReference<>(null);

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new WeakBinder built around this service.
        return new WeakBinder<>(this);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result applies when it belongs to the current cache file or the current map
            // already knows the URI. Each action is tested in its own if, but an intent has one
            // action, so at most one block runs.
            final String action = intent.getAction();
            
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache file currently in use
            boolean currentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // The URI is added to the pending set here as well, so its later result is
                        // matched as pending.
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrement = false;
                    if (currentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // Computed before the URI leaves the pending set below, because
                        // isPendingDownload would return false afterwards.
                        decrement = currentFile || isPendingDownload(fromUri);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(fromUri, toPath);
                        if (decrement) {
                            foregroundCount--;
                            // When the counter reaches zero, pending changes are saved and
                            // stopForeground(true) removes the progress notification; the same
                            // steps follow every decrement in these receivers.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file the result is forwarded even if the block above also
                    // ran. That block already removed the URI from pendingDownloads, so the
                    // updater's later SAVED takes its non-pending branch and does not lower the
                    // counter again.
                    if (!currentFile) {
                        // Let the updater record the download in the other cache file
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent intentService = new Intent("com.mivorio.dev603083.app835516.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Every downloader extra, AUTOPLAY and AUTOPLAY_INTENT included, is
                            // copied so the updater receiver can still fire autoplay.
                            intentService.putExtras(intent.getExtras());
                            intentService.putExtra("com.mivorio.dev603083.app835516.extra.AUDIO_CACHE_FILENAME", fileName);
                            intentService.putExtra("com.mivorio.dev603083.app835516.extra.KEY", fromUri);
                            intentService.putExtra("com.mivorio.dev603083.app835516.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentService);
                        }
                    }
                }
            }
            if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app835516.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app835516.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.TO_PATH");
                        
                        // The title is the part after the last '/' or, if there is none, after the
                        // last '\'; for example "/cache/audio/track.mp3" gives "track.mp3", and a
                        // path with neither separator is used whole.
                        String titleText = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                titleText = toPath.substring(pos + 1);
                            } else {
                                titleText = toPath;
                            }
                        }
                        final NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(titleText);
                        // Byte counts become the bar's max and current values; for example 1250000
                        // of 5000000 bytes shows a quarter-filled bar.
                        builder.setProgress((int)totalBytes, (int)progressBytes, false);
                        Notification notification = builder.build();
                        // Posting under the foreground id updates the notification that
                        // startForeground shows rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        // Lowers the counter under the same condition as DOWNLOADED, but nothing
                        // is forwarded to the updater.
                        cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        if (currentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev603083.app835516.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                        
                        // A message from the downloader is re-broadcast with the URI; without one,
                        // notifyError sends the generic error.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            notifyError();
                        }
                        if (currentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }  // FileDownloaderReceiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Reports that AudioCacheUpdater recorded a download in another cache file. The
            // autoplay intent comes from the copied downloader extras. A pending key is removed
            // and lowers the counter; either way DOWNLOADED is announced with the key and path.
            if ("com.mivorio.dev603083.app835516.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app835516.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev603083.app835516.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.KEY");
                // CANCELLED acts only on a pending key: it removes the key and lowers the counter,
                // with no broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev603083.app835516.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.KEY");
                // ERROR is handled like CANCELLED: only a pending key is removed, and no broadcast
                // is sent.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Results for a name other than the save in progress are ignored. Every accepted
            // outcome clears savingFileName and then starts the queued load, so a load waiting on
            // the save still runs when the save fails.
            if ("com.mivorio.dev603083.app835516.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSavedTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835516.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835516.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }  // AudioCacheSaverReceiver

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge branch from loadAndMerge: the map registered for fileName absorbs the
                    // current map, becomes current and is registered under currentFileName. The
                    // source file is then deleted, marked not found so loadAndMerge never loads it
                    // again, and dropped from the table. Nothing happens when fileName is the
                    // current file or no map is registered for it.
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = cacheListener;
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                putCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the result of the delete is not used.
                                File file = getFileStreamPath(fileName);
                                final String oldFilePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) { }
                                    });
                                    task.execute(oldFilePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                success = true;
                            }
                        }
                        if (success) {
                            lastUsedTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // A normal load is applied only while its name is still the current file;
                        // otherwise it is ignored here. switchCache with merge adopts the
                        // registered map and merges in whatever the placeholder gathered while
                        // loading.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        lastUsedTime = System.currentTimeMillis();
                        notifyLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                // For a merge load a missing file is only remembered, so loadAndMerge skips that
                // name from then on; no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835516.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835516.extra.FILENAME");
                // Errors of merge loads are neither reported nor marked, so loadAndMerge may try
                // that file again.
                if (!intent.getBooleanExtra("com.mivorio.dev603083.app835516.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }  // AudioCacheLoaderReceiver


    private static void markNotFound(Context context, String fileName) {
        // Stores true under "notfound_" plus the name in the private "AudioCacheService"
        // preferences; apply writes to disk in the background but updates the in-memory values at
        // once, so isMarkedNotFound sees the flag immediately.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String fileName) {
        // False for a null or empty name, or when the flag was never written.
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    static int getDefaultCacheSize() {
        // Passed as the size argument to each AudioCacheMap this service creates.
        return 1024;
    }

    /** Notifies other components of some event */

    final void notifyDownloaded(String fromUri, String toPath) {
        // Sent for downloads finished in the current map and for those the updater recorded in
        // another cache file.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        // Sent instead of starting a download when the file is already present.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void notifyLoaded(String fileName) {
        // Sent after a normal load is adopted and after a merge load succeeds.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    final void notifyCancelled(String fileName) {
        // Used for cancelled saves and cancelled loads alike; the broadcast carries only the file
        // name, not which of the two it was.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    final void notifyDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void notifyError() {
        // Shares the ERROR action with notifyErrorMessage and the downloader receiver's message
        // broadcast, but carries only an empty FILE extra, with no message or URI.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void notifyErrorMessage(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app835516.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev603083.app835516.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Saves directly on a running service, otherwise starts the service with a save request
    static void startSaveService(Context context, AudioCacheService service) {
        // A running instance checks hasUnsavedChanges itself. Otherwise the service is started
        // with SAVE_CACHE and ONLY_IF_CHANGED and no file name, so onStartCommand falls back to
        // currentFileName.
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev603083.app835516.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev603083.app835516.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

}
