/*
 * Plain mutable record that the cache map keeps for each key; callers read and set its public
 * fields directly.
 */
package com.mivorio.dev27966.app211336;

/**
 * One entry of the audio cache map: the file the download goes to, whether it is there, the
 * playback position to resume from, and the entry's state.
 */
public class CacheItem {
	/**
	 * Travels by name in the AudioCache STATUS_CHANGE broadcast and in the cache index file, so the
	 * names must not change.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** Path of the cached file; empty until the map picks one. */
	public String filePath = "";
	/** True while the downloaded file is on disk. */
	public boolean cached;
	/** Playback position to resume from. */
	public int progress;
	public CacheState state = CacheState.NONE;

	/**
	 * A neutral item for keys the map does not hold: no file, not cached, state NONE.
	 */
	public static CacheItem empty() {
		// Each call returns a new instance, so a caller may change the returned item without
		// touching any other.
		return new CacheItem();
	}
}
