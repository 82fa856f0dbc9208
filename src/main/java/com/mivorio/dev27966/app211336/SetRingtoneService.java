/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, asset folder and sound type from the extras, and copy writes the audio into the public
 * folder for that type. copy gets its source from open, which tries the bundled asset, then the
 * file cachedFile finds, then the track's URL. The media store uri of the copy becomes the type's
 * default, and success or an IO failure each end in one broadcast limited to this app's package.
 */
package com.mivorio.dev27966.app211336;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its audio (the
 * bundled asset, the cached file or a download) into the public folder of that type, registers
 * the copy with the media store and sets it as the default of the type. Answers RINGTONE_SET, or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app211336.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The type defaults to ringtone when the extra is absent; copy also treats any value other
        // than notification or alarm as ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // The success broadcast is built only after the default has been set, so a failed copy
            // never reports success.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
            answer = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
            answer = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_copy_sound, item.title));
        }
        // Receivers must list the default category in their filter, since every category on the
        // intent has to appear in a filter for it to match.
        answer.setPackage(getPackageName());
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(answer);
    }

    /**
     * Copies the track, named as its file, into the public folder of the type and registers the
     * copy: from Android 10 the media store makes the file, before it the copy is written there
     * and then registered.
     *
     * @return the media store entry of the copy
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Picks the public folder from the type, e.g. TYPE_ALARM gives DIRECTORY_ALARMS and
        // anything unmatched gives DIRECTORY_RINGTONES.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the track's address, e.g. a uri ending in
        // /tones/bell.mp3 gives bell.mp3, and the MIME type is guessed from its extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three sound flags is true, matching the type chosen above, and
        // IS_MUSIC is cleared.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The source is opened before any output is made, so a missing source fails before a media
        // entry or file exists.
        InputStream in = open(item, folder);
        try {
            Uri uri = null;
            OutputStream out;
            // From Android 10 the copy is placed by RELATIVE_PATH: the insert creates the entry
            // first and the bytes are written through the resolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before Android 10 the file is written straight into the public folder, and its
                // path goes into DATA for the insert done after copying.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                out = new FileOutputStream(file);
            }
            // Only the Android 10 branch can leave out null, when the insert returned no entry.
            if (out == null) {
                throw new IOException("no media store entry for " + name);
            }
            try {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read reports -1; only the n bytes
                // actually read are written.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closing before the later insert means the pre-Android 10 file is complete when
                // it is registered.
                out.close();
            }
            // uri is still null only on the pre-Android 10 path; the content uri is chosen from
            // the file path stored in DATA.
            if (uri == null) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
                        values.getAsString(MediaStore.MediaColumns.DATA)), values);
            }
            return uri;
        } finally {
            // The source is closed on every path, including when creating the output throws.
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are folder/uri when a non-empty folder is given, else uri alone; e.g.
            // folder "tones" and uri "bell.mp3" open "tones/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        File cached = cachedFile(item);
        // A cached file is read in preference to the network; without one the track's address is
        // opened as a URL.
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * @return the file the audio cache keeps for the track's address, or null when it has none
     */
    private File cachedFile(AudioItem item) {
        // isFile rejects both a missing path and a directory, so only an existing regular file is
        // returned.
        File file = new File(new AudioCacheMap().createFilePath(item.uri));
        return file.isFile() ? file : null;
    }
}
