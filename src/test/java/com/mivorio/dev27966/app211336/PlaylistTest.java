/*
 * Tests Playlist, AudioItem and Playlist.PlaylistStore on their own, without any screen. One test
 * builds Audio20337's list from its resources and checks lookups, matching and parceling. The
 * others build lists of plain asset rows to check shuffle order and repeat modes, or write files
 * to see how the store reports a missing or malformed file. The build helper at the end is shared
 * by all of them.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lookUpsOfTheScreensAnswerNullOrMinusOneForWhatIsNotThere() {
        // Audio20335's resources can be expanded and Audio20337's cannot.
        assertTrue(Playlist.isExpandable(app, R.array.Audio20335_track_types, R.array.Audio20335_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio20337_track_types, R.array.Audio20337_track_files));
        // Two separate builds of the same resources let matching be told apart from identity.
        Playlist playlist = build(app, 0);
        Playlist sameList = build(app, 0);
        assertEquals(4, playlist.size());
        assertEquals("Audio20337", playlist.folder);
        // Lookups outside 0 to 3 return null instead of throwing, and no row is current until one
        // is chosen.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(4));
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.matches(null));
        assertTrue(playlist.matches(sameList));
        // The two lists match by content but are separate objects, so isIdentical is false.
        assertFalse(playlist.isIdentical(sameList));
        // indexOf finds an item taken from the other list, so it compares by content rather than
        // by reference.
        assertEquals(2, playlist.indexOf(sameList.getItem(2)));
        assertEquals(3, playlist.indexOfUri("http://localhost:8765/stream"));
        assertEquals(-1, playlist.indexOfUri("http://localhost:8765/elsewhere"));
        assertTrue(playlist.getItem(3).trackType.isLiveStream());
        assertFalse(playlist.getItem(0).matches(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, playlist.getItem(0)));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist.getItem(2), 0);
        // Rewinding to 0 is needed before reading, because writing leaves the position at the end
        // of the parcel.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.matches(playlist.getItem(2)));
        assertTrue(copy.isCacheable());
    }

    @Test
    public void shufflingChangesThePlayOrderButNoRow() {
        // 20 rows make it very unlikely that a shuffle keeps the original order by chance.
        Playlist playlist = build(null, 20);
        Playlist unshuffled = build(null, 20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.isSameOrder(unshuffled));
        int[] played = new int[20];
        for (int i = 0; i < 20; i++) {
            // Shuffling changes only the play order; each row keeps its own position.
            assertEquals("row " + i, unshuffled.getItem(i).uri, playlist.getItem(i).uri);
            assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
            played[i] = playlist.getCurrentIndex();
        }
        // After all 20 rows have played, an automatic advance finds nothing left.
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        int[] inOrder = played.clone();
        Arrays.sort(inOrder);
        // The order played differs from sorted order, yet once sorted it is exactly 0 to 19, so
        // every row played exactly once.
        assertNotEquals(Arrays.toString(inOrder), Arrays.toString(played));
        for (int i = 0; i < 20; i++) {
            assertEquals(i, inOrder[i]);
        }
    }

    @Test
    public void repeatModesDecideWhatComesAfterTheEnd() {
        Playlist playlist = build(null, 3);
        playlist.setCurrentIndex(2);
        // With repeat OFF, an automatic advance at the last row fails and leaves the index at 2.
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same row on an automatic advance, but a manual next at the end
        // still fails.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes to 2.
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at the first row fails and the index stays at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theStoreTellsAMissingFileFromABadOne() throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            // A missing file must throw FileNotFoundException.
            store.open(app, "missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = app.openFileOutput("bad_playlist.json", 0);
        // The file is valid JSON, but its timestamp is not a number.
        out.write("{\"timestamp\": \"yesterday\"}".getBytes("UTF-8"));
        out.close();
        store = new Playlist.PlaylistStore();
        try {
            store.open(app, "bad_playlist.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            // A bad file is also recorded in the store itself, through isFailed.
            assertTrue(store.isFailed());
        }
    }

    /** Audio20337's playlist from its resources when context is given, else rows asset tracks. */
    private static Playlist build(Application context, int rows) {
        Playlist.Builder builder = new Playlist.Builder("Audio20337/playlist_211336_27966_20337", null);
        if (context != null) {
            // When a context is given, rows is ignored and the list comes from Audio20337's four
            // resource arrays.
            return builder.addTracks(context, R.array.Audio20337_track_files, R.array.Audio20337_track_titles,
                    R.array.Audio20337_track_descriptions, R.array.Audio20337_track_types).build();
        }
        String[] files = new String[rows];
        String[] types = new String[rows];
        for (int i = 0; i < rows; i++) {
            // The file name is reused as title and description, so the rows track0.wav to
            // track19.wav differ only by their index.
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        return builder.addTracks(files, files, files, types).build();
    }
}
