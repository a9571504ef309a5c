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
 * IntentService: each queued intent is handled one at a time on a worker thread in onHandleIntent.
 * The status is persisted to shared preferences so other components can read it through
 * readStatus(). Results go out as local broadcasts.
 */
public class Audioplayer_1587988345_3627aaea64_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////////////////
	// Actions supported by the service.
	////////////////////////////////////////////////////////////////////////
	public static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.action.CANCEL";
	
	////////////////////////////////////////////////////////////////////////
	// Extras supported by the service.
	////////////////////////////////////////////////////////////////////////
	public static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	// This value is in milliseconds.
	public static final String EXTRA_MAX_AGE = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	////////////////////////////////////////////////////////////////////////
	// Broadcasts sent out by the manager.
	////////////////////////////////////////////////////////////////////////
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.broadcast.ERROR";
	
	////////////////////////////////////////////////////////////////////////
	// Extras sent with each broadcast.
	////////////////////////////////////////////////////////////////////////
	public static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	
	////////////////////////////////////////////////////////////////////////
	// Name of the preferences file, and key name of the preference in which
	// the status of the Play List Manager is saved.
	////////////////////////////////////////////////////////////////////////
	private static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager";
	protected static final String PREF_MANAGER_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy() reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	////////////////////////////////////////////////////////////////////////
	// Prefix shared by the names of the service's actions.
	////////////////////////////////////////////////////////////////////////
	public static String getPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ names only. The EXTRA_ keys use a
		// different prefix.
		return "com.example.audioplayer.Audioplayer_1587988345_3627aaea64.PlaylistManager.";
	}	// End getPrefix().

	
	////////////////////////////////////////////////////////////////////////
	// The current playlist.
	////////////////////////////////////////////////////////////////////////
	private static Playlist loadedPlaylist;
	
	
	////////////////////////////////////////////////////////////////////////
	// The Constructor.
	////////////////////////////////////////////////////////////////////////
	public Audioplayer_1587988345_3627aaea64_PlaylistManager() {
		super(Audioplayer_1587988345_3627aaea64_PlaylistManager.class.getSimpleName());
	}

	
	// Objects for loading/saving a playlist, or, expanding the tracks
	// of the playlist.
	private volatile Playlist.PlaylistLoader loader; 
	/**
	 * Volatile because onStartCommand() and onDestroy() cancel these on the main thread while
	 * onHandleIntent() uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// Is the last operation canceled?
	private volatile boolean cancelled;
	
	// Local broadcast manager.
	private LocalBroadcastManager broadcastManager;
	
	// Builds an intent that loads the given playlist file, whatever its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587988345_3627aaea64_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist(), which only applies it
		// when maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	// Builds an intent that expands the loaded playlist from the given string arrays and,
	// if asked, saves it to the given file afterwards.
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1587988345_3627aaea64_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
	
	// A convenience method for reading the status.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(PREF_MANAGER_STATUS) ) {
			// valueOf() throws IllegalArgumentException if the stored string names no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	// Convenience method -- check if the playlist class is in an expanding state.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Convenience method -- check if the playlist class is in a loading or 
	// expanding state.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Convenience method -- check if the playlist class is in an expanding or saving
	// state.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////////////////
	// Nothing to do here except obtain a reference to the
	// local broadcast manager.
	////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING, the loader field holds the loader created by savePlaylist(). Skipping the
	 * cancel in that state lets the save proceed.
	 */
	@Override
	public void onDestroy() {

		// Cancel any in-progress play list loader, unless a save is in progress.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop any expander that is currently running.
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}


	////////////////////////////////////////////////////////////////////////
	// A cancel request is handled here, as soon as it arrives, instead of
	// being queued behind the operation it cancels.
	////////////////////////////////////////////////////////////////////////
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				// First mark it as cancelled.
				cancelled = true;
				// Also cancel any currently executing play list loader
				if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// ... Or, any instance of the expander
				if ( expander != null ) expander.cancel();
				// ... And stop the service
				this.stopSelf();
			}
		}
		
		// Cancel intents are still passed on and queued. onHandleIntent() matches no action for
		// them and does nothing. The cancelled flag is never cleared, so it stays true for the
		// rest of this instance.
		return super.onStartCommand(intent, flags, startId);
		
	}

	
	////////////////////////////////////////////////////////////////////////
	// Handle each action.
	////////////////////////////////////////////////////////////////////////
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) return;
		final String action = intent.getAction();
		
		if ( ACTION_LOAD.equals(action) ) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default when the extra is absent: one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			if ( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist() sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. On cancel inside
			// the loader it returns null and leaves LOADING.
			Playlist playlist = loadPlaylist(filename, maxAge);
			// If the operation was cancelled, report the cancellation
			// instead of the result.
			if ( cancelled 
					|| ( loader != null && loader.isCancelled() )
					|| ( expander != null && expander.isCancelled() ) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The NOT_LOADED broadcast carries whatever status loadPlaylist() left, for example
			// STALE or NOT_FOUND.
			if ( playlist == null ) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if ( playlist != null ) { 
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is replaced only on a successful, uncancelled load.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

			}

		} else if ( ACTION_EXPAND.equals(action) ) {
			// Expands the tracks of the loaded playlist from the string array
			// resources named in the intent.
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			boolean saveAfterExpanding = false;
			int filesResourceId = 0;
			int titlesResourceId = 0;
			int descsResourceId = 0;
			int trackTypesResourceId = 0;
			String filename = null;
			// The static field is read once so the whole expansion works on one playlist, even if
			// setLoadedPlaylist() is called meanwhile.
			Playlist loadedPl = loadedPlaylist;
			Resources resources;
			if ( loadedPl == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = loadedPl.id;

			filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check. savePlaylist() then rejects it with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// If the operation had been cancelled, broadcast a cancellation notice.
			if ( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPl.id);
				return;
			} else {
				resources = getResources();
				if ( resources != null ) {
					expander = new Playlist.PlaylistExpander(loadedPl.id, loadedPl.name);
					if ( expander != null ) {
						// getStringArray() throws Resources.NotFoundException for an id of 0,
						// which is the default when an extra is missing.
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.description = loadedPl.description;
						expander.genre = loadedPl.genre;
						expander.author = loadedPl.author;
						expander.artwork = loadedPl.artwork;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// If the expander was cancelled while it ran.
			if ( expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if ( playlist != null ) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, as do loadedPlaylist and the
				// broadcast.
				AudioService.onPlaylistExpanded(playlist);
				if ( playlist != null ) { 
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is set before broadcasting, so receivers calling getLoadedPlaylist()
					// get the expanded playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
				if ( saveAfterExpanding ) { 
					savePlaylist(playlist, filename); 
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if ( ACTION_SAVE.equals(action) ) {

			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If nothing was loaded, savePlaylist() reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);

		}

	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing, or on any
	 * IOException. It also replaces the loader field, so a cancel request reaches this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
		
			try {
				// Taken before loading, so the time spent loading doesn't count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( loader.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// If the playlist has expired, do not get it.
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds maxAge, so the playlist is stale. A negative age,
				// meaning a timestamp in the future, is also treated as stale.
				if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);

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
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. onDestroy() leaves it alone while SAVING, but
		// ACTION_CANCEL still marks it CANCELLED.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			
			// Only IOException is caught. Anything else propagates out of onHandleIntent().
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
			
	}	// End savePlaylist().


	/**
	 * Keeps the in-memory status and the persisted one in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writePreference(PREF_MANAGER_STATUS, status);
	}
	
	private void writePreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs == null ) return;
		SharedPreferences.Editor prefEditor = prefs.edit();
		if ( prefEditor == null ) return;
		prefEditor.putString(key, value.name());
		// commit() is synchronous, so readStatus() sees the new value as soon as setStatus()
		// returns.
		prefEditor.commit();
	}
	
	/**
	 * EXTRA_STATUS holds the last status set, which is how receivers tell error kinds apart. The
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The playlist loaded or expanded by the last PlaylistManager invocation,
	 * or the one set with setLoadedPlaylist(). May be <b>null</b>.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

}	// End class  Audioplayer_1587988345_3627aaea64_PlaylistManager.
