/*
 * Calls of the audio cache, one entry per audio URI, each entry holding a file path, a cached
 * flag, a progress value and a state.
 */
package com.mivorio.dev27966.app211336;

/**
 * The audio cache map's calls, keyed by the audio URI. AudioCacheMap holds the entries;
 * AudioCacheService hands each call on to the map it has loaded.
 */
public interface AudioCache {
	/** The key's entry, or CacheItem.empty() for an unknown key. */
	CacheItem getItem(String key);

	/** Folder the cached files go in. */
	String getCacheFolder();

	/** Null detaches the listener. */
	void setListener(CacheListener listener);

	/**
	 * In AudioCacheMap this does not tell the listener; only state changes do.
	 */
	void setProgress(String key, int progress);

	/**
	 * AudioCacheMap sets the progress before the state, so a listener told of the state already
	 * finds the new progress.
	 */
	void setItem(String key, int progress, CacheItem.CacheState status);

	/** Tells the listener. */
	void setState(String key, CacheItem.CacheState status);

	void setPath(String key, String filePath);

	/** Whether the downloaded file is on disk. */
	void setCached(String key, boolean cached);

	/** True when the map holds an entry for the key. */
	boolean isLoaded(String key);

	/** True when the entry's file is flagged as downloaded. */
	boolean isCached(String key);

	CacheItem.CacheState getStatus(String key);

	/** The entry's file path; empty for an unknown key. */
	String getFilePath(String key);

	/**
	 * The last segment of the entry's file path.
	 */
	String getFileName(String key);

	/** A path in the cache folder for the file downloaded from the URI. */
	String createFilePath(String fromUri);
}
