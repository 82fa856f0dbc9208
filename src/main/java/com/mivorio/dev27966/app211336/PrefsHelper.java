/*
 * Offers static storage and preference checks. setContext stores one application context, and each
 * boolean getter reads its key from the default preferences through that context, using a fixed
 * default while none is stored.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

/**
 * Storage and cache settings for callers that have no Context. The settings are read from the
 * app's default preferences through the application context that AudioCacheService hands over
 * when it is created; before that, the defaults apply.
 */
public final class PrefsHelper {
	/** Keep downloaded files; on by default. */
	static final String CACHING_ENABLED = "CACHING_ENABLED";
	/** Download queued entries without being asked; off by default. */
	static final String AUTO_DOWNLOAD_ENABLED = "AUTO_DOWNLOAD_ENABLED";
	private static Context appContext;

	private PrefsHelper() {}

	static void setContext(Context context) {
		// Keeps the application context rather than the caller's, so an activity or service passed
		// here is not held after it ends.
		appContext = context.getApplicationContext();
	}

	/** External storage is mounted and writable. */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED passes, so a read-only mount counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isCachingEnabled() {
		return getBoolean(CACHING_ENABLED, true);
	}

	public static boolean isAutoDownloadEnabled() {
		return getBoolean(AUTO_DOWNLOAD_ENABLED, false);
	}

	/**
	 * With no context stored, returns the given default without touching preferences; e.g.
	 * isCachingEnabled() gives true and isAutoDownloadEnabled() false before setContext runs.
	 */
	private static boolean getBoolean(String key, boolean defaultValue) {
		return appContext != null
				? PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(key, defaultValue)
				: defaultValue;
	}
}
