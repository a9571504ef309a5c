package com.bravavo.tuljidev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * AudioCacheUpdater
 * Records a finished download in a cache that is not the current one (the copy registered with
 * AudioCacheService, else its saved records), writes that cache's records file, and answers SAVED
 * or ERROR with the key, the path and the autoplay extras it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.bravavo.tuljidev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bravavo.tuljidev.extra.KEY");
        String path = intent.getStringExtra("com.bravavo.tuljidev.extra.PATH");
        String result = "SAVED";
        try {
            // the cache registered under the id takes the download, so its next save keeps it; else
            // the saved records do, and a cache that was never saved starts its records here
            File file = getFileStreamPath(cacheId);
            AudioCacheMap cache = AudioCacheService.getCache(cacheId);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        // the answer carries all the extras given, the autoplay ones included
        Intent bcIntent = new Intent("com.bravavo.tuljidev.AudioCacheUpdater.broadcast." + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
