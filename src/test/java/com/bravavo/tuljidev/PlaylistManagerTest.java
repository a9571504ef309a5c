/*
 * Parameterized Robolectric tests that run each PlaylistManager IntentService the way the app
 * does, with LOAD, EXPAND, SAVE and CANCEL intents sent through onStartCommand. run() waits for
 * the worker thread by posting a marker to the service's own looper, then idles the main looper so
 * the local broadcasts arrive, and returns the broadcasts heard as short strings. Each manager's
 * static members are found by return type, name prefix and parameter types. The action prefix
 * comes from a static String getter; the loaded playlist and status are read and set the same way.
 * setUp resets the LocalBroadcastManager singleton, the manager's loaded playlist and
 * AudioService.currentPlaylist so that tests do not share them.
 */
package com.bravavo.tuljidev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The eight PlaylistManagers, run as the app runs them: each intent goes through onStartCommand to the
 * IntentService's worker thread; broadcasts are heard through LocalBroadcastManager. The managers name
 * their static methods differently, so they are found by signature (a static Playlist getter, the
 * (Context, String) load-intent factory, the 7-argument expand-intent factory, ...).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** Manager class suffix and the extra-name prefix its onHandleIntent reads. */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is a class name suffix and the extra-name prefix that manager's onHandleIntent
        // reads.
        return Arrays.asList(new Object[][] {
                {"1587988345_12669e52da", "com.example.audioplayer.PlaylistManager.extra."},
                {"1587988345_1a7259500f", "com.example.audioapp.PlaylistManager.extra."},
                {"1587988345_3627aaea64", "com.example.audioplayer.PlaylistManager.extra."},
                {"1587988345_7e629d675e", "com.example.audioapp.PlaylistManager.extra."},
                {"1587988345_c2ced9552b", "com.appmaker.tuljidev.PlaylistManager.extra."},
                {"1587988345_c36ab15f63", "com.example.audioplayer.PlaylistManager.extra."},
                {"1587988345_e589e07c17", "com.example.audioplayer.PlaylistManager.extra."},
                {"1587994265_82e49a302a", "com.example.tuljidev.PlaylistManager.extra."}});
    }

    private static final String FILE = "playlist.json";
    private final Class<? extends IntentService> cls;
    private final String extra;
    /**
     * Entries look like "PLAYLIST_NOT_LOADED STALE" or "PLAYLIST_LOADED #p1": the action name
     * after "broadcast.", then the status and playlist id when those extras are present.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private String prefix;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String suffix, String extraPrefix) throws Exception {
        cls = (Class<? extends IntentService>) Class.forName(
                "com.bravavo.tuljidev.Audioplayer_" + suffix + "_PlaylistManager");
        extra = extraPrefix;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the static instance makes getInstance build a new manager bound to this test's
        // application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh manager bound to this test's application
        // The first static no-argument String method whose name starts with "get" supplies the
        // action prefix; actions append "action." or "broadcast." to it.
        prefix = (String) method(String.class, "get").invoke(null);
        // Static state lives on the class, so it is cleared before each test.
        setLoaded(null);
        AudioService.currentPlaylist = null;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extra + "STATUS");
                String id = intent.getStringExtra(extra + "PLAYLIST_ID");
                heard.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status != null ? " " + status : "") + (id != null ? " #" + id : ""));
            }
        }, filter);
    }

    // ---- reflection on the manager's own static methods ----

    private Method method(Class<?> returns, String namePrefix, Class<?>... params) {
        // Returns the first static method that matches; getDeclaredMethods has no fixed order, so
        // each lookup must match a single method, and an empty name prefix matches any name.
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && m.getName().startsWith(namePrefix) && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " has no static " + returns.getSimpleName() + " "
                + namePrefix + "*" + Arrays.toString(params));
    }

    private Playlist loaded() throws Exception {
        return (Playlist) method(Playlist.class, "get").invoke(null);
    }

    private void setLoaded(Playlist playlist) throws Exception {
        method(void.class, "set", Playlist.class).invoke(null, playlist);
    }

    private PlaylistStatus status() throws Exception {
        // An Application is a ContextWrapper, so it fits the query's parameter type.
        return (PlaylistStatus) method(PlaylistStatus.class, "", ContextWrapper.class).invoke(null, app);
    }

    private boolean query(String name) throws Exception {
        return (Boolean) method(boolean.class, name, ContextWrapper.class).invoke(null, app);
    }

    private Intent intent(String action, String filename) {
        // A null filename (used for CANCEL) is put as a null extra.
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(extra + "FILENAME", filename);
    }

    private Intent loadIntent(String filename, long maxAgeMillis) {
        return intent("LOAD", filename).putExtra(extra + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** The manager's own factories where it has them (12669e52da has no player, so no expand factory). */
    private Intent expandIntent(String filename) throws Exception {
        Object[] args = {app, filename, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, true};
        for (Method m : cls.getDeclaredMethods()) {
            // The first static Intent method with seven parameters is taken as the expand factory
            // and called with the same arguments as the fallback extras below.
            if (m.getReturnType() == Intent.class && m.getParameterCount() == 7) {
                return (Intent) m.invoke(null, args);
            }
        }
        return intent("EXPAND", filename).putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts one service with the intents in order, waits for its worker, delivers the broadcasts. */
    private List<String> run(Intent... intents) throws Exception {
        // create() runs onCreate, which starts the worker; each intent then gets startId i + 1,
        // and all of them are queued in order.
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(cls, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // mServiceLooper is the worker's looper in IntentService.
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        // The worker handles messages in order, so this marker runs only after every queued intent
        // has been handled.
        new Handler((Looper) looperField.get(controller.get())).post(done::countDown);
        assertTrue("worker finished", done.await(10, TimeUnit.SECONDS));
        // The manager's broadcasts wait on the main looper until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service quits its worker looper.
        controller.destroy();
        // A copy is returned and heard is cleared, so the next run() starts empty.
        List<String> result = new ArrayList<>(heard);
        heard.clear();
        return result;
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "Mine");
        playlist.genre = "ambient";
        playlist.artwork = "cover.png";
        playlist.tracks.add(new AudioItem("/sdcard/a.mp3", "A", "first", "audio/mpeg"));
        return playlist;
    }

    private File saved() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        return app.getFileStreamPath(FILE);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            // One string per track holds path, title, description and type, so a list comparison
            // checks all four.
            titles.add(item.path + " " + item.title + " " + item.description + " " + item.type);
        }
        return titles;
    }

    // ---- LOAD, EXPAND (+ save after), SAVE, CANCEL and the status queries ----

    @Test
    public void loadOfASavedPlaylistWithTheFactoryIsFresh() throws Exception {
        saved();
        // The manager's own (Context, String) Intent factory builds the load intent.
        Intent load = (Intent) method(Intent.class, "", Context.class, String.class).invoke(null, app, FILE);

        assertEquals(Arrays.asList("PLAYLIST_LOADED #p1"), run(load));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(titles(playlist()), titles(loaded()));
        // A load also publishes the playlist to AudioService.currentPlaylist.
        assertSame(loaded(), AudioService.currentPlaylist);
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        // Two hours old against a one-hour maximum age, so the file is stale.
        assertTrue(saved().setLastModified(System.currentTimeMillis() - 7_200_000L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(loadIntent(FILE, 3_600_000L)));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(loaded());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(loadIntent("missing.json", 0L)));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void loadWithAnEmptyFileNameIsAnError() throws Exception {
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(loadIntent("", 0L)));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandFillsTheLoadedPlaylistFromTheBundledArraysAndSavesIt() throws Exception {
        Playlist empty = new Playlist("p1", "Mine");
        empty.genre = "ambient";
        empty.artwork = "cover.png";
        setLoaded(empty);

        // Expanding with save-after gives two broadcasts in this order, and the SAVED one carries
        // no id.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED #p1", "PLAYLIST_SAVED"), run(expandIntent(FILE)));
        assertEquals(PlaylistStatus.SAVED, status());
        // These three tracks come from the bundled resource arrays.
        List<String> bundled = Arrays.asList(
                "http://localhost/audio/morning.mp3 Morning A slow start audio/mpeg",
                "http://localhost/audio/river.mp3 River Water and birds audio/mpeg",
                "http://localhost/audio/night.mp3 Night Quiet piano audio/mpeg");
        assertEquals(bundled, titles(loaded()));
        // Expanding keeps the playlist's own name, genre and artwork.
        assertEquals("Mine ambient cover.png", loaded().name + " " + loaded().genre + " " + loaded().artwork);
        assertSame(loaded(), AudioService.currentPlaylist);

        setLoaded(null);
        // Loading again with no maximum age reads the expanded tracks back, which shows the save
        // wrote them.
        assertEquals(Arrays.asList("PLAYLIST_LOADED #p1"), run(loadIntent(FILE, 0L)));
        assertEquals(bundled, titles(loaded()));
    }

    @Test
    public void expandWithNoLoadedPlaylistIsAnError() throws Exception {
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandIntent(FILE)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        setLoaded(playlist());

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", FILE)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(titles(playlist()), titles(loader.getPlaylist(app)));
    }

    @Test
    public void saveWithNoPlaylistIsAnError() throws Exception {
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE", FILE)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aLoadOrAnExpandAfterCancelIsCancelledOnce() throws Exception {
        saved();

        // CANCEL is queued before LOAD, so the load ends with a single CANCELLED_LOADING error and
        // nothing is loaded.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent("CANCEL", null), loadIntent(FILE, 0L)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(loaded());

        setLoaded(playlist());
        // The cancelled expand still reports the loaded playlist's id.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING #p1"), run(intent("CANCEL", null), expandIntent(FILE)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // The preferences file is named after the prefix without its trailing character.
        String prefsName = prefix.substring(0, prefix.length() - 1);
        for (PlaylistStatus stored : new PlaylistStatus[] {null, PlaylistStatus.LOADING,
                PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            if (stored != null) {
                app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            }
            // For example, EXPANDING gives "EXPANDING true true true" and LOADING gives "LOADING
            // false true false"; EXPANDING counts as expanding, loading and saving at once.
            String expected = stored == null ? "UNKNOWN false false false" : stored + " "
                    + (stored == PlaylistStatus.EXPANDING) + " "
                    + (stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING) + " "
                    + (stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING);
            assertEquals(expected, status() + " " + query("isExpanding") + " " + query("isLoading") + " "
                    + query("isSaving"));
        }
    }

    // ---- the rules under them ----

    @Test
    public void aTimestampInTheFutureIsStaleUnlessTheMaxAgeIsZero() throws Exception {
        // The timestamp is an hour in the future: a 24-hour maximum age still finds it stale, but
        // a maximum age of 0 skips the check and loads the file.
        assertTrue(saved().setLastModified(System.currentTimeMillis() + 3_600_000L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(loadIntent(FILE, 86_400_000L)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED #p1"), run(loadIntent(FILE, 0L)));
    }

    @Test
    public void aFileThatCannotBeParsedIsAnErrorLoading() throws Exception {
        // Text that cannot be parsed as a playlist.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        // A parse failure is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING, not as an ERROR
        // broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(loadIntent(FILE, 0L)));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(loaded());
    }
}
