/*
 * Checks that the two metadata tasks read tags from the shadow MediaMetadataRetriever and deliver
 * them to the listener. Each test registers tags for a source, runs a task, waits on get for the
 * background work, and then idles the main looper, where delivery happens. The listener records
 * each result and the thread it arrived on.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private static final String URL = "http://localhost:8765/audio/remote.wav";

    /**
     * loaded and threads fill in step, one entry each per delivery.
     */
    private final List<TrackMetadata> loaded = new ArrayList<TrackMetadata>();
    private final List<Thread> threads = new ArrayList<Thread>();
    private final MetadataListener listener = new MetadataListener() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            loaded.add(metadata);
            threads.add(Thread.currentThread());
        }
    };

    @Test
    public void metadataLoaderDeliversTheTagsOfAnAssetDescriptor() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        // A 64-byte file opened read-only, covering offset 0 and length 64. The file's contents
        // are never read.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // Tags are keyed by this descriptor, offset and length. The loader must hand the retriever
        // the same three values to find them.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // get waits only for the background read. The listener is called after the main looper
        // idles.
        new MetadataLoader(listener).execute(afd).get(10, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, loaded.size());
        assertEquals("Asset Song", loaded.get(0).title);
        assertEquals("Asset Band", loaded.get(0).artist);
        assertEquals("2001", loaded.get(0).year);
        // No album was registered, so it stays null.
        assertNull(loaded.get(0).album);
    }

    @Test
    public void streamInfoTaskDeliversRemoteTagsOnTheMainThreadWithTheAlbumArtistAsFallback() throws Exception {
        // Only the album artist is set. The expected artist therefore comes from the album artist
        // fallback.
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Remote Band");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        new StreamInfoTask(listener).execute(URL).get(10, TimeUnit.SECONDS);
        // The background read has finished, but delivery waits for the main looper.
        assertTrue(loaded.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, loaded.size());
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertEquals("Remote Band", loaded.get(0).artist);
        assertEquals("Remote Album", loaded.get(0).album);
    }

    @Test
    public void streamInfoTaskCancelledAfterReadingDeliversNothing() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(URL).get(10, TimeUnit.SECONDS);
        // Cancelling after the read but before the looper runs still stops delivery.
        task.cancel(true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loaded.isEmpty());
    }
}
