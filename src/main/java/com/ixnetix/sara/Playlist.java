package com.ixnetix.sara;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A playlist: its own details, and one entry per track in files, titles, descriptions and trackTypes
public class Playlist implements Serializable {
    /**
     * Saved playlists are Java-serialized; changing this id makes files saved before it
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String image;
    public String artwork;
    public List<String> files = new ArrayList<>();
    public List<String> titles = new ArrayList<>();
    public List<String> descriptions = new ArrayList<>();
    public List<String> trackTypes = new ArrayList<>();

    // Loads a playlist from, or saves one to, a file in the app's files folder. The file holds the
    // save time, then the playlist.
    public static class PlaylistLoader {

        public enum LoadMode {
            IDLE, LOADING, SAVING, DONE, ABORTED, CANCELLED
        }

        /**
         * Set from other threads, so it is volatile; a CANCELLED put here from outside is kept by
         * setMode.
         */
        public volatile LoadMode mode = LoadMode.IDLE;
        /**
         * Save time in milliseconds since the epoch; set by open(), 0 until then.
         */
        public long timestamp;
        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            // No playlist: a loader built this way is for open() and read(); save() would write
            // null.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Reads the save time. A missing file throws FileNotFoundException; an empty one aborts
        // the load.
        public void open(Context context, String filename) throws IOException {
            setMode(LoadMode.LOADING);
            this.filename = filename;
            FileInputStream file = context.openFileInput(filename);
            try {
                // An empty file would make ObjectInputStream throw on its missing header; ABORTED
                // tells the caller instead.
                if (file.getChannel().size() == 0) {
                    setMode(LoadMode.ABORTED);
                    return;
                }
                // Only the time is read here; read() reopens the file and skips past it.
                timestamp = new ObjectInputStream(file).readLong();
            } finally {
                file.close();
            }
        }

        /**
         * Needs open() first for the filename. Mode turns DONE only once the playlist came back.
         */
        public Playlist read(Context context) throws IOException {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
            try {
                in.readLong();
                Playlist read = (Playlist) in.readObject();
                setMode(LoadMode.DONE);
                return read;
            } catch (ClassNotFoundException e) {
                // Wrapped so the method throws only IOException.
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            setMode(LoadMode.SAVING);
            // MODE_PRIVATE replaces any file of that name.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                // The time goes first so open() can read it without reading the playlist.
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            } finally {
                out.close();
            }
            // A failed write leaves the mode at SAVING; DONE only after the stream closed.
            setMode(LoadMode.DONE);
        }

        // A cancel stays in force whatever the loader does next
        private void setMode(LoadMode next) {
            if (mode != LoadMode.CANCELLED) {
                mode = next;
            }
        }

        public boolean isLoading() {
            return mode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoadMode.SAVING;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean isAborted() {
            return mode == LoadMode.ABORTED;
        }
    }

    // Builds a playlist from resource arrays that give one entry per track; the fields it takes
    // over are the playlist's own
    public static class PlaylistExpander extends Playlist {
        /**
         * Stays true until addTracks sees uneven arrays; build() then gives null.
         */
        private boolean complete = true;
        /**
         * Volatile: another thread polls these flags or cancels while addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Adds a track per file; stops early when cancelled
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // Judged per call on this call's arrays: 3 files with 2 titles gives false, adds
            // nothing and makes build() null, even after earlier calls added tracks.
            complete = titles.length == files.length && descriptions.length == files.length
                    && trackTypes.length == files.length;
            // Cancel is checked before each track, so a cancelled expander may hold only the first
            // few.
            for (int i = 0; complete && i < files.length && !cancelled; i++) {
                this.files.add(files[i]);
                this.titles.add(titles[i]);
                this.descriptions.add(descriptions[i]);
                this.trackTypes.add(trackTypes[i]);
            }
            // Also false after a cancel; isCancelled tells the two ends apart.
            running = false;
            return this;
        }

        // The playlist, or null when the arrays did not give one entry per file
        public Playlist build() {
            if (!complete) {
                return null;
            }
            // A plain Playlist with copied lists, so later addTracks calls leave the result
            // unchanged.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.artwork = artwork;
            playlist.files = new ArrayList<>(files);
            playlist.titles = new ArrayList<>(titles);
            playlist.descriptions = new ArrayList<>(descriptions);
            playlist.trackTypes = new ArrayList<>(trackTypes);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // False from the first addTracks on, whether it finished, was cancelled or was uneven.
            return !started;
        }
    }
}
