package com.bravavo.tuljidev;

import android.app.PendingIntent;

/**
 * AudioCacheApi
 * What AudioCacheService offers to the clients bound to it through a ServiceBinder.
 */
public interface AudioCacheApi {

    /**
     * Told whenever the status of an item in the current cache changes.
     */
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.Status status);
    }

    // downloads
    boolean startDownload(String key, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    // caches
    void selectCache(String cacheId);

    void mergeAndDeleteCache(String cacheId);

    // queries on the current cache
    String getCacheDirectory();

    String getCacheKey(String key);

    String getFilePath(String key);

    boolean hasCachedFile(String key);

    boolean containsItem(String key);

    CacheItem getCacheItem(String key);
}
