package com.bravavo.tuljidev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * AudioCacheSaver
 * Writes the cache that AudioCacheService registered under an id to that id's records file and
 * answers SAVED or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of the services started with startForegroundService
    static Notification buildNotification(Context context) {
        // "audio_cache" is the channel AudioCacheService creates
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(R.id.audio_download_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(cacheId);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(cacheId));
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent bcIntent = new Intent("com.bravavo.tuljidev.AudioCacheSaver.broadcast." + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
