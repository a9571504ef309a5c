/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and, by name, in a private SharedPreferences file under the key STATUS, so the static
 * isLoading, isExpanding and isSavingOrExpanding checks can read it from other components. A
 * successful load or expand becomes the static current playlist, which EXPAND and SAVE take as
 * their input, so a load or setCurrentPlaylist must come first. A CANCEL action is handled on the
 * main thread in onStartCommand: it raises a flag and cancels any live loader or expander, and the
 * worker checks for this after loading or expanding.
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

public class Audioplayer_1587988345_e589e07c17_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent;
	 * every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	// Set once a CANCEL action has been received
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus for this instance only; other components read the
	 * persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives one service instance; it is replaced after a successful
	 * load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1587988345_e589e07c17_PlaylistManager() {
		super("Audioplayer_1587988345_e589e07c17_PlaylistManager");
	}

	/**
	 * The action and broadcast names used below start with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 means no age limit in loadPlaylist; an intent without this extra would
	 * instead get the one-day default in onHandleIntent.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.action.LOAD", null, context, Audioplayer_1587988345_e589e07c17_PlaylistManager.class);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Expands the current playlist from the four string-array resources; with saveAfterExpanding
	 * the EXPAND handler then saves it to filename.
	 */
	static Intent newExpandIntent(final Context context, final String filename, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final boolean saveAfterExpanding) {
		final Intent intent = new Intent("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.action.EXPAND", null, context, Audioplayer_1587988345_e589e07c17_PlaylistManager.class);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
		return intent;
	}

	/**
	 * All three checks read the persisted status, so they report the last value written, even from
	 * a component that has never seen this service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the loader finished without failing and the age check passes;
	 * otherwise it returns null and leaves the reason in the status: ERROR_LOADING, NOT_FOUND or
	 * STALE. A cancelled load returns null without changing the status, so onHandleIntent can
	 * report CANCELLED_LOADING. Example: with maxAgeMillis 86,400,000 (one day) and a file
	 * timestamped two days before now, age is 172,800,000, which is over the limit, so the result
	 * is STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			PlaylistStatus failure;
			try {
				// Taken before the load, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					if(this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// A positive maximum age rejects playlists that are too old (or dated in the future)
				long age = now - loader.timestamp;
				if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}

				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			catch(FileNotFoundException notFound) {
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException ioException) {
				ioException.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}

			// Either catch branch reaches here with failure assigned.
			this.setStatus(failure);
		}

		return playlist;
	}

	/**
	 * The file name must match saveStatus. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when the STATUS key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
			}
		}

		return status;
	}

	/**
	 * A null or empty filename, or no playlist, yields ERROR_SAVING and an error broadcast without
	 * touching the loader. Success yields SAVED plus PLAYLIST_SAVED. An IOException falls through
	 * to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
			return;
		}
		// SAVING is set before the loader is replaced, so onDestroy, which checks this status,
		// will not cancel the loader during the write.
		this.setStatus(PlaylistStatus.SAVING);
		// The loader is rebuilt around the playlist to be saved; the field is replaced, so a later
		// CANCEL or onDestroy acts on this saver rather than on an earlier loader.
		this.loader = new Playlist.PlaylistLoader(playlist);
		try{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.sendPlaylistSavedBroadcast(filename);
			return;
		}catch(IOException e){
			e.printStackTrace();
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendErrorBroadcast(filename, null);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1587988345_e589e07c17_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * The field is written before the status is persisted, so a broadcast sent right after this
	 * call reports the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", this.status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra says which step failed; filename and playlistId are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so an empty or missing filename
				// moves LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and overrides whatever status
					// loadPlaylist set: a FRESH playlist that was loaded while CANCEL arrived is
					// dropped and reported as CANCELLED_LOADING. A cancelled expander left from an
					// earlier EXPAND also counts.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendErrorBroadcast(filename, null);
						return;
					}
					// The status extra tells receivers why no playlist came back: NOT_FOUND,
					// STALE or ERROR_LOADING.
					if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcast);
						return;
					}
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so a
						// receiver calling getCurrentPlaylist sees the new one.
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
						return;
					}
					return;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendErrorBroadcast(filename, null);
					return;
				}
			}
			else if ("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on the current playlist, so with none set it ends at once with
				// ERROR_EXPANDING and no filename or playlist id in the broadcast.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, null);
					return;
				}
				// The id is captured here so the error broadcasts below can name the playlist.
				final String playlistId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expanded;
				// Only the flag is checked here because no expander exists yet for this request.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, playlistToExpand.id);
					return;
				}
				else {
					final Resources resources = this.getResources();
					if (resources != null) {
						// A new expander is built for each request from the current playlist's id
						// and name, and its remaining metadata is copied across before expanding.
						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlistToExpand.description;
							expander.genre = playlistToExpand.genre;
							expander.author = playlistToExpand.author;
							expander.artwork = playlistToExpand.artwork;
							// The four arrays go in the order files, titles, descriptions,
							// trackTypes.
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}
				}
				// onStartCommand or onDestroy may cancel the expander while expand runs; in that
				// case the result is dropped and reported as CANCELLED_EXPANDING. The expander is
				// null only when resources was null.
				if (this.expander == null || !this.expander.isCancelled()) {
					if (expanded == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendErrorBroadcast(null, playlistId);
						return;
					}
					// Order: status EXPANDED, AudioService notified, current playlist replaced,
					// PLAYLIST_EXPANDED sent, then an optional save that moves the status on to
					// SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcast.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						this.savePlaylist(expanded, filename);
						return;
					}
				}
				else {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, playlistId);
				}
			}
			else if ("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
				return;
			}
			else {
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while a save is in progress; otherwise a running or pending
		// loader is marked cancelled so the worker can see it.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || this.loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(expander != null) {
			if(expander.isRunning() || this.expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// CANCEL is handled here on the main thread, because queued intents wait behind the
			// running one; super still queues the CANCEL intent, which onHandleIntent then
			// ignores.
			if("com.example.audioplayer.Audioplayer_1587988345_e589e07c17.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				// stopSelf with no start id stops the service even when other requests are queued.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
