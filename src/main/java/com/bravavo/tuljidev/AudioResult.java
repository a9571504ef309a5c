package com.bravavo.tuljidev;

/**
 * What resolving a track hands back: the track and the local file to play.
 */
public class AudioResult {
    public final AudioItem item;
    public final String path;

    public AudioResult(AudioItem item, String path) {
        this.item = item;
        this.path = path;
    }
}
