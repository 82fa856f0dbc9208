/*
 * Runs SetRingtoneService's intent handling directly on the test thread. A receiver set up before
 * each test catches the RINGTONE_SET or ERROR broadcast that answers each request. One test copies
 * an asset track and checks that the default ringtone now points at a media-store entry with the
 * same bytes. The other names a track with no asset behind it and checks the error text and that
 * no default ringtone was set.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sends the ringtone requests of the screens' context menus and reads the answer and the settings. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Ends with a dot, so action names and extra keys are built by appending their last part.
     */
    private static final String SERVICE = "com.mivorio.dev27966.app211336.SetRingtoneService.";
    /**
     * Every broadcast caught, in the order received. request checks that exactly one arrives.
     */
    private final List<Intent> answers = new ArrayList<Intent>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A filter's extra categories never stop a match, so adding the default category only lets
        // answers that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        request(new AudioItem("theme.wav", "Weekend Theme", "", AudioItem.TrackType.ASSET));
        assertEquals(SERVICE + "RINGTONE_SET", answers.get(0).getAction());

        // The default ringtone is a media store entry in Ringtones whose content is the track's.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor entry = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(entry.moveToFirst());
        // Joined into one string so that a failure shows all three columns at once.
        assertEquals("theme.wav Ringtones/ 1", entry.getString(0) + " " + entry.getString(1) + " " + entry.getInt(2));
        entry.close();
        // The whole content is compared byte for byte with the asset the request names.
        assertArrayEquals(read(app.getAssets().open("Audio20337/theme.wav")), read(app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aMissingTrackAnswersError() {
        request(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        assertEquals(SERVICE + "ERROR", answers.get(0).getAction());
        // The message is built from the item's "Missing", not from its file name.
        assertEquals("Unable to copy Missing", answers.get(0).getStringExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE"));
        // A failed copy must leave the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** As setRingtoneFromItem sends it for a track of Audio20337. */
    private void request(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio20337");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work synchronously here, so everything is done before
        // the looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The answer broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte blocks until read gives -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
