/*
 * Callback that is handed a track's tags.
 */
package com.ixnetix.sara;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
