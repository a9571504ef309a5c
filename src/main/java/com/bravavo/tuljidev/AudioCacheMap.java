package com.bravavo.tuljidev;

import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheMap
 * The in-memory records of one cache: key (the file's URI) to CacheItem.
 * Read and written as a JSON file by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String cacheKey, String fileUri, boolean deleted);
    }

    // stands for "no cache yet"
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Listeners of the service that owns this cache; both may be null.
    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    // Saved and loaded on worker threads while the service changes it on the main thread.
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    // QUERIES -----------------------------------------------------------------------------------
    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    // the item for the key, or an empty item if there is none
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    // true if the key's file was downloaded (whether it is still on disk is up to the caller)
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && item.path.length() > 0;
    }

    // the folder of the cached files (the app's cache dir on a device)
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // the name a key's file is saved under, without the extension
    public String getCacheKey(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }

    // a path under getDirectory() for the key, keeping the URI's file extension
    public String createFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = getCacheKey(key) + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    // CHANGES -----------------------------------------------------------------------------------
    // the item for the key, made if missing
    private CacheItem itemToChange(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemToChange(key).downloaded = downloaded;
    }

    public void setPath(String key, String path) {
        itemToChange(key).path = path;
    }

    public void setProgress(String key, int progress) {
        itemToChange(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        itemToChange(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        itemToChange(key).progress = progress;
        setStatus(key, status);
    }

    // Take in the other cache's items. Its items win, except over a downloaded item of this
    // cache when its own is not downloaded.
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // RECORDS FILE ------------------------------------------------------------------------------
    // read a records file written by write()
    public static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = record.getString("path");
                item.downloaded = record.getBoolean("downloaded");
                item.progress = record.getInt("progress");
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                cache.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad records in " + file, e);
        }
        return cache;
    }

    // write the records, replacing the file only once they are all written; one write at a time,
    // so the services writing on their own threads never interleave and the last write stands
    public void write(File file) throws IOException {
        synchronized (AudioCacheMap.class) {
            writeRecords(file);
        }
    }

    private void writeRecords(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
