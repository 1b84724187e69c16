/*
 * Keeps a map from audio URLs to locally cached files for the current playlist file, starts
 * downloads into it, and reports every step to the rest of the app as local broadcasts. Requests
 * arrive either as started intents in onStartCommand or as AudioCacheApi calls on the bound
 * service. The work itself is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, whose result broadcasts come back to four inner receivers registered in
 * onCreate. Those receivers share state with the API methods: the active cache map,
 * currentFilename, a static registry of maps by filename, the pending-download set, and the
 * activeDownloads counter that keeps the service in the foreground. Comparing lastChangeTime with
 * lastSaveTime decides whether the map still needs a save.
 */
package com.ixnetix.sara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two roles. As a started service it takes the action intents handled in onStartCommand,
 * and as a bound service it hands clients a binder built on itself, so they call the AudioCacheApi
 * methods below directly. Both paths act on the same cache field and counters.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The same id names the channel created in onCreate on Android O and later and is passed to
     * the notification builder, so the two must stay identical or the foreground notification has
     * no channel there.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Stamped by every item status change and after each load or merge, while lastSaveTime is
     * stamped only when the saver reports SAVED for the file being saved; hasUnsavedChanges
     * compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URLs whose download this service started or heard DOWNLOADING for. The set is created lazily
     * and set back to null once it is emptied, so null simply means nothing is pending and every
     * reader must check for it.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once by each showForegroundNotification call and lowered by each end-of-download
     * broadcast for a tracked key, then clamped at zero. For example, two started downloads give
     * 2; the first DOWNLOADED gives 1 and the notification stays; the second gives 0, which
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the file the active cache belongs to, empty until setCurrentFile runs. It is the
     * default file for the SAVE_CACHE and LOAD_CACHE actions, it tags each download request, and
     * receivers compare incoming file names with it.
     */
    private String currentFilename = "";
    /**
     * Name of the file with a load in flight and of the file with a save in flight, empty when
     * none. loadFile and startSaver refuse a second request for the same name, and the receivers
     * ignore results for any other name.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * A file to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same name.
     */
    private String queuedFilename = "";

    /**
     * Static, so it outlives any single service instance and is reached by name through getCache.
     * It is created on the first registerCache call, which also keeps null keys and values out,
     * since a ConcurrentHashMap rejects both.
     */
    static private Map<String, AudioCacheMap> caches;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Turns the outcome of a file deletion reported by a cache map into a DELETED broadcast on
     * success or an ERROR broadcast carrying the file path on failure. onDestroy detaches it from
     * the map.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map every API method works on. It is replaced in onCreate when null or the EMPTY map,
     * swapped by switchToFile and by merges, and set to null in onDestroy, which is why the public
     * methods check it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every map this service creates, here, in onCreate and in switchToFile, is built with this
     * same size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each item state change stamps lastChangeTime, which makes hasUnsavedChanges true until the
     * next SAVED, and is rebroadcast as STATUS_CHANGE with the state's enum name and the file. It
     * is then handed on to externalListener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.State newState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.sara.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.sara.extra.STATUS", newState.name());
            intent.putExtra("com.example.sara.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, newState);
            }
        }
    };

    /**
     * The counter is raised together with startForeground so that each download end can undo
     * exactly one raise. Repeated calls use the same notification id and so replace the one
     * notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @SuppressWarnings("SameParameterValue")
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            caches.put(filename, cacheMap);
        } else {
            caches.remove(filename);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Gives null for an empty name and before anything has been registered, so callers treat
        // null as "not loaded yet".
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Records in the private preferences, under the key "notfound_" plus the file name, that the
     * file cannot be merged. loadAndMerge reads this flag to skip the file later. apply writes in
     * the background, so the call does not wait for disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final boolean isPending(String url) {
        // False for a null URL and whenever no download is pending.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a binder holding this service instance, through which they reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered and before any status change can reach
        // statusListener, because both send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification must name an existing channel. The channel is
        // created before any download can call startForeground and is kept low-importance, silent,
        // without badge and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Covers the field being null or still the shared EMPTY map, so the service always starts
        // with a map of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attaching the listener here is what makes item changes stamp lastChangeTime and emit
        // STATUS_CHANGE broadcasts.
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null, and onDestroy nulls the field
        // again after unregistering it. This keeps one registration per receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.sara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.sara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.sara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.sara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.sara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.sara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Clears any save in flight together with registering the receiver that will report
            // saves.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.sara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.sara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.sara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Clears any load in flight together with registering the receiver that will report
            // loads.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sara.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.sara.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.sara.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The receivers are unregistered first so that no result arrives while the cache is being torn
     * down. The save in flight is forgotten before saveIfChanged, so a pending save for the
     * current file cannot block the final one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because startSaver returns without saving when it
        // gets a null map.
        saveIfChanged();
        if (cache != null) {
            // The map may still sit in the static registry, so its listeners are cut to stop it
            // calling into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing here. START_NOT_STICKY means
     * the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.sara.AudioCache.action.START")) {
        } else if (action.equals("com.example.sara.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
            // A request without a file name falls back to the current file. When both are empty,
            // saveCache and loadFile ignore the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without this extra the save always runs; with it, the save runs only after changes
            // made since the last SAVED.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.sara.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) { // only save if there are unsaved changes
                saveCache(filename);
            }
        } else if (action.equals("com.example.sara.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.example.sara.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.sara.AudioCache.action.DOWNLOAD")) {
            // Passes the URL, the overwrite and autoplay flags, and an optional PendingIntent to
            // fire once the file is downloaded.
            startDownload(intent.getStringExtra("com.example.sara.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.sara.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.sara.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.sara.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.sara.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.example.sara.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Always saves the active map, under whatever name it is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A save is skipped when the name is empty, when there is no map, or when a save for the same
     * name is already running. It runs as a foreground service start, which on Android O and later
     * obliges AudioCacheSaver to call startForeground promptly. Its result comes back to
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap); // register this cache with the filename so the saver can find it
        intent.putExtra("com.example.sara.extra.FILENAME", filename);
        savingFilename = filename; // currently saving file
        ContextCompat.startForegroundService(this, intent);
    }

    @SuppressWarnings("SameParameterValue")
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.sara.extra.FILENAME", filename);
        loadingFilename = filename; // loading the file
        startService(intent);

        // Starting the queued file here consumes the queue entry, so the saver receiver will not
        // load it a second time.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Reports a finished download with the URL key and the local path. It is sent both for
     * downloads into the current map and when the updater has recorded a download in another file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.sara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sara.extra.FROM_URI", key);
        intent.putExtra("com.example.sara.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.sara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sara.extra.FROM_URI", key);
        intent.putExtra("com.example.sara.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The error broadcast carries a message and the key it concerns; broadcastError below sends
     * the same action with an empty FILE and no message when no detail is known.
     */
    final void broadcastErrorFor(String key, String information) {
        Intent intent = new Intent();
        intent.setAction("com.example.sara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sara.extra.ERROR_MESSAGE", information);
        intent.putExtra("com.example.sara.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.sara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sara.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load, and after a merge, with the name of the file that was read.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.sara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that no download was started because the file already exists on disk at the
     * given path.
     */
    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.sara.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sara.extra.FROM_URI", from);
        intent.putExtra("com.example.sara.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.sara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The timestamps are millisecond clock values. For example, a change at 1000 and a SAVED at
     * 1200 give false, and a later change at 1500 gives true. The save time is taken when SAVED
     * arrives, not when the save began.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename; while that is still empty, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Created once and reused. PROGRESS updates change its text and progress in place, so a later
     * build keeps the last progress values until they are set again. startDownload only resets the
     * content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE) // background service
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * As a set it ignores a URL that is already pending.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * On the first use of a filename, the current cache when merging, else an empty one, is
     * registered and the file is loaded from disk. The LOADED broadcast later calls this method
     * again with merge true, which merges that cache's items into the loaded map. An already
     * registered map is reused and takes over this service's listeners.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) { // this is the first time this file is loaded
            if (!merge || cache == null) { // a merge keeps the items of the current cache
                cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener); // else create a clean cache
            }
            cache.statusListener = statusListener;
            registerCache(filename, cache);

            loadFile(filename); // and load it where the loaded AudioCacheMap is merged with the new cache
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the active one.
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map; // just switch to the other cache
        }
        // Assigned after loadFile has started the loader but before its LOADED broadcast can be
        // delivered, so the loader receiver finds the name equal to currentFilename and handles
        // it.
        currentFilename = filename;
    }

    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean merge = false;
        if (cache != null) { // a cache already exists
            if (filename.equals(currentFilename)) {
                return; // current filename was set before
            }
            if (currentFilename != null && currentFilename.length() > 0) { // there is a current file
                AudioCacheService.registerCache(currentFilename, cache); // store the current cache in the cache map before switching
                saveCache(currentFilename); // and make sure the current cache is saved and not losing track of files
            } else {
                merge = true; // no current file yet, so keep the items of the current cache
            }
        }

        // now switch to the preferred one
        switchToFile(filename, merge);
    }

    @Override
    public void loadAndMerge(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        // Without this check, a merge result for the current file would never be applied, because
        // the receiver only merges names that differ from currentFilename.
        if (!notFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.sara.extra.FILENAME", filename);
            intent.putExtra("com.example.sara.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(url)) {
            return true; // already downloading
        }
        if (cache != null) {
            if (url == null || url.length() <= 0) {
                return false;
            }
            // With overwrite false, a URL the map lists as cached is re-downloaded only when its
            // file is missing from disk.
            if (!overwrite) {
                if (cache.isCached(url)) { // skip if it is already cached
                    String path = cache.getFilePath(url);
                    if (new File(path).exists()) { // already exists, so no need to download
                        // Marking the item READY fires a STATUS_CHANGE through the map's listener
                        // before ALREADY_IN_CACHE is sent.
                        cache.setState(url, CacheItem.State.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }
            }
            if (ConnectivityUtils.isConnected()) {
                // QUEUED is set only once a download will really start, so an offline attempt
                // leaves the old state in place.
                cache.setState(url, CacheItem.State.QUEUED); // mark queued for download
                new File(cache.getDirectory()).mkdirs(); // make sure all the folders exist
                // The generated path is stored in the map first, because the TO_PATH extra below
                // reads it back through getFilePath.
                String path = cache.generatePath(url);
                cache.setPath(url, path);

                // set up a download request for this url
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.sara.extra.FROM_URI", url);
                intent.putExtra("com.example.sara.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.example.sara.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.sara.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file, so the receivers can tell whether
                // results belong to the map that is active when they arrive.
                intent.putExtra("com.example.sara.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.sara.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.example.sara.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.example.sara.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html"); // we do not want HTML results
                intent.putStringArrayListExtra("com.example.sara.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The service enters the foreground, raising activeDownloads, only for a download
                // that is really started, so each raise is matched by the download's end.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Recorded after the start, so a repeat call for the same URL returns at the
                // isPending check instead of starting a second download.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    @Override
    public void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.State state = cache.getState(key);
        if (state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING) {
            return; // not being downloaded
        }
        Intent intent = new Intent("com.example.sara.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.sara.extra.FROM_URI", key);
        intent.putExtra("com.example.sara.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.example.sara.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    @Override
    public boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0 || !ConnectivityUtils.isConnected()) {
            return false;
        }
        if (cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {

                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setSaved(key, false);
                                cache.setState(key, CacheItem.State.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else { // already deleted so just reset state
                    // A file already gone from disk is reset the same way, but no DELETED
                    // broadcast is sent.
                    cache.setSaved(key, false);
                    cache.setState(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    @Override
    public void setItemState(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public void setItemSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    @Override
    public void setItemStateWithProgress(String key, int progress, CacheItem.State state) {
        if (cache != null) {
            cache.setStateWithProgress(key, progress, state);
        }
    }

    /**
     * Applies FileDownloader broadcasts to the active map. A broadcast is applied when its
     * download was tagged with the current file, or when the current map already holds the key.
     * Downloads started while another file was current are routed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.sara.extra.AUDIO_CACHE_FILENAME");
            boolean samePlaylist = (cacheFilename != null) && cacheFilename.equals(currentFilename);

            // A download reported as running is added to pending even when another component
            // started it, so its end will lower activeDownloads.
            if ("com.example.sara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (samePlaylist || cache.contains(key))) {
                    String outFilename = intent.getStringExtra("com.example.sara.extra.TO_PATH");

                    cache.setState(key, CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.sara.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.sara.extra.FROM_URI", key);
                    broadcast.putExtra("com.example.sara.extra.TO_PATH", outFilename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.example.sara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // True when the download was tagged with the current file, or below when its
                    // key is pending. Only then is one active download counted as finished.
                    boolean proceedToUpdate = samePlaylist;
                    if (samePlaylist || cache.contains(key)) { // only update if we have this cache item
                        String outFilename = intent.getStringExtra("com.example.sara.extra.TO_PATH");
                        cache.setSaved(key, true); // mark as saved
                        cache.setState(key, CacheItem.State.DOWNLOADED);

                        // A cancelled PendingIntent is ignored, so autoplay failures never stop
                        // the bookkeeping below.
                        if (intent.getBooleanExtra("com.example.sara.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.sara.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing
                                }
                            }
                        }

                        // Removing the key here means a later updater SAVED for the same key sees
                        // it as not pending and only rebroadcasts DOWNLOADED, so the counter is
                        // lowered once.
                        if (samePlaylist || isPending(key)) { // we were downloading this file
                            proceedToUpdate = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        broadcastDownloaded(key, outFilename);
                        if (proceedToUpdate) {
                            activeDownloads--;
                            // For example, with activeDownloads at 1 this reaches 0, starts a save
                            // of the current file if anything changed, and removes the ongoing
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // there are no more active downloads
                                stopForeground(true); // remove the ongoing notification
                            }
                        }
                    }
                    // Runs even when the current map held the key, so the file whose tag the
                    // download carries also records it, through AudioCacheUpdater. Its results
                    // come back to AudioCacheUpdaterReceiver.
                    if (!samePlaylist) { // it was downloaded for a different playlist
                        String outFilename = intent.getStringExtra("com.example.sara.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0 && outFilename != null && outFilename.length() > 0) {
                            // set downloaded in the other cache
                            Intent updaterIntent = new Intent("com.example.sara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All the downloader's extras are copied first, so the autoplay flag
                            // and PendingIntent reach the updater along with the file, key and
                            // path.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.sara.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.example.sara.extra.KEY", key);
                            updaterIntent.putExtra("com.example.sara.extra.PATH", outFilename);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.sara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.FROM_URI");
                // Progress does not touch the map. It only updates the ongoing notification with
                // the file's base name and the byte counts.
                if (key != null && key.length() > 0 && (samePlaylist || cache.contains(key))) { // only update if we have this cache item
                    long current = intent.getLongExtra("com.example.sara.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.sara.extra.TOTAL_BYTES", 0);
                    String outFilename = intent.getStringExtra("com.example.sara.extra.TO_PATH");
                    String filename = "";
                    if (outFilename != null) {
                        // Takes the text after the last slash, or after the last backslash when
                        // there is no slash. For example, "/data/a/song.mp3" becomes "song.mp3",
                        // and a name without either separator is used as it is.
                        int i = outFilename.lastIndexOf('/');
                        if (i < 0) {
                            i = outFilename.lastIndexOf('\\');
                        }
                        filename = (i >= 0) ? outFilename.substring(i + 1) : outFilename;
                    }
                    // Byte counts are cast to int, so only values below 2^31 keep their meaning. A
                    // total of 0 with determinate progress is how NotificationCompat hides the
                    // bar.
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) total, (int) current, false).build();
                    // The same id as the foreground notification replaces it in place instead of
                    // adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.sara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (samePlaylist || cache.contains(key))) { // only update if we have this cache item
                    // A cancelled download is marked CANCELLED for everyone, but the counter and
                    // pending set change only for a download this service tracks.
                    cache.setState(key, CacheItem.State.CANCELLED);

                    if (samePlaylist || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // there are no more active downloads
                            stopForeground(true); // remove the ongoing notification
                        }
                    }
                }
            } else if ("com.example.sara.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (samePlaylist || cache.contains(key))) { // only update if we have this cache item
                    // The error is rebroadcast with the downloader's message when it has one,
                    // otherwise as a generic error.
                    cache.setState(key, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.sara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(key, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (samePlaylist || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // there are no more active downloads
                            stopForeground(true); // remove the ongoing notification
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles only the result for savingFilename. Every outcome clears it and then starts any
     * queued load, so a queued file is never loaded while a save is still running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped on arrival of SAVED, so hasUnsavedChanges turns false until the next
                    // item change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.sara.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.sara.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = ""; // not saving file anymore
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = ""; // now the queued is being loaded
                    }
                }
            } else if ("com.example.sara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = ""; // not saving file anymore
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = ""; // now the queued is being loaded
                    }
                }
            } else if ("com.example.sara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = ""; // not saving file anymore
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = ""; // now the queued is being loaded
                    }
                }
            }
        }
    }

    /**
     * Results of AudioCacheLoader. A merge request and a plain load take different paths, and the
     * merge path checks whether the registry holds the loaded map before doing anything.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // The loaded map must have been registered under the source name. The active items
                // are merged into it, it becomes the active cache under the current name, the
                // source file is deleted from app storage, flagged as not found and dropped from
                // the registry. Nothing happens when the map is not registered.
                if (intent.getBooleanExtra("com.example.sara.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap map = AudioCacheService.getCache(filename);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            if (map != cache && cache != null) {
                                map.merge(cache);
                            }
                            cache = map; // just switch to the other one
                            // registerCache ignores an empty currentFilename, so before any file
                            // is set the merged map is active but not registered.
                            registerCache(currentFilename, cache); // and register it
                            // remove the merged file from disk
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        // ignore
                                    }
                                }).execute(path);
                            }
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    switchToFile(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    loadingFilename = "";
                }
            } else if ("com.example.sara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.example.sara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
                // For a merge, a missing file is flagged so loadAndMerge stops asking for it. For
                // a plain load of the file in flight, a missing file becomes a generic error.
                if (intent.getBooleanExtra("com.example.sara.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.example.sara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.sara.extra.FILENAME");
                // Errors of a merge load are not reported; only a failed plain load of the file in
                // flight sends an error and clears loadingFilename.
                if (!intent.getBooleanExtra("com.example.sara.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results of recording a download in a file other than the current one. Each of SAVED,
     * CANCELLED and ERROR lowers activeDownloads only for a key still pending, which the
     * downloader receiver leaves in place when the current map did not hold the key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.sara.extra.PATH");
                    // Autoplay runs here from the extras the updater returns, since the downloader
                    // receiver only autoplays items in the current map.
                    if (intent.getBooleanExtra("com.example.sara.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.sara.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // there are no more active downloads
                            stopForeground(true); // remove the ongoing notification
                        }
                    } else {
                        // The key was already settled by the downloader receiver, so only the
                        // DOWNLOADED broadcast is repeated and the counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.sara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.KEY");
                // A cancelled update sends no broadcast; it only settles the pending key and the
                // counter.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // there are no more active downloads
                        stopForeground(true); // remove the ongoing notification
                    }
                }
            } else if ("com.example.sara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sara.extra.KEY");
                // A failed update also sends no error broadcast; it settles the pending key and
                // the counter in the same way.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // there are no more active downloads
                        stopForeground(true); // remove the ongoing notification
                    }
                }
            }
        }
    }
}
