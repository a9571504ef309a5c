/*
 * Runs playlist work as queued background jobs: loading a playlist from a file with an optional
 * age limit, expanding the loaded playlist from four string-array resources, and saving it back to
 * a file. Each job records its progress in a PlaylistStatus that setStatus keeps both in the
 * instance field and in shared preferences, so the static is* and getStatus queries can read it
 * without the service instance. Results go out as local broadcasts, and the current playlist is
 * kept in a static field that the expand and save jobs read. A cancel request is handled on
 * arrival in onStartCommand by flagging the service and cancelling the running loader or expander.
 */
package com.bravavo.tuljidev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs each queued intent one at a time on a worker thread,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields are the ones both
 * sides touch.
 */
public class Audioplayer_1587994265_82e49a302a_PlaylistManager extends IntentService {

    // <editor-fold defaultstate="collapsed" desc="Actions">
    private static final String ACTION_PREFIX = "com.example.tuljidev.Audioplayer_1587994265_82e49a302a.PlaylistManager.";

    /**
     * A load intent carries EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS; createLoadIntent builds
     * one.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand as soon as it arrives, not in its turn in the job queue.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Extras">
    private static final String EXTRA_PREFIX = "com.example.tuljidev.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    /**
     * A value of zero or less turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Read together with EXTRA_FILENAME; the expand job saves only when the flag is true and the
     * filename is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Holds PlaylistStatus.name(), taken from the status field at the moment the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Mirrors the last value written to shared preferences under PREF_STATUS; broadcastError and
     * the not-loaded broadcast read it, and onDestroy reads it from the main thread.
     */
    private @NonNull
    volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Shared preferences">
    private static final String PREFERENCES_NAME = "com.example.tuljidev.Audioplayer_1587994265_82e49a302a.PlaylistManager";
    /**
     * The stored value is an enum constant name, which getStatus turns back into a PlaylistStatus
     * with valueOf.
     */
    private static final String PREF_STATUS                         = "STATUS";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Events">
    protected static final String EVENT_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get these
     * events, each with CATEGORY_DEFAULT added.
     */
    public static final String EVENT_PLAYLIST_LOADED =
            EVENT_PREFIX + "PLAYLIST_LOADED";

    public static final String EVENT_PLAYLIST_SAVED =
            EVENT_PREFIX + "PLAYLIST_SAVED";

    public static final String EVENT_PLAYLIST_NOT_LOADED =
            EVENT_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String EVENT_PLAYLIST_EXPANDED =
            EVENT_PREFIX + "PLAYLIST_EXPANDED";

    public static final String EVENT_ERROR =
            EVENT_PREFIX + "ERROR";

    // </editor-fold>

    private static @Nullable
    Playlist loadedPlaylist;
    /**
     * Replaced by each load and each save, so it refers to whichever of those ran last; onDestroy
     * and onStartCommand mark it cancelled from the main thread.
     */
    private @Nullable volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * Set only by the expand job and kept afterwards, so the load job's cancel check also looks at
     * the expander left by an earlier expand.
     */
    private @Nullable volatile Playlist.PlaylistExpander playlistBuilder;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never cleared, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1587994265_82e49a302a_PlaylistManager() {
        super("Audioplayer_1587994265_82e49a302a_PlaylistManager");
    }

    /**
     * Putting a max age of 0 means a load started this way never reports STALE, however old the
     * saved file is.
     */
    static android.content.Intent createLoadIntent(Context context, String filename) {
        return new android.content.Intent(
                Audioplayer_1587994265_82e49a302a_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1587994265_82e49a302a_PlaylistManager.class)
                .putExtra(
                        Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_FILENAME,
                        filename)
                .putExtra(
                        Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        0L);
    }

    /**
     * Expands the loaded playlist from the four string-array resources. With saveAfterExpanding
     * the expanded playlist is then saved to filename.
     */
    static android.content.Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
                                                     int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        return new android.content.Intent(
                Audioplayer_1587994265_82e49a302a_PlaylistManager.ACTION_EXPAND,
                null,
                context,
                Audioplayer_1587994265_82e49a302a_PlaylistManager.class)
                .putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_FILES_RES_ID, filesResId)
                .putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId)
                .putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
                .putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
    }

    /**
     * Returns null if the load is cancelled, has failed, is stale, is missing or fails to read. In
     * the first case the status stays LOADING.
     */
    private @Nullable Playlist loadPlaylist(String filename, long maxAge) {
        Playlist outValue = null;
        PlaylistStatus newStatus = null;
        // Stored in the field before loading so a cancel arriving on the main thread can reach
        // this loader while load is still running.
        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage != null) {
            try {
                // Taken before the read, so the time spent reading is not counted toward the
                // file's age.
                long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);
                // A cancelled load leaves newStatus null, so no status is written here and the
                // caller's cancel check decides what to report.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    if (playlistStorage.hasFailed()) {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
                else {
                    long age = now - playlistStorage.timestamp;

                    // Example: with maxAge one day (86,400,000 ms) and a timestamp two days old,
                    // age is 172,800,000, above maxAge, so the result is STALE; a timestamp in the
                    // future gives a negative age and is STALE too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        newStatus = PlaylistStatus.STALE;
                    }
                    else {
                        outValue = playlistStorage.getPlaylist(this);
                        // FRESH is recorded and AudioService is told before the playlist is
                        // returned to onHandleIntent.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(outValue);
                    }
                }

            } catch (FileNotFoundException notFoundErr) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to become NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioErr) {
                ioErr.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only failure outcomes reach this point with a status; a successful load has already
            // set FRESH above.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return (outValue);
    }

    /**
     * Reads the persisted value, so it works from any component with a Context and returns UNKNOWN
     * when no job has ever stored a status.
     */
    static @Nullable PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        @Nullable PlaylistStatus outValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Audioplayer_1587994265_82e49a302a_PlaylistManager.PREFERENCES_NAME,
                MODE_PRIVATE);

        if (prefs != null && prefs.contains(Audioplayer_1587994265_82e49a302a_PlaylistManager.PREF_STATUS)) {
            outValue = PlaylistStatus.valueOf(prefs.getString(
                    Audioplayer_1587994265_82e49a302a_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return (outValue);
    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);
    }

    /**
     * The field is static, so the value set here outlives any one service instance and is what the
     * next expand or save job works on.
     */
    static void setLoadedPlaylist(@Nullable Playlist playlist) {
        Audioplayer_1587994265_82e49a302a_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast sent from onHandleIntent
        // has a manager to send through.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; only a loader that is still running or pending
        // during a load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && this.playlistStorage != null &&
            (this.playlistStorage.isRunning() || this.playlistStorage.isPending())) {
            this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status is set to an in-progress value at the start of each job and to a final value when
     * the job ends.
     */
    @Override protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true from the moment the job
                // starts.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default max age is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    android.content.Intent statusIntent;

                    @Nullable Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // discards even a playlist that was read, and loadedPlaylist keeps its old
                    // value.
                    if (cancelled ||
                        (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            statusIntent = new Intent();
                            statusIntent.setAction(EVENT_PLAYLIST_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist changes only when a load succeeds and was not
                            // cancelled; failed or stale loads keep the previous playlist.
                            loadedPlaylist = newPlaylist;
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING.
                        statusIntent = new Intent();
                        statusIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already in loadedPlaylist, from an earlier load or
                // from setLoadedPlaylist; without one the job ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist, playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Any resource id missing from the intent reads as 0.
                    int
                        filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check here; savePlaylist then ends in
                    // ERROR_SAVING rather than saving.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked once, before any resources are read; later
                    // cancels are seen through playlistBuilder.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistBuilder != null) {
                                String[]
                                    filenames = resources.getStringArray(filesArrayId),
                                    titles = resources.getStringArray(titlesArrayId),
                                    descriptions = resources.getStringArray(descriptionsArrayId),
                                    trackTypes = resources.getStringArray(trackTypesArrayId);

                                // The metadata is copied from the loaded playlist, so the expanded
                                // playlist keeps the same id, name, description, genre, author and
                                // artwork.
                                playlistBuilder.description = playlistToExpand.description;
                                playlistBuilder.genre = playlistToExpand.genre;
                                playlistBuilder.author = playlistToExpand.author;
                                playlistBuilder.artwork = playlistToExpand.artwork;

                                // The four arrays are passed in the same order as the four
                                // resource ids the expand intent carries.
                                newPlaylist = playlistBuilder.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                        else {
                            newPlaylist = null;
                        }
                    }

                    // A cancel that arrives during expand takes precedence over a built playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        // EXPANDED is recorded and AudioService is told before loadedPlaylist is
                        // replaced and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            android.content.Intent statusIntent = new Intent();
                            statusIntent.setAction(EVENT_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                        // The save runs in the same job, so the final status after an
                        // expand-and-save is SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds when this job runs, which may be a loaded or
                // an expanded playlist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast
     * and writes nothing.
     */
    private void savePlaylist(@Nullable Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing and replaces the field, which is why
            // onDestroy checks for SAVING before cancelling it.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);

                    // SAVED is recorded only after save returns without throwing; an IOException
                    // leads to ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioErr) {
                    ioErr.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Both copies must stay in step: the field feeds the broadcasts sent by this instance, and the
     * preference feeds the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        android.content.Intent statusIntent;
        statusIntent = new android.content.Intent();
        statusIntent.setAction(Audioplayer_1587994265_82e49a302a_PlaylistManager.EVENT_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * commit writes synchronously, so a status query that runs after setStatus returns sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                Audioplayer_1587994265_82e49a302a_PlaylistManager.PREFERENCES_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status before calling this;
     * either id is left out of the intent when it is null.
     */
    private void broadcastError(String filename, String playlistId) {
        android.content.Intent statusIntent = new Intent();
        statusIntent.setAction(Audioplayer_1587994265_82e49a302a_PlaylistManager.EVENT_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(Audioplayer_1587994265_82e49a302a_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(statusIntent);

    }

    static @Nullable
    Playlist getLoadedPlaylist() {
        return (loadedPlaylist);
    }

    /**
     * This and the two queries below compare against the persisted status, so they report the
     * state of the last job that ran, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audioplayer_1587994265_82e49a302a_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1587994265_82e49a302a_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1587994265_82e49a302a_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread as the intent arrives, so a cancel takes effect while a job is still
     * running in onHandleIntent.
     */
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }

            // stopSelf leads to onDestroy, which cancels a loader or expander that is still
            // running or pending.
            this.stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, and onHandleIntent
        // ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
