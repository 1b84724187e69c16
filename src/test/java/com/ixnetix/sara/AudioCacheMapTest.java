/*
 * JUnit tests of the audio cache map, using temporary files: evicting the least recently used item
 * once the capacity is passed, and merging another map's items.
 */
package com.ixnetix.sara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener logs each dropped url with its result, so the log shows what
        // was evicted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, result) -> deleted.add(url + " " + result));
        File first = folder.newFile();
        map.setPath("first", first.getPath());
        map.setSaved("first", true);
        map.setPath("second", folder.newFile().getPath());
        map.setSaved("second", true);
        // Reading first makes second the least recently used, so adding third as the third item
        // evicts second.
        map.getItem("first");

        map.setState("third", CacheItem.State.QUEUED);

        assertTrue(map.contains("first"));
        assertFalse(map.contains("second"));
        assertEquals("[second true]", deleted.toString());
        // Only second is evicted: first's file is still on disk, and second's path now reads as an
        // empty string.
        assertTrue(first.exists());
        assertEquals("", map.getFilePath("second"));
    }

    @Test
    public void mergeTakesTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/mine");
        map.setPath("b", "/mine/b");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/theirs");

        map.merge(other);

        assertEquals("/theirs", map.getFilePath("a"));
        assertEquals("/mine/b", map.getFilePath("b"));
        // After the merge, a's path comes from other and b keeps its own, and the two urls still
        // get distinct generated paths.
        assertFalse(map.generatePath("a").equals(map.generatePath("b")));
    }
}
