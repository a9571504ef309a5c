/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Callers build intents
 * with the static factories, and results come back as local broadcasts inside the app process. The
 * static currentPlaylist links the steps, so an expand or save needs a playlist loaded or set
 * first. Each status change is also committed to shared preferences, where readStatus and the is*
 * helpers read it.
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

public class Audioplayer_1587988345_7e629d675e_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name below starts with this prefix, and so does the preferences
	 * file name; the extra keys are separate literals that don't use it.
	 */
	public static final String PACKAGE_PREFIX = "com.example.audioapp.Audioplayer_1587988345_7e629d675e.PlaylistManager";
	
	public static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_LOAD = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".action.LOAD"; 
	private static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_EXPAND = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".action.EXPAND"; 		
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".broadcast.ERROR";
	
	private static final String ACTION_SAVE = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".action.SAVE"; 
	private static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_CANCEL = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX+".action.CANCEL";
	
	/**
	 * Name of the private preferences file where setStatus stores the status under PREF_STATUS, as
	 * the enum constant's name.
	 */
	public static final String PREFERENCES = Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX;
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty; the LOAD, EXPAND and SAVE steps and the get/set accessors all share it.
	 */
	private static Playlist currentPlaylist;
			
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Puts 0 as the max age, which loadPlaylist treats as no limit, so loads from this factory
	 * accept a file of any age; the one-day default applies only to LOAD intents that lack the
	 * extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audioplayer_1587988345_7e629d675e_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1587988345_7e629d675e_PlaylistManager.class);
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The intent carries no playlist, because the expand step works on the static current
	 * playlist; a load or setCurrentPlaylist must come first. The four ids must name string-array
	 * resources, since they are read with getStringArray.
	 */
	static Intent createExpandIntent(final Context context, final String filename, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final boolean saveAfterExpanding) {
		Intent intent = new Intent(Audioplayer_1587988345_7e629d675e_PlaylistManager.ACTION_EXPAND, null, context, Audioplayer_1587988345_7e629d675e_PlaylistManager.class);
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		// With saveAfterExpanding the expanded playlist is then written to filename.
		intent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1587988345_7e629d675e_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1587988345_7e629d675e_PlaylistManager.currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return Audioplayer_1587988345_7e629d675e_PlaylistManager.PACKAGE_PREFIX + ".";
	}

	/**
	 * Returns UNKNOWN when the preferences are null or hold no status. A stored string that
	 * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(Audioplayer_1587988345_7e629d675e_PlaylistManager.PREFERENCES, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(Audioplayer_1587988345_7e629d675e_PlaylistManager.PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(Audioplayer_1587988345_7e629d675e_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1587988345_7e629d675e_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1587988345_7e629d675e_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1587988345_7e629d675e_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	public Audioplayer_1587988345_7e629d675e_PlaylistManager() {
		super("Audioplayer_1587988345_7e629d675e_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here rather than in the constructor because a service's context is only usable once
		// it is created; every broadcast below goes through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// The loader is skipped while the status is SAVING because savePlaylist reuses the
		// playlistLoader field for the write. The loader is cancelled by setting its state field,
		// the expander through its cancel method.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
        	this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker instead of waiting behind it. stopSelf stops the
		// service, so onDestroy follows; the intent still goes to super, which queues it.
		if (intent != null) {
			String action = intent.getAction();
			if (Audioplayer_1587988345_7e629d675e_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
		        	this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) {
			return;
		}

		Playlist playlist = null;
		final String action = intent.getAction();
		String filename = null;
		
		if (Audioplayer_1587988345_7e629d675e_PlaylistManager.ACTION_LOAD.equals(action)) {

			this.setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME);
			// Default when the extra is absent: one day.
			final long maxPlaylistAgeMillisecs = intent.getLongExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A null or empty filename skips loading and ends in ERROR_LOADING; broadcastError
			// leaves the filename out when it is null.
			if ((filename != null) && !"".equals(filename)) {
				playlist = this.loadPlaylist(filename, maxPlaylistAgeMillisecs);

	    		// Any of the three cancel signals overrides the load result, even a non-null
	    		// playlist, and yields CANCELLED_LOADING with an error broadcast carrying the
	    		// filename.
	    		if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
	    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			this.broadcastError(filename, null);
	    		}
	    		else {
	    			// - if loading succeeded, send a success broadcast
	    			// - if loading failed, send a failure broadcast 
	    			if (playlist != null) {
	    				if (playlist != null) {
	    					final Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(Audioplayer_1587988345_7e629d675e_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The static field is replaced before sending because
	    					// LocalBroadcastManager delivers later on the main thread, so a
	    					// receiver that calls getCurrentPlaylist gets the new playlist.
	    					Audioplayer_1587988345_7e629d675e_PlaylistManager.currentPlaylist = playlist;
	    					broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME,  filename);
	    					broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    					this.broadcaster.sendBroadcast(broadcastIntent);
	    				}
	    			}
	    			else {
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(Audioplayer_1587988345_7e629d675e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
	    				// ERROR_LOADING.
	    				broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_STATUS, this.status.name());
	    				broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME, filename);
	    				this.broadcaster.sendBroadcast(broadcastIntent);
	    			}
	    		}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}

		}
		
		else if (Audioplayer_1587988345_7e629d675e_PlaylistManager.ACTION_EXPAND.equals(action)) {
			
			// EXPANDING is committed before any check, so even an expand with no current playlist
			// shows this status until it ends in ERROR_EXPANDING.
			this.setStatus(PlaylistStatus.EXPANDING);
			
    		boolean saveAfterExpanding = false;
    		String playlistId = null;
    		
			int playlistFilesResId = 0;
			int playlistTitlesResId = 0;
			int playlistDescriptionsResId = 0;
			int playlistTrackTypesResId = 0;

    		Playlist playlistToExpand = Audioplayer_1587988345_7e629d675e_PlaylistManager.currentPlaylist;

    		if (playlistToExpand != null) {
    			playlistId = playlistToExpand.id;
    			// An id defaults to 0 when its extra is missing, and getStringArray throws
    			// Resources.NotFoundException for id 0.
    			playlistFilesResId = intent.getIntExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    			playlistTitlesResId = intent.getIntExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    			playlistDescriptionsResId = intent.getIntExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    			playlistTrackTypesResId = intent.getIntExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
    			filename = intent.getStringExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME);
    			// Saving needs a filename other than "" and the extra set to true. A null filename
    			// passes the "" test, and savePlaylist then turns it away with ERROR_SAVING.
    			saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); 
    		
	    		// The flag is checked before any resource is read, so a cancel that arrived
	    		// earlier ends the expand with CANCELLED_EXPANDING and the current playlist's id,
	    		// and no expander is created.
	    		if (this.cancelled) {
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			this.broadcastError(null, playlistToExpand.id);
	    			return;
	    		}
	    		else {
					final Resources resources = this.getResources();
					if (resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs; it starts from the current playlist's id and name, and the
						// lines below copy the rest of its metadata.
						this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (this.playlistExpander != null) {
			    			final String[] playlistFiles = resources.getStringArray(playlistFilesResId);
			    			final String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
			    			final String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
			    			final String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
			    			
			    			this.playlistExpander.genre = playlistToExpand.genre;
			    			this.playlistExpander.author = playlistToExpand.author;
			    			this.playlistExpander.description = playlistToExpand.description;
							this.playlistExpander.artwork = playlistToExpand.artwork;
			    			
			    			playlist = this.playlistExpander
			    					.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
			    					.build();
						}
					}
	    		}
	    		
	    		// Only the expander's own cancel state is checked here; when it is set, the built
	    		// playlist is dropped and the status becomes CANCELLED_EXPANDING.
	    		if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			this.broadcastError(null, playlistId);
	    		}
	    		else {
	    			// - if expansion succeeded, send a PLAYLIST_EXPANDED broadcast
	    			// - if expansion failed, send an ERROR broadcast
	    			if (playlist != null) {
						// The success path runs in this order: status EXPANDED, AudioService gets
						// the playlist, the static field is replaced, the broadcast is sent, and
						// only then comes the optional save, which moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist; the static field is replaced with it
						// below.
						AudioService.onPlaylistExpanded(playlist);

						// then send the broadcast 
	    				if (playlist != null) {
	    					final Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(Audioplayer_1587988345_7e629d675e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					Audioplayer_1587988345_7e629d675e_PlaylistManager.currentPlaylist = playlist;
	    					broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    					this.broadcaster.sendBroadcast(broadcastIntent);
	    				}
	    				
	    				// finally, if requested, save the playlist in a file
	    				if (saveAfterExpanding) {
	    					this.savePlaylist(playlist, filename);
	    				}
	    			}
	    			else {
	   					// Reached when getResources returned null or the built playlist is null;
	   					// the error carries the current playlist's id.
	   					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				this.broadcastError(null, playlistId);
	    			}
	    		}
    		} 
    		else {
    			// With no current playlist there is nothing to expand, so the error broadcast has
    			// neither filename nor id.
    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    			this.broadcastError(null, null);
    		}
			
		}
		
		else if (Audioplayer_1587988345_7e629d675e_PlaylistManager.ACTION_SAVE.equals(action)) {
			// Saves the static current playlist, not one from the intent; a null playlist or a
			// missing or empty filename extra ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
    		this.savePlaylist(Audioplayer_1587988345_7e629d675e_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME));
		}
		
		else if (Audioplayer_1587988345_7e629d675e_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// When the worker reaches the cancel intent, the flag stays set for this instance, so
			// a later LOAD ends CANCELLED_LOADING and a later EXPAND ends CANCELLED_EXPANDING.
			this.cancelled = true;
		}
		
	}
	
	/**
	 * Returns null for stale, missing, unreadable, cancelled or failed files. Status records which
	 * case it was, except after cancel, where it remains LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading, so slow loading does not add to the playlist's
				// age.
				final long currentTime = System.currentTimeMillis();
				this.playlistLoader.load(this, playlistFilename);
				// A cancelled load matches neither branch below, so the status is not changed and
				// playlist stays null.
				if ((!this.playlistLoader.isCancelled()) && !this.playlistLoader.hasFailed()) {
					final long playlistAgeMillisecs = currentTime - this.playlistLoader.timestamp;
					// A max age <= 0 disables the check. Otherwise the age must lie in [0, max age],
					// and a timestamp in the future gives a negative age that counts as stale.
					// Example: with a max age of 86,400,000, a file written 90,000,000 ms ago is STALE.
					if ((maxPlaylistAgeMillisecs<=0) || ((playlistAgeMillisecs>=0) && (playlistAgeMillisecs<=maxPlaylistAgeMillisecs))) {
						// getPlaylist is called only after the age test passes, and AudioService
						// receives the playlist before onHandleIntent broadcasts it.
						playlist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}				
				} 
				else if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();               	 
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// Each path sends one broadcast: PLAYLIST_SAVED with status SAVED on success, or
		// ERROR_SAVING with an error broadcast when the playlist is null, the filename is null or
		// empty, or save throws IOException.
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, playlistFilename);
		      		this.setStatus(PlaylistStatus.SAVED);
		      		this.broadcastPlaylistSaved(playlistFilename);
		      		return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
  		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.persistStatus(Audioplayer_1587988345_7e629d675e_PlaylistManager.PREF_STATUS, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(Audioplayer_1587988345_7e629d675e_PlaylistManager.PREFERENCES, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows a setStatus call.
				editor.commit();
			}
		}
    }

	private void broadcastPlaylistSaved(final String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1587988345_7e629d675e_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
    
	/**
	 * The status extra is always present and is taken from the last setStatus; filename and id are
	 * added only when non-null, so receivers find them absent rather than null.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1587988345_7e629d675e_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1587988345_7e629d675e_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
    
}
