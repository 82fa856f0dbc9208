/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast intent. The static currentPlaylist holds the latest
 * loaded or expanded playlist; expand builds from it and save writes it out. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so the static isLoading, isSaving
 * and isExpanding helpers can check progress from any context. Cancellation arrives on the main
 * thread through onStartCommand, which sets volatile flags and cancels the loader or expander that
 * the worker checks after its steps.
 */
package com.mivorio.dev27966.app211336;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20336_PlaylistManager
extends IntentService {
    /**
     * Actions routed by onHandleIntent; a cancel intent is acted on in onStartCommand as it
     * arrives rather than waiting in the queue.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app211336.Audio20336.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app211336.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app211336.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app211336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared by every instance and by callers of the static accessors; written after a successful
     * load or expand, read by expand and save.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written from onStartCommand on the main thread and read by the worker; nothing shown resets
     * it, so once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a running expand from the main
     * thread.
     */
    private volatile Playlist.Builder expander;
    /**
     * Store for the running load or save; savePlaylist replaces the load's store with its own.
     */
    private volatile Playlist.PlaylistStore loader;

    public Audio20336_PlaylistManager() {
        super("Audio20336_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing was stored under STATUS; a stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev27966.app211336.Audio20336.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio20336_PlaylistManager.getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio20336_PlaylistManager.getStoredStatus(contextWrapper);
        // EXPANDING counts as loading, so an expand in progress reads as a load.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio20336_PlaylistManager.getStoredStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expand can end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Callers set the status first, so the broadcast reports the outcome that triggered it;
        // file name and playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the store opens and its timestamp is within maxAgeInMillis;
     * otherwise null, with status set to the reason, or left at LOADING when the store reports
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist list = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = now - this.loader.timestamp;
                    // A maxAgeInMillis of 0 or less disables the check. With 86400000 (one day)
                    // and a timestamp 90000000 ms before now, age exceeds the limit, so the result
                    // is STALE and nothing is read; a timestamp after now gives a negative age and
                    // is stale as well.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after the read returns, so an IOException while
                        // reading ends as ERROR_LOADING.
                        list = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // before the general one to yield NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from write ends in
     * ERROR_SAVING and an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Commits synchronously to the same preferences file getStoredStatus reads, so static queries
     * from other components see the new status before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev27966.app211336.Audio20336.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled through its state field except while saving, so a
        // write in progress is not marked cancelled; a running or pending expand is cancelled too.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeInMillis);
                    // Any cancel, from the flag, the loader or the expander, discards the result
                    // even if a playlist was read, and reports CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory("android.intent.category.DEFAULT");
                                Audio20336_PlaylistManager.currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, fileName);
                                this.sendBroadcast(intent2);
                            }
                        } else {
                            // A null result arrives with status STALE, NOT_FOUND or ERROR_LOADING,
                            // or still LOADING if the store reported cancelled or failed;
                            // receivers read it from EXTRA_STATUS.
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory("android.intent.category.DEFAULT");
                            intent2.putExtra(EXTRA_STATUS, this.status.name());
                            intent2.putExtra(EXTRA_FILENAME, fileName);
                            this.sendBroadcast(intent2);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from currentPlaylist's id, name, dates, title and
                // storage location plus tracks from four string-array resources.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist source = currentPlaylist;
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off; a missing file name is null, so the flag
                // can stay true and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.Builder(source.id, source.name);
                        if (this.expander != null) {
                            // All four id extras must be supplied: an absent one leaves 0, which
                            // is not a valid resource id, and getStringArray throws
                            // Resources.NotFoundException for it.
                            String[] filesArray = resources.getStringArray(filesArrayId);
                            String[] titlesArray = resources.getStringArray(titlesArrayId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                            this.expander.dateCreated = source.dateCreated;
                            this.expander.dateModified = source.dateModified;
                            this.expander.title = source.title;
                            this.expander.storageLocation = source.storageLocation;
                            playlist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // Checked before the result, so a builder cancelled during the build reports
                // CANCELLED_EXPANDING even when a playlist came back.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Set before sending, so a receiver calling getCurrentPlaylist sees the
                        // expanded list.
                        Audio20336_PlaylistManager.currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.sendBroadcast(intent2);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, fileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this request is handled, which may
                // differ from when it was sent.
                this.setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, fileName);
            } else {
                // Cancellation is done in onStartCommand; when the cancel intent itself reaches
                // the worker, this comparison does nothing.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still inside onHandleIntent; the volatile fields carry these writes across.
        if (intent != null && Audio20336_PlaylistManager.ACTION_CANCEL.equals(action = intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still handed to IntentService, which queues it for onHandleIntent
        // like any other.
        return super.onStartCommand(intent, flags, startId);
    }

}
