/*
 * Loads, expands and saves one playlist per request and reports each outcome through local
 * broadcasts. Callers build LOAD and EXPAND requests with createLoadIntent and createExpandIntent,
 * and onHandleIntent dispatches on the action. A successful LOAD or EXPAND replaces the static
 * currentPlaylist, which later EXPAND and SAVE requests read. Every status change goes through
 * setStatus, which updates the field and commits it to shared preferences, so the static is*
 * helpers can check progress without a service instance. A CANCEL intent is acted on in
 * onStartCommand on the calling thread, where it flags the running loader or expander instead of
 * waiting in the queue.
 */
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

public class Audioplayer_1587988345_1a7259500f_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER_PKG = "com.example.audioapp.Audioplayer_1587988345_1a7259500f.PlaylistManager";
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER_PKG + ".";
	private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * The stored status lives in a preferences file named after the package-style string, apart
	 * from other preference files.
	 */
	private static final String SHARED_PREFS_NAME = PLAYLIST_MANAGER_PKG;
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so status must be set before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel; each keeps the latest loader or expander even after its
	 * job ends.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so on this instance a later LOAD ends as
	 * CANCELLED_LOADING and a later EXPAND with a current playlist ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance; it is set on a successful load or expand and
	 * read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1587988345_1a7259500f_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audioplayer_1587988345_1a7259500f_PlaylistManager");
	}

	/**
	 * The zero max age makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1587988345_1a7259500f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Expands the loaded playlist from the four string-array resources; with saveAfterExpanding
	 * the result is then saved to filename.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId,
			boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context,
				Audioplayer_1587988345_1a7259500f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or error. A cancelled loader leaves the status at
	 * LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader for each request, stored in the field so a CANCEL that arrives mid-load can
		// mark it cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before load, so a file stamped during load gets a negative age, which
				// counts as stale whenever a max age applies.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean cancelledOrFailed = playlistLoader.isCancelled()
						|| playlistLoader.hasFailed();
				if (!cancelledOrFailed) {
					// Example: now 10000 and timestamp 4000 give an age of 6000 ms, which is fresh
					// under a one-day limit of 86400000; with a limit of 5000 it would be STALE.
					long ageMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || // treated as infinite
							(ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						// The audio service is told here, while currentPlaylist is replaced only
						// later in onHandleIntent, after the cancel check.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file reports
				// NOT_FOUND rather than ERROR_LOADING and prints no trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted value, not the instance field, so static callers get the last committed
	 * status; it is UNKNOWN when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null
				&& sharedPrefs.contains(SHARED_PREF_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text names no constant.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(
					SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code replace the playlist that EXPAND and SAVE act on.
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader wraps the playlist being saved, so its state is left alone and
		// only the expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the worker thread; an action that matches none of the three branches, such
			// as a CANCEL passed on by onStartCommand, does nothing.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Only intents built without this extra fall back to one day; for example, a file
				// stamped 25 hours ago is then reported as STALE.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Null or empty filenames skip loading; the error broadcast carries ERROR_LOADING
				// and, for null, no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Also checks the expander left from an earlier EXPAND, so a cancelled
					// expansion makes this load report as cancelled even if the file was read and
					// the audio service already notified.
					boolean loadCancelled = cancelled
							|| ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander
									.isCancelled()));
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					} else {
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoaded.putExtra(EXTRA_STATUS,
								status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the last loaded or expanded playlist; without one it fails
				// straight away with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Resource ids that are absent read as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename passes the empty check, so with the flag set
					// savePlaylist runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// A prior CANCEL ends the request before any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The constructor takes only id and name, so description, genre,
							// author and artwork are copied from the source playlist below.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// Checked before the result, so a cancel during expansion wins even when
					// expand returned a playlist.
					if (playlistExpander != null && playlistExpander
									.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The audio service hears of the expansion before currentPlaylist is
						// replaced and the broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						// The save runs in the same request, so the final status becomes SAVED or
						// ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE saves currentPlaylist to the filename extra; savePlaylist sets SAVING again
				// and validates both.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or a null or empty filename, and reports ERROR_SAVING with
		// whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wrapping the playlist goes into the field; onDestroy leaves it
			// uncancelled while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here on the main thread, before super queues the intent,
			// because the worker thread is still busy with the request being cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is read by broadcasts in this instance, and the stored copy by the static
		// helpers.
		storeStatus(SHARED_PREF_KEY_STATUS, status);
	}

	private void storeStatus(String prefsKey, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field at send time, so each caller calls setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
