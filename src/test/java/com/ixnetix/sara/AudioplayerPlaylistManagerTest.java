/*
 * Robolectric tests of the playlist manager service, calling onHandleIntent directly on the test
 * thread and reading both the broadcasts it sends and the status it stores. Most requests are
 * followed by outcome(), which runs the main looper and pairs the last broadcast's final action
 * part with the stored status. The tests cover loading saved, missing, stale, unnamed and empty
 * files; expanding resource arrays into the current playlist and saving it; the main manager
 * appending tracks to a loaded playlist; failures with no playlist, uneven arrays or no filename;
 * cancelling; and the status queries.
 */
package com.ixnetix.sara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    private final TestHost host = new TestHost();
    private AudioplayerPlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before each test.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        manager = host.put(Robolectric.buildService(AudioplayerPlaylistManager.class).create()).get();
        broadcasts = host.record(AudioplayerPlaylistManager.broadcast_PLAYLIST_LOADED,
                AudioplayerPlaylistManager.broadcast_PLAYLIST_NOT_LOADED,
                AudioplayerPlaylistManager.broadcast_PLAYLIST_EXPANDED,
                AudioplayerPlaylistManager.broadcast_PLAYLIST_SAVED,
                AudioplayerPlaylistManager.broadcast_ERROR);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds an intent for the manager class with the filename extra; a null filename leaves that
     * extra null.
     */
    private Intent request(String action, String filename) {
        return new Intent(action, null, host.app, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.extra_FILENAME, filename);
    }

    /**
     * Expands the playlist_ arrays with the given titles array into a file named list and asks for
     * a save afterwards; passing another titles array lets a test make the arrays uneven.
     */
    private Intent expandRequest(int titles) {
        return request(AudioplayerPlaylistManager.action_EXPAND, "list")
                .putExtra(AudioplayerPlaylistManager.extra_FILES_RES_ID, R.array.playlist_files)
                .putExtra(AudioplayerPlaylistManager.extra_TITLES_RES_ID, titles)
                .putExtra(AudioplayerPlaylistManager.extra_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(AudioplayerPlaylistManager.extra_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(AudioplayerPlaylistManager.extra_SAVE_AFTER_EXPANDING, true);
    }

    // The last broadcast, and the stored status as "STATUS": "action STATUS"
    private String outcome() {
        // Broadcasts are delivered on the main looper, so it is run before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the text after the last dot: a PLAYLIST_LOADED action with FRESH stored gives
        // "PLAYLIST_LOADED FRESH".
        return action.substring(action.lastIndexOf('.') + 1) + " " + AudioplayerPlaylistManager.getStatus(manager);
    }

    /**
     * Makes an empty playlist with id id-1 current and saves it under filename through the SAVE
     * action.
     */
    private Playlist savedPlaylist(String filename) {
        Playlist playlist = new Playlist.PlaylistExpander("id-1", "List").build();
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(request(AudioplayerPlaylistManager.action_SAVE, filename));
        return playlist;
    }

    @Test
    public void loadsASavedPlaylistAndReportsTheOthers() throws IOException {
        // A missing file is reported as not loaded with NOT_FOUND, not as an ERROR broadcast.
        manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, "missing"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", outcome());

        savedPlaylist("list");
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("PLAYLIST_LOADED FRESH", outcome());
        assertEquals("id-1", broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioplayerPlaylistManager.extra_PLAYLIST_ID));
        assertEquals("id-1", AudioplayerPlaylistManager.getCurrentPlaylist().id);

        // Sleeping 20 ms makes the file older than the 10 ms max age, so the load is refused as
        // STALE.
        TestHost.sleep(20);
        manager.onHandleIntent(request(AudioplayerPlaylistManager.action_LOAD, "list")
                .putExtra(AudioplayerPlaylistManager.extra_MAX_AGE_MILLISECS, 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", outcome());

        // An empty filename gives an ERROR broadcast, unlike the not-loaded cases.
        manager.onHandleIntent(request(AudioplayerPlaylistManager.action_LOAD, ""));
        assertEquals("ERROR ERROR_LOADING", outcome());

        // A zero-length file makes PlaylistLoader.open abort; the manager reports it as not loaded
        // with ERROR_LOADING and is no longer loading.
        host.app.openFileOutput("empty", 0).close();
        manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, "empty"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", outcome());
        assertFalse(AudioplayerPlaylistManager.isLoading(manager));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        // A fresh expander's build() gives an empty playlist, so the expansion supplies every
        // track.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id-2", "List").build());
        manager.onHandleIntent(expandRequest(R.array.playlist_titles));
        assertEquals("PLAYLIST_SAVED SAVED", outcome());
        // EXPANDED is broadcast first and SAVED last, since the request asks for a save after
        // expanding.
        assertEquals(AudioplayerPlaylistManager.broadcast_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The expanded playlist must be the very object the audio service holds.
        assertSame(expanded, AudioService.playlist);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_files)), expanded.files);
        assertEquals("Noon", expanded.titles.get(1));
        assertEquals("A high tone", expanded.descriptions.get(2));
        assertEquals("audio/wav", expanded.trackTypes.get(0));

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Loading the file written by the expansion must give back the same titles.
        manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals(expanded.titles, AudioplayerPlaylistManager.getCurrentPlaylist().titles);
    }

    @Test
    public void theMainManagerLoadsASavedPlaylistAndAppendsTracksToIt() throws IOException {
        // A one-track playlist is saved under main directly with PlaylistLoader, so the main
        // manager has something to load.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("id-4", "List");
        saved.addTracks(new String[]{"one.wav"}, new String[]{"One"}, new String[]{""}, new String[]{"audio/wav"});
        new Playlist.PlaylistLoader(saved.build()).save(host.app, "main");
        Audioplayer_Main_PlaylistManager main = host.put(Robolectric.buildService(Audioplayer_Main_PlaylistManager.class).create()).get();
        String prefix = Audioplayer_Main_PlaylistManager.getActionPrefix();
        List<Intent> received = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.ERROR");

        main.onHandleIntent(Audioplayer_Main_PlaylistManager.createLoadIntent(host.app, "main"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(0).getAction());

        // The main manager's extras are named in full here; the expansion below is read under this
        // prefix.
        String extra = "com.exampledev.app.PlaylistManager.extra.";
        // An empty filename and no save flag: the expansion still runs and appends to the loaded
        // playlist.
        main.onHandleIntent(new Intent(prefix + "action.EXPAND").putExtra(extra + "FILENAME", "")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        Playlist expanded = Audioplayer_Main_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The three resource tracks follow the saved One: 1 + 3 = 4 files.
        assertEquals(4, expanded.files.size());
        assertEquals(Arrays.asList("One", "Morning", "Noon", "Evening"), expanded.titles);
    }

    @Test
    public void expandingFailsWithoutAPlaylistOrWithUnevenArrays() {
        // setUp left no current playlist, so the expansion fails.
        manager.onHandleIntent(expandRequest(R.array.playlist_titles));
        assertEquals("ERROR ERROR_EXPANDING", outcome());

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id-3", "List").build());
        // With titles from track_info_labels the expansion fails, and the current playlist keeps
        // its id and stays empty.
        manager.onHandleIntent(expandRequest(R.array.track_info_labels));
        assertEquals("ERROR ERROR_EXPANDING", outcome());
        assertEquals("id-3", AudioplayerPlaylistManager.getCurrentPlaylist().id);
        assertTrue(AudioplayerPlaylistManager.getCurrentPlaylist().files.isEmpty());
    }

    @Test
    public void savesTheCurrentPlaylistOnlyWithAFilename() {
        savedPlaylist("list");
        assertEquals("PLAYLIST_SAVED SAVED", outcome());

        // A save with an empty filename is refused.
        manager.onHandleIntent(request(AudioplayerPlaylistManager.action_SAVE, ""));
        assertEquals("ERROR ERROR_SAVING", outcome());

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // With no current playlist the save is refused even with a filename.
        manager.onHandleIntent(request(AudioplayerPlaylistManager.action_SAVE, "list"));
        assertEquals("ERROR ERROR_SAVING", outcome());
    }

    @Test
    public void aCancelKeepsLoadsAndExpansionsFromBeingReported() {
        // A save and an expansion run first; their broadcasts are dropped so only what follows the
        // cancel is checked.
        savedPlaylist("list");
        manager.onHandleIntent(expandRequest(R.array.playlist_titles));
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.clear();

        // The cancel is sent through onStartCommand; afterwards the load and the expansion end
        // with CANCELLED statuses, and every broadcast sent is an ERROR, never a LOADED or
        // EXPANDED.
        manager.onStartCommand(request(AudioplayerPlaylistManager.action_CANCEL, null), 0, 1);
        manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("ERROR CANCELLED_LOADING", outcome());
        manager.onHandleIntent(expandRequest(R.array.playlist_titles));
        assertEquals("ERROR CANCELLED_EXPANDING", outcome());
        for (Intent broadcast : broadcasts) {
            assertEquals(AudioplayerPlaylistManager.broadcast_ERROR, broadcast.getAction());
        }
    }

    @Test
    public void theStatusQueriesFollowTheStoredStatus() {
        // The preferences file is named by the action prefix without its trailing dot; STATUS is
        // written straight into it.
        String prefs = AudioplayerPlaylistManager.getActionPrefix().replaceAll("\\.$", "");
        // Each status is stored and the queries read back: LOADING answers loading only, EXPANDING
        // answers all three, SAVING saving only, and SAVED none.
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
            String busy = (AudioplayerPlaylistManager.isLoading(manager) ? "L" : "")
                    + (AudioplayerPlaylistManager.isSaving(manager) ? "S" : "")
                    + (AudioplayerPlaylistManager.isExpanding(manager) ? "E" : "");
            assertEquals(status.name(), status == PlaylistStatus.LOADING ? "L" : status == PlaylistStatus.EXPANDING ? "LSE"
                    : status == PlaylistStatus.SAVING ? "S" : "", busy);
        }
        // With SAVED stored nothing is loading, and no playlist has been made current.
        assertFalse(AudioplayerPlaylistManager.isLoading(manager));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }
}
