/*
 * Two threads share the service. onStartCommand runs on the main thread, sees every intent first
 * and may raise the cancelled flag. onHandleIntent works through the queue on the worker thread
 * and reads that flag between chunks. currentUri ties a CANCEL to the download in progress. Every
 * broadcast carries FROM_URI and TO_PATH under CATEGORY_DEFAULT, and only the final one echoes
 * AUTOPLAY from the request.
 */
package com.mivorio.dev27966.app211336;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Background service that downloads FROM_URI to TO_PATH over HTTP, one intent at a time on a
 * worker thread, and reports by broadcast: DOWNLOADING once the answer is accepted, then
 * DOWNLOADED, CANCELLED or ERROR. AudioCacheService settles whether a file already there is
 * replaced before it asks, so TO_PATH is always written. CANCEL is acted on in onStartCommand so
 * it can reach the download in progress; a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.mivorio.dev27966.app211336.FileDownloader.action.CANCEL";
	/**
	 * Each broadcast action is this prefix followed by the state, for example DOWNLOADING or
	 * ERROR.
	 */
	private static final String BROADCAST = "com.mivorio.dev27966.app211336.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app211336.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev27966.app211336.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev27966.app211336.extra.AUTOPLAY";
	/** URI of the download in progress. */
	private volatile String currentUri;
	/** Set from the main thread by CANCEL for the download in progress. */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a CANCEL naming the download in progress sets the flag; one for a download still
		// waiting in the queue is dropped, and that download runs later.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())
				&& intent.getStringExtra(EXTRA_FROM_URI) != null
				&& intent.getStringExtra(EXTRA_FROM_URI).equals(currentUri)) {
			cancelled = true;
		}
		// The CANCEL intent is still queued as well, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// Null when the request gives no list, and then any content type is accepted.
		ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev27966.app211336.extra.UNACCEPTABLE_MIME_TYPES");
		File file = new File(toPath);
		Intent result = new Intent(BROADCAST + "DOWNLOADED");
		// Reset for each request so a cancel of the previous download cannot stop this one.
		cancelled = false;
		currentUri = fromUri;
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev27966.app211336.extra.ACCEPT_HEADER"));
			// Anything but 200 fails; for example, a 404 becomes ERROR with the message "<uri>:
			// HTTP 404".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
			}
			String contentType = connection.getContentType();
			// Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
			// Locale.US keeps the lower-casing the same in every locale, and a missing header
			// gives "".
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
			if (badMimeTypes != null && badMimeTypes.contains(mimeType)) {
				throw new IOException(fromUri + ": unacceptable type " + mimeType);
			}
			// Sent only after the status and type checks, so a refused answer goes straight to
			// ERROR without a DOWNLOADING broadcast.
			broadcast(new Intent(BROADCAST + "DOWNLOADING"), fromUri, toPath);
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is tested before each read, so a cancel takes effect once the current
				// read returns.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			if (cancelled) {
				file.delete();
				result = new Intent(BROADCAST + "CANCELLED");
			}
		} catch (IOException e) {
			// out is set only once FileOutputStream has opened the file, so an error before that
			// leaves TO_PATH as it was.
			if (out != null) {
				file.delete();
			}
			result = new Intent(BROADCAST + "ERROR");
			result.putExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE", e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared so that a late CANCEL for this URI matches nothing.
			currentUri = null;
		}
		result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		broadcast(result, fromUri, toPath);
	}

	private void broadcast(Intent broadcastIntent, String fromUri, String toPath) {
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(broadcastIntent);
	}
}
