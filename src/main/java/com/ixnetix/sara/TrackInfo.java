package com.ixnetix.sara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

// The tags of a track's file
public class TrackInfo {
    /**
     * Any tag may be null when the file lacks it, but never all three.
     */
    public final String artist;
    public final String album;
    public final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    // The tags of a local file, or null when it has none; a file that cannot be read throws a
    // RuntimeException
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path throws here; the finally still releases the retriever.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        } finally {
            try {
                // Caught so a failing release neither hides the read's own exception nor loses the
                // tags.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
