package com.bravavo.tuljidev;

/**
 * CacheItem
 * The record of one cached audio file: where it is saved and how far its download got.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";        // local file path, empty until a download is set up
    public boolean downloaded;      // true once the file is on the device
    public int progress;
    public Status status = Status.READY;

    // an item for a key that has no record
    public static CacheItem empty() {
        return new CacheItem();
    }
}
