package com.ixnetix.sara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download in a cache file that is not the current one: the map registered
// under that name, else the one in the file, else a new one. Runs on a worker thread, in the
// foreground.
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.sara.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.sara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.sara.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A new map gets no delete listener, so files it trims away are deleted without
                // being reported.
                map = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // All three fields are set before save, so the file holds the finished download in
            // full.
            map.setPath(key, intent.getStringExtra("com.example.sara.extra.PATH"));
            map.setSaved(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // A registered map is changed in place as well as written. The action ends in SAVED or
            // ERROR.
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request's extras go back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
        Intent broadcast = new Intent("com.example.sara.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
