package com.bravavo.tuljidev;

/**
 * Hears the metadata of a track once it has been read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
