/*
 * Robolectric tests that start the player activity with a bound audio cache service and a local
 * server on port 8000, then drive it through its track grid. setUp resets the registered cache and
 * the current playlist as a fresh process would, and makes every file play for one second. The
 * tests check that the playlist is expanded and saved on first start and loaded on the next, that
 * a tap plays a track through the cache, that a long tap shows the track's tags, and how many
 * columns the grid gets.
 */
package com.ixnetix.sara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

// Starts the player as Android would, with the system's part played by TestHost, and walks its jobs:
// mvn -B test -Dtest=AudioplayerActivityTest
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final TestHost host = new TestHost();
    private ActivityController<AudioplayerActivity> controller;

    @Before
    public void setUp() throws IOException {
        // A new process: nothing is registered or current yet
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILE, null);
        // Both the registered cache and the current playlist are static, so they carry over
        // between tests unless reset here.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Robolectric decodes no audio: its media player takes every file as a second of sound
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 8000 matches the localhost:8000 urls the tests expect the tracks to have.
        host.serve(8000);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never call start, such as the column tests.
        if (controller != null) {
            controller.destroy();
        }
        host.stop();
    }

    /**
     * Binds the cache service before the activity is built, then waits for the grid to show the
     * playlist's three tracks.
     */
    private AudioplayerActivity start() {
        host.bind(Robolectric.buildService(AudioCacheService.class).create());
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.until(() -> grid().getChildCount() == 3);
        return controller.get();
    }

    private RecyclerView grid() {
        return (RecyclerView) controller.get().findViewById(R.id.tracks);
    }

    private TextView track(int index) {
        return (TextView) grid().getChildAt(index);
    }

    private String status() {
        return ((TextView) controller.get().findViewById(R.id.status)).getText().toString();
    }

    private String latestDialogText() {
        // Gives the message of the latest dialog when it is a showing AlertDialog, else an empty
        // string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? shadowOf((AlertDialog) dialog).getMessage().toString() : "";
    }

    /**
     * Counts shown dialogs that are not progress dialogs, so a failed long tap can be shown to
     * open no info dialog.
     */
    private int infoDialogCount() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog instanceof ProgressDialog ? 0 : 1;
        }
        return count;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() {
        start();
        assertEquals("Morning Noon Evening", track(0).getText() + " " + track(1).getText() + " " + track(2).getText());
        // Waits for the save to finish before destroying, so the second start finds the file.
        host.until(() -> AudioplayerPlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        controller.destroy();

        // With the current playlist cleared the second start reads the saved file, reported as
        // FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(host.app));
        assertEquals("Morning Noon Evening", track(0).getText() + " " + track(1).getText() + " " + track(2).getText());
    }

    @Test
    public void aTapPlaysTheTrackThroughTheCache() {
        AudioplayerActivity player = start();
        track(0).performClick();
        // The first tap downloads morning.wav; the player's data source must be the cached file's
        // path, not the url.
        host.until(() -> player.player != null && player.player.isPlaying());
        assertEquals("Morning", status());
        assertEquals(1, host.requests.get());
        assertEquals(DataSource.toDataSource(player.audioCache.getFilePath("http://localhost:8000/morning.wav")),
                shadowOf(player.player).getDataSource());

        // A second tap on the same track builds a new player but sends no new request, since the
        // file is now cached.
        MediaPlayer first = player.player;
        track(0).performClick();
        host.until(() -> player.player != first && player.player.isPlaying());
        assertEquals(1, host.requests.get());

        // Paths added to host.missing are expected to answer 404, and the status then shows the
        // http_error text.
        host.missing.add("/evening.wav");
        track(2).performClick();
        host.until(() -> status().equals(host.app.getString(R.string.http_error, 404, "Not Found")));

        // Without a network the cache refuses to start, so the loader reports unable_to_load_track
        // before the click returns, with no wait.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        track(1).performClick();
        assertEquals(host.app.getString(R.string.unable_to_load_track), status());
    }

    @Test
    public void aLongTapShowsTheTrackInfo() {
        AudioplayerActivity player = start();
        track(0).performClick();
        host.until(() -> player.player != null && player.player.isPlaying());
        String path = player.audioCache.getFilePath("http://localhost:8000/morning.wav");
        // Tags are added under the cached file's path; noon gets none, so its dialog shows only
        // the title and path lines.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");

        track(0).performLongClick();
        host.until(() -> latestDialogText().equals(
                "Title: Morning\nArtist: Ann\nAlbum: Days\nGenre: Tones\nPath: http://localhost:8000/morning.wav"));

        track(1).performLongClick();
        host.until(() -> latestDialogText().equals("Title: Noon\nPath: http://localhost:8000/noon.wav"));

        // Making the retriever throw for that file must give the unable_to_get_track_info toast
        // and no new info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        int infoDialogs = infoDialogCount();
        track(0).performLongClick();
        host.until(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(infoDialogs, infoDialogCount());
    }

    /**
     * A 1200 by 800 dp screen has a smallest width of 800 dp, at least 600, so it counts as a
     * tablet.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void onATabletTheGridTakesTheColumnCountClosestToTheTargetWidth() {
        // Attaching the view twice must give the same count as attaching it once.
        assertEquals(4, columnsFor1600WideView(1));
        assertEquals(4, columnsFor1600WideView(2));
    }

    @Test
    public void onAPhoneTheGridKeepsItsColumnCount() {
        // On a phone the count stays at the 3 given to the manager.
        assertEquals(3, columnsFor1600WideView(1));
    }

    /**
     * Lays out a 1600 px wide RecyclerView with a 3-column manager, attaches it the given number
     * of times, and returns the span count the manager ends with.
     */
    private int columnsFor1600WideView(int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.layout(0, 0, 1600, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < attaches; i++) {
            // Removing a view that is not a child changes nothing, so the first pass just adds it
            // and later passes reattach it.
            content.removeView(view);
            content.addView(view);
        }
        return manager.getSpanCount();
    }
}
