package com.bravavo.tuljidev;

/**
 * The metadata read from an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
}
