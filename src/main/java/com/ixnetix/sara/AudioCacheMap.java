package com.ixnetix.sara;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The cached items by url, at most maxSize of them. Beyond that the least recently used item is
// dropped, and its file deleted when it was saved. Every method holds the map's lock, so a save on a
// worker thread sees no half-made change.
public class AudioCacheMap implements Serializable {
    /**
     * Kept fixed so files saved earlier can still be read.
     */
    private static final long serialVersionUID = 1L;

    public interface FileDeleteListener {
        void onDeleteResult(String url, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient, so save writes neither listener and a loaded map has none until one is set.
     */
    public transient AudioCacheApi.StatusListener statusListener;
    public transient FileDeleteListener deleteListener;

    /**
     * Serialized with the items, so a loaded map keeps the limit it was saved with.
     */
    private final int maxSize;
    // In access order, so the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * A missing file throws FileNotFoundException from FileInputStream. ClassNotFoundException is
     * wrapped, so callers only handle IOException.
     */
    public static AudioCacheMap load(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Synchronized, so the items are written as one consistent state.
     */
    public synchronized void save(File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    // The folder of the audio files: the temporary folder, which Android sets to the app's cache
    // folder, so it needs no permission
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    // A file in the directory named by the url's SHA-1, so each url has its own
    public String generatePath(String url) {
        try {
            StringBuilder name = new StringBuilder();
            // Each digest byte becomes two hex digits. 0x0a gives "0a" and -1 gives "ff", so a
            // name is always 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return new File(getDirectory(), name.toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing key gives a new empty item that is not added, so changes made to it are lost. A
     * hit counts as a use and moves the entry last.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unlike getItem, this does not change the use order.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).saved;
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * An unknown key has an empty path, so the name is "".
     */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * Adds the item when missing. The listener runs while the lock is held.
     */
    public synchronized void setState(String key, CacheItem.State state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Progress is set first so the listener sees it together with the new state.
     */
    public synchronized void setStateWithProgress(String key, int progress, CacheItem.State state) {
        item(key).progress = progress;
        setState(key, state);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    // The other map's items take the place of this map's items under the same url
    public void merge(AudioCacheMap other) {
        // Copied under the other map's lock, which is released before this one is taken. Never
        // holding both locks keeps two opposite merges from deadlocking.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll counts as use, so merged items become the most recent and trim drops this
            // map's own older items first.
            items.putAll(copy);
            trim();
        }
    }

    /**
     * Callers hold the lock. Adding an item can trim older ones away: with maxSize 2 holding a and
     * b, adding c drops a.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Walks from the least recently used entry. Removing through the iterator keeps it valid. Only
     * saved items with a path have a file to delete.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem dropped = entry.getValue();
            if (dropped.saved && dropped.path.length() > 0) {
                boolean result = new File(dropped.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), dropped.path, result);
                }
            }
        }
    }
}
