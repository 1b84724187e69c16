/*
 * Declares what the audio cache service offers its clients: choosing and merging the cache file,
 * starting, running and cancelling downloads, and reading or changing each cached item by its key.
 * The player activity gets it from the bound service and calls setCurrentFile each time the
 * service connects.
 */
package com.ixnetix.sara;

import android.app.PendingIntent;

// What the audio cache offers to its clients
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this from setState, and so from setStateWithProgress, while it holds the
     * map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State newState);
    }

    void setCurrentFile(String filename);

    void loadAndMerge(String filename);

    String getCacheDirectory();

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadFile(String url);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void setItemState(String key, CacheItem.State state);

    void setItemProgress(String key, int progress);

    void setItemSaved(String key, boolean saved);

    void setItemStateWithProgress(String key, int progress, CacheItem.State state);
}
