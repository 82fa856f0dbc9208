package com.mivorio.dev27966.app211336;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev27966.app211336.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the audio cache map and forwards every AudioCache call to it. It starts the
 * downloader, saver and loader services and turns their result broadcasts into AudioCache
 * broadcasts. All three report back only by broadcast, so the state fields below track what is
 * still in flight.
 */
public class AudioCacheService extends Service implements AudioCache {
	private AudioCache cache;
	private final Handler handler;
	/**
	 * Name of the cache file whose contents are in the map; empty means none has been loaded yet.
	 */
	private String loadedFile;
	/**
	 * File to load once the save of the current one finishes; empty means nothing is waiting.
	 */
	private String pendingFile;
	// true when the Intent to start loading is fired but before the Receiver gets it
	private boolean loading;
	private String loadingFile;
	// true when the Intent to start saving is fired but before the Receiver gets it
	private boolean saving;
	private String savingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private CacheListener listener;

	public AudioCacheService() {
		this.loadedFile = "";
		this.pendingFile = "";
		this.cache = new AudioCacheMap();
		this.handler = new Handler();
	}

	/**
	 * Every delegating method from here down falls back to a neutral value (empty item, "", false,
	 * NONE) once onDestroy has set the map to null.
	 */
	@Override
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		if (cache != null) {
			return cache.getCacheFolder();
		}
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setItem(String key, int progress, CacheState status) {
		if (cache != null) {
			cache.setItem(key, progress, status);
		}
	}

	@Override
	public final void setState(String key, CacheState status) {
		if (cache != null) {
			cache.setState(key, status);
		}
	}

	@Override
	public final void setPath(String key, String filePath) {
		if (cache != null) {
			cache.setPath(key, filePath);
		}
	}

	@Override
	public final void setCached(String key, boolean cached) {
		if (cache != null) {
			cache.setCached(key, cached);
		}
	}

	public final boolean download(String fromUri,
			boolean overwrite, boolean autoPlayAfterDownload) {
		// check our cache map to see if it's already in the cache
		if (cache != null &&
				fromUri != null && fromUri.length() > 0) {
			// Without overwrite, an existing entry is reused only if its file is still on disk. A
			// stale entry whose file is gone falls through to a fresh download.
			if (!overwrite) {
				// check our cache to see if it already exists, and
				// if it does, just update it and broadcast that it's there
				if (cache.isCached(fromUri)) {
					final String toPath = cache.getFilePath(fromUri);
					if (new File(toPath).exists()) {
						cache.setState(fromUri, CacheState.READY);
						// send a broadcast that it's already there
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.TO_PATH", toPath);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", autoPlayAfterDownload);
						sendBroadcast(broadcastIntent);
						return true;
					}
				}
			}
			// Returns false with no broadcast when the URI is null or empty, the map is gone, or
			// storage is unavailable.
			if (PrefsHelper.isStorageAvailable()) {
				cache.setState(fromUri, CacheState.QUEUED);
				// create the cache folder
				new File(cache.getCacheFolder()).mkdirs();
				// let the cache map pick the file path
				String filePath = cache.createFilePath(fromUri);
				// The destination comes from the map, so the path sent to the downloader and later
				// broadcasts always match the entry.
				cache.setPath(fromUri, filePath);

				// fire up the downloader
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev27966.app211336.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev27966.app211336.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", autoPlayAfterDownload);
				// The overwrite choice is made above, so the downloader is never asked to replace
				// a file itself.
				intent.putExtra("com.mivorio.dev27966.app211336.extra.OVERWRITE", false); // Overwriting is done in this method
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				// A server answering with an HTML page instead of audio is rejected rather than
				// stored as the cached file.
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev27966.app211336.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// no file is known here, so send an empty string
		broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	final void broadcastStatus(String key, CacheState status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name, so receivers must map it back with CacheState.valueOf.
		broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILE", key);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final boolean isLoaded(String key) {
		if (cache != null) {
			return cache.isLoaded(key);
		}
		return false;
	}

	@Override
	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	@Override
	public final CacheState getStatus(String key) {
		if (cache != null) {
			return cache.getStatus(key);
		}
		return CacheState.NONE;
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	@Override
	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	@Override
	public final String createFilePath(String fromUri) {
		if (cache != null) {
			return cache.createFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Ignores a request for the file already being saved; savingFile is cleared only by a saver
	 * result broadcast. The cast means the map must be an AudioCacheMap for it to travel as an
	 * extra.
	 */
	private void startSave(String fileName) {
		if (fileName != null && fileName.length() > 0 &&
				cache != null &&
				!fileName.equals(savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.mivorio.dev27966.app211336.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILENAME", fileName);
			saving = true;
			savingFile = fileName;
			startService(saveIntent);
		}
	}

	/**
	 * Ignores a request for the file already being loaded. The new map only replaces the current
	 * one when the matching LOADED broadcast arrives.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0 &&
				cache != null &&
				!fileName.equals(loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILENAME", fileName);
			loading = true;
			loadingFile = fileName;
			startService(loadIntent);
			// if this was a pending file, clear it
			if (fileName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Switching files is two steps: the current map is saved first, and the pending file is loaded
	 * when the saver reports back. That happens on SAVED, CANCELLED or ERROR alike. With nothing
	 * loaded, the requested file is loaded at once.
	 */
	public final void loadCache(String fileName) {
		if (fileName.length() > 0) {
			// check the service to see if we have a file loaded
			if (loadedFile != null && loadedFile.length() != 0) {
				if (fileName.equals(loadedFile)) {
					// this file is already loaded, nothing is pending
					pendingFile = "";
				} else {
					// set this file as pending and save the current one
					pendingFile = fileName;
					startSave(loadedFile);
				}
			} else {
				// we've got no file loaded, load this one
				startLoad(fileName);
			}
		}
	}

	public final void cancelDownload(String fromUri) {
		// check our cache map to see if we're downloading it
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheState status = cache.getStatus(fromUri);
			// Only an active download is cancelled; a QUEUED entry is left alone.
			if (status == CacheState.DOWNLOADING) {
				// tell the downloader to cancel
				Intent cancelIntent = new Intent("com.mivorio.dev27966.app211336.FileDownloader.action.CANCEL",
						null, getApplicationContext(),
						FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", fromUri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true as soon as the request is accepted, before the file is gone. The outcome
	 * arrives later as a DELETED or ERROR broadcast. An empty path still returns true but changes
	 * nothing.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		// check our cache map to see if it's in the cache
		if (cache != null &&
				fromUri != null && fromUri.length() > 0 &&
				PrefsHelper.isStorageAvailable() &&
				cache.isCached(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				// check if it exists
				if (new File(toPath).exists()) {
					FileDeleter deleter = new FileDeleter(
							new FileDeleter.DeleteCallback() {
								@Override
								public final void onDeleted(boolean result) {
									if (result) {
										// The entry stays in the map with its flag cleared and
										// status READY, so it can be downloaded again; after
										// onDestroy there is no map left to update.
										if (cache != null) {
											cache.setCached(fromUri, false);
											cache.setState(fromUri, CacheState.READY);
										}
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.DELETED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", fromUri);
										broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.TO_PATH", toPath);
										sendBroadcast(broadcastIntent);
									} else {
										final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.ERROR");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE", errorMessage);
										broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILE", fromUri);
										sendBroadcast(broadcastIntent);
									}
								}
							});
					deleter.execute(toPath);
				} else {
					// The file is already missing, so only the map is brought in line, with no
					// broadcast.
					cache.setCached(fromUri, false);
					cache.setState(fromUri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * RECEIVER_NOT_EXPORTED keeps these receivers from taking broadcasts sent by other apps. The
	 * three-argument overload with that flag exists only from API 33.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent unused) {
		// Returning true makes the system call onRebind, not onBind, for later clients.
		return true;
	}

	@Override
	public void onCreate() {
		PrefsHelper.setContext(this);
		// hold on to any cache map that's hanging around
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// pass along all events
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String key, CacheState status) {
				broadcastStatus(key, status);
				if (listener != null) {
					listener.onStatusChanged(key, status);
				}
			}
		});
		// listen for all the resulting broadcasts coming at us from this point
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app211336.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev27966.app211336.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev27966.app211336.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev27966.app211336.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// No saver or loader result can reach this instance before registration, so any
				// earlier in-flight state is dropped.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile before the save below keeps startSave from skipping it as a
			// duplicate of a save still marked in flight.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// save the cached items to the loaded file
		startSave(loadedFile);
		// drop the cache map
		if (cache != null) {
			// Detached so the map no longer calls back into this service.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev27966.app211336.AudioCache.action.START")) {
			// nothing to do here
		} else if (action.equals("com.mivorio.dev27966.app211336.AudioCache.action.SAVE_CACHE")) {
			// get the filename off the intent
			String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
			// check for valid filename
			if (fileName == null || fileName.length() == 0) {
				// just use the default file
				fileName = "com.mivorio.dev27966.app211336_cache.dat";
			}
			startSave(fileName);
		} else if (action.equals("com.mivorio.dev27966.app211336.AudioCache.action.LOAD_CACHE")) {
			// get the filename off the intent
			String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
			// check for valid filename
			if (fileName == null || fileName.length() == 0) {
				// just use the default file
				fileName = "com.mivorio.dev27966.app211336_cache.dat";
			}
			startLoad(fileName);
		} else if (action.equals("com.mivorio.dev27966.app211336.AudioCache.action.SET_ITEM")) {
			// nothing to do here
		} else if (action.equals("com.mivorio.dev27966.app211336.AudioCache.action.DOWNLOAD")) {
			// request this file be downloaded
			String fromUri = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app211336.extra.OVERWRITE", false);
			boolean autoPlayAfterDownload = intent.getBooleanExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlayAfterDownload);
		} else if (action.equals("com.mivorio.dev27966.app211336.AudioCache.action.DELETE")) {
			// request this file be deleted
			String fromUri = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// The service is not restarted after being killed unless more start intents are waiting.
		return START_NOT_STICKY;
	}

	/**
	 * Downloader results for URIs that are not in the current map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app211336.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.isLoaded(fromUri)) {
						final String toPath = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.TO_PATH");
						cache.setState(fromUri, CacheState.DOWNLOADING);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.TO_PATH", toPath);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			if ("com.mivorio.dev27966.app211336.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.isLoaded(fromUri)) {
						final String toPath = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.TO_PATH");
						// The flag is set before the status change, so listeners told of
						// DOWNLOADED already see the entry as present.
						cache.setCached(fromUri, true);
						cache.setState(fromUri, CacheState.DOWNLOADED);
						// should playback start once downloaded?
						final boolean autoPlayAfterDownload = intent.getBooleanExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.DOWNLOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.TO_PATH", toPath);
						broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", autoPlayAfterDownload);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev27966.app211336.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.isLoaded(fromUri)) {
						cache.setState(fromUri, CacheState.CANCELLED);
					}
				}
			} else if ("com.mivorio.dev27966.app211336.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.isLoaded(fromUri)) {
						cache.setState(fromUri, CacheState.ERROR);
						final String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE", errorMessage);
							broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILE", fromUri);
							sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
				// Results for any file other than the one being saved are ignored, so a stale save
				// cannot clear the current state or start a load.
				if (fileName != null && fileName.equals(savingFile)) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					// broadcast that we saved it, clear our saving status
					saving = false;
					savingFile = "";
					// were we waiting for this before we could load a file?
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					// clear our saving status
					saving = false;
					savingFile = "";
					// were we waiting for this before we could load a file?
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev27966.app211336.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					// clear our saving status
					saving = false;
					savingFile = "";
					// were we waiting for this before we could load a file?
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
				// Only the result of the load in flight is accepted.
				if (fileName != null && fileName.equals(loadingFile)) {
					// we already have the file name, so use it here
					loadedFile = fileName;
					// get the audio cache out of the intent
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev27966.app211336.extra.AUDIO_CACHE");
					// was this the pending file?
					if (fileName.equals(pendingFile)) {
						pendingFile = "";
					}
					// pass along for anyone else listening to cache events
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String key, CacheState status) {
							broadcastStatus(key, status);
							if (listener != null) {
								listener.onStatusChanged(key, status);
							}
						}
					});
					// broadcast that we've loaded the new cache
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev27966.app211336.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev27966.app211336.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					// clear our loading status
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					// clear our loading status
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev27966.app211336.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					// clear our loading status
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
}
