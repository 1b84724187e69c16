package com.ixnetix.sara;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache map registered under a file name to that file in the app's files, on a worker
// thread and in the foreground
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.sara.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // A service started with startForegroundService has to enter the foreground, on the channel
    // that the audio cache service creates
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered under this name is saved.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered or the write fails. In those cases nothing is
        // written.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The action ends in SAVED or ERROR, with the file name as extra.
        Intent broadcast = new Intent("com.example.sara.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
