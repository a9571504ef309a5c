package com.bravavo.tuljidev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * FileDownloader
 * Downloads one URI per intent to a file with an HTTP GET, one at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcasts.
 * A CANCEL intent stops the download of its URI, whether it is queued or running.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    private static final int PROGRESS_STEP = 256 * 1024; // bytes between PROGRESS broadcasts

    // URIs handed to this service and not yet finished, and those of them to cancel
    private static final Set<String> pendingUris = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
            if ("com.bravavo.tuljidev.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // Flagged here on the main thread, since the worker may be busy with this very
                // download. A URI not pending is not flagged, so a later download is not hit.
                if (pendingUris.contains(uri)) {
                    cancelledUris.add(uri);
                }
            } else if (uri != null) {
                pendingUris.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a CANCEL did its work in onStartCommand
        if (intent == null || "com.bravavo.tuljidev.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI");
        try {
            download(intent, uri);
        } finally {
            pendingUris.remove(uri);
            cancelledUris.remove(uri);
        }
    }

    private void download(Intent request, String uri) {
        File file = new File(request.getStringExtra("com.bravavo.tuljidev.extra.TO_PATH"));
        // cancelled while queued
        if (cancelledUris.contains(uri)) {
            broadcast(request, "CANCELLED");
            return;
        }
        if (file.exists() && !request.getBooleanExtra("com.bravavo.tuljidev.extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        // written beside the file and renamed when complete, so the file is never partial
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra("com.bravavo.tuljidev.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            // refuse unwanted content types, e.g. an HTML error page
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.bravavo.tuljidev.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            boolean cancelled;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!(cancelled = cancelledUris.contains(uri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP) {
                        broadcastProgress(request, bytes, total);
                        reported = bytes;
                    }
                }
            }
            if (cancelled) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            broadcastProgress(request, bytes, total);
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            Intent bcIntent = newBroadcast(request, "ERROR");
            bcIntent.putExtra("com.bravavo.tuljidev.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // a broadcast naming the download: its URI, its file and the cache it is for
    private Intent newBroadcast(Intent request, String name) {
        Intent bcIntent = new Intent("com.bravavo.tuljidev.FileDownloader.broadcast." + name);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.bravavo.tuljidev.extra.FROM_URI", request.getStringExtra("com.bravavo.tuljidev.extra.FROM_URI"));
        bcIntent.putExtra("com.bravavo.tuljidev.extra.TO_PATH", request.getStringExtra("com.bravavo.tuljidev.extra.TO_PATH"));
        bcIntent.putExtra("com.bravavo.tuljidev.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.bravavo.tuljidev.extra.AUDIO_CACHE_FILENAME"));
        return bcIntent;
    }

    private void broadcast(Intent request, String name) {
        Intent bcIntent = newBroadcast(request, name);
        if ("DOWNLOADED".equals(name)) {
            // the service plays the file when asked to
            bcIntent.putExtra("com.bravavo.tuljidev.extra.AUTOPLAY", request.getBooleanExtra("com.bravavo.tuljidev.extra.AUTOPLAY", false));
            bcIntent.putExtra("com.bravavo.tuljidev.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.bravavo.tuljidev.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent bcIntent = newBroadcast(request, "PROGRESS");
        bcIntent.putExtra("com.bravavo.tuljidev.extra.PROGRESS_BYTES", bytes);
        bcIntent.putExtra("com.bravavo.tuljidev.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
