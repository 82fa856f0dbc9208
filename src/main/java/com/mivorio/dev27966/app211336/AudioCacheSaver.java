/*
 * Saves a cache map to a private index file off the main thread. The map arrives as the parcelled
 * AUDIO_CACHE extra and is written with AudioCacheMap.write. The reply carries only the file name,
 * not the map.
 */
package com.mivorio.dev27966.app211336;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Background service that writes the cache map it is given to the named cache index file in the
 * app's private files, and answers SAVED, or ERROR when nothing could be written, with the same
 * file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev27966.app211336.extra.AUDIO_CACHE");
		// ERROR is the default; only a write and close that both complete switch it to SAVED.
		String result = "com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.ERROR";
		// A missing map or a null or empty name skips writing and sends ERROR.
		if (cache != null && fileName != null && fileName.length() > 0) {
			try {
				// MODE_PRIVATE replaces any earlier contents of the file.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
				result = "com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
