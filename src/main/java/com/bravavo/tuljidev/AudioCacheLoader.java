package com.bravavo.tuljidev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * AudioCacheLoader
 * Reads a cache's records file, registers the loaded cache with AudioCacheService and answers
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheId = intent.getStringExtra("com.bravavo.tuljidev.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        File file = getFileStreamPath(cacheId);
        if (file.exists()) {
            try {
                // registered before LOADED is sent, since the service takes it from there
                AudioCacheService.registerCache(cacheId, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // answer, echoing whether the service asked to merge and delete
        Intent bcIntent = new Intent("com.bravavo.tuljidev.AudioCacheLoader.broadcast." + result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.bravavo.tuljidev.extra.FILENAME", cacheId);
        bcIntent.putExtra("com.bravavo.tuljidev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bravavo.tuljidev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
    }
}
