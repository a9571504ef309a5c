package com.bravavo.tuljidev;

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

/**
 * IntentService that loads, expands and saves the shared playlist, one queued intent at a time on
 * a worker thread. Results go out as local broadcasts. Each status change is also written to
 * shared preferences, so the static status queries can read it from any ContextWrapper.
 */
public class Audioplayer_1587988345_12669e52da_PlaylistManager extends IntentService {

        private static final String ACTION_PREFIX = "com.example.audioplayer.Audioplayer_1587988345_12669e52da.PlaylistManager.";
        
        /** Actions that the PlaylistManager IntentService can receive. */
        private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        /** Extras that the PlaylistManager IntentService can receive via ACTION_LOAD. */
        private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager" + ".extra.FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
        
        /** Extras that the PlaylistManager IntentService can receive via ACTION_EXPAND. */
        private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager" + ".extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager" + ".extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

        /** Extras that the PlaylistManager might broadcast on success of ACTION_LOAD or ACTION_EXPAND. */
        private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager" + ".extra.PLAYLIST_ID";

        /** Extras that the PlaylistManager might broadcast on error. */
        private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager" + ".extra.STATUS";

        /** Actions that the PlaylistManager broadcasts. */
        private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
        private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
        
        private static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1587988345_12669e52da.PlaylistManager";
        private static final String PREFS_STATUS = "STATUS";

        /**
         * Passed from one intent to the next. LOAD and EXPAND replace it and SAVE writes it out.
         * Being static, it outlives a single service instance within the process.
         */
        private static Playlist sharedPlaylist;
        
        /** The underlying audio Playlist loader. */
        private volatile Playlist.PlaylistLoader loader;

        /** The underlying audio Playlist expander. */
        private volatile Playlist.PlaylistExpander expander;
        
        /** The LocalBroadcastManager. */
        private LocalBroadcastManager broadcastManager;
        
        /** The PlaylistManager status. */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /** Whether the PlaylistManager has been cancelled (CANCEL action received). */
        private volatile boolean cancelled;
        
        /**
         * Returns an intent with which to start this IntentService to load a playlist file.
         * 
         * @param context The context.
         * @param filename The playlist filename from which to load.
         * @return an Intent.
         */
        static Intent buildLoadIntent(Context context, String filename) {
            
            Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587988345_12669e52da_PlaylistManager.class);
            // This builder always passes 0, which loadPlaylist treats as no limit. An intent built
            // without this extra gets the one-day default from onHandleIntent instead.
            intent.putExtra(EXTRA_FILENAME, filename);
            // No age limit
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            
            return intent;
        }

        /**
         * Loads the tracks, if any, from the specified file.
         * 
         * @param filename The playlist filename from which to load. Tracks from the file will be parsed and instantiated.
         * @param maxAgeMillis The maximum age, in milliseconds, of the file. If the specified maximum age is greater than zero,
         * only files younger than the maximum age will be loaded. Zero or negative values indicate no age limit.
         * @return The new Playlist, or null if the file was older than the specified maximum age (in milliseconds),
         * or could not be read for some other reason. 
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            
            Playlist playlist = null;
            
            // Kept in a field rather than a local so onStartCommand and onDestroy can mark a
            // running load as cancelled.
            loader = new Playlist.PlaylistLoader();
            
            if (loader != null) {
                
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // to record NOT_FOUND rather than ERROR_LOADING.
                try {
                    
                    // Age is measured from before the load starts, so time spent reading the file
                    // does not count toward it.
                    long currentTimeMillis = System.currentTimeMillis();
                    
                    // If the loader ends cancelled, no status is set here: it stays LOADING from
                    // onHandleIntent and null is returned. A failed loader sets ERROR_LOADING.
                    loader.load(this, filename);
                    
                    // If the playlist was cancelled or there was an error loading it, it won't be ready
                    if (loader.isCancelled() || loader.hasFailed()) {
                        
                        if (loader.hasFailed()) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    } else {
                        
                        // Enforce maximum age, if any
                        long age = currentTimeMillis - loader.timestamp;
                        // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds
                        // the limit and the result is STALE. A timestamp in the future gives a
                        // negative age, which is also STALE while a limit is set. With
                        // maxAgeMillis of 0 or less, any age is accepted.
                        if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                            
                            playlist = loader.getPlaylist(this);
                            
                            // Status is set to FRESH before AudioService is told about the
                            // playlist.
                            setStatus(PlaylistStatus.FRESH);
                            
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
            return playlist;
        }
        
        /**
         * Retrieves the current playlist status from the settings.
         * 
         * @param contextWrapper a ContextWrapper.
         * @return a PlaylistStatus.
         */
        static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
            
            // Returned when the key has never been written.
            PlaylistStatus ret = PlaylistStatus.UNKNOWN;
            
            SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                if (settings.contains(PREFS_STATUS)) {
                    // valueOf throws IllegalArgumentException if the stored name no longer matches
                    // a PlaylistStatus constant. Renaming a constant therefore breaks reading
                    // settings written earlier.
                    ret = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
            }
            
            return ret;
        }

        public static String getActionPrefix() {
                    return ACTION_PREFIX;
            }

        /**
            * @param playlist The Playlist to set as the shared playlist.
            */
            static void setSharedPlaylist(Playlist playlist) {
                    sharedPlaylist = playlist;
            }

            /**
         * Saves the playlist, if any, to the specified file.
         * 
         * @param saveFilename The path to the file where the playlist is to be saved.
         */
        private void savePlaylist(Playlist playlist, String saveFilename) {

            // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
            // error broadcast.
            if (playlist != null && saveFilename != null && !("".equals(saveFilename))) {
            
                setStatus(PlaylistStatus.SAVING);
                
                // Replaces the loader field with one wrapping the playlist. onDestroy leaves it
                // alone while status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
        
                try {
                    
                    loader.save(this, saveFilename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastPlaylistSaved(saveFilename);
                    
                    // Only a successful save returns here. Both invalid input and IOException fall
                    // through to the error path below.
                    return;
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }

        /**
         * Sets the current playlist status and saves it to the settings.
         * 
         * @param status The new status.
         */
        private void setStatus(PlaylistStatus status) {
            
            // The field feeds broadcastError and onDestroy. The preference feeds the static
            // getters, so the two are always updated together.
            this.status = status;
            saveStatus(PREFS_STATUS, status);
        }

        /**
         * Sends a broadcast to indicate that a playlist was saved successfully.
         * 
         * @param filename The filename of the saved playlist.
         */
        private void broadcastPlaylistSaved(String filename) {
            
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
          
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Saves the specified playlist status in the settings.
         * 
         * @param status The status to save.
         */
        private void saveStatus(String key, PlaylistStatus status) {

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {

                    editor.putString(key, status.name());

                    // commit blocks until the value is written and returns a result, which is
                    // ignored here.
                    editor.commit();

                }
            }
        }

        /**
         * Creates and sends a local broadcast for the specified status and playlist ID.
         * 
         * @param filename The filename associated with the broadcast error (if any).
         * @param playlistId The playlist ID associated with the broadcast error (if any).
         */
        private void broadcastError(String filename, String playlistId) {

            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Reads the status field, so callers must set the status before broadcasting.
            intent.putExtra(EXTRA_STATUS, status.name());
            
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
          
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * @return the sharedPlaylist
         */
        static Playlist getSharedPlaylist() {
            return sharedPlaylist;
        }

        /**
         * Returns true if this PlaylistManager is currently expanding a playlist; i.e., 
         * something is trying to load tracks for the playlist.
         * @param contextWrapper a ContextWrapper.
         * @return true if this PlaylistManager is expanding a playlist.
         */
        static boolean isExpanding(ContextWrapper contextWrapper) {
            return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        }

        /**
         * Returns true if this PlaylistManager is currently loading or expanding a playlist; i.e., 
         * something is trying to load a playlist file and/or track info for the playlist.
         * @param contextWrapper a ContextWrapper.
         * @return true if this PlaylistManager is loading or expanding a playlist.
         */
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
            PlaylistStatus status = getStatus(contextWrapper);
            return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

        /**
         * Returns true if this PlaylistManager is currently saving or expanding a playlist; i.e., 
         * something is trying to save a playlist file and/or load track info for the playlist.
         * @param contextWrapper a ContextWrapper.
         * @return true if this PlaylistManager is saving or expanding a playlist.
         */
        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
            PlaylistStatus status = getStatus(contextWrapper);
            return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

        public Audioplayer_1587988345_12669e52da_PlaylistManager() {
            super("Audioplayer_1587988345_12669e52da_PlaylistManager");
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Every broadcast goes through this manager, so it must exist before any intent is
            // handled.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {

            // A loader that is saving is never cancelled here; only a pending or running load is
            // marked CANCELLED.
            if (status != PlaylistStatus.SAVING && loader != null) {                
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
            
            if (expander != null) {
                if (expander.isPending() || expander.isRunning()) {
                    expander.cancel();
                }
            }

            super.onDestroy();
        }
        
        /**
         * Runs on the worker thread. CANCEL is only queued here; its effect comes from
         * onStartCommand.
         */
        @Override
        protected void onHandleIntent(Intent intent) {

            if (intent != null) {
                final String action = intent.getAction();
                
                if (ACTION_LOAD.equals(action)) {
                    
                    // Persisted before validation, so isLoadingOrExpanding reports true even for a
                    // request that fails at once.
                    setStatus(PlaylistStatus.LOADING);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Defaults to one day
                    final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                    // A missing or empty filename ends with ERROR_LOADING and an error broadcast.
                    if (filename == null || "".equals(filename)) {
                        
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        
                        return;
                    }
                
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                    // Any of the three cancellation signals reports CANCELLED_LOADING, even if the
                    // load had already produced a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                        return;
                    }
                    
                    boolean success = (playlist != null);
                    if (success) {
                        if (playlist != null) {

                            // Construct the broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              
                            // The shared playlist is set before the broadcast, so receivers
                            // calling getSharedPlaylist see the new one.
                            setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                              
                            broadcastManager.sendBroadcast(broadcastIntent);
                                
                        }
                    } else {

                        // Construct the broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                          
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        // Send the broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);                                
                    }
                    
                } else if (ACTION_EXPAND.equals(action)) {
                    
                    // EXPAND needs an earlier LOAD to have set sharedPlaylist. Without one it ends
                    // as ERROR_EXPANDING with a null playlist ID.
                    setStatus(PlaylistStatus.EXPANDING);
                    
                    Playlist pl = sharedPlaylist;
                    
                    String playlistId = null;
                    if (pl != null) {
                        playlistId = pl.id;
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        
                        return;
                    }
                    
                    // All four array IDs default to 0, which names no resource. getStringArray
                    // throws Resources.NotFoundException if any of these extras is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving here. A null filename still passes and is
                    // rejected by savePlaylist with an error broadcast.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;
                    // This branch catches a cancel that arrived before expansion began.
                    if (cancelled) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
                        return;
                    } else {

                        final Resources resources = getResources();
                        if (resources != null) {
                            
                            // Kept in a field so a CANCEL arriving on the main thread can reach
                            // it.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            
                            if (expander != null) {
                                
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits these properties from the loaded
                                // one.
                                expander.genre = pl.genre;
                                expander.author = pl.author;
                                expander.artwork = pl.artwork;
                                expander.description = pl.description;
                                // The four arrays are passed in matching order: files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    if (expander != null && expander.isCancelled()) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
                        return;
                    }
                    
                    boolean success = (playlist != null);
                    if (success) {
                        
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which also becomes shared
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            // Construct the broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              
                            // Set before sending, as in LOAD, so receivers can fetch it.
                            setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                              
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        
                        if (saveAfterExpanding) {
                            
                            // Status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, after the expanded broadcast has gone out.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                
                } else if (ACTION_SAVE.equals(action)) {
                    
                    setStatus(PlaylistStatus.SAVING);
                    
                    // Saves whatever the last LOAD or EXPAND left shared; if that is null, the
                    // result is ERROR_SAVING.
                    Playlist playlist = sharedPlaylist;
                    
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    savePlaylist(playlist, saveFilename);
                
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand
                }
            }

        }

        /**
         * CANCEL is handled here because onStartCommand runs on the main thread as soon as the
         * intent arrives. Intents for onHandleIntent wait behind the one already running.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                    
                final String action = (intent != null)? intent.getAction() : null;

                if (ACTION_CANCEL.equals(action)) {

                    // Stays set for the rest of this service instance's life.
                    cancelled = true;
                    
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    
                    if (expander != null) {
                        expander.cancel();
                    }
                    
                    stopSelf();
                }

            // super still queues the CANCEL intent, and onHandleIntent ignores it.
            return super.onStartCommand(intent, flags, startId);
        }
        
}
