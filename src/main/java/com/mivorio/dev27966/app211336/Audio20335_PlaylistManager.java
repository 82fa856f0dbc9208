/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a broadcast. The working playlist lives in a static field that
 * outlives any service instance. LOAD fills it from a file, EXPAND rebuilds it with tracks from
 * string-array resources and can save it, and SAVE writes it back. Status is held in a field and
 * mirrored to SharedPreferences, so other components can poll it through the static readers. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it marks the running store
 * or builder cancelled and stops the service.
 */
package com.mivorio.dev27966.app211336;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20335_PlaylistManager extends IntentService {
    static final String SHARED_PREFS_NAME = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager";
    static final String SHARED_PREFS_NAME_STATUS = "STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app211336.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app211336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app211336.PlaylistManager.extra.STATUS";
    public static final String ACTION_LOAD = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 86,400,000 ms is 24 hours; LOAD uses it when the intent carries no max age.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the latest load or save, so a cancel or destroy can mark that store
     * cancelled.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.Builder expander;
    /**
     * Static, so the playlist survives the service being stopped; replaced by a successful LOAD or
     * EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio20335_PlaylistManager() {
        super("Audio20335_PlaylistManager");
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(settings != null && settings.contains(SHARED_PREFS_NAME_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException on an unknown name; the stored string
            // comes only from setStatus writing status.name().
            result = PlaylistStatus.valueOf(
                    settings.getString(SHARED_PREFS_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the persisted status, not the field, so any component with a context can
     * check progress without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio20335_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the playlist on the File System and Updates the playlist status, also broadcasts
     * on saved or error events.
     *
     * @param playlist the Playlist to save.
     * @param filename the name of the file to save to the the filing system.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any store is created, with
        // ERROR_SAVING in the error broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStore(playlist);
        if(loader == null) return;
        try {
            loader.write(this, filename);
            // SAVED is committed before the broadcast, so a receiver that calls readStatus sees
            // the final state.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        //If the Playlist is stale, mark the status as such and leave playlist null,
        //otherwise load it as normal.
        try {
            loader = new Playlist.PlaylistStore();
            if(loader != null) {
                // The time is taken before open, so time spent opening the file is not counted
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open leaves the store cancelled or failed, no status is set here, so it stays
                // LOADING and null is returned for onHandleIntent to report.
                if(!(loader.isCancelled() || loader.isFailed())) {
                    long ageMilliSecs = now - loader.timestamp;
                    // A max age of zero or less turns off the staleness check, and a timestamp in
                    // the future counts as stale. Example: max age 86,400,000 and a file written
                    // 25 hours ago give an age of 90,000,000, so the status becomes STALE and null
                    // is returned.
                    if(maxAgeMilliSecs > 0 &&
                            (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Update the current status of the PlaylistManager.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the persisted status is current
        // before any broadcast that follows.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_NAME_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast a Playlist Error event.
     *
     * @param filename the Name of the file, can be null.
     * @param playlistId the id of the playlist, can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so callers set the failure status
        // before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load store is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach work already
        // running on the worker thread; the intent is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes priority over any result, so a playlist read after a
                    // cancel is discarded and currentPlaylist stays as it was.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when open
                        // left the store cancelled or failed, and it tells the receiver why
                        // nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // On success the status stays FRESH from loadPlaylist, and the playlist is
                        // stored before the broadcast so receivers can read it at once.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist set by an earlier LOAD or setCurrentPlaylist;
                // with none, ERROR_EXPANDING is broadcast without an id.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    // Resource id 0 is never valid, so a missing extra makes getStringArray throw
                    // Resources.NotFoundException, which nothing here catches.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving can be requested with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read, so a cancelled
                    // expansion does no work.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The builder gets the source's id and title, its other metadata is
                            // copied over, and tracks come from four parallel string arrays.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled from onStartCommand or onDestroy takes priority over a
                    // built result.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast,
                        // which carries only its id; receivers fetch it with getCurrentPlaylist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(expandedIntent);
                        // Saving follows the EXPANDED broadcast, so the status moves on to SAVING
                        // and then SAVED or ERROR_SAVING, with a second broadcast.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when nothing has been loaded or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}
