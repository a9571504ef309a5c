/*
 * Resolves a track to a playable local path. A path with no scheme or a file scheme is returned
 * unchanged. Otherwise a one-off receiver is registered on the local broadcast manager and
 * AudioCacheService is asked to download the URI. The receiver waits for the answer about this
 * track's path, then unregisters itself and reports to the caller's AudioCallback, so each remote
 * resolve adds one receiver until its answer comes.
 */
package com.bravavo.tuljidev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns a track into a file that can be played. A file on the device is handed back as it is; a
 * remote URI is downloaded through AudioCacheService, and the answer comes from its DOWNLOADED,
 * ALREADY_IN_CACHE or ERROR broadcast for that key.
 */
public class AudioResolver {

    /** Error code: the download failed. */
    public static final int ERROR_DOWNLOAD = -1;
    /** Error code: there is no network. */
    public static final int ERROR_NO_NETWORK = -3;

    public interface AudioCallback {
        void onResult(AudioResult result);

        void onError(String message, int code);
    }

    private final Context context;

    /**
     * Keeps the application context, so the receiver and the service start are not tied to the
     * calling activity.
     */
    public AudioResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    public void resolve(final AudioItem item, final AudioCallback callback) {
        String scheme = Uri.parse(item.path).getScheme();
        if (scheme == null || "file".equals(scheme)) {
            callback.onResult(new AudioResult(item, item.path));
            return;
        }
        if (!NetworkUtils.isAvailable()) {
            callback.onError(context.getString(R.string.no_network), ERROR_NO_NETWORK);
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter("com.bravavo.tuljidev.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.bravavo.tuljidev.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.bravavo.tuljidev.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is started, so an answer that is sent quickly is still
        // heard.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if ("com.bravavo.tuljidev.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                    // Errors are matched on the FILE extra and successes on FROM_URI; a broadcast
                    // about another key leaves this receiver registered for its own answer.
                    if (item.path.equals(intent.getStringExtra("com.bravavo.tuljidev.extra.FILE"))) {
                        broadcastManager.unregisterReceiver(this);
                        String message = intent.getStringExtra("com.bravavo.tuljidev.extra.ERROR_MESSAGE");
                        callback.onError(message != null ? message : context.getString(R.string.download_failed), ERROR_DOWNLOAD);
                    }
                } else if (item.path.equals(intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onResult(new AudioResult(item, intent.getStringExtra("com.bravavo.tuljidev.extra.TO_PATH")));
                }
            }
        }, filter);
        Intent intent = new Intent("com.bravavo.tuljidev.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", item.path);
        context.startService(intent);
    }
}
