/*
 * Callback interface that receives the entry's key and its new state on each change.
 */
package com.mivorio.dev27966.app211336;

/**
 * Told of every state set on a cache entry.
 */
public interface CacheListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
