/*
 * Holds one playlist's metadata and its ordered AudioItem tracks, and offers two ways to get one.
 * PlaylistLoader writes the whole playlist to a file in the app's files directory as a single JSON
 * object and reads it back, recording the file's modified time and moving its state from PENDING
 * through RUNNING to DONE or FAILED. PlaylistExpander builds a new playlist from parallel string
 * arrays, using the same state enum, and its cancel flag stops the adding loop between items.
 */
package com.bravavo.tuljidev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, saved as a small JSON file in the app's files dir.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    /**
     * The reference is final, but the list is filled in place by fromJson and by the expander, and
     * insertion order is kept.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file. A missing file throws FileNotFoundException; a file that
     * cannot be parsed leaves the loader FAILED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread reading state sees each change without locking.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's last-modified time in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Gives save a playlist to write; the no-argument form has nothing to save until load
         * succeeds.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // Sizes the buffer from the file length. A missing file reports length 0 and the
            // FileInputStream then throws FileNotFoundException, which the catch below turns into
            // FAILED before rethrowing.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // Taken after the bytes are read but before parsing, so it is set even when the JSON
            // turns out to be invalid.
            timestamp = file.lastModified();
            try {
                // On success the parsed playlist replaces any held one; on JSONException the old
                // one stays, nothing is thrown and only hasFailed reveals the failure.
                playlist = fromJson(new JSONObject(new String(bytes, "UTF-8")));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        /**
         * The context argument is not used; this returns whatever the last successful load or the
         * constructor supplied.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (OutputStream out = new FileOutputStream(file)) {
                // Serialization errors from toJson land in the same catch as write errors.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                // A JSONException is wrapped so that the method still throws only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            timestamp = file.lastModified();
            finish(LoaderState.DONE);
        }

        /** A cancelled loader stays cancelled. */
        private void finish(LoaderState end) {
            // DONE or FAILED overwrites any state except CANCELLED, and nothing in this class sets
            // CANCELLED, since state is public.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // org.json's put with a null value removes the key, so a null title or path is
                // left out of the file, and fromJson's optString with a null default reads it back
                // as null.
                tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                        .put("description", item.description).put("type", item.type));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("genre", playlist.genre)
                    .put("author", playlist.author).put("artwork", playlist.artwork)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id and tracks are required: if either is missing, getString or getJSONArray throws,
            // and load records FAILED.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
            playlist.description = json.optString("description", null);
            playlist.genre = json.optString("genre", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public String description;
        public String genre;
        public String author;
        public String artwork;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds one AudioItem per file, in order, until cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so an expander cancelled before expand stays
            // cancelled and adds nothing.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter side arrays are padded with null by at(): three files and two titles
                // give the third item a null title.
                playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // A cancel during the loop keeps the items already added and leaves the state
            // CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : null;
        }

        /**
         * Copies the public fields at call time and returns the same Playlist object each time,
         * whatever the state.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
