/*
 * Loads a cache index file off the main thread and reports the outcome by broadcast. The file name
 * comes in and goes back in the FILENAME extra. The loaded map rides in the AUDIO_CACHE extra of a
 * LOADED reply.
 */
package com.mivorio.dev27966.app211336;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that reads the named cache index file from the app's private files and
 * answers LOADED with the map, or ERROR when the file cannot be read, with the same file name. A
 * file not saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
		AudioCacheMap cache = null;
		// A null or empty name leaves cache null, which turns into an ERROR reply.
		if (fileName != null && fileName.length() > 0) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					// The stream is closed even when read throws part way through.
					in.close();
				}
			} catch (FileNotFoundException e) {
				// First use of this file: start from an empty map, so it gets saved later.
				cache = new AudioCacheMap();
			} catch (IOException e) {
				// Any other read failure leaves cache null, because the assignment never happens,
				// so ERROR is sent and a partly read map is never handed on.
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(cache != null
				? "com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.LOADED"
				: "com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILENAME", fileName);
		broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcastIntent);
	}
}
