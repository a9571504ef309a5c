package com.bravavo.tuljidev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: loads its playlist through its PlaylistManager (expanding the bundled one on the
 * first run), lists the tracks, plays a tapped track and shows a long-pressed track's info. Each
 * Audioplayer_&lt;build&gt;_&lt;hash&gt; joins its own manager and callbacks.
 */
public abstract class Audioplayer extends Activity {

    /** Dialog 2: track info. */
    static final int DIALOG_TRACK_INFO = 2;
    /** Dialog 3: getting track info. */
    static final int DIALOG_GETTING_INFO = 3;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView.Adapter<TrackHolder> adapter;
    private AudioResolver resolver;
    private AsyncInfoLoader infoLoader;
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // first run: expand the bundled playlist into a new one and save it
                setLoadedPlaylist(new Playlist(getPlaylistFilename(), getString(R.string.app_name)));
                startService(createExpandIntent(getPlaylistFilename(), R.array.playlist_files, R.array.playlist_titles,
                        R.array.playlist_descriptions, R.array.playlist_track_types, true));
            } else {
                showPlaylist(getLoadedPlaylist());
            }
        }
    };

    // the pieces each player joins
    abstract Intent createLoadIntent(String filename);

    abstract Intent createExpandIntent(String filename, int filesResId, int titlesResId, int descriptionsResId,
                                       int trackTypesResId, boolean saveAfterExpanding);

    abstract Playlist getLoadedPlaylist();

    abstract void setLoadedPlaylist(Playlist playlist);

    abstract String getActionPrefix();

    /** $16: hears the result of resolving the track. */
    abstract AudioResolver.AudioCallback newAudioCallback(AudioItem item);

    /** $17: fills the track info fields from the metadata and opens dialog 2. */
    abstract InfoCallback newInfoCallback(AudioItem item);

    /** $18: fills the track info fields from the item alone and opens dialog 2. */
    abstract Runnable newTrackRunnable(AudioItem item);

    /** $19: closes dialog 3 and tells that the info could not be read. */
    abstract Runnable newTrackErrorRunnable();

    /** Hands the player's track info fields to {@link #setTrackInfo(String...)}. */
    abstract void updateTrackInfo();

    static void access$3300(Audioplayer player, AudioItem item, AudioResult result) {
        player.onTitleResult(item, result);
    }

    static void access$5100(Audioplayer player) {
        player.updateTrackInfo();
    }

    static void access$5300(Audioplayer player) {
        player.stopTrackInfoRequest();
    }

    static void access$5500(Audioplayer player) {
        player.refreshControls();
    }

    String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolver = new AudioResolver(this);
        adapter = new TrackAdapter();
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        refreshControls();

        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfoRequest();
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        refreshControls();
    }

    /** A tap: resolve the track, then play it. */
    void play(AudioItem item) {
        resolver.resolve(item, newAudioCallback(item));
    }

    /** Plays the resolved file. */
    void onTitleResult(AudioItem item, AudioResult result) {
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, result.path));
    }

    /** A long press: read the metadata of a file on the device, or show the item alone. */
    void showTrackInfo(AudioItem item) {
        stopTrackInfoRequest();
        showDialog(DIALOG_GETTING_INFO);
        if (new File(item.path).exists()) {
            infoLoader = new AsyncInfoLoader(newInfoCallback(item), newTrackErrorRunnable());
            infoLoader.execute(item.path);
        } else {
            handler.post(newTrackRunnable(item));
        }
    }

    /** Cancels a pending info read. */
    void stopTrackInfoRequest() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
    }

    /** Volume keys control the music stream; the list shows the current tracks. */
    void refreshControls() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        adapter.notifyDataSetChanged();
    }

    /** The fields dialog 2 shows, one per line; empty ones are left out. */
    void setTrackInfo(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == DIALOG_GETTING_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
