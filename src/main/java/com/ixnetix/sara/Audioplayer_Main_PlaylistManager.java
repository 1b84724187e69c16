/*
 * Runs playlist work on the single background worker thread of an IntentService: loading a
 * playlist from a file, expanding the playlist in memory with tracks from string-array resources,
 * and saving it to a file. Load, expand and save intents are handled one at a time in
 * onHandleIntent. Cancel intents are acted on at once in onStartCommand on the main thread, by
 * setting volatile flags that the worker checks after each step. Loaded and expanded playlists are
 * kept in a static field, which is the input for later expand and save intents. Each step writes
 * its status to shared preferences before sending a local broadcast, so the static helpers can
 * read the last status without a reference to the service.
 */
package com.ixnetix.sara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Intent service responsible for loading, expanding and saving playlists in the background,
// thereby avoiding blocking the UI thread.
public class Audioplayer_Main_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, so it is set before any broadcast helper runs on the worker thread.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Action strings for the intents this service accepts; the BROADCAST strings are the actions
     * of the local broadcasts it sends back.
     */
    private static final String ACTION_LOAD = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.action.SAVE";
    private static final String BROADCAST_LOAD = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPAND = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.exampledev.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.exampledev.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preference file that holds the persisted status under STATUS_PREF.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Replaced by each load and save and written by onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Static, so a playlist loaded or expanded by one service instance stays available to later
     * instances and to the static accessors in the same process.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status, read by onDestroy and put into broadcasts; setStatus
     * keeps it in step with the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this class, so later load and expand intents on
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_Main_PlaylistManager() {
        // The name is used by IntentService for its worker thread.
        super("Audioplayer_1608923976_998a1c9e7d_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Main_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when the
        // age is above 0, so loads started from this intent never come back STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null on staleness, stop or failure, with the reason left in
     * the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        fileLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        try {

            // Taken before open so that the age is measured against the moment the load began.
            final long now = System.currentTimeMillis();

            fileLoader.open(this, filename);

            // Only use the result if the loader was not stopped
            if (!fileLoader.isAborted() && !fileLoader.isCancelled()) {
                // Check age
                final long playlistAge = now - fileLoader.timestamp;

                // Example: with a max age of 86,400,000 ms (one day) and a timestamp 90,000,000 ms
                // before now, the age exceeds the limit, so the result is STALE and null is
                // returned. A timestamp in the future gives a negative age and is also treated as
                // stale.
                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING); // a cancel is stored over it by the caller
            }

        } catch (FileNotFoundException e) {
            // A missing file has its own status, so receivers can tell it apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Works from any component with a context, since it reads only the persisted status; UNKNOWN
     * is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; saveStatus only ever stores name().
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.exampledev.app.Audioplayer_1608923976_998a1c9e7d.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that the next expand or save intent works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty file name before touching the loader, reporting
     * ERROR_SAVING through the error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces any load loader, so a cancel or onDestroy now acts on this one.
        fileLoader = new Playlist.PlaylistLoader(playlist);

        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every status change goes through here, keeping the field and the preference the same.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String statusPref, final PlaylistStatus status) {

        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusPref, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows each setStatus call.
                prefsEditor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so callers need no running
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancel any outstanding loader/expander when this service is stopped
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is not marked cancelled, so a save in progress is left to
            // complete.
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can deliver a null intent, which is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            // Attempt to load from given file
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without an explicit max age, playlists older than one day are treated as stale
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // With no file name there is nothing to open; the error broadcast carries
            // ERROR_LOADING and no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Runs on the worker thread; a cancel arriving meanwhile is seen through the flag,
            // loader mode or expander checked below.
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Do not broadcast a result when loading was cancelled
            if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // broadcastError reads the status field, so the error broadcast reports
                // CANCELLED_LOADING rather than the status the load left.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_LOAD);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Becomes the input for later expand and save intents and for getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(broadcast);
            } else {

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Expanding works only on the in-memory playlist, never on a file.
            setStatus(PlaylistStatus.EXPANDING);

            // A playlist is held in memory at this point
            final Playlist toExpand = currentPlaylist;
            // Null when no load has succeeded and setCurrentPlaylist has not been called.
            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured so the cancel and error broadcasts below can name the playlist.
            final String playlistId = toExpand.id;

            // All four resource ids are needed; 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // A cancel that arrived before this point skips building the expander altogether.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, toExpand.id);
                return;
            } else {
                // Setup the expander with the id and name of the playlist
                final Resources resources = getResources();

                // If resources is null, expanded stays null and the intent ends with
                // ERROR_EXPANDING.
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

                    // The four arrays are passed to addTracks in parallel.
                    final String files[] = resources.getStringArray(filesResId);
                    final String titles[] = resources.getStringArray(titlesResId);
                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                    final String trackTypes[] = resources.getStringArray(trackTypesResId);

                    // Carry the original playlist's lists over to the expander
                    expander.files = toExpand.files;
                    expander.titles = toExpand.titles;
                    expander.trackTypes = toExpand.trackTypes;
                    expander.descriptions = toExpand.descriptions;
                    expander.artwork = toExpand.artwork;

                    expanded = expander.addTracks(files, titles,
                            descriptions, trackTypes).build();
                }
            }
            // Do not broadcast a result when expanding was cancelled
            if (expander != null && expander.isCancelled()) {
                // Checked after build, so a cancel during expansion discards the result even when
                // build returned a playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {

                // AudioService receives the expanded playlist before the broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_EXPAND);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Cache the expanded playlist
                currentPlaylist = expanded;

                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                broadcaster.sendBroadcast(broadcast);
                // The expanded broadcast goes out first; the save then sends its own saved or
                // error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; when none is, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Reports the status field, so callers must call setStatus first, as every call in this class
     * does; null arguments leave their extras out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be busy; the volatile flags make
                // the change visible to it.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // When the service is destroyed, onDestroy cancels any loader or expander that is
                // still running.
                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the last loaded, expanded or set playlist, or null if there is none yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
