package com.ixnetix.sara;

// What a media load gives: the local file of the track
public class MediaInfo {
    /**
     * Taken as the cache's broadcast gave it; null when the broadcast carried no path.
     */
    public final String path;

    public MediaInfo(String path) {
        this.path = path;
    }
}
