package com.ixnetix.sara;

import java.io.Serializable;

// One cached url: the path of its file, the state and progress of its download and whether the
// file was saved
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new item has an empty path, state READY, progress 0 and saved false.
     */
    public String path = "";
    public State state = State.READY;
    public int progress;
    public boolean saved;

    /**
     * Each call returns a new instance, so changing it never touches a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
