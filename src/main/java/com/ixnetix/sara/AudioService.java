package com.ixnetix.sara;

// Follows the playlist that playback plays from: the one last loaded or expanded
public final class AudioService {
    /**
     * Volatile, so a playlist set on a worker thread is seen by the other threads.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
