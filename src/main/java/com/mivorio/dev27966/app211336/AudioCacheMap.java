/*
 * Holds the cache entries in a HashMap keyed by URI. It has two encodings that must stay in step
 * with their readers: writeToParcel with CREATOR for intents, and write with read for the index
 * file. Both write the entry count first, then per entry the key, file path, cached flag, progress
 * and state name; the readers take the same fields in the same order.
 */
package com.mivorio.dev27966.app211336;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by the audio URI. Every setter creates the entry of an unknown
 * key; every getter answers a neutral value for one. It travels as a Parcelable extra to
 * AudioCacheSaver and back from AudioCacheLoader, and is stored by them in a cache index file.
 * The listener is neither parcelled nor stored.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	/**
	 * Stands for no map at all; AudioCacheService replaces it with a new map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the written size, so a count of 0 or less yields an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.cached = in.readInt() != 0;
				item.progress = in.readInt();
				// The state is stored by name, so renaming a CacheState constant makes valueOf
				// throw on parcels or files that hold the old name.
				item.state = CacheItem.CacheState.valueOf(in.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Returns the key's entry, first creating and storing a fresh CacheItem for an unknown key.
	 * The setters and both readers go through it, so a key that appears twice in the data ends up
	 * as one entry holding the last values.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Unlike the setters, a lookup of an unknown key creates no entry, so isLoaded stays false
		// afterwards.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's folder on external storage, so no Context is needed.
	 */
	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev27966.app211336/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	@Override
	public void setItem(String key, int progress, CacheItem.CacheState status) {
		setProgress(key, progress);
		setState(key, status);
	}

	@Override
	public void setState(String key, CacheItem.CacheState status) {
		entry(key).state = status;
		// Only state changes reach the listener; progress, path and cached changes stay silent.
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	@Override
	public void setPath(String key, String filePath) {
		entry(key).filePath = filePath;
	}

	@Override
	public void setCached(String key, boolean cached) {
		entry(key).cached = cached;
	}

	@Override
	public boolean isLoaded(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	@Override
	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	@Override
	public String getFilePath(String key) {
		return getItem(key).filePath;
	}

	@Override
	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The name is the URI's hash in hex, with the URI's file extension.
	 */
	@Override
	public String createFilePath(String fromUri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		// Example: a URI whose hashCode is -1 and whose address ends in .mp3 gets the name
		// ffffffff.mp3, because toHexString prints negatives in two's complement. Without an
		// extension the name has no dot. Equal URIs always map to the same path.
		String name = Integer.toHexString(fromUri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
		return new File(getCacheFolder(), name).getPath();
	}

	/**
	 * Writes the entries in the cache index file's form, which read takes back.
	 */
	void write(DataOutputStream out) throws IOException {
		// The count goes first so read knows how many entries follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// Mirrors write field by field; a change to one must be made to the other.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.entry(in.readUTF());
			item.filePath = in.readUTF();
			item.cached = in.readBoolean();
			item.progress = in.readInt();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Same field order as createFromParcel, but strings go through writeString and the flag is
		// written as an int, 1 or 0.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.cached ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.state.name());
		}
	}
}
