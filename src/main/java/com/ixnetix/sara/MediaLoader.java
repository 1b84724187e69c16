/*
 * Starts a track's download through the audio cache and reports the outcome to a callback at most
 * once. load stores the url and callback, then asks the cache to start; a missing cache or a
 * refused start reports an error at once with code -3. onCacheBroadcast must be fed the cache's
 * broadcasts; it matches an error by its file extra, and a finished or already cached download by
 * its from-uri extra, against the stored url. The error from a broadcast carries code -1.
 */
package com.ixnetix.sara;

import android.content.Context;
import android.content.Intent;

// Loads a track's media through the audio cache, and tells the callback once: the local file, or
// the error
public class MediaLoader {

    public interface Callback {
        void onLoaded(MediaInfo mediaInfo);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheApi audioCache;
    private String url;
    private Callback callback;

    public MediaLoader(Context context, AudioCacheApi audioCache) {
        this.context = context;
        this.audioCache = audioCache;
    }

    public void load(AudioItem item, Callback callback) {
        this.url = item.path;
        this.callback = callback;
        if (audioCache == null || !audioCache.startDownload(url, false, false, null)) {
            takeCallback().onError(context.getString(R.string.unable_to_load_track), -3);
        }
    }

    // Takes the audio cache's broadcasts about this loader's url
    void onCacheBroadcast(Intent intent) {
        String action = intent.getAction();
        // Checked before url is used: with no load in progress both are null, and after a report
        // the callback is null, so later broadcasts for the same url are ignored.
        if (callback == null) {
            return;
        }
        if ("com.example.sara.AudioCache.broadcast.ERROR".equals(action)
                && url.equals(intent.getStringExtra("com.example.sara.extra.FILE"))) {
            takeCallback().onError(intent.getStringExtra("com.example.sara.extra.ERROR_MESSAGE"), -1);
        } else if (("com.example.sara.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.example.sara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                && url.equals(intent.getStringExtra("com.example.sara.extra.FROM_URI"))) {
            takeCallback().onLoaded(new MediaInfo(intent.getStringExtra("com.example.sara.extra.TO_PATH")));
        }
    }

    /**
     * Clearing the field as it is handed over is what limits each load to one report.
     */
    private Callback takeCallback() {
        Callback taken = callback;
        callback = null;
        return taken;
    }
}
