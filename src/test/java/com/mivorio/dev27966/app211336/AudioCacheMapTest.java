/*
 * Checks that an AudioCacheMap written to a Parcel and read back through CREATOR keeps each
 * entry's progress, cached flag and file path, but not its listener.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /** On a device the map reaches AudioCacheSaver and comes back from AudioCacheLoader parcelled. */
    @Test
    public void mapCrossesAParcelWithItsEntriesButNotItsListener() {
        String key = "http://localhost/audio/episode.wav";
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap();
        map.setListener((changedKey, status) -> told.add(changedKey));
        map.setItem(key, 1234, CacheItem.CacheState.DOWNLOADED);
        map.setPath(key, map.createFilePath(key));
        map.setCached(key, true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading; otherwise CREATOR would start after the written
        // data.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        copy.setState(key, CacheItem.CacheState.READY);
        // The single notification comes from the changes made on the original. setState on the
        // copy adds none, because the listener was not carried over.
        assertEquals(1, told.size());
        CacheItem item = copy.getItem(key);
        assertEquals(1234, item.progress);
        assertTrue(item.cached);
        assertEquals(map.getFilePath(key), item.filePath);
        // The state follows the copy's own change to READY, not the DOWNLOADED it was written
        // with.
        assertEquals(CacheItem.CacheState.READY, item.state);
    }
}
