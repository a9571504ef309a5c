/*
 * Parameterized Robolectric tests that run each Audioplayer activity, one per row of players(),
 * starting it from its launcher entry and running the services it starts through ServiceHost.
 * Before a player starts, savePlaylist can write the playlist file under that player's name; a
 * local HttpServer answers each request with a body built from its path. The tests tap or
 * long-press the first list row. They then check the downloaded file that AudioService plays, the
 * player's error field (read by reflection under the name given in the row), the track info
 * AlertDialog and the toasts.
 */
package com.bravavo.tuljidev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The seven players as the launcher starts them, with the test as their host. Run with
 * -Dplayer=NAME to start one player and print the titles its screen lists.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {

    /** Each player and the field its $16 keeps an error message in. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        // Each row is a player class name and the name of its error-message field.
        List<Object[]> players = new ArrayList<>();
        for (String[] row : new String[][]{
                {"Audioplayer_1587988345_1a7259500f", "resolveError"},
                {"Audioplayer_1587988345_3627aaea64", "resolveError"},
                {"Audioplayer_1587988345_7e629d675e", "audioMessage"},
                {"Audioplayer_1587988345_c2ced9552b", "resolveError"},
                {"Audioplayer_1587988345_c36ab15f63", "resolveError"},
                {"Audioplayer_1587988345_e589e07c17", "lastError"},
                {"Audioplayer_1587994265_82e49a302a", "audioErrorMessage"}}) {
            // Without -Dplayer the property is empty and all seven rows are kept.
            String only = System.getProperty("player", "");
            if (only.isEmpty() || only.equals(row[0])) {
                players.add(row);
            }
        }
        return players;
    }

    private final String playerName;
    private final String errorField;
    private Application application;
    private ServiceHost host;
    private HttpServer server;

    public AudioplayerTest(String playerName, String errorField) {
        this.playerName = playerName;
        this.errorField = errorField;
    }

    @Before
    public void setUp() throws IOException {
        application = RuntimeEnvironment.getApplication();
        host = new ServiceHost(application);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body depends only on the path, e.g. "audio of /song.mp3".
            byte[] body = ("audio of " + exchange.getRequestURI().getPath()).getBytes();
            exchange.getResponseHeaders().add("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        // No query is added, so a file cached by another run for the same name can answer instead.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Saves a playlist under the player's file name, as an earlier run would have. */
    private void savePlaylist(AudioItem... items) throws IOException {
        // The id is "saved" and the name "Saved"; the file name playerName + ".playlist" is the
        // one firstRun checks.
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.addAll(Arrays.asList(items));
        new Playlist.PlaylistLoader(playlist).save(application, playerName + ".playlist");
    }

    /** Starts the player the way the launcher does and runs the services it starts. */
    private Audioplayer startPlayer() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        Intent intent = null;
        // Any launcher activity whose class name ends in "." + playerName matches; if none does,
        // intent stays null and the assert below fails with the player's name.
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith("." + playerName)) {
                intent = new Intent(launch).setClassName(application, info.activityInfo.name);
            }
        }
        assertNotNull("launcher entry for " + playerName, intent);
        ActivityController<? extends Audioplayer> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Audioplayer.class), intent);
        // Clears the loaded playlist before setup() runs the lifecycle, so the player starts with
        // no playlist in memory.
        controller.get().setLoadedPlaylist(null);
        Audioplayer player = controller.setup().get();
        // Drains the services that onCreate started.
        host.drain();
        return player;
    }

    private static RecyclerView list(Audioplayer player) {
        // Assumes the list is the first child of the content view.
        return (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> listedTitles(Audioplayer player) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(player);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to a TextView, so a row of any other type fails here.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Dialog 2; dialog 3 is a ProgressDialog, which is an AlertDialog too. */
    private static boolean isTrackInfoDialog(Dialog dialog) {
        // ProgressDialog extends AlertDialog, so it must be excluded by name.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog);
    }

    /** Polls the main looper until the condition holds, for work that ends on another thread. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing; the caller's
        // assertions then report the problem.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstRunExpandsAndListsTheBundledPlaylist() throws Exception {
        Audioplayer player = startPlayer();
        List<String> titles = listedTitles(player);
        System.out.println(playerName + ": " + String.join(" | ", titles));
        // With no saved file, the player lists the bundled titles and writes its playlist file.
        assertEquals(Arrays.asList(application.getResources().getStringArray(R.array.playlist_titles)), titles);
        assertTrue(application.getFileStreamPath(playerName + ".playlist").exists());
    }

    @Test
    public void savedPlaylistIsListed() throws Exception {
        savePlaylist(new AudioItem(url("a.mp3"), "First saved", "one", "audio/mpeg"),
                new AudioItem(url("b.mp3"), "Second saved", "two", "audio/mpeg"));
        assertEquals(Arrays.asList("First saved", "Second saved"), listedTitles(startPlayer()));
    }

    @Test
    public void tapPlaysTheDownloadedFile() throws Exception {
        savePlaylist(new AudioItem(url("song.mp3"), "Song", "a song", "audio/mpeg"));
        Audioplayer player = startPlayer();
        list(player).getChildAt(0).performClick();
        host.drain();
        // Exactly one intent went to AudioService, and its path extra names the downloaded file.
        assertEquals(1, host.audioIntents.size());
        String path = host.audioIntents.get(0).getStringExtra(AudioService.EXTRA_PATH);
        assertEquals("audio of /song.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        // ShadowMediaPlayer needs media info for a data source before it can play it; here that is
        // 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service is built with the intent the host recorded, so it plays from that intent's
        // path.
        AudioService service = Robolectric.buildService(AudioService.class, host.audioIntents.get(0))
                .create().startCommand(0, 1).get();
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
        // The cache folder is shared with other runs, so the file is deleted.
        new File(path).delete(); // the cache folder is shared with other runs
    }

    @Test
    public void tapWithoutNetworkKeepsTheNoNetworkMessage() throws Exception {
        savePlaylist(new AudioItem(url("song.mp3"), "Song", "a song", "audio/mpeg"));
        Audioplayer player = startPlayer();
        // The network is removed only after the start, so only the tap sees it missing.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        list(player).getChildAt(0).performClick();
        host.drain();
        assertEquals(application.getString(R.string.no_network), ReflectionHelpers.getField(player, errorField));
        assertTrue(host.audioIntents.isEmpty());
    }

    @Test
    public void tapOnAFailingDownloadKeepsTheErrorMessage() throws Exception {
        // The item claims audio/mpeg, but the server answers page.html as text/html, which makes
        // the download fail.
        savePlaylist(new AudioItem(url("page.html"), "Not audio", "a page", "audio/mpeg"));
        Audioplayer player = startPlayer();
        list(player).getChildAt(0).performClick();
        host.drain();
        assertNotNull(ReflectionHelpers.getField(player, errorField));
        assertTrue(host.audioIntents.isEmpty());
    }

    @Test
    public void longPressOnAFileOnTheDeviceShowsItsMetadata() throws Exception {
        File file = application.getFileStreamPath("local.mp3");
        // One byte is enough, since the tags come from ShadowMediaMetadataRetriever keyed by the
        // data source and not from the file.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        savePlaylist(new AudioItem(file.getPath(), "Local", "on the device", "audio/mpeg"));
        Audioplayer player = startPlayer();
        list(player).getChildAt(0).performLongClick();
        // The metadata is read off the main thread, so the looper is polled until the dialog
        // appears.
        idleUntil(() -> isTrackInfoDialog(ShadowDialog.getLatestDialog()));
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("Tag artist") && message.contains("Tag album"));
    }

    @Test
    public void longPressOnARemoteTrackShowsTheItemsOwnFields() throws Exception {
        savePlaylist(new AudioItem(url("far.mp3"), "Far away", "not downloaded", "audio/mpeg"));
        Audioplayer player = startPlayer();
        list(player).getChildAt(0).performLongClick();
        // For a remote track the dialog is built from the item's own fields, so one idle is
        // enough.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(isTrackInfoDialog(dialog) && dialog.isShowing());
        String message = shadowOf((AlertDialog) dialog).getMessage().toString();
        // The message starts with the title and a newline, followed by the description or the URL.
        assertTrue(message, message.startsWith("Far away\n")
                && (message.contains("not downloaded") || message.contains(url("far.mp3"))));
    }

    @Test
    public void longPressOnAFileThatCannotBeReadShowsTheToast() throws Exception {
        File file = application.getFileStreamPath("broken.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // The retriever throws for this source, which must lead to the toast and not the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                new IllegalArgumentException("unreadable"));
        savePlaylist(new AudioItem(file.getPath(), "Broken", "unreadable", "audio/mpeg"));
        Audioplayer player = startPlayer();
        list(player).getChildAt(0).performLongClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(application.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The latest dialog, if any, is not a track info dialog.
        assertFalse(isTrackInfoDialog(ShadowDialog.getLatestDialog()));
    }
}
