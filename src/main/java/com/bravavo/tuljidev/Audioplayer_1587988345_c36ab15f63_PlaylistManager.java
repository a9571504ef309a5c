/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Callers build requests with
 * createLoadIntent or createExpandIntent, and onHandleIntent dispatches on the action to
 * loadPlaylist, the expand steps or savePlaylist. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static is* helpers can read progress without a service
 * instance. The static currentPlaylist is the shared state: a successful load or expand replaces
 * it, and expand and save read it, so a load or setPlaylist must come first. Cancel requests skip
 * the queue through onStartCommand.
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

/**
 * This service is used to load and save playlists and expand playlists
 * on a background worker thread.
 */
public class Audioplayer_1587988345_c36ab15f63_PlaylistManager extends IntentService
{
	/**
	 * Preferences file in which setStatus stores the status under PREF_STATUS; readStatus and
	 * saveStatus must use this same name to see each other's writes.
	 */
	public static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1587988345_c36ab15f63" +
		".PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = 
		"com.example.audioplayer.Audioplayer_1587988345_c36ab15f63.PlaylistManager.";

	/**
	 * Extras use a different prefix from actions, so receivers must use the EXTRA_ constants
	 * rather than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = 
		"com.example.audioplayer.PlaylistManager.";

	static final String ACTION_LOAD 
		= ACTION_PREFIX + "action.LOAD";

	static final String ACTION_EXPAND       
		= ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE         
		= ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL       
		= ACTION_PREFIX + "action.CANCEL"; 

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered with that manager
	 * in this app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED    
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	
	public static final String BROADCAST_PLAYLIST_SAVED     
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED  
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR              
		= ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME               
		= EXTRA_PREFIX + "extra.FILENAME";
	
	static final String EXTRA_MAX_AGE_MILLISECS      
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID           
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID          
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID    
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID     
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING   
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS                 
		= EXTRA_PREFIX + "extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID            
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Static so it outlives each service instance; replaced after a successful load or expand or
	 * by setPlaylist, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is never reset, so any later intent handled by the same instance sees it too.
	 */
	private volatile boolean cancelled;
	
	/**
	 * sendError and the PLAYLIST_NOT_LOADED broadcast report this value, so setStatus must be
	 * called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in a field so onStartCommand and onDestroy, on another thread, can mark the running
	 * loader cancelled; it is replaced for each load and save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate; every send in this class relies on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1587988345_c36ab15f63_PlaylistManager()
	{
		super("Audioplayer_1587988345_c36ab15f63_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which loadPlaylist treats as no limit, so the one-day default in
	 * onHandleIntent applies only to load intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			Audioplayer_1587988345_c36ab15f63_PlaylistManager.ACTION_LOAD,
			null,
			context,
			Audioplayer_1587988345_c36ab15f63_PlaylistManager.class
		);
		
		intent.putExtra(EXTRA_FILENAME,          filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Expands the current playlist from the four string-array resources. With saveAfterExpanding
	 * the expanded playlist is then saved to filename.
	 */
	static Intent createExpandIntent(Context context, String filename, 
		int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, 
		boolean saveAfterExpanding)
	{
		Intent intent = new Intent(
			Audioplayer_1587988345_c36ab15f63_PlaylistManager.ACTION_EXPAND,
			null,
			context,
			Audioplayer_1587988345_c36ab15f63_PlaylistManager.class
		);
		
		intent.putExtra(EXTRA_FILENAME,             filename);
		intent.putExtra(EXTRA_FILES_RES_ID,         filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID,        titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,  descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,   trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader was
	 * cancelled or failed. After a cancel the status is left as set by the caller; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist 
		= null;
		
		// Stored in the field before load starts so a cancel arriving meanwhile reaches this
		// loader.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before the load. Example: timestamp 1,000,000, now 50,000,000 gives an age
				// of 49,000,000, which is within one day (86,400,000).
				long currentTimeMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled loader leaves playlist null; onHandleIntent then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Negative when the stored timestamp is later than now; such a playlist counts
					// as stale unless maxAgeMillis is 0 or less, which accepts any age.
					long ageMillis = (currentTimeMillis - loader.timestamp); 
		
					// A playlist older than the maximum age is reported as stale
					if ((maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent runs its cancel check
						// and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
						
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			context.getSharedPreferences(Audioplayer_1587988345_c36ab15f63_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = 
				PlaylistStatus.valueOf(
					prefs.getString(
						PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()
					)
				);
		}

		return status;
	}

	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}

	static void setPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast, and an IOException ends the same way; only a successful save sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && 
			(filename != null) && 
			!("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel during the save targets this loader, though
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Updates the field, then the preferences; commit writes synchronously, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void sendPlaylistSaved(String filename) 
	{
		Intent intent = new Intent();


		intent.setAction(Audioplayer_1587988345_c36ab15f63_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) 
	{
		SharedPreferences prefs = 
			getSharedPreferences(Audioplayer_1587988345_c36ab15f63_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status first; filename and
	 * playlistId are added only when non-null, so receivers must allow for either extra being
	 * absent.
	 */
	private void sendError(String filename, String playlistId) 
	{
		Intent intent = new Intent();

		intent.setAction(Audioplayer_1587988345_c36ab15f63_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any component given
	 * a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Marks any loader or expander still running or pending as cancelled so a worker inside
		// them can stop; the status is not changed here.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isRunning() || loader.isPending())
			{
				// Note: a loader is not cancelled while a save is in progress
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A null intent is ignored; otherwise each action except CANCEL ends in at least one
		// broadcast.
		if (intent != null)
		{
			String filename;
			Playlist playlist;
			String action      = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Note: default to 1-day
				long maxAgeMillis  
				= intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS
					);
				
				if ((filename != null) && !("".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped with CANCELLED_LOADING; a cancelled expander left from
					// an earlier expand in this instance also triggers it.
					if (cancelled || 
						((loader != null && loader.isCancelled())) ||
						((expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();


							broadcast.setAction(
									Audioplayer_1587988345_c36ab15f63_PlaylistManager.
									BROADCAST_PLAYLIST_LOADED
								);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist changes only once the cancel check has passed.
							Audioplayer_1587988345_c36ab15f63_PlaylistManager.setPlaylist(playlist);
							
							// Return the filename that was supplied as the result
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}

						return;
					}
					else
					{
						Intent broadcast = new Intent();

						broadcast.setAction(
								Audioplayer_1587988345_c36ab15f63_PlaylistManager.
								BROADCAST_PLAYLIST_NOT_LOADED
							);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}
				else
				{
					// A missing or empty filename gives ERROR_LOADING without touching the loader;
					// the error broadcast then holds only the status and any non-null filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					sendError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding = false;

				// Needs a playlist from an earlier load, expand or setPlaylist; without one the
				// result is ERROR_EXPANDING with neither filename nor id in the broadcast.
				Playlist source = Audioplayer_1587988345_c36ab15f63_PlaylistManager.getPlaylist();

				if (source != null)
				{
					String playlistId     = source.id;

					// Missing resource id extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					filesResId            = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					titlesResId           = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					descriptionsResId     = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					trackTypesResId       = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename              = 
						intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so the flag is still read; savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					if (!("".equals(filename)))
					{
						saveAfterExpanding = 
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false
							);
					}
					
					playlist = null;
					
					// A cancel that arrived before this point stops the expand before any
					// resources are read, reporting the source id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, source.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Stored in the field before expanding so onStartCommand can cancel it
							// mid-run; it gets only id and name here, so the remaining metadata is
							// copied from the source below.
							expander       = 
								new Playlist.PlaylistExpander(source.id, source.name);

							if (expander != null)
							{
								String[] files          = 
									resources.getStringArray(filesResId);
								
								String[] titles         = 
									resources.getStringArray(titlesResId);
								
								String[] descriptions   = 
									resources.getStringArray(descriptionsResId);
								
								String[] trackTypes     = 
									resources.getStringArray(trackTypesResId);
								
								expander.description = source.description;
								expander.genre       = source.genre;
								expander.author      = source.author;
								expander.artwork     = source.artwork;

								playlist =
									expander.expand(
										files,
										titles, 
										descriptions, 
										trackTypes
									).build();
							}
						}
					}
					
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction(
									Audioplayer_1587988345_c36ab15f63_PlaylistManager.
									BROADCAST_PLAYLIST_EXPANDED
								);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audioplayer_1587988345_c36ab15f63_PlaylistManager.setPlaylist(playlist);
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; it saves currentPlaylist, so with no
				// current playlist the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
					Audioplayer_1587988345_c36ab15f63_PlaylistManager.getPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME)
				);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once rather
	 * than waiting behind a running intent; the cancel intent still reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stopping the service means intents still queued are not handled, and onDestroy
			// repeats the cancellation on any loader or expander still running or pending.
			stopSelf();
			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
