package com.bravavo.tuljidev;

/**
 * One track of a playlist. The path is a URI or a file path on the device.
 */
public class AudioItem {
    public String path;
    public String title;
    public String description;
    public String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
