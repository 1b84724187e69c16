package com.ixnetix.sara;

// A track of the player's grid: its title and its url
public class AudioItem {
    public final String title;
    /**
     * The url, used as the key in the audio cache.
     */
    public final String path;

    public AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
