/*
 * Binds the audio cache service and asks the playlist manager for the saved playlist in onCreate.
 * It then fills the grid from whichever playlist the manager reports as loaded or expanded, and
 * expands one from resource arrays when none was loaded. A tap hands the track to a new
 * MediaLoader, whose PlayCallback plays the returned path in a fresh MediaPlayer or records an
 * error; each cache broadcast is passed to that loader before the status line is refreshed. A long
 * tap shows a progress dialog and reads tags on a background thread. One of three nested classes
 * then runs on the UI thread to fill the shared track fields and show dialog 2 or a toast.
 */
package com.ixnetix.sara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The player: a status line and a grid of the playlist's tracks. A tap plays a track through the
// audio cache; a long tap shows its tags.
@SuppressWarnings("deprecation")
public class AudioplayerActivity extends Activity {
    /**
     * Name under the app's files that the playlist manager loads from, and saves to after
     * expanding.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Handed to the cache service on every connect, so the service works on this cache file.
     */
    static final String CACHE_FILE = "audio_cache";
    private static final String PLAYLIST_ID = "sara";
    private static final int DEFAULT_COLUMNS = 3;

    /**
     * When non-empty, the status line shows this in place of the playing title; PlayCallback and
     * playLoaded set it, and a successful start clears it.
     */
    String errorMessage;
    /**
     * The track fields are filled by TrackInfoCallback or TrackInfoWithoutTags just before
     * composeTrackInfo turns them into trackInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showingTrackInfo;

    /**
     * Null until the service connects and again after it disconnects; showTrackInfo checks for
     * that before asking whether a track is cached.
     */
    AudioCacheApi audioCache;
    /**
     * Holds at most one player: playLoaded releases the old one before making the next, and
     * onDestroy releases the last.
     */
    MediaPlayer player;
    /**
     * Replaced on every tap, so only the latest load receives cache broadcasts.
     */
    private MediaLoader mediaLoader;
    /**
     * Empty until a track starts, so the status line stays blank while there is no error.
     */
    private String playingTitle = "";
    /**
     * Read only when onCreateDialog builds dialog 2.
     */
    private String trackInfoText = "";
    private TextView status;
    /**
     * Backing list of the grid adapter; showTracks clears and refills it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service's binder is a ServiceBinder whose getService returns the
            // AudioCacheService; the generic type cannot be checked at run time, hence the
            // suppressed warning.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            audioCache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that showTrackInfo stops using the service while it is gone.
            audioCache = null;
        }
    };

    /**
     * Registered for three playlist actions and three cache actions, so the last branch handles
     * only the cache ones: DOWNLOADED, ALREADY_IN_CACHE and ERROR.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioplayerPlaylistManager.broadcast_PLAYLIST_NOT_LOADED.equals(action)) {
                // When no playlist was loaded, expandPlaylist makes one; its EXPANDED broadcast
                // then comes back here and reaches showTracks.
                expandPlaylist();
            } else if (AudioplayerPlaylistManager.broadcast_PLAYLIST_LOADED.equals(action)
                    || AudioplayerPlaylistManager.broadcast_PLAYLIST_EXPANDED.equals(action)) {
                showTracks();
            } else {
                // A cache broadcast goes to the loader first, so the status line shows its outcome
                if (mediaLoader != null) {
                    mediaLoader.onCacheBroadcast(intent);
                }
                // Runs after the loader so that any error it records is already in errorMessage.
                refreshStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        status = findViewById(R.id.status);
        RecyclerView grid = findViewById(R.id.tracks);
        // The grid starts with three columns.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated track
                // view, which is a TextView.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Captured as final so the listeners below refer to this row's track when it is
                // tapped.
                final AudioItem item = items.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        play(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showTrackInfo(item);
                        // Returning true consumes the long press, so no click, and no play,
                        // follows it.
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.broadcast_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.broadcast_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.broadcast_PLAYLIST_EXPANDED);
        filter.addAction("com.example.sara.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.sara.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.sara.AudioCache.broadcast.ERROR");
        // The cache services add CATEGORY_DEFAULT to their broadcasts, and an intent only matches
        // when the filter holds every category it carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the playlist load starts, so its result broadcast
        // cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps broadcasts from reaching a destroyed activity while the rest
        // is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track information and dialog 3 is the progress dialog shown while
        // tags are read. The message of dialog 2 is fixed when it is built, which is why
        // dropTrackInfoDialog discards it before each new showing.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    // No playlist file yet: a new playlist, expanded from the player's arrays and saved
    private void expandPlaylist() {
        // A playlist built from the id and the app name becomes current first; the manager service
        // is then started with the four resource arrays to expand it and to save the result under
        // PLAYLIST_FILE.
        AudioplayerPlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(AudioplayerPlaylistManager.action_EXPAND, null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.extra_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.extra_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.extra_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.extra_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.extra_FILENAME, PLAYLIST_FILE);
        intent.putExtra(AudioplayerPlaylistManager.extra_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Pairs files.get(i) with titles.get(i), so titles needs at least as many entries as files;
     * notifyDataSetChanged then redraws every row.
     */
    private void showTracks() {
        Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        items.clear();
        for (int i = 0; i < playlist.files.size(); i++) {
            items.add(new AudioItem(playlist.titles.get(i), playlist.files.get(i)));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each tap gets its own loader and callback; refreshStatus shows the current title or error at
     * once.
     */
    void play(AudioItem item) {
        mediaLoader = new MediaLoader(this, audioCache);
        mediaLoader.load(item, new PlayCallback(this, item));
        refreshStatus();
    }

    /**
     * prepare blocks the calling thread until the data source is ready; an IOException from
     * setDataSource, prepare or start leaves playingTitle unchanged and sets errorMessage.
     */
    private void playLoaded(AudioItem item, MediaInfo mediaInfo) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(mediaInfo.path);
            player.prepare();
            player.start();
            playingTitle = item.title;
            // Cleared only on success, so the status line switches from an earlier error back to a
            // title.
            errorMessage = null;
        } catch (IOException e) {
            errorMessage = getString(R.string.unable_to_play, item.title);
        }
    }

    // Reads the tags of the track's cached file off the main thread
    void showTrackInfo(final AudioItem item) {
        // Every path of the reading thread below removes this progress dialog.
        showDialog(3);
        // The path is worked out on the UI thread before the thread starts. It is empty when the
        // service is not bound or the track is not cached, and that empty path leads to the dialog
        // without tags.
        final String path = audioCache != null && audioCache.isCached(item.path) ? audioCache.getFilePath(item.path) : "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A path whose file is gone is treated the same as no cached file.
                if (path.length() == 0 || !new File(path).exists()) {
                    runOnUiThread(new TrackInfoWithoutTags(AudioplayerActivity.this, item));
                    return;
                }
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoCallback(AudioplayerActivity.this, item).onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new TrackInfoError(AudioplayerActivity.this));
                }
            }
        }).start();
    }

    // A line a known tag, in the order of the labels
    private void composeTrackInfo() {
        // labels[i] names values[i], so the labels array needs at least five entries in this
        // order.
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        String[] values = {trackTitle, trackArtist, trackAlbum, trackGenre, trackPath};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null and empty values are skipped. For example, {"Intro", "", "", "", "/a/b"} gives
            // two lines, labels[0] then labels[4], each followed by a newline.
            if (!TextUtils.isEmpty(values[i])) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the newline after the last line.
        trackInfoText = text.toString().trim();
    }

    private void dropTrackInfoDialog() {
        // removeDialog discards the saved dialog 2, so the next showDialog(2) calls onCreateDialog
        // again and picks up the new trackInfoText.
        removeDialog(2);
    }

    private void refreshStatus() {
        // An error takes precedence over the playing title.
        status.setText(TextUtils.isEmpty(errorMessage) ? playingTitle : errorMessage);
    }

    /**
     * Delivers the loader's outcome for one tapped track back to the activity.
     */
    static final class PlayCallback implements MediaLoader.Callback
    {

        final AudioItem item;
        final AudioplayerActivity activity;

        PlayCallback(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }


        @Override
        public final void onLoaded(final MediaInfo mediaInfo)
        {
            activity.playLoaded(item, mediaInfo);
        }

        @Override
        public final void onError(final String message, final int code)
        {
            // Only codes -3 and -1 set errorMessage; any other code leaves it unchanged, and the
            // status line shows the change at the next refreshStatus.
            switch (code)
            {
                case -3:
                case -1:
                    activity.errorMessage = message;
                    break;
            }
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener
    {

        final AudioItem item;
        final AudioplayerActivity activity;

        TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }


        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            // Both dialogs go first: 3 because reading is over, 2 so that it is rebuilt with the
            // text composed below.
            activity.removeDialog(3);
            activity.dropTrackInfoDialog();

            // The title comes from the grid item, not from the tags.
            activity.trackTitle = item.title;
            // A null result still shows the dialog, with empty artist, album and genre.
            if (null != trackInfo)
            {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            }
            else
            {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }

            activity.trackComment = "";
            activity.trackPath = item.path;

            activity.composeTrackInfo();

            activity.showingTrackInfo = true;

            activity.refreshStatus();

            // Shown last, after composeTrackInfo, because onCreateDialog reads trackInfoText at
            // this point.
            activity.showDialog(2);
        }
    }

    /**
     * Posted by showTrackInfo when the track has no cached file to read tags from.
     */
    static final class TrackInfoWithoutTags implements Runnable
    {

        final AudioItem item;
        final AudioplayerActivity activity;

        TrackInfoWithoutTags(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }


        @Override
        public final void run()
        {
            // This runs the same flow as TrackInfoCallback with no metadata, so the dialog shows
            // only the title and path.
            activity.removeDialog(3);

            activity.dropTrackInfoDialog();

            // Here refreshStatus runs before the fields are filled, while TrackInfoCallback calls
            // it after setting them.
            activity.refreshStatus();

            // The path shown is the item's url, not a cached file path.
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackPath = item.path;

            activity.composeTrackInfo();

            activity.showingTrackInfo = true;

            activity.showDialog(2);
        }
    }

    /**
     * Posted when reading tags throws. It removes only the progress dialog, and leaves the track
     * fields and dialog 2 as they were.
     */
    static final class TrackInfoError implements Runnable
    {

        final AudioplayerActivity activity;

        TrackInfoError(AudioplayerActivity activity)
        {
            this.activity = activity;
        }


        @Override
        public final void run()
        {
            activity.removeDialog(3);

            Toast.makeText(
                    activity,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
