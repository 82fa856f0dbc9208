/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request is chosen by the action string of its Intent, and each outcome is reported as a
 * broadcast with the default category. The resulting playlist is kept in a static field that other
 * code in the package reads and replaces through getPlaylist and setPlaylist. Every status change
 * is written both to a volatile field and to a private preferences file, so static helpers can ask
 * from any ContextWrapper whether work is under way. A cancel request skips the queue in
 * onStartCommand: it flags the running store or builder and stops the service, and onHandleIntent
 * checks those flags after the work returns.
 */
package com.mivorio.dev27966.app211336;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20338_PlaylistManager extends IntentService {
    /**
     * Intent actions this service accepts; only onStartCommand acts on the cancel action.
     */
    public static final String ACTION_CANCEL_OP = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.action.EXPAND";
public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions sent back to receivers; error broadcasts carry EXTRA_STATUS with the
     * status name, plus the filename or playlist id when known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Resource ids of string arrays passed to Resources.getStringArray during expansion; a missing
     * id is read as 0.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME";
public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.FILES_RES_ID";
/**
 * Maximum age of the saved copy in milliseconds; when absent it defaults to 86400000, and zero or
 * less turns off the staleness check.
 */
public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app211336.PlaylistManager.extra.MAX_AGE_MILLISECS";
public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app211336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_STATUS = "com.mivorio.dev27966.app211336.PlaylistManager.extra.STATUS";
public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app211336.PlaylistManager.extra.TRACK_TYPES_RES_ID";
/**
 * Preference file and key under which setStatus stores the status name and loadStatus reads it
 * back.
 */
public static final String PREFS_FILENAME = "com.mivorio.dev27966.app211336.Audio20338.PlaylistManager";
public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; a successful load or expansion replaces
     * it, and expand and save read it when they start.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand runs on the main thread and flags these objects while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio20338_PlaylistManager() {
        super("Audio20338_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Opens the named store and compares its timestamp with the time taken before opening, reading
     * the playlist only when the copy is fresh. It returns null when the copy is stale, missing,
     * unreadable, cancelled or failed. A cancelled or failed open leaves the status unchanged.
     * Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is 1000, so the
     * playlist is read and marked FRESH. A timestamp in the future gives a negative age, which is
     * marked STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Taken before open so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.isFailed()) {
                        long age = now - playlistLoader.timestamp;
                        // A max age of zero or less never marks the saved copy as stale
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = playlistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise parses the stored name back into
     * the enum with valueOf.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a new store; on success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. An IOException falls through to the same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so broadcasts built afterwards carry the new name; commit writes
     * synchronously, so loadStatus in other components sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcast);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return loadStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader as cancelled, except while saving, so a write under
        // way is not interrupted.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // The builder is cancelled only if it is still pending or running.
        if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources res;
            Playlist playlist;
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so a bad request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms).
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // The result is discarded if a cancel request arrived or the loader or builder was
                // flagged cancelled; this falls through to CANCELLED_LOADING.
                if (!this.cancelled) {
                    if (this.playlistLoader == null || !this.playlistLoader.isCancelled()) {
                        if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent bcast = new Intent();
                                    bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Replaced before the broadcast so receivers that call
                                    // getPlaylist see the new playlist.
                                    currentPlaylist = playlist;
                                    bcast.putExtra(EXTRA_FILENAME, filename);
                                    sendBroadcast(bcast);
                                    return;
                                }
                                return;
                            }
                            // No playlist and no cancellation: the broadcast carries the status
                            // left by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
                            // tell why.
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcast);
                            return;
                        }
                    }
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Rebuilds the current playlist. It keeps the id, title, description, author,
                // image and link, and adds tracks from four parallel resource string arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlist = null;
                    String playlistId = current.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that is already pending ends the request before any resources are
                    // read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.Builder(current.id, current.title);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Local copy of the volatile field so the setup and build all use
                                // the same builder.
                                Playlist.Builder expander = this.playlistExpander;
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.link = current.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build gives CANCELLED_EXPANDING; otherwise a
                    // null result gives ERROR_EXPANDING.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers of PLAYLIST_EXPANDED read the
                                // expanded playlist.
                                currentPlaylist = playlist;
                                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(bcast);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread after the broadcast, so
                                // the stored status then moves on to SAVING and SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_OP.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling is handled here so it takes effect while another intent is still being handled
        if (intent != null) {
            if (ACTION_CANCEL_OP.equals(intent.getAction())) {
                // The flag blocks any later load or expand this instance handles, not just the
                // current one.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The cancel intent is still passed to super below, so it is also queued for
                // onHandleIntent, which does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
