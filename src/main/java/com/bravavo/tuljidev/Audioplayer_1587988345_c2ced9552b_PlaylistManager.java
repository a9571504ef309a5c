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
 * The <code>PlaylistManager</code> loads, expands and saves playlist files
 * on the worker thread of an <code>IntentService</code>.
 */
public class Audioplayer_1587988345_c2ced9552b_PlaylistManager extends IntentService {

	// The prefix used to uniquely name the custom actions and broadcasts
	private static final String prefix = "com.appmaker.tuljidev.Audioplayer_1587988345_c2ced9552b.PlaylistManager.";

	// The prefix of the extra field keys
	private static final String extraPrefix = "com.appmaker.tuljidev.PlaylistManager.extra.";

	// Name of the shared preferences that keep the status
	private static final String PREFS_NAME = "com.appmaker.tuljidev.Audioplayer_1587988345_c2ced9552b.PlaylistManager";

	// Key of the status in the shared preferences
	private static final String STATUS_PREF = "STATUS";

	/** Action which causes the manager to load a playlist file. */
	static final String ACTION_LOAD = prefix+"action.LOAD";

	/** Action which causes the manager to expand the current playlist. */
	static final String ACTION_EXPAND = prefix+"action.EXPAND";

	/** Action which causes the manager to save the specified playlist. */
	static final String ACTION_SAVE = prefix+"action.SAVE";

	/** Message which causes the manager to cancel the current playlist loading process. */
	static final String ACTION_CANCEL = prefix+"action.CANCEL";

	/** Broadcast message that is sent when the playlist loads successfully. */ 
	static final String PLAYLIST_LOADED = prefix+"broadcast.PLAYLIST_LOADED";

	/** Broadcast message that is sent when a playlist does not load as expected. */
	static final String PLAYLIST_NOT_LOADED = prefix+"broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast message that is sent when the playlist is expanded. */
	static final String PLAYLIST_EXPANDED = prefix+"broadcast.PLAYLIST_EXPANDED";

	/** Broadcast message that is sent when the playlist is saved successfully. */
	static final String PLAYLIST_SAVED = prefix+"broadcast.PLAYLIST_SAVED";

	/** Broadcast message that is sent when a playlist process fails. */
	static final String ERROR = prefix+"broadcast.ERROR";

	/** Extra field key for and absolute path to the playlist filename. */
	static final String FILENAME = extraPrefix+"FILENAME";

	/** Extra field key for the playlist id. */
	static final String PLAYLIST_ID = extraPrefix+"PLAYLIST_ID";

	/** Extra field key for the status of the operation. */
	static final String STATUS = extraPrefix+"STATUS";

	/** Extra field key for the maximum age of the playlist in milliseconds. */
	static final String MAX_AGE_MILLISECS = extraPrefix+"MAX_AGE_MILLISECS";

	/** Extra field key for the resource id for array of files in the playlist. */
	static final String FILES_RES_ID = extraPrefix+"FILES_RES_ID";

	/** Extra field key for the resource id for array of titles for the track info. */
	static final String TITLES_RES_ID = extraPrefix+"TITLES_RES_ID";

	/** Extra field key for the resource id for array of descriptions for the track info. */
	static final String DESCRIPTIONS_RES_ID = extraPrefix+"DESCRIPTIONS_RES_ID";

	/** Extra field key for the resource id for array of track types. */
	static final String TRACK_TYPES_RES_ID = extraPrefix+"TRACK_TYPES_RES_ID";

	/** Extra field key for the boolean for saving the playlist after expanding it. */
	static final String SAVE_AFTER_EXPANDING = extraPrefix+"SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; it is written only from the worker thread in onHandleIntent.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL and never reset here, so once set it marks every later load or
	 * expand handled by this instance as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static method to create an <code>Intent</code> that, when started, 
	 * loads a playlist asynchronously, regardless of the playlist's age.
	 * 
	 * @param context the <code>Context</code> for the <code>Intent</code> constructor
	 * @param filename the absolute path of the playlist file to load
	 * @return the <code>Intent</code> launch the intent service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587988345_c2ced9552b_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra the
		// default is 86400000 ms (24 h).
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static method to create an <code>Intent</code> that, when started, 
	 * expands the current playlist from string-array resources.
	 * 
	 * @param context the <code>Context</code> for the <code>Intent</code> constructor
	 * @param filename the playlist file to save to after expanding
	 * @param filesResId the resource id of the array of files
	 * @param titlesResId the resource id of the array of titles
	 * @param descriptionsResId the resource id of the array of descriptions
	 * @param trackTypesResId the resource id of the array of track types
	 * @param saveAfterExpanding whether to save the expanded playlist to filename
	 * @return the <code>Intent</code> launch the intent service
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1587988345_c2ced9552b_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(FILES_RES_ID, filesResId);
		intent.putExtra(TITLES_RES_ID, titlesResId);
		intent.putExtra(DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	/**
	 * Constructs a <code>PlaylistManager</code>.
	 */
	public Audioplayer_1587988345_c2ced9552b_PlaylistManager() {
		super("Audioplayer_1587988345_c2ced9552b_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so stopping the service never interrupts a
		// write.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null &&
				(expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called from the IntentService base class, offloads processing onto
	 * a background thread.
	 * @param intent the intent that started the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is persisted before any work so readStatus in other components sees
				// LOADING during the load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeInMilliseconds =
					intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename is reported as ERROR_LOADING; the broadcast then
				// carries no FILENAME extra when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlistLoaded = loadPlaylist(filename, maxAgeInMilliseconds);
					// Checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlistLoaded == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded, for example STALE or NOT_FOUND as
						// set by loadPlaylist.
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);

					} else {
						if (playlistLoaded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already get the new playlist.
							setCurrentPlaylist(playlistLoaded);
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlistLoaded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = getCurrentPlaylist();

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					String playlistId = playlistToExpand.id;
					Playlist playlistExpanded = null;
					// All four ids must be sent; 0 is no valid resource id, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					if ("".equals(filename))
						saveAfterExpanding = false;

					// Only a cancel that came before expansion starts is seen here; one during
					// expansion is caught by expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;

					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.genre = playlistToExpand.genre;
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								playlistExpanded =
									expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The cancel check comes first, so a cancelled expansion is never reported as
					// ERROR_EXPANDING even when no playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlistExpanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting, so receivers read
							// the expanded one.
							setCurrentPlaylist(playlistExpanded);
							broadcast.putExtra(PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after PLAYLIST_EXPANDED is sent, so receivers see EXPANDED first,
						// then SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlistExpanded, filename);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; with no current playlist savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = Audioplayer_1587988345_c2ced9552b_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlistToSave, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist in the specified filename.
	 * @param filename the filename
	 * @param maxAgeInMilliseconds the maximum age before the playlist is considered stale
	 * @return the {@link Playlist}, or null if the playlist cannot be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Kept in a field so a cancel or onDestroy on the main thread can mark it CANCELLED while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that is cancelled or has failed after load is not read, and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default 86400000 ms, a file stamped 90000000 ms before now
					// is STALE; a timestamp after now gives a negative age and is STALE too.
					long age = now - loader.timestamp;
					if (maxAgeInMilliseconds > 0L && (age < 0L || 
							age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist); // informs the service that a playlist is available
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * @return the prefix namespace of all of the intent and broadcast messages
	 * used by the PlaylistManager
	 */
	public static String getPrefix() {
		return prefix;
	}

	/**
	 * @param ctx the context
	 * @return the saved status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status was ever stored; a stored name that is no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * @param ctx the context
	 * @return true if the playlist manager is in the middle of
	 * expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx the context
	 * @return true if the playlist manager is in the middle of
	 * loading or expanding the playlist
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as both loading and saving, since an expand may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx the context
	 * @return true if the playlist manager is in the middle of
	 * saving or expanding the playlist
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the currently loaded playlist into the playlist manager
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the field and the stored value equal; broadcastError reads the field, so set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename reports ERROR_SAVING and writes nothing.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees a loader that is saving and leaves it
		// running.
		loader = new Playlist.PlaylistLoader(playlist);

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
}
