package com.bravavo.tuljidev;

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
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService
 * Handles caching audio files from URIs.
 * It manages a cache containing data about a set of audio files, and also
 * provides access to the actual files saved on the device.
 * Downloads and manages downloading and downloaded files, queries, and sets cache data.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {

    // Active downloads
    private int activeDownloads;

    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // In progress filenames
    private String currentFilename = ""; // the cache that's kept active for faster access
    /**
     * Id of the load in progress, empty when there is none. Loader broadcasts for other ids are
     * ignored.
     */
    private String loadingFilename;
    /**
     * Id of the save in progress, empty when there is none. Saver broadcasts for other ids are
     * ignored.
     */
    private String savingFilename;
    private String queuedFilename = ""; // a cache that wants to load but has to wait for another save/load to finish
    /**
     * Keys started here or seen as DOWNLOADING. Null rather than empty when none are pending.
     */
    private Set<String> downloadingKeys;

    // Notification management
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;

    // Timestamps for Saving
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;


    // constants
    static int getDefaultCapacity() {
        // Initial capacity of every in-memory AudioCacheMap this service creates.
        return 1024;
    }



    // NOTIFICATION WORK -------------------------------------------------------------------------
    // set up notification builder if not yet set up
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Callers change only the content text and progress, so the
        // channel, title and ongoing flag stay as set here.
        if (notificationBuilder == null) {
            // This channel id must match the NotificationChannel created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Display & update a foreground notification
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download. The receivers decrement it on DOWNLOADED,
        // CANCELLED and ERROR, clamp it at zero, and only at zero save the cache and leave the
        // foreground state.
        activeDownloads++;
        // Reusing one notification id means repeated calls replace a single ongoing notification
        // rather than stacking new ones.
        startForeground(R.id.audio_download_notification, notification);
    }



    // CACHE MANAGEMENT --------------------------------------------------------------------------
    // cache management functions
    private void switchToCache(String cacheId, boolean mergeWithCurrent) {
        AudioCacheMap newCache = getCache(cacheId);
        // if the cache isn't in memory yet, create it and load its data
        if (newCache == null) {
            // A cache that is not in memory is filled asynchronously by the loader. It starts empty
            // under the new id, or, when mergeWithCurrent is true, as the current cache, whose
            // contents the loader's LOADED then merges into the loaded records.
            if (!mergeWithCurrent || cache == null) {
                cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            cache.statusListener = broadcastStatusListener;
            // Registered before the load starts, so a later switchToCache for this id finds this
            // instance rather than building another.
            registerCache(cacheId, cache);
            loadCache(cacheId);
        } else {
            // update delete and status listeners
            newCache.deleteListener = deleteListener;
            // A cache taken from the shared map may have had its listeners cleared when an earlier
            // instance was destroyed, so both are set again before it becomes current.
            newCache.statusListener = broadcastStatusListener;
            // if requested, merge the current cache with the new cache
            // (if we're switching away from a currently active cache)
            if (mergeWithCurrent && cache != null && newCache != cache) {
                // Skipped when both refer to the same object, which would merge a cache into
                // itself.
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set on both paths, so currentFilename always names the cache now held in the cache
        // field.
        currentFilename = cacheId;
    }

    /**
     * Add a cache to the list of caches, for keeping the cache in memory.
     * @param cacheId The id of the cache.
     * @param cacheToRegister The cache, or null to remove the cache from the list.
     */
    public static void registerCache(String cacheId, AudioCacheMap cacheToRegister) {
        // Null or empty ids are ignored, so the map never holds an entry under an empty id.
        if (cacheId != null && cacheId.length() > 0) {
            if (caches == null) {
                // The map is static and shared by all instances, so registered caches outlive a
                // destroyed service within the same process.
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                // A null cache removes the entry instead of storing it.
                if (cacheToRegister != null) {
                    caches.put(cacheId, cacheToRegister);
                } else {
                    caches.remove(cacheId);
                }
            }
        }
    }

    /**
     * Get a cache from the list of caches.
     * @param cacheId The id of the cache to retrieve.
     * @return The found cache, or null if not found.
     */
    public static AudioCacheMap getCache(String cacheId) {
        AudioCacheMap foundCache = null;
        // Null or empty ids, or no map yet, give null.
        if (cacheId != null && cacheId.length() > 0 && caches != null) {
            foundCache = caches.get(cacheId);
        }
        return foundCache;
    }

    // remember that an old cache should not be loaded again
    private static void markNotFound(Context ctx, String cacheId) {
        if (cacheId != null && cacheId.length() > 0) {
            // Stored as "notfound_" plus the id, so id "abc" becomes "notfound_abc".
            // mergeAndDeleteCache reads the same key.
            SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheId, true);
                    // apply() writes asynchronously. The flag is visible in memory at once but may
                    // reach disk later.
                    editor.apply();
                }
            }
        }
    }

    private static Map<String, AudioCacheMap> caches;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to every cache that becomes current. Each status change marks unsaved changes and
     * is rebroadcast locally.
     */
    private AudioCacheApi.StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
            // update the time of changes
            lastChangeTime = System.currentTimeMillis();
            // broadcast changed status
            Intent intent = new Intent();
            intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bravavo.tuljidev.extra.STATUS", status.name());
            intent.putExtra("com.bravavo.tuljidev.extra.FILE", cacheKey);
            localBroadcastManager.sendBroadcast(intent);
            // if a listener is set, send it notice
            if (statusListener != null) {
                // The external listener is called after the local broadcast has been sent.
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    };

    final void broadcastDownloaded(String key, String path) {
        // broadcast downloaded action to the main activity
        Intent intent = new Intent();
        intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", key);
        intent.putExtra("com.bravavo.tuljidev.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // broadcast deleted action to the main activity
        Intent intent = new Intent();
        intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", key);
        intent.putExtra("com.bravavo.tuljidev.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // broadcast an error message to the main activity
        Intent intent = new Intent();
        intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravavo.tuljidev.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bravavo.tuljidev.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        // broadcast that the file is already in the cache
        Intent intent = new Intent();
        intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", key);
        intent.putExtra("com.bravavo.tuljidev.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheId) {
        // broadcast cancelled action
        Intent intent = new Intent();
        intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // broadcast error to clients
        Intent intent = new Intent();
        intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file extra is empty because this error is tied to no file.
        intent.putExtra("com.bravavo.tuljidev.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheId) {
        Intent intent = new Intent();
        intent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
        localBroadcastManager.sendBroadcast(intent);
    }

    // returns true if file is downloading or queued
    final boolean isDownloadPending(String key) {
        // Null-safe on both sides. downloadingKeys is set to null whenever it empties, so null
        // means nothing is pending.
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String cacheKey, String fileUri, boolean deleted) {
            // Success is reported as DELETED, and failure as ERROR with a message naming the file
            // URI.
            if (deleted) {
                broadcastDeleted(cacheKey, fileUri);
                return;
            }
            broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, fileUri));
        }
    };

    // Current cache
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    private boolean hasChangesSinceSave() {
        // Both times are wall-clock milliseconds and start at zero, so a fresh instance reports no
        // changes until a status change, load or merge sets lastChangeTime. Setting the clock back
        // can make a newer change compare as older.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCacheIfChanged() {
        // Saves under currentFilename. If that is empty, startSaver does nothing.
        if (hasChangesSinceSave()) {
            // send a save task
            startSaver(currentFilename, cache);
        }
    }

    private void saveCache(String cacheId) {
        // save the current cache under the given id
        startSaver(cacheId, cache);
    }

    private void startSaver(String cacheId, AudioCacheMap cacheToSave) {
        if (cacheId != null && cacheId.length() > 0 && cacheToSave != null) {
            // A save already running for this id is not started again. savingFilename is cleared
            // only by the saver's SAVED, CANCELLED or ERROR broadcast.
            if (!cacheId.equals(savingFilename)) {
                // save the given cache to a file
                Intent intent = new Intent(this, AudioCacheSaver.class); // Saves data
                // The intent carries only the id, so the cache being saved is placed in the shared
                // map under that id first.
                registerCache(cacheId, cacheToSave);
                // add cacheId as the filename to save and send the intent as a service
                intent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
                // Set before the start so the saver's broadcasts can be matched to this save.
                savingFilename = cacheId;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later a service started from the background this way must call
                // startForeground itself soon after starting.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // BROADCAST RECEIVERS -----------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.AUDIO_CACHE_FILENAME");
            // Events tagged with another cache id are still handled when the current cache holds
            // the same key.
            boolean isCurrent = cacheId != null && cacheId.equals(currentFilename);
            if ("com.bravavo.tuljidev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    String path = intent.getStringExtra("com.bravavo.tuljidev.extra.TO_PATH");
                    // update the cache system
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // A download this service did not start is counted when it is first marked
                    // pending, since its end counts it down.
                    if (!isDownloadPending(key)) {
                        activeDownloads++;
                    }
                    addDownloadingKey(key);
                    // broadcast that the file is downloading
                    Intent bcIntent = new Intent();
                    bcIntent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.DOWNLOADING");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", key);
                    bcIntent.putExtra("com.bravavo.tuljidev.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(bcIntent);
                }
            } else if ("com.bravavo.tuljidev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    String path = intent.getStringExtra("com.bravavo.tuljidev.extra.TO_PATH");
                    // update the cache system
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // autoplay if needed
                    if (intent.getBooleanExtra("com.bravavo.tuljidev.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravavo.tuljidev.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the key is removed below. After the removal, isDownloadPending
                    // would always be false for this key.
                    boolean pendingDownload = isDownloadPending(key);
                    boolean modifyService = isCurrent || pendingDownload;
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            // The set is dropped when empty. isDownloadPending and
                            // addDownloadingKey both treat null as empty.
                            downloadingKeys = null;
                        }
                    }
                    // broadcast
                    broadcastDownloaded(key, path);
                    // if download was in this service, update the service
                    if (modifyService) {
                        // Only downloads this service counted decrement the counter. Events for
                        // keys it never started leave it unchanged.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Clamped so that extra completion events cannot drive it negative.
                            // For example, two DOWNLOADED events for one counted start leave it at
                            // 0, not -1.
                            activeDownloads = 0;
                            // Saving happens before leaving the foreground state, once the last
                            // counted download ends.
                            saveCacheIfChanged();
                            // Handle foreground notification management
                            stopForeground(true);
                        }
                    }
                }
                // This runs even when the block above already updated the current cache, since it
                // depends only on the cache id.
                if (!isCurrent) {
                    // the download belongs to another cache, so let the updater record it there
                    String path = intent.getStringExtra("com.bravavo.tuljidev.extra.TO_PATH");
                    // All three values must be non-empty, otherwise nothing is forwarded to the
                    // updater.
                    if (cacheId != null && !cacheId.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.bravavo.tuljidev.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // Add extras to launch AudioCacheUpdater
                        if (intent != null) {
                            // The downloader's extras, including any autoplay flag and intent, are
                            // copied first. The three extras below are then set, replacing any
                            // with the same names.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.bravavo.tuljidev.extra.AUDIO_CACHE_FILENAME", cacheId);
                        updaterIntent.putExtra("com.bravavo.tuljidev.extra.KEY", key);
                        updaterIntent.putExtra("com.bravavo.tuljidev.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }

                }
            } else if ("com.bravavo.tuljidev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    long bytes = intent.getLongExtra("com.bravavo.tuljidev.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bravavo.tuljidev.extra.TOTAL_BYTES", 0);
                    // determine filename
                    String terseName = "";
                    String path = intent.getStringExtra("com.bravavo.tuljidev.extra.TO_PATH");
                    if (path != null) {
                        // Text after the last '/' is used, or after the last backslash only if
                        // there is no slash. For example, "/sdcard/cache/a1.mp3" gives "a1.mp3". A
                        // path with no separator is shown whole, and a null path shows empty text.
                        int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = path.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            terseName = path.substring(slashPos + 1);
                        } else {
                            terseName = path;
                        }
                    }
                    // update foreground notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(terseName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // The byte counts were narrowed to int above, so counts over 2,147,483,647
                    // wrap. Missing counts are 0. Posting under the foreground id replaces the
                    // notification from startDownload.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.bravavo.tuljidev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    // update the cache
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    // Same bookkeeping as DOWNLOADED: only counted downloads decrement the
                    // counter.
                    if (isCurrent || isDownloadPending(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // handle foreground notification management
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bravavo.tuljidev.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    // set file error state
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // notify clients of the error
                    String errorMessage = intent.getStringExtra("com.bravavo.tuljidev.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent on the ERROR action with the key, as
                    // broadcastErrorMessage does. An empty or missing one falls back to broadcastError.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        // talk back to client
                        broadcastError();
                    }
                    // clean up download pending queue and active downloads
                    if (isCurrent || isDownloadPending(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // handle foreground notification management
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravavo.tuljidev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                // Broadcasts for any id other than the one being saved are ignored, including late
                // ones from an earlier save.
                if (cacheId != null && cacheId.equals(savingFilename)) {
                    // the save holds the changes made before it started, not those made since
                    lastSaveTime = saveStartTime;
                    // broadcast save done
                    Intent bcIntent = new Intent();
                    bcIntent.setAction("com.bravavo.tuljidev.AudioCache.broadcast.SAVED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
                    localBroadcastManager.sendBroadcast(bcIntent);
                    // load the queued file, if any
                    savingFilename = "";
                    // A queued load waits until this save has ended, whatever its outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bravavo.tuljidev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                if (cacheId != null && cacheId.equals(savingFilename)) {
                    broadcastCancelled(cacheId);
                    // load the queued file, if any
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bravavo.tuljidev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                if (cacheId != null && cacheId.equals(savingFilename)) {
                    // error occurred with the cache, talk back to client
                    broadcastError();
                    // load the queued file, if any
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravavo.tuljidev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                if (cacheId != null && cacheId.length() > 0) {
                    boolean merged = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bravavo.tuljidev.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the cache if it's not the current cache
                        if (cacheId != null && cacheId.length() > 0 && !cacheId.equals(currentFilename)) {
                            // The loaded old cache must already be in the shared map. If it is
                            // not, nothing is merged and no LOADED is broadcast.
                            AudioCacheMap loadedCache = getCache(cacheId);
                            if (loadedCache != null) {
                                // set delete listener
                                loadedCache.deleteListener = deleteListener;
                                // set status listener
                                loadedCache.statusListener = broadcastStatusListener;
                                // merge the current cache with the loaded cache
                                if (loadedCache != cache && cache != null) {
                                    // The current cache's items go into the loaded old cache,
                                    // which then becomes current under the current id.
                                    loadedCache.merge(cache);
                                }
                                cache = loadedCache;
                                // keep the merged cache under the current cache id
                                registerCache(currentFilename, cache);
                                // time to delete the cache file, since it has been merged with in-memory cache
                                File cacheFile = getFileStreamPath(cacheId);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete result is ignored, because the not-found mark
                                    // below already stops mergeAndDeleteCache from loading this id
                                    // again.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean successfullyDeleted) {
                                            // nothing to do once the old file is gone
                                        }
                                    });
                                    deleteTask.execute(cacheFilePath);
                                }
                                // mark the old cache as not found, in case anything tries to load the cache again
                                markNotFound(AudioCacheService.this, cacheId);
                                if (cacheId != null && cacheId.length() > 0) {
                                    if (caches != null) {
                                        // Removed from the shared map so the merged-away id no
                                        // longer resolves to a cache.
                                        caches.remove(cacheId);
                                    }
                                }
                                merged = true;
                            }
                        }
                        // if the cache was merged, note the change and report it as loaded
                        if (merged) {
                            // The merge counts as a change, so the next saveCacheIfChanged writes
                            // the merged data.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheId);
                        }
                    } else {
                        // unpack cache to memory and become its owner
                        if (cacheId.equals(currentFilename)) {
                            // mergeWithCurrent is true, so items gathered in the current object
                            // while the load ran are folded into the loaded cache when the two
                            // differ. lastChangeTime is then set, so the next saveCacheIfChanged
                            // writes the result.
                            switchToCache(cacheId, true);
                            // the queued file has been loaded
                            if (cacheId.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // broadcast loaded
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheId);
                            loadingFilename = "";
                        } else if (cacheId.equals(loadingFilename)) {
                            // the load of another id has ended as well
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.bravavo.tuljidev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                // Only the load in progress is reported. Cancellations for any other id are
                // dropped.
                if (cacheId != null && cacheId.equals(loadingFilename)) {
                    broadcastCancelled(cacheId);
                    loadingFilename = "";
                }
            } else if ("com.bravavo.tuljidev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bravavo.tuljidev.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source missing on disk is marked, so mergeAndDeleteCache skips it
                    // from now on.
                    markNotFound(AudioCacheService.this, cacheId);
                } else {
                    if (cacheId != null && cacheId.equals(loadingFilename)) {
                        // error occurred with the cache, talk back to client
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.bravavo.tuljidev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bravavo.tuljidev.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are dropped without a mark, so a later mergeAndDeleteCache
                // tries the same id again.
                if (!mergeAndDelete) {
                    if (cacheId != null && cacheId.equals(loadingFilename)) {
                        // error occurred with the cache, talk back to client
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravavo.tuljidev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bravavo.tuljidev.extra.PATH");
                    // autoplay if needed
                    if (intent.getBooleanExtra("com.bravavo.tuljidev.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravavo.tuljidev.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast on both branches. Only a pending key also decrements
                    // the counter.
                    if (isDownloadPending(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // broadcast
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            // Handle foreground notification management
                            stopForeground(true);
                        }
                    } else {
                        // broadcast anyway as a special case
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bravavo.tuljidev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Keys this service never counted leave the counter alone.
                    if (isDownloadPending(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        // handle foreground notification management
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bravavo.tuljidev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void addDownloadingKey(String key) {
        if (downloadingKeys == null) {
            // a Set gives fast lookups for pending keys
            downloadingKeys = new ArraySet<>();
        }
        // Adding a key already present has no effect.
        downloadingKeys.add(key);
    }



    // CACHE SERVICE LOGIC ACTIONS ---------------------------------------------------------------
    final void loadCache(String cacheId) {
        // Null or empty ids are ignored. A request for the id already loading is dropped, so
        // repeated LOAD_CACHE intents start one loader.
        if (cacheId != null && cacheId.length() > 0 && !cacheId.equals(loadingFilename)) {
            // load the cache from a file
            Intent intent = new Intent(this, AudioCacheLoader.class); // Loads data
            // add cacheId as the filename to load and send the intent
            intent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
            // Set before the start so the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts
            // match this load.
            loadingFilename = cacheId;
            startService(intent);
            // make sure to remove the queued filename
            if (cacheId.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }



    //DOWNLOAD SERVICE LOGIC INTERFACE -----------------------------------------------------------
    @Override
    public final boolean startDownload(String key, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already queued or downloading is reported as success without a second downloader
        // or another count.
        if (isDownloadPending(key)) {
            // file's already pending, so it looks like a success
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // if the file is already cached and present, there's nothing to download
            if (!forceOverwrite && cache.isCached(key)) {
                String pathToPlay = cache.getFilePath(key);
                // test if file exists
                File file = new File(pathToPlay);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, pathToPlay);
                    return true;
                }
            }
            // With no network nothing is queued and the call returns false.
            if (NetworkUtils.isAvailable()) {
                // update the cache
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // make cache folder if it's not made
                File dirFile = new File(cache.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dirFile.mkdirs();
                // get a path to save to
                String toFilePath = cache.createFilePath(key);
                // put in the cache
                cache.setPath(key, toFilePath);
                // make call to download service
                Intent intent = new Intent(this, FileDownloader.class);
                // add URL and path
                intent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", key);
                // Read back from the cache after setPath, so the downloader gets the path the
                // cache recorded.
                String path = cache.getFilePath(key);
                intent.putExtra("com.bravavo.tuljidev.extra.TO_PATH", path);
                // allow only audio files
                intent.putExtra("com.bravavo.tuljidev.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bravavo.tuljidev.extra.AUTOPLAY", autoplay);
                // add the cache filename to identify the cache
                intent.putExtra("com.bravavo.tuljidev.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // add a timestamp
                intent.putExtra("com.bravavo.tuljidev.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.bravavo.tuljidev.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // never overwrite
                intent.putExtra("com.bravavo.tuljidev.extra.OVERWRITE", false);
                // reject html responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bravavo.tuljidev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // handle foreground notification management
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The notification and the count are set up only for a download handed to the
                // downloader, since only its end counts them down.
                showForegroundNotification(notification);
                // start downloading
                startService(intent);
                // Marked pending after the downloader starts. A later DOWNLOADING broadcast for
                // the same key adds nothing, since the set holds each key once.
                addDownloadingKey(key);
                return true;
            }
        }
        // false means no cache, an empty key or no network.
        return false;
    }

    @Override
    public final boolean download(String key) {
        // A plain download: no overwrite and no autoplay.
        return startDownload(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            // only attempt to cancel when queued or downloading
            CacheItem.Status status = cache.getStatus(key);
            // Other states have nothing running to stop. The outcome is handled by
            // FileDownloaderReceiver when CANCELLED arrives.
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                // tell downloader to cancel
                Intent intent = new Intent("com.bravavo.tuljidev.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", key);
                intent.putExtra("com.bravavo.tuljidev.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bravavo.tuljidev.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        boolean accepted = false;
        // Network availability is required as well as a cached key. Otherwise this returns false
        // without touching anything.
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isAvailable()) {
            if (cache.isCached(key)) {
                // true means the request was accepted, not that the file is gone. The result
                // arrives later as a DELETED or ERROR broadcast.
                accepted = true;
                // call file deleter, execute in thread
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    // if the file exists, delete it
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean successfullyDeleted) {
                                if (successfullyDeleted) {
                                    // update the cache
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY); // broadcast cache has changed
                                    // talk back to client
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // Do the removal
                        deleteTask.execute(path);
                    } else {
                        // A file already missing from disk is treated as deleted. The item is
                        // reset, but no DELETED broadcast is sent.
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.Status.READY); // broadcast cache has changed
                    }
                }
            }
        }
        return accepted;
    }



    // CACHE SERVICE INTERFACE IMPLEMENTATION -----------------------------------------------------
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            // Pinning is stored as the item's downloaded flag.
            cache.setDownloaded(key, pinned);
        }
    }

    @Override
    public final void selectCache(String cacheId) {
        // An empty id is ignored and a null id throws.
        if (cacheId.length() > 0) {
            // if we're already loaded into this file, do nothing
            if (cache != null) {
                if (cacheId.equals(currentFilename)) {
                    return;
                }
                // with no current cache id, the current contents move to the new cache
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToCache(cacheId, true);
                    return;
                }
                // save the most recent cache
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // requested that we enter another cache, if possible
            switchToCache(cacheId, false);
        }
    }

    @Override
    public final void mergeAndDeleteCache(String cacheId) {
        // A null id throws.
        if (cacheId.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                // Set by markNotFound after a merge completes or when its source file is missing.
                notFound = preferences.getBoolean("notfound_" + cacheId, false);
            }
            // skip caches already known to be missing, and the current cache
            if (!notFound && !cacheId.equals(currentFilename)) {
                // The current cache is never merged into itself. The merge itself happens when the
                // loader's LOADED broadcast arrives with MERGE_AND_DELETE.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                // add cacheId as the filename to load and send the intent
                intent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
                intent.putExtra("com.bravavo.tuljidev.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Once onDestroy sets cache to null, these getters return "", false or CacheItem.empty().
        String fileDirectoryName = "";
        if (cache != null) {
            fileDirectoryName = cache.getDirectory();
        }
        return fileDirectoryName;
    }

    @Override
    public final String getCacheKey(String key) {
        String cacheKey = "";
        if (cache != null) {
            cacheKey = cache.getCacheKey(key);
        }
        return cacheKey;
    }

    @Override
    public final String getFilePath(String key) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(key);
        }
        return filePath;
    }

    @Override
    public final boolean hasCachedFile(String key) {
        boolean hasCached = false;
        if (cache != null) {
            hasCached = cache.isCached(key);
        }
        return hasCached;
    }

    @Override
    public final boolean containsItem(String key) {
        boolean contains = false;
        if (cache != null) {
            contains = cache.contains(key);
        }
        return contains;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }



    // SERVICE LIFECYCLE FUNCTIONS ---------------------------------------------------------------
    // during creation, create an in-memory cache and give it a file prefix
    @Override
    public void onCreate() {
        super.onCreate();

        // set up broadcasting for client communication
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set up notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // set up notification channel for Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name. This one is low
            // importance, with no lights, vibration or badge, and is hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create a default cache to start with
        // it should be overwritten early on by actual loading and saving code
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        // assign the status listener
        cache.statusListener = broadcastStatusListener;

        // set up the download receiver
        if (downloaderReceiver == null) {
            // Every category on an intent must appear in the filter to match. The broadcasts here
            // carry CATEGORY_DEFAULT, so the filter lists it too.
            IntentFilter intentFilter = new IntentFilter("com.bravavo.tuljidev.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bravavo.tuljidev.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bravavo.tuljidev.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bravavo.tuljidev.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bravavo.tuljidev.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // set up the saving receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravavo.tuljidev.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bravavo.tuljidev.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bravavo.tuljidev.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Saving and loading state start empty whenever the receivers are registered.
                savingFilename = "";
            }
        }

        // set up the loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravavo.tuljidev.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bravavo.tuljidev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bravavo.tuljidev.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bravavo.tuljidev.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // set up the updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravavo.tuljidev.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bravavo.tuljidev.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bravavo.tuljidev.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    // on shutdown, unregister listeners and interfaces, and save cache to a file
    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no broadcast reaches a service whose cache is
            // about to be nulled.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is nulled below. The saver's SAVED reply is no longer received, so
        // lastSaveTime is not updated by it.
        saveCacheIfChanged();
        // Unassign listeners
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // dispatch pretty much all service calls from within this method
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START does nothing beyond starting the
        // service.
        String action = intent.getAction();
        if (!action.equals("com.bravavo.tuljidev.AudioCache.action.START")) {
            if (action.equals("com.bravavo.tuljidev.AudioCache.action.SAVE_CACHE")) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                // always save current file if none specified
                if ((cacheId == null || cacheId.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    cacheId = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.bravavo.tuljidev.extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save is unconditional.
                if (!onlyIfChanged || hasChangesSinceSave()) {
                    saveCache(cacheId);
                }
            } else if (action.equals("com.bravavo.tuljidev.AudioCache.action.LOAD_CACHE")) {
                String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
                // always load current file if none specified
                if ((cacheId == null || cacheId.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    cacheId = currentFilename;
                }
                loadCache(cacheId);
            } else if (action.equals("com.bravavo.tuljidev.AudioCache.action.SET_ITEM")) {
                // nothing to do for this action
            } else if (action.equals("com.bravavo.tuljidev.AudioCache.action.DOWNLOAD")) {
                // retrieve required data
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.bravavo.tuljidev.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.bravavo.tuljidev.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravavo.tuljidev.extra.AUTOPLAY_INTENT");
                startDownload(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.bravavo.tuljidev.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
                deleteCachedFile(key);
            }
        }
        // Not sticky: if the process is killed, the service is not restarted until a new start
        // request arrives.
        return START_NOT_STICKY;
    }
}
