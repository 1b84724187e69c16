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

/**
 * 
 *         Class to handle loading, expanding and saving playlists.
 * 
 *         This is a class which extends {@link IntentService}, so it runs in a
 *         separate thread than the UI thread. {@link IntentService} handles
 *         each Intent in {@link #onHandleIntent(Intent)} on a worker thread
 *         and stops itself when there is no more work.
 * 
 *         Loading and saving playlists can be a long operation, so it gets
 *         delegated to this worker service which takes care of doing those
 *         loads or saves in the background.
 * 
 *         It also provides status updates by sending local broadcasts, and
 *         stores the current status in the shared preferences.
 * 
 *         Provides actions:
 * 
 *         - {@link #action_LOAD} -> LOAD - IntentService Action: load playlist.
 * 
 *         - {@link #action_EXPAND} -> EXPAND - IntentService Action: expand
 *           (add missing details to) current loaded playlist from resource
 *           arrays.
 * 
 *         - {@link #action_SAVE} -> SAVE - IntentService Action: Save current
 *           loaded playlist to the filesystem.
 * 
 *         - {@link #action_CANCEL} -> CANCEL - IntentService Action: Cancel
 *           any pending or current load or expand operation and stop the
 *           IntentService.
 * 
 *         Provides broadcasts:
 * 
 *         - {@link #broadcast_PLAYLIST_EXPANDED} -> PLAYLIST_EXPANDED -
 *         Broadcast: Playlist was expanded.
 * 
 *         - {@link #broadcast_PLAYLIST_LOADED} -> PLAYLIST_LOADED - Broadcast:
 *         Playlist was loaded.
 * 
 *         - {@link #broadcast_PLAYLIST_SAVED} -> PLAYLIST_SAVED - Broadcast:
 *         Playlist was saved.
 * 
 *         - {@link #broadcast_PLAYLIST_NOT_LOADED} -> PLAYLIST_NOT_LOADED
 *         Broadcast: Playlist was not loaded. It also provides the filename
 *         that wasn't loaded, as well as the status.
 * 
 *         - {@link #broadcast_ERROR} -> ERROR - Broadcast: General error in
 *         an operation. It sends information about which playlist caused
 *         the error, and the error status.
 */
public class AudioplayerPlaylistManager extends IntentService {

    //--Name prefixes-------------------------------------------------------------------------------
    private static final String APP_PACKAGE = "com.exampledev.player";

    /**
     * Action, broadcast and preference-file names all start with this prefix, so changing it
     * renames every action and the preferences file that holds the stored status.
     */
    private static final String PACKAGE = APP_PACKAGE
            + ".Audioplayer_1608923771_4b348a0e07.PlaylistManager";

    /**
     * Default max age of a loaded {@link Playlist}: one day.
     */
    private static final long MAX_PLAYLIST_EXPIRY_TIME_MILLISECS = 86400000L;

    //--IntentService action names------------------------------------------------------------------
    /**
     * Action to load a {@link Playlist}.
     */
    public static final String action_LOAD = PACKAGE + ".action.LOAD",

    /**
     * Action to save the current {@link Playlist}.
     */
    action_SAVE = PACKAGE + ".action.SAVE",

    /**
     * Action to cancel any pending or current load/expand operation and
     * stop the IntentService itself.
     */
    action_CANCEL = PACKAGE + ".action.CANCEL",

    /**
     * Action to expand (add missing stuff) the current playlist.
     */
    action_EXPAND = PACKAGE + ".action.EXPAND",

    //--Broadcast names----------------------------------------------------------------------------
    /**
     * Broadcast: The load action was successfully done and the new
     * {@link Playlist} loaded.
     */
     broadcast_PLAYLIST_LOADED = PACKAGE
            + ".broadcast.PLAYLIST_LOADED",

    /**
     * Broadcast: The {@link Playlist} was not loaded.
     */
     broadcast_PLAYLIST_NOT_LOADED = PACKAGE
            + ".broadcast.PLAYLIST_NOT_LOADED",

    /**
     * Broadcast: The save action was sucessful and the current {@link Playlist}
     * was saved.
     */
     broadcast_PLAYLIST_SAVED = PACKAGE
            + ".broadcast.PLAYLIST_SAVED",

    /**
     * Broadcast: The expand action was successful.
     */
    broadcast_PLAYLIST_EXPANDED = PACKAGE
            + ".broadcast.PLAYLIST_EXPANDED",

    /**
     * Broadcast: General error from an operation.
     */
     broadcast_ERROR = PACKAGE + ".broadcast.ERROR",

    //--Extras for the intents---------------------------------------------------------------------
    /**
     * Extra to pass a {@link Playlist}'s (text) filename. Used on Load, Expand
     * and Save actions and in the broadcasts.
     */
     extra_FILENAME = APP_PACKAGE
            + ".PlaylistManager.extra.FILENAME",

    /**
     * Extra to pass the {@link PlaylistStatus} value in an ERROR or
     * PLAYLIST_NOT_LOADED broadcast.
     */
     extra_STATUS = APP_PACKAGE
            + ".PlaylistManager.extra.STATUS",

    /**
     * Extra to pass an unique {@link Playlist} identifier. Used in the
     * loaded, expanded and error broadcasts.
     */
    extra_PLAYLIST_ID = APP_PACKAGE
            + ".PlaylistManager.extra.PLAYLIST_ID",

    /**
     * Extra to pass the resource id of an array with filenames.
     */
     extra_FILES_RES_ID = APP_PACKAGE
            + ".PlaylistManager.extra.FILES_RES_ID",

    /**
     * Extra to pass the resource id of an array with playlist titles.
     */
     extra_TITLES_RES_ID = APP_PACKAGE
            + ".PlaylistManager.extra.TITLES_RES_ID",

    /**
     * Extra to pass the resource id of an array with playlist descriptions.
     */
     extra_DESCRIPTIONS_RES_ID = APP_PACKAGE
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",

    /**
     * Extra to pass the resource id of an array with track types.
     */
     extra_TRACK_TYPES_RES_ID = APP_PACKAGE
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",

    /**
     * Extra to pass the max age (in milliseconds) that a {@link Playlist} can
     * be before it being considered stale (too old).
     */
     extra_MAX_AGE_MILLISECS = APP_PACKAGE
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS",

    /**
     * Extra to specify if {@link Playlist} should be save after being expanded.
     */
     extra_SAVE_AFTER_EXPANDING = APP_PACKAGE
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // -------------------------------------
    // ------------- Static fields ---------
    // -------------------------------------

    //--Preferences keys and values-----------------------------------------------------------------
    private static final String PREFS_NAME = PACKAGE;

    /**
     * Preferences key to store current status of this service.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Current {@link Playlist} that has been loaded, saved, or is being edited.
     */
    private static Playlist currentPlaylist;

    // -------------------------------------
    // ------------- Member fields ---------
    // -------------------------------------

    /**
     * Object to load/save {@link Playlist}s. Needs to be shared to listen for
     * cancel calls.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Object used to expand {@link Playlist}s. Needs to be shared to listen for
     * cancel calls.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * If true, current request has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcaster.
     */
    private LocalBroadcastManager broadcastManager;

    // -------------------------------------
    // ------------- Methods ---------------
    // -------------------------------------

    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component intent, so only this service receives the load action.
        final Intent intent = new Intent(action_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which checks age only when
        // max age is above 0. Without this extra, the one-day default would apply.
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets current status of the service from shared preferences.
     * 
     * @param contextWrapper
     *            {@link ContextWrapper} to call
     *            {@link ContextWrapper#getSharedPreferences(String, int)} and
     *            get that file's instance.
     * @return {@link PlaylistStatus} corresponding to current status.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        // Reading the status needs no running service, because the status is kept in preferences.
        // A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        return prefs != null && prefs.contains(PREF_KEY_STATUS) ? PlaylistStatus
                .valueOf(prefs.getString(PREF_KEY_STATUS, defaultStatus.name()))
                : defaultStatus;
    }

    /**
     * Creates the service and names its worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1608923771_4b348a0e07_PlaylistManager");
    }

    /**
     * Gets the prefix of the actions this service responds to.
     * 
     * @return {@link String} prefix of the actions this service will respond
     *         to.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".";
    }

    /**
     * Static, so the current playlist is shared by all instances and callers in the process and
     * outlives each service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * We can consider playlist to be loading if the current status is
     * LOADING or EXPANDING.
     * 
     * @param contextWrapper
     *            {@link ContextWrapper} to call
     *            {@link ContextWrapper#getSharedPreferences(String, int)} and
     *            get that file's instance.
     * @return True if the current status is between one of the loading
     *         statuses.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.LOADING
                || statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * We can consider playlist to be saving if the current status is SAVING
     * or EXPANDING.
     * 
     * @param contextWrapper
     *            {@link ContextWrapper} to call
     *            {@link ContextWrapper#getSharedPreferences(String, int)} and
     *            get that file's instance.
     * @return True if the current status is between one of the expanding or
     *         saving statuses.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.SAVING
                || statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * We can consider playlist to be expanding if the current status is
     * EXPANDING.
     * 
     * @param contextWrapper
     *            {@link ContextWrapper} to call
     *            {@link ContextWrapper#getSharedPreferences(String, int)} and
     *            get that file's instance.
     * @return True if the current status is between one of the expanding
     *         statuses.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_FILENAME, filename);

        // Sent only inside this process through LocalBroadcastManager.
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcaster manager for sending "local", non-global broadcasts.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying during SAVING leaves the loader running so a save is not cut off; only load
        // work is cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            // Cancel any running load operation if we're destroying
            // and the status isn't saving.
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        // The expander is cancelled whether it is running or still pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * On handle intent, we check what action we got, and then it calls either
     * {@link #loadPlaylist(String, long)}, expands the current playlist or
     * saves it, using {@link #savePlaylist(Playlist, String)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The platform can deliver a null intent when it restarts the service, so null is ignored.
        if (null == intent) {
            // NULL intent. -> NOP!
            return;
        }

        final String action = intent.getAction();
        if (action_LOAD.equals(action)) {
            // LOADING is stored before validation so that isLoading reports true while the request
            // runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(extra_FILENAME);
            // A missing extra defaults to one day (86,400,000 ms). createLoadIntent always passes
            // 0, which disables the check.
            final long maxAgeMilliSecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
                    MAX_PLAYLIST_EXPIRY_TIME_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Actual load operation of the Playlist
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Cancelled loading or expanding, then we're done here.
            if (cancelled
                    || (null != loader && loader.isCancelled())
                    || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (null != playlist) {
                // Send PLAYLIST_LOADED broadcast!!!
                final Intent localIntent = new Intent();
                localIntent
                        .setAction(broadcast_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The new playlist becomes current before the broadcast goes out, so receivers
                // that call getCurrentPlaylist see it.
                currentPlaylist = playlist;
                localIntent.putExtra(extra_FILENAME, filename);
                localIntent.putExtra(extra_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(localIntent);
                return;
            }

            // Not loaded: send PLAYLIST_NOT_LOADED broadcast!!!
            {
                final Intent localIntent = new Intent();
                localIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                localIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist stored: STALE, NOT_FOUND or
                // ERROR_LOADING, which an aborted load stores as well.
                localIntent.putExtra(extra_STATUS, status.name());
                localIntent
                        .putExtra(extra_FILENAME, filename);

                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (action_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on a snapshot of the current playlist taken when the request starts.
            final Playlist toExpand = currentPlaylist;
            Playlist expanded = null;

            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = toExpand.id;
            // Each resource id defaults to 0 when its extra is missing. Passing 0 to
            // getStringArray throws Resources.NotFoundException, so all four array ids are
            // required.
            final int filesResId = intent.getIntExtra(
                    extra_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    extra_TITLES_RES_ID, 0);
            final int descriptionsResId = intent
                    .getIntExtra(
                            extra_DESCRIPTIONS_RES_ID,
                            0);
            final int trackTypesResId = intent.getIntExtra(
                    extra_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(extra_FILENAME);
            // Saving requires a filename and an explicit true extra. A null filename passes this
            // check, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean shouldSave = !"".equals(filename)
                    && intent.getBooleanExtra(
                            extra_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, toExpand.id);
                return;
            } else {
                final Resources resources = getResources();

                if (null != resources) {
                    String[] titles, descriptions, trackTypes;

                    // The expander is kept in a field so that a cancel from onStartCommand or
                    // onDestroy can reach it during addTracks.
                    expander = new Playlist.PlaylistExpander(
                            toExpand.id, toExpand.name);
                    final String[] files = resources
                            .getStringArray(filesResId);
                    titles = resources
                            .getStringArray(titlesResId);
                    descriptions = resources
                            .getStringArray(descriptionsResId);
                    trackTypes = resources
                            .getStringArray(trackTypesResId);
                    expander.title = toExpand.title;
                    expander.description = toExpand.description;
                    expander.author = toExpand.author;
                    expander.image = toExpand.image;

                    expanded = expander.addTracks(files, titles,
                            descriptions,
                            trackTypes).build();
                }
            }

            // This check runs before the null result check, so a cancel is reported as
            // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                // Cancelled !

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,
                        toExpand.id);
                return;
            }

            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified with the expanded playlist before the current playlist is
            // swapped.
            AudioService.onPlaylistExpanded(expanded);

            // The expanded playlist becomes the current one.
            final Intent localIntent = new Intent();
            localIntent
                    .setAction(broadcast_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only after a successful, uncancelled expansion.
            currentPlaylist = expanded;
            localIntent.putExtra(extra_PLAYLIST_ID,
                    expanded.id);

            broadcastManager.sendBroadcast(localIntent);

            // Only save the playlist if a filename is given and the extra
            // says so.
            if (!shouldSave) {
                return;
            }

            savePlaylist(expanded, filename);

            return;
        } else if (action_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(extra_FILENAME);
            final Playlist playlist = currentPlaylist;
            // A null current playlist or an empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(playlist, filename);
        } else if (action_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handles the cancel action right away, since onHandleIntent runs the
     * queued intents one at a time.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // This runs on the main thread before the intent is queued. That lets a cancel interrupt
        // the request that the worker thread is currently handling, instead of waiting behind it.
        if (null != intent) {
            if (action_CANCEL.equals(intent.getAction())) {
                // The flag is never reset on this instance. After the service stops, a new
                // instance starts with it false.
                cancelled = true;

                // Cancel loading/saving now if we're doing any!
                if (loader != null) {
                    // Cancel loading
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    // Cancel expanding
                    expander.cancel();
                }

                // The cancel intent is still handed to super and queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(
            final String filename,
            final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(broadcast_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The receiver gets the status stored just before this call; every caller sets it first.
        localIntent.putExtra(extra_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(extra_FILENAME, filename);
        }
        if (null != playlistId) {
            localIntent.putExtra(
                    extra_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    private Playlist loadPlaylist(
            final String filename, final long maxAgeInMillis) {
        // This local shadows the status field and carries only the failure status from the catch
        // blocks.
        PlaylistStatus status;

        loader = new Playlist.PlaylistLoader();
        try {
            final long startTimeInMillis = System.currentTimeMillis();
            loader.open(this, filename);

            if (loader.isCancelled() || loader.isAborted()) {
                // Cancelled? An abort ends as ERROR_LOADING; the caller stores a cancel over it.
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // An age below 0 means a timestamp in the future. When a max age is set, that is
            // treated as stale as well.
            final long ageInMillis = startTimeInMillis - loader.timestamp;

            // Example: a max age of 86,400,000 ms and an age of 90,000,000 ms gives STALE and
            // returns null.
            if (maxAgeInMillis > 0
                    && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                // Playlist is stale!
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The staleness check runs before the playlist is read.
            final Playlist playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (final FileNotFoundException notFoundException) {
            // FileNotFoundException must be caught before IOException, because it is a
            // subclass.
            status = PlaylistStatus.NOT_FOUND;
        } catch (final IOException ioException) {
            ioException.printStackTrace();

            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return null;
    }

    /**
     * Saves playlist to filesystem.
     * 
     * @param playlist
     *            {@link Playlist} to save.
     * @param filename
     *            {@link String} filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced, so a later cancel or onDestroy acts on the save loader.
        // While the status is SAVING, onDestroy skips cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send save success broadcast :)
            broadcastPlaylistSaved(filename);
        } catch (final IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Send error broadcast :(
            broadcastError(filename, null);
        }

        return;
    }

    /**
     * Sets current status for this service and saves it to
     * {@link SharedPreferences}.
     * 
     * @param status
     *            {@link PlaylistStatus} to set this service to.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Saves a {@link PlaylistStatus} to the shared preferences.
     * 
     * @param statusKey
     *            {@link String} key to save the value.
     * @param status
     *            {@link PlaylistStatus} to set to.
     */
    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor prefsEditor = preferences
                    .edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and
                // ensures getStatus sees the value at once.
                prefsEditor.commit();
            }
        }
    }
}
