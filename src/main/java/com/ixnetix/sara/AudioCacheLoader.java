/*
 * Loads the map on the service's worker thread, registers it under its file name and announces the
 * outcome by a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The file name
 * and the merge-and-delete flag go back as extras, so whoever receives the broadcast can find the
 * map and decide what to do with it.
 */
package com.ixnetix.sara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a saved cache map from the app's files on a worker thread and registers it with the audio
// cache service under its file name
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.sara.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.sara.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // FileNotFoundException must be caught before IOException, its superclass, or a missing
        // file would be reported as ERROR.
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.sara.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The loader does not act on this flag; it copies it from the request, false when absent,
        // for the receiver.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
