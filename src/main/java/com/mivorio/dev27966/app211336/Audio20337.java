/*
 * Playlist screen that builds its list from resource arrays or through its playlist manager, shows
 * it in a RecyclerView and sends play, pause, stop, previous and next to AudioService as intents.
 * A loaded or expanded list arrives through PlaylistManagerReceiver, is matched against whatever
 * the service holds by syncServicePlaylist, and then feeds the adapter and the playback controls.
 * Track info flows from the context menu into progress dialog 3, whose onPrepareDialog starts a
 * task, and the task's callback fills the trackInfo fields and opens dialog 2. Ringtone actions
 * chain a write settings check, a storage permission prompt and SetRingtoneService, carrying
 * pendingPermissionRequest and pendingItemIndex across the prompts. Shuffle and repeat live in one
 * shared preference file and override the modes any loaded list carries.
 */
package com.mivorio.dev27966.app211336;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one playlist and drives playback through a bound AudioService. It also talks
 * to a cache service for downloads, a playlist manager service that loads, expands and saves the
 * playlist file "Audio20337_playlist.json", and a ringtone service. Service results arrive as
 * broadcasts to the inner receivers, which are registered in onStart and unregistered in onStop.
 */
public class Audio20337 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * Null until onCreate builds the fixed list or a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast installs the manager's copy; onServiceConnected may also replace it with the
     * service's own object. Almost every handler tests it for null and either does nothing or
     * toasts error_no_playlist, so code added here must do the same.
     */
    private Playlist playlist;
    /**
     * The three labels are looked up lazily by setCurrentTimeText, setTotalTimeText and
     * setTrackTitle and then kept. Setting trackTitleView back to null, as onStop and playTrack
     * do, forces a fresh lookup and lets refreshPlaybackUi take the title from the service again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Scroll offset of the track info description. It is saved in onSaveInstanceState and
     * reapplied after the dialog text is set, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabel only in that case.
     */
    int appLabelRes = -1;
    /**
     * Found in onCreate after the controls stub is inflated, and again by updatePlayPauseButtons
     * while still null; exactly one of the two buttons is visible at any time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reassigned on every refreshPlaybackUi and nulled in onStop. progressUpdater and the
     * POSITION_CHANGED handler skip their work while it is null, so the one-second update chain
     * cannot outlive a stop.
     */
    private SeekBar seekBar;
    /**
     * Set from the binder in onServiceConnected and cleared only by onDestroy, so it stays null
     * until the first bind completes. Every caller checks it, and the intents for play, pause,
     * stop, previous and next take both their action and their target class from it.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects and not cleared on disconnect, which only resets
     * cacheBound. Context actions that find it null fall back to DOWNLOAD or DELETE intents for
     * AudioCacheService; cancel, and the rewind of a row that is not current, need it and
     * otherwise do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and playlist position, held while a
     * permission prompt or the write settings screen is open. -1 in either field means nothing is
     * pending; every cancel, refusal and completion path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Text for the info dialog, written together by showTrackInfo and the info callbacks and read
     * by onPrepareDialog. An empty or null value hides its row, except the title, which falls back
     * to track_has_no_title. All six are saved and restored so a rotation redraws the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Toast toast = null;
    /**
     * Both tints start as the same translucent white until applyToolbarColors derives them from
     * the toolbar theme. The inactive tint marks shuffle and repeat when they are off.
     */
    private int activeTintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    private String statusText;
    /**
     * The item whose info is being fetched. The track info context action sets it before
     * showDialog(3), onPrepareDialog reads it to choose a task, and every completion, cancel or
     * failure path clears it. It is saved under GettingTrackInfo, and a restored value makes
     * onCreate pass 0 as the maximum playlist age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can call
     * cancel(true) on it. showTrackInfo and the callbacks null it when a result arrives, so a late
     * cancel finds nothing to stop.
     */
    InfoTaskBase trackInfoTask;
    /**
     * Uri of the last live stream whose page gave no usable text; the next info request for it
     * goes straight to the empty metadata dialog. Volatile because the download callback writes it
     * off the main thread.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decided in onCreate from the track types and files arrays, or restored from the saved state
     * while a load is already running. It decides whether onStop saves the list through the
     * manager and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the playlist and the service are ready. onCreate
     * clears it; onServiceConnected and refreshPlaylistAdapter act on it and clear it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnect.
     * bindRequested keeps onStart from binding again while a bind is still in flight; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These five switches start true and nothing in this class changes them, so every context
     * entry and the share action are offered; the ringtone entry also needs hasTelephony. Each
     * handler tests its switch again before acting, so turning one off also disables its handler.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * new Handler() binds to the looper of the thread that constructs the activity, which on
     * Android is the main thread, so runnables posted from task callbacks run where dialogs and
     * views may be changed.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCache cacheCheckTask;
    /**
     * The latest cache reconciliation. syncCache cancels the previous one before starting another,
     * and onStop cancels it, so at most one pass keeps running.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Null before the options menu exists and whenever the menu was built without the refresh
     * item. showRefreshMenu then only sets startProgressWhenReady, and hideRefreshMenu only clears
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found. It survives rotation through
     * the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Last background colour from onToolbarSwatchReady, applied to the music controls strip.
     */
    private int toolbarColor;
    /**
     * Taken straight from bindService's result in onStart, so a refused bind leaves it false and
     * the next onStart tries again; cacheConnection also sets and clears it.
     */
    private boolean cacheBound;
    private View trackInfoView;
    private int rotation = -1;
    private static boolean firstRun = true;
    /**
     * Saved with the state; a restored true value makes onCreate pass 0 as the maximum playlist
     * age, the same as a pending info request.
     */
    boolean showingTrackInfo;
    /**
     * Static, so every instance shares one helper for the theme check in isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Binding to AudioService. On connect it keeps the service, refreshes the controls, restarts
     * the pause blink and reconciles playlists. An empty service receives this playlist. A service
     * already holding the same playlist has its instance adopted here, so both sides share one
     * object and the list shows the service's current track.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service instance through serviceRef; any other binder type
            // fails this cast.
            Audio20337.this.audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
            Audio20337.this.serviceBound = true;
            Audio20337.this.refreshPlaybackUi();
            // Binding can happen while the service is already paused, so the blink starts here as
            // well as on the Paused broadcast.
            if (Audio20337.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio20337.this.blinkTimer != null) Audio20337.this.blinkTimer.start();
            }
            // Reconciliation needs a local list. Without one the service keeps what it holds, and
            // the later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast reconciles through
            // syncServicePlaylist instead.
            if ((Audio20337.this.playlist != null) && (Audio20337.this.audioService != null)) {
                Playlist syncPlaylist = Audio20337.this.audioService.getPlaylist();
                if ((syncPlaylist == null) || (syncPlaylist.size() == 0)) {
                    Audio20337.this.audioService.setPlaylist(Audio20337.this.playlist);
                    // Same reset as the other playlist hand-overs in this class: errorCount back to
                    // 0 and auto-play off.
                    Audio20337.this.audioService.errorCount = 0;
                    Audio20337.this.audioService.setAutoPlay(false);
                } else if (Audio20337.this.playlist.matches(syncPlaylist)) {
                    Audio20337.this.playlist = syncPlaylist;
                    Audio20337.this.audioService.errorCount = 0;
                    Audio20337.this.audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) Audio20337.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(syncPlaylist);
                }
                // A refresh requested before the service was bound is carried out now by starting
                // the first track.
                if (Audio20337.this.refreshPending) {
                    // serviceBound is already true here, so playTrack refreshes the controls
                    // itself instead of binding again.
                    Audio20337.this.playTrack(0);
                    Audio20337.this.refreshPending = false;
                }
            }
            // The indicators read the stored preferences, so they show the saved modes whatever
            // the service holds.
            Audio20337.this.updateShuffleIndicator(Audio20337.this.getShuffleMode());
            Audio20337.this.updateRepeatIndicator(Audio20337.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio20337.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect loads this screen's cache index.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection: serviceRef yields the service
            // instance, and any other binder type fails the cast.
            Audio20337.this.cacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
            Audio20337.this.cacheBound = true;
            // The cache file name is tied to this screen and must stay the same for entries to
            // persist between runs.
            Audio20337.this.cacheService.loadCache("Audio20337_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio20337.this.cacheBound = false;
            // The loader task reference is dropped with the binding.
            Audio20337.this.cacheCheckTask = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio20337.this.currentTimeView != null) {
                // The label is shown when blinkOn is set and the flag then flips, so successive
                // ticks alternate visible and invisible.
                if (Audio20337.this.blinkOn) Audio20337.this.currentTimeView.setVisibility(View.VISIBLE);
                else Audio20337.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio20337.this.blinkOn = (!Audio20337.this.blinkOn);
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms only while the service reports playing. After a pause or
     * stop the chain ends, and refreshPlaybackUi or a Playing broadcast must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio20337.this.audioService != null) if (Audio20337.this.seekBar != null) {
                // The bar's max comes from getDuration in refreshPlaybackUi and its progress from
                // getPosition here, so both values share the unit TimeFormatter.format takes.
                int position = Audio20337.this.audioService.getPosition();
                // -1 from getPosition means no position, so the label falls back to "0:00".
                if (position != -1) {
                    Audio20337.this.seekBar.setProgress(position);
                    Audio20337.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // -1 goes to setProgress unchanged; ProgressBar clamps values below its
                    // minimum, so the bar shows the start.
                    Audio20337.this.seekBar.setProgress(position);
                    Audio20337.this.setCurrentTimeText("0:00");
                }
                if (Audio20337.this.audioService.isPlaying()) {
                    // Posted on the seek bar. The chain ends once onStop clears seekBar and the
                    // next run finds it null.
                    Audio20337.this.seekBar.postDelayed(Audio20337.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then "(artist, album, year)" listing only the parts
     * present, then the uri for web links, all inside the listening_to string. For example, title
     * "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". An item without a
     * title uses its uri, or "" if that is null or empty. A null item yields the listening_to
     * string around "".
     */
    private String buildListeningText(AudioItem currentItem) {
        String listeningText = "";
        if (currentItem != null) if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            listeningText = currentItem.title;
            String trackArtist = currentItem.artist;
            String trackAlbum = currentItem.album;
            String trackYear = currentItem.year;
            boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
            boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
            boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
            // The first present part opens the bracket and later parts add ", " before them. With
            // no artist, album "Live" and year "2001", "Song" becomes "Song (Live, 2001)"; with
            // only the artist "Band" it becomes "Song (Band)".
            if (hasArtist || hasAlbum || hasYear) {
                String metadataInfoText = listeningText + " (";
                if (hasArtist) {
                    metadataInfoText = metadataInfoText + trackArtist;
                    if (hasAlbum) metadataInfoText = metadataInfoText + ", " + trackAlbum;
                    if (hasYear) metadataInfoText = metadataInfoText + ", " + trackYear;
                } else if (hasAlbum) {
                    metadataInfoText = metadataInfoText + trackAlbum;
                    if (hasYear) metadataInfoText = metadataInfoText + ", " + trackYear;
                } else if (hasYear) metadataInfoText = metadataInfoText + trackYear;
                listeningText = metadataInfoText + ")";
            }
            // Web links add the address after a space so the shared text carries it.
            if (currentItem.isWebLink()) {
                if (listeningText.length() > 0) listeningText = listeningText + " ";
                listeningText = listeningText + currentItem.uri;
            }
        } else {
            // Only reached for a non-null item with no title, because this else belongs to the
            // inner if.
            listeningText = currentItem.uri;
            if ((listeningText == null) || (listeningText.length() <= 0)) listeningText = "";
        }
        // The result is always wrapped in listening_to, even when listeningText stayed "", so
        // callers get the template's own words around the text.
        return getString(R.string.listening_to, new Object[]{listeningText});
    }

    /**
     * Runs the ringtone, notification or alarm action for position, asking for external storage
     * write access first if needed. Request types 1, 2 and 3 map to sound types 1, 2 and 4, which
     * getTypeLabel names ringtone, notification and alarm. The request type doubles as the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int requestType, int position) {
        // Stored before asking so onRequestPermissionsResult can find the position again.
        pendingPermissionRequest = requestType;
        pendingItemIndex = position;

        // Nonzero means not granted, since PERMISSION_GRANTED is 0.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first. Only its positive button goes on to the system
            // prompt; every other way out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any button value other than the two below, such as a neutral
                                    // button, counts as a refusal and drops the pending request.
                                    default:
                                        Audio20337.this.pendingPermissionRequest = -1;
                                        Audio20337.this.pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request is the request code here. It must
                                        // still be 1 to 3 for the result switch to act.
                                        ActivityCompat.requestPermissions(Audio20337.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio20337.this.pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio20337.this.pendingPermissionRequest = -1;
                                        Audio20337.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio20337.this.pendingPermissionRequest = -1;
                                Audio20337.this.pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the system prompt opens at once with requestType as
                // the request code; onRequestPermissionsResult later reads the pendingItemIndex
                // stored above.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Permission is already held. Act at once and clear the pending state, because no
            // permission callback will follow.
            switch (requestType) {
                // Request types map to the RingtoneManager constants, whose values 1, 2 and 4 are
                // what getTypeLabel accepts. A request type outside 1 to 3 matches no case and
                // only clears the pending fields.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis limits how old the
     * saved copy may be; callers pass 0 or one day, 1000*60*60*24 = 86,400,000 ms. The reply is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The action is scoped to this screen's manager, and the file name is the same one
        // savePlaylist and enqueueExpandPlaylist send, so load, save and expand all work on one
        // file.
        Intent loadIntent = new Intent("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.action.LOAD", null, this, Audio20337_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20337_playlist.json");
        loadIntent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from the metadata and opens dialog 2. The work is posted because
     * callers include task callbacks. The task and pending item are cleared first, synchronously,
     * so any later callback takes its nothing-pending branch.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            Runnable showInfo = new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one next time.
                    Audio20337.this.removeDialog(3);

                    // This is an identity check. Only the exact object returned by
                    // TrackInfo.empty() counts as no data.
                    if ((metadata != null) && (metadata != TrackInfo.empty())) {
                        // The title becomes the item title, a blank line, then the stream title;
                        // for example "Radio", separator, separator, "Now Song".
                        String lineSeparator = System.getProperty("line.separator");
                        // An empty stream title keeps the plain item title. In the server summary
                        // below, an onlineStatus of 0 reads as offline and any other value as
                        // online; each count is formatted into its own string resource.
                        if (metadata.getStreamTitle().length() > 0)
                            Audio20337.this.trackInfoTitle = (currentItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle());
                        else Audio20337.this.trackInfoTitle = currentItem.title;
                        // Server summary, one line each: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        Audio20337.this.trackInfoShoutcast = (
                                (metadata.onlineStatus != 0 ? Audio20337.this.getString(R.string.metadata_status_online) :
                                        Audio20337.this.getString(R.string.metadata_status_offline)) + lineSeparator
                                        + Audio20337.this.getString(R.string.metadata_current_listeners,
                                        new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSeparator

                                        + Audio20337.this.getString(R.string.metadata_peak_listeners,
                                        new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSeparator
                                        + Audio20337.this.getString(R.string.metadata_max_listeners,
                                        new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSeparator
                                        + Audio20337.this.getString(R.string.metadata_bitrate,
                                        new Object[]{Integer.valueOf(metadata.bitrate)}));
                    } else {
                        // Null metadata and the TrackInfo.empty() marker both land here, leaving
                        // the plain title and no server summary, so onPrepareDialog hides that
                        // row.
                        Audio20337.this.trackInfoTitle = currentItem.title;
                        Audio20337.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides their rows.
                    Audio20337.this.trackInfoArtist = "";
                    Audio20337.this.trackInfoAlbum = "";
                    Audio20337.this.trackInfoYear = "";
                    // The description always comes from the item, whatever the server returned, so
                    // a live stream with a stored description still shows it.
                    Audio20337.this.trackInfoDescription = currentItem.description;
                    Audio20337.this.trackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog fills the view
                    // only while this flag is true.
                    Audio20337.this.showingTrackInfo = true;
                    Audio20337.this.showDialog(2);
                }
            };
            handler.post(showInfo);
        }
    }

    /**
     * SEQUENTIAL, and any mode not listed, resets the icon and uses the inactive tint. SHUFFLE
     * keeps the current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and the service playlist, stores it under PLAYLIST_MODE for
     * getShuffleMode, and toasts message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SEQUENTIAL only sets the mode field; no earlier shuffled order is undone
        // here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local list is shuffled first so the service list can be compared with it below.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or its order differs
            // from the local one, so a matching order is kept.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) if ((playlist == null) || (!servicePlaylist.isSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // The indicator is redrawn even when neither list exists, so the button shows the chosen
        // mode at once.
        updateShuffleIndicator(shuffleMode);
        // The same preference file and keys are used by getShuffleMode, getRepeatMode and
        // setRepeatMode; a change in one must be made in all of them.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and getShuffleMode reads it back with valueOf, which
                // throws on an unknown name, so renaming a ShuffleMode constant breaks values
                // already stored.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS shows the repeat icon; the last two use the active tint. Modes not listed are
     * treated as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps the drawable, which is why OFF and ALL_TRACKS set the plain
                // repeat icon back rather than only changing the tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat on the service and the local playlist, redraws the indicator and stores the mode
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode even when it plays another playlist. Unlike setShuffleMode
        // nothing is reordered, so only the field, the service setting and the stored preference
        // change.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Both buttons get the same click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing and the service holds this playlist. Otherwise play shows, so
     * playback started elsewhere leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playThisPlaylist = (playing) && (isPlayingThisPlaylist());
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        // GONE takes the hidden button out of the layout, so only one of play and pause occupies
        // space.
        if (playButton != null) if (playThisPlaylist) playButton.setVisibility(View.GONE);
        else playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) if (playThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
        else pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at that uri's
     * cache path.
     */
    private boolean cachedFileExists(String uri) {
        // The checks short-circuit, so getFilePath is called only with a bound service and a
        // non-empty uri. CacheRefreshTask calls this from its worker thread.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True when url is non-null and differs from the last live stream that gave no page text. A
     * null url never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The shared toast is built once with empty text and LENGTH_SHORT; later calls only
            // change its text before showing it again.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * textColor -1 means use the toolbar theme's text colour; any other value is used as given.
     * The inactive tint is the theme's secondary colour derived from the active one, or equal to
     * the active tint when no toolbar theme is set.
     */
    private void applyToolbarColors(int textColor) {
        // With -1 and no toolbar theme, activeTintColor keeps its current value, which at first is
        // the translucent white default.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTintColor = textColor;
        }
        // This default holds when the toolbar theme cannot be resolved.
        inactiveTintColor = activeTintColor;
        // The theme is resolved again here, apart from the branch above, so a colour supplied by
        // onToolbarSwatchReady still gets a theme-derived inactive tint.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeTintColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) currentView.setTextColor(activeTintColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive tint; the indicator methods switch them to
        // active when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) totalView.setTextColor(activeTintColor);
    }

    @Override
    public final void onTrackSelected(int pos) {
        // Negative positions are ignored.
        if (pos >= 0) {
            playTrack(pos);
        }
    }

    /**
     * Item ids carry the playlist position and group ids carry the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on these numbers, so they
     * must stay in step.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist adds nothing at all, so no item can carry an
        // out-of-range index into onContextItemSelected.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem it = playlist.getItem(position);
            if (it != null) {
                menu.setHeaderTitle(it.title);

                // Info needs the item itself, so it is added only when getItem returns one; the
                // sound and share entries appear even for a null item, and their handlers look the
                // item up again and toast when it is missing.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only where hasTelephony holds.
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
     * Previous and next drive the service only when it plays this playlist; otherwise they move
     * the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();
            // Views are told apart by id; a click from any other view does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist over even if the service holds another, replacing
                    // it. Unlike playTrack, auto-play is not switched off here.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev27966.app211336.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart sends when binding.
                    intent.putExtra("com.mivorio.dev27966.app211336.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever it is playing, including another
                    // screen's playlist.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also guarantees a non-null audioService in this branch.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Only the selection moves. The next press of play starts from it, because
                        // play sends getCurrentIndex as TRACK_INDEX.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                // between exactly two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                switch (newRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }

        }
    }

    /**
     * The group id picks the action and the item id is the playlist position. An item id of -1 and
     * any unknown group go to super. Groups 11 to 19 act on the cache or player state of one row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every handled group leaves this true, even when its guard found nothing to do, so such
        // clicks never reach super.
        boolean handled = true;
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the item goes to the superclass untouched.
        if (position != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                // Live and file items take the same path here; dialog 3's onPrepareDialog makes
                // the live or file choice from pendingTrackItem when the dialog is prepared.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.trackType.isLiveStream()) {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            } else {

                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 1:
                    // Each sound action checks write settings access first. Without it, the
                    // settings screen is requested, and the storage step follows from
                    // onActivityResult.
                    if (ringtoneMenuEnabled) {
                        // The write settings dialog stores the same type and position, so
                        // onActivityResult can resume with requestStoragePermission once access is
                        // granted.
                        if (canWriteSettings()) requestStoragePermission(1, position);
                        else requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) requestStoragePermission(2, position);
                        else requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) requestStoragePermission(3, position);
                        else requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Groups 16 (pause) and 17 (stop) act only when the row is the service's current
                // track of this same playlist; for any other row they do nothing.
                case 16:
                    if ((audioService != null) && (playlist != null))
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position))) {
                            // errorCount is reset and auto-play switched off before the intent, as
                            // every hand-over to the service in this class does.
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null))
                        if ((playlist.matches(audioService.getPlaylist())) &&

                                (playlist.isCurrentIndex(position))) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    break;
                // Group 18 rewinds: the service's current track seeks to 0 and has its cache
                // progress reset. Any other row only has its stored cache progress reset, which
                // needs the cache service. The list is redrawn after either.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // resetPlayer always brings refresh with it, while refresh alone needs the
                        // cache service. With neither, a non-current row is untouched and the list
                        // is not redrawn.
                        boolean resetPlayer = false;
                        boolean refresh = false;
                        if ((playlist.matches(audioService.getPlaylist())) &&

                                (playlist.isCurrentIndex(position))) {
                            resetPlayer = true;
                            refresh = true;
                        } else if (cacheService != null) {
                            refresh = true;
                        }
                        if (resetPlayer) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if ((cacheService != null) && (refresh)) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row.
                case 14:
                    // playTrack hands this playlist to the service and starts the row, the same as
                    // a tap on it.
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Groups 12 and 11 queue a download; 11 asks for autoplay, 12 does not.
                // Non-cacheable items and live streams are skipped. Without a bound cache service
                // the same request goes out as a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {
                            if (cacheService != null) {
                                // The last argument is the same autoplay choice the AUTOPLAY extra
                                // carries on the intent path below; the middle one is false for
                                // both groups.
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                // Without a binding, starting the service by intent still queues
                                // the download; the result comes back as a cache broadcast to
                                // AudioCacheServiceReceiver.
                                Intent downloadIntent = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", audioItem.uri);
                                // AudioCacheServiceReceiver plays a row only for DOWNLOADED or
                                // ALREADY_IN_CACHE broadcasts whose AUTOPLAY extra is true,
                                // finding the row by FROM_URI.
                                downloadIntent.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only through a bound cache service; while unbound it
                // does nothing.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        // The row's uri is the key the cache service cancels by.
                        if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Shares the row's listening text. If that text is empty, the accent colour
                // description stands in.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem it = playlist.getItem(position);
                            if (it != null) {
                                String shareText = buildListeningText(it);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, new Object[]{AppLabel.getAppName(this, appLabelRes)});
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        // A failed lookup leaves sendIntent null, so only the error toast appears
                        // and no share activity starts.
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * access is now granted, the pending action moves on to the storage step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) if (canWriteSettings()) {
            // Both fields must still be set; a request already dropped by one of the dialogs is
            // not resumed.
            if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1))
                requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
        } else {
            // This else pairs with the canWriteSettings check, so other request codes never reach
            // it and keep their pending state.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires up the controls and restores the saved dialog and menu state. It then either asks the
     * playlist manager for the expandable playlist or builds the fixed one from resources. If the
     * manager is already loading, the screen waits for that broadcast instead of starting another
     * load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio20337_activity_title);
        // The controls are inflated into the stub before the lookups below, so the buttons exist
        // when their listeners are attached.
        ViewStub playStub = (ViewStub) findViewById(R.id.music_controls);
        if (playStub != null) {
            playStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout;
            // onToolbarSwatchReady later finds it by R.id.music_controls.
            playStub.setInflatedId(View.NO_ID);
            View inflated = playStub.inflate();
            if (inflated == null) playStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Fixed size tells the RecyclerView that adapter changes never alter its own size, so the
        // frequent notifyDataSetChanged calls do not relayout its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while unset.
        if (appLabelRes == -1) appLabelRes = AppLabel.resolve(this);
        boolean wasLoadingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A saved pending item means info was loading when the state was saved, which forces a
            // fresh load below.
            if (pendingTrackItem != null) wasLoadingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default when the key is missing, which puts the description at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title label text before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored before the loading check below, which reuses this value instead of working
            // it out again when a load is already running.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Always cleared on create; a refresh from an earlier instance is not carried over.
        refreshPending = false;
        // Only one load or expand is started at a time; a job already running answers through the
        // PlaylistManagerReceiver registered in onStart.
        if (!Audio20337_PlaylistManager.isLoading(this)) {

            // Expandable playlists go through the manager. The load accepts a saved copy up to one
            // day old (86,400,000 ms), or passes 0 when the info dialog was open or loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio20337_track_types, R.array.Audio20337_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo) || (wasLoadingTrackInfo) ? 0L : 1000L * 60L * 60L * 24L);
            } else {
                // The fixed playlist is built from the four resource arrays with the stored
                // shuffle and repeat modes. It uses the same playlist id as enqueueExpandPlaylist.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.playlistId = "Audio20337/playlist_211336_27966_20337";
                Playlist.Builder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio20337_track_files, R.array.Audio20337_track_titles, R.array.Audio20337_track_descriptions, R.array.Audio20337_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // No manager broadcast follows for a fixed list, so the adapter is filled here at
                // once.
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running. Expandability is worked out here only on a fresh start,
            // because a restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio20337_track_types,
                        R.array.Audio20337_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress at once if the running job is an expansion.
            if (Audio20337_PlaylistManager.isExpanding(this)) showRefreshMenu();
        }

        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A layout without contentAdLayout passes null, which AdManager records but leaves without
        // a banner.
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 takes the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is track info, built once around trackInfoView and filled in onPrepareDialog.
     * Dialog 3 is the indeterminate progress shown while info loads; cancelling it cancels the
     * task and clears the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // Kept so onPrepareDialog and onSaveInstanceState can reach the fields and the
                // scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Either way out clears the flag that onSaveInstanceState stores.
                                Audio20337.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio20337.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                return dialog;
            case 3:
                // A ProgressDialog is cancelable by default, so back cancels it and runs the
                // listener below.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task is running. With no task the dialog just closes
                        // and pendingTrackItem stays as it was.
                        if (Audio20337.this.trackInfoTask != null)
                        {
                            Audio20337.this.trackInfoTask.cancel(true);
                            Audio20337.this.trackInfoTask = null;
                            Audio20337.this.pendingTrackItem = null;
                            // Removed rather than dismissed, so the next showDialog(3) creates a
                            // new dialog and onPrepareDialog starts a new task.
                            Audio20337.this.removeDialog(3); }
                    }
                });
        }
        return dialog;
    }

    /**
     * Share is removed when disabled. The refresh item is kept only when needRefreshAction is set,
     * and it is stored so progress can be shown on it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (!needRefreshAction) {
            // Cleared so showRefreshMenu defers instead of touching an item no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now.
            if (startProgressWhenReady) showRefreshMenu();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info task and drops the pending item. Callbacks that still arrive find
     * pendingTrackItem null and only remove the progress dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the worker thread if the task is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped; no unbinding happens here.
        if (audioService != null) {
            audioService = null;
        }
    }

    /**
     * The repeat items act only when a playlist exists. The shuffle items leave found false, so
     * super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean found = false;
        switch (menuItem.getItemId()) {
            // This entry only toasts no_current_track; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent whatever the service plays, as with the stop button.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                found = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the list can come back to the
                // same row.
                savePlaylistPosition();
                // The new list arrives later as PLAYLIST_EXPANDED, whose handler scrolls back to
                // the saved listIndex through refreshPlaylistAdapter.
                enqueueExpandPlaylist();
                found = true;
                break;
            // Prefers the service's now-playing text when it has a track, skipping the no_track
            // placeholder and adding the uri for web links. Otherwise it uses the local current
            // item.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String audioTitle = audioService.getNowPlayingText();
                    // no_track is the text the receiver shows when the service sends none, so it
                    // is never shared as a title; a web link's uri can still be shared on its own.
                    if ((audioTitle != null) && (audioTitle.length() > 0) && (!audioTitle.equals(getString(R.string.no_track))))
                        shareText = getString(R.string.listening_to, new Object[]{audioTitle});
                    AudioItem stItem = audioService.getCurrentItem();
                    if ((stItem != null) && (stItem.isWebLink())) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + stItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }
                // If nothing was found to share, the accent colour description stands in.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[]{AppLabel.getAppName(this, appLabelRes)});
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                found = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    found = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    found = true;
                }
                break;
        }
        if ((!found)) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position, player state and current index on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The same save runs before expansion, so refreshPlaylistAdapter can scroll back to the
        // same row after either.
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown. Artist, album, year, server
     * info and description each show their heading, separator and text only when non-empty. For
     * dialog 3 it starts the info task that matches the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == 2) && (showingTrackInfo)) {
            if (trackInfoView != null) {
                TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                // The else belongs to the title check, so a missing titleView skips both branches;
                // an empty or null title shows track_has_no_title.
                if (titleView != null) if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    titleView.setText(trackInfoTitle);
                else
                    titleView.setText(getString(R.string.track_has_no_title));
                // Each row has a heading, a separator line and the text, shown or hidden together;
                // the blocks below repeat the pattern for album, year, server summary and
                // description.
                View artist_header_view = trackInfoView.findViewById(R.id.artist_heading);
                View artist_header_view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artist_header_view != null) artist_header_view.setVisibility(View.VISIBLE);
                    if (artist_header_view2 != null) artist_header_view2.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_header_view != null) artist_header_view.setVisibility(View.GONE);
                    if (artist_header_view2 != null) artist_header_view2.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View album_header_view = trackInfoView.findViewById(R.id.album_heading);
                View album_header_view2 = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (album_header_view != null) album_header_view.setVisibility(View.VISIBLE);
                    if (album_header_view2 != null) album_header_view2.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_header_view != null) album_header_view.setVisibility(View.GONE);
                    if (album_header_view2 != null) album_header_view2.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View year_header_view = trackInfoView.findViewById(R.id.year_heading);
                View year_header_view2 = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (year_header_view != null) year_header_view.setVisibility(View.VISIBLE);
                    if (year_header_view2 != null) year_header_view2.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_header_view != null) year_header_view.setVisibility(View.GONE);
                    if (year_header_view2 != null) year_header_view2.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                View shoutcast_header_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_header_view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast_header_view != null) shoutcast_header_view.setVisibility(View.VISIBLE);
                    if (shoutcast_header_view2 != null) shoutcast_header_view2.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_header_view != null) shoutcast_header_view.setVisibility(View.GONE);
                    if (shoutcast_header_view2 != null) shoutcast_header_view2.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                View description_header_view = trackInfoView.findViewById(R.id.description_heading);
                View description_header_view2 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (description_header_view != null) description_header_view.setVisibility(View.VISIBLE);
                    if (description_header_view2 != null) description_header_view2.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is read when the runnable runs, so the value
                                    // onCreate restored, or 0 from a fresh info request, is the
                                    // one applied.
                                    scrollView.scrollTo(0, Audio20337.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_header_view != null) description_header_view.setVisibility(View.GONE);
                    if (description_header_view2 != null) description_header_view2.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams fetch their server status with StreamStatusTask, unless this uri already
            // failed, in which case the empty metadata dialog shows at once. Other tracks read stream
            // metadata: assets through MetadataLoader on an asset file descriptor, everything else
            // through StreamInfoTask.
            final AudioItem item = pendingTrackItem;
            // A null pending item leaves nothing to fetch, so the failure runnable closes the
            // dialog with a toast.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamStatusTask statusTask = new StreamStatusTask(new Audio20337_GetTrackInfo(this, item));
                        // Stored so the progress dialog's cancel listener and onDestroy can stop
                        // it.
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    } else showTrackInfo(item, TrackInfo.empty());
                } else {
                    pendingTrackItem = item;
                    Audio20337_GetLocalTrackInfo onTaskResult = new Audio20337_GetLocalTrackInfo(this, item);
                    if (item.isAsset()) {
                        MetadataLoader metadataTask = new MetadataLoader(onTaskResult);
                        trackInfoTask = metadataTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset uris are relative to the playlist's asset folder when it is
                            // set; folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ((folder != null) && (!"".equals(folder)))
                                filename = folder + "/" + filename;
                            // openFd works only on assets stored uncompressed; a compressed asset
                            // also throws an IOException and takes the branch below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset drops the request and shows the item's own title and
                            // description.
                            e.printStackTrace();
                            // Both fields are cleared before the runnable is posted, so a cancel
                            // of dialog 3 in between finds no task.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio20337_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-live items read their tags from the uri through
                        // StreamInfoTask, with the same local callback as assets.
                        StreamInfoTask streamTask = new StreamInfoTask(onTaskResult);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio20337_TrackInfoFailed(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode not
     * listed checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem target;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    target = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    target = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (target != null) {
                    target.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem target = subMenu.findItem(id);
                if (target != null) target.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestStoragePermission, and a grant result of 0
     * is PERMISSION_GRANTED. The pending state is cleared whatever the outcome, including for
     * other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which the platform sends when the request is interrupted,
                // counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, so a later result with an old code finds no position.
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return from stopped, an expandable playlist stored as EXPANDED is expanded again, and one
     * stored as SAVED is reloaded with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Any other stored status leaves the list as it is.
            PlaylistStatus status = Audio20337_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                enqueueExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu state that onCreate restores; the keys must match there.
     * The scroll offset is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set, so onCreate's getParcelable returns null otherwise and no fresh
        // load is forced.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live position is copied into the field first, so the saved value matches
                // what the reader sees.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start and registers the three receivers. Each receiver is
     * created only if onStop cleared it, so a repeated onStart does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start, so a changed preference takes effect after returning to the
        // screen.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app211336.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app211336.extra.PLAYER_TYPE", 0);
            // 1 is Context.BIND_AUTO_CREATE, so binding starts the service if it is not running.
            bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A false result means no connection will arrive; cacheBound stays false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev27966.app211336.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, audioCacheFilter());
        }
        if (audioServiceReceiver == null) {
            IntentFilter ifa = new IntentFilter("com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED");
            ifa.addAction("com.mivorio.dev27966.app211336.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifa.addAction("com.mivorio.dev27966.app211336.broadcast.POSITION_CHANGED");
            ifa.addAction("com.mivorio.dev27966.app211336.broadcast.TRACK_CHANGED");
            ifa.addAction("com.mivorio.dev27966.app211336.broadcast.ERROR");
            ifa.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, ifa);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ifr = new IntentFilter("com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_SET");
            ifr.addAction("com.mivorio.dev27966.app211336.SetRingtoneService.ERROR");
            ifr.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ifr);
        }
        if (playlistReceiver == null) {
            IntentFilter ifp = new IntentFilter("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_LOADED");

            ifp.addAction("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifp.addAction("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifp.addAction("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifp.addAction("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.ERROR");
            ifp.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, ifp);
        }
        // The controls refresh now; if the bind is still pending, onServiceConnected refreshes
        // them again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass, then
     * unbinds and unregisters everything set up in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // A save still running from an earlier stop is not queued a second time.
            if (!Audio20337_PlaylistManager.isSaving(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested counts too, because a bind still in flight is undone only by
        // unbindService.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these ends the progress updater chain and makes the next refresh look the views
        // up again.
        trackTitleView = null;
        seekBar = null;

        // The receivers are unregistered by now, so an expansion that finishes while stopped
        // reaches no one and could not hide its own progress.
        hideRefreshMenu();
    }

    /**
     * A backgroundColor of -1 keeps the current controls background. A textColor of -1 makes
     * applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls root is found by the stub's id and cast to LinearLayout, so the
            // inflated layout must keep that id and type.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android 6.0 no runtime grant was needed to write settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Sends the user to the system write settings screen for this package. The result returns to
     * onActivityResult with code 50, which continues to the storage step. Any answer but the
     * positive button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        // Stored before the dialog opens, so onActivityResult can resume with the same type and
        // position.
        pendingPermissionRequest = requestType;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                Audio20337.this.pendingPermissionRequest = -1;
                                Audio20337.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // This is Settings.ACTION_MANAGE_WRITE_SETTINGS, which exists from
                                // Android 6.0, the same level at which canWriteSettings starts
                                // asking.
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package in this uri must be this app's, or the screen opens
                                // for another app.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev27966.app211336"));

                                // The settings screen returns to onActivityResult whatever the
                                // user did there, and that method checks canWriteSettings again.
                                Audio20337.this.startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio20337.this.pendingPermissionRequest = -1;
                                Audio20337.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio20337.this.pendingPermissionRequest = -1;
                        Audio20337.this.pendingItemIndex = -1;
                    }
                });
    }


    /**
     * Hands activityList to the service. When the service holds an equivalent but not equal list,
     * the service's current track is looked up in activityList, by item and then by uri, and
     * selected there. The service's player state is copied across, so the swap keeps the same
     * track current. A service holding a different playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist activityList) {
        if ((audioService != null) && (activityList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the same list as activityList. An identical list skips the index search but
                // still takes the player state.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(activityList)) {
                        return;
                    }
                    // Keep the service's current track selected in the activity's playlist.
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service's index may not point at its current item, so the current item
                    // is used as the reference.
                    if ((curIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem()))) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // For example, if the service's index 2 now holds another item and its
                            // current item sits at 4 in activityList, index 4 becomes current; a
                            // uri match is tried when the item itself is not found.
                            curIndex = activityList.indexOf(selectedItem);
                            if (curIndex == -1) {
                                curIndex = activityList.indexOfUri(selectedItem.uri);
                            }
                        } else curIndex = -1;
                    }

                    // An item not found leaves the current selection unchanged.
                    if (activityList.isValidIndex(curIndex)) activityList.setCurrentIndex(curIndex);
                }
                // The service's player state is copied for identical and matching lists alike, so
                // savePlaylistPosition stores what the service reports.
                activityList.playerState = audioService.getState();

            }

            // Also reached when the service held no playlist, which then receives this one.
            audioService.setPlaylist(activityList);
            audioService.errorCount = 0;
        }
    }


    /**
     * Maps sound types 1, 2 and 4 to labels. Anything else throws, so callers must pass only these
     * values.
     */
    private String getTypeLabel(int ringtoneType) {
        // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are 1, 2 and 4, so
        // setRingtone's callers always pass one of these cases.
        String typeLabel;
        switch (ringtoneType) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Also stores the text in statusText, which is saved with the state and compared against
     * no_track by the state broadcasts.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        // Looked up again only while null; onStop and playTrack reset it.
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Publishes an empty playlist skeleton to the manager and asks it to expand from the four
     * resource arrays and save afterwards. The reply is a PLAYLIST_EXPANDED or ERROR broadcast,
     * and progress shows until then.
     */
    private void enqueueExpandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20337_PlaylistManager.class);
        // The skeleton holds no tracks; the manager fills it from the four resource ids sent
        // below.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.playlistId = "Audio20337/playlist_211336_27966_20337";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The skeleton's id and modes match the fixed playlist built in onCreate.
        Audio20337_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20337_track_files);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20337_track_titles);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20337_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20337_track_types);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20337_playlist.json");
        // Saving after expanding writes the new list to the file loadPlaylist reads, so a later
        // start can load it.
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * True when the phone type is not PHONE_TYPE_NONE, and also when no TelephonyManager is
     * returned.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Shows refresh progress now, or once the refresh menu item exists.
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            // The item's action view becomes the refresh_progress layout until hideRefreshMenu
            // sets it back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up seekBar again and syncs it with the service. It is enabled only when the service
     * plays this playlist. Max is the track duration, and while playing the progress updater is
     * posted.
     */
    private void refreshPlaybackUi() {
        // Reassigned on every call, which is how the bar comes back after onStop nulled it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the label has not been looked
                    // up since onStop or playTrack cleared it; otherwise the current text stays.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This starts the one-second chain; progressUpdater keeps it going only
                        // while isPlaying holds.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh, so exactly one is attached to the
                // bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback; the time
                        // label follows the drag either way.
                        if (fromUser && (Audio20337.this.audioService != null)) {
                            if (Audio20337.this.isPlayingThisPlaylist()) {
                                Audio20337.this.audioService.seekTo(progress);
                            }
                            Audio20337.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to save to the same file
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.action.SAVE", null, this,
                Audio20337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20337_playlist.json");
        Audio20337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Live streams are refused, and so is a ringtone on a device without telephony, each with a
     * message. Otherwise SetRingtoneService receives the item, the asset folder and the sound type,
     * and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        // External storage must be mounted. The failure toast names the type through getTypeLabel,
        // so ringtoneType must be 1, 2 or 4.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                // The last else of this chain belongs to the null check, so a missing item toasts
                // error_could_not_get_selected_item.
                if (audioItem != null) if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if ((!hasTelephony()) && (ringtoneType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up once and kept; nothing in this class clears totalTimeView.
     */
    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * currentTimeView is also used by the blink timer and stopBlinking, which skip their work
     * while it is null.
     */
    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void stopBlinking()
    {
        // Forced visible because the timer may have stopped on an invisible tick.
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects position in the local list, hands the list to the service and starts that index. It
     * returns early with no adapter item or no service, leaving the local selection changed. If
     * not yet bound, the play intent also binds; otherwise the controls refresh at once.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter, so a position the adapter cannot resolve stops here
            // after the local index has already moved.
            audioItem = adapter.getItem(position);
        }
        if ((audioItem == null) || (this.audioService == null)) {
            return;
        }
        // The playlist, a zero error count and auto-play off are all set before the intent, so the
        // service starts the position in this list.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        this.audioService.setAutoPlay(false);

        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev27966.app211336.extra.TRACK_INDEX", position);

        startService(intent);
        // Cleared so refreshPlaybackUi sets the title from the service's new now-playing text.
        this.trackTitleView = null;
        // The play intent doubles as the bind intent when no binding exists, and bindRequested
        // keeps onStart from binding a second time.
        if (!this.serviceBound)
        {
            this.bindRequested = true;
            bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * Background pass that brings cache entries into line with the files on disk and the player
     * state. A true result means some entry changed and the list is redrawn.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and both
         * services through it from the worker thread.
         */
        Audio20337 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean wasModified;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Read once per pass, so a preference changed during a pass takes effect on the
                // next one.
                boolean cacheEnabled = PrefsHelper.isCachingEnabled();
                boolean downloadAll = PrefsHelper.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another playlist plays, every PLAYING or STREAMING entry goes back to
                    // STOPPED whatever isCurrentTrack says, and the current-track update below is
                    // skipped.
                    boolean thisPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = thisPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    wasModified = false;
                    // The loop stops early once cancelled; onStop cancels the task.
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentAudioItem);
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem item = activity.cacheService.getItem(url);

                                // A file marked as downloaded must still exist while caching is enabled.
                                if (item.cached && !(cacheEnabled && activity.cachedFileExists(url))) {
                                    // For example, caching turned off clears the flag even when
                                    // the file is still on disk.
                                    activity.cacheService.setCached(url, false);
                                    wasModified = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // With download-all on, queued entries start downloading if they
                                // are cacheable and not live.
                                if (downloadAll && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream()))
                                        activity.cacheService.download(audioItem.uri, false, false);
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!thisPlaylistPlaying || !isCurrentTrack)) {
                                    // An entry marked playing or streaming that is not the current
                                    // track of this playlist goes back to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    wasModified = true;
                                }
                            }
                            // The current track of this playlist takes STREAMING, PLAYING or
                            // PAUSED from the service state.
                            if ((thisPlaylistPlaying) && (isCurrentTrack))
                                if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        wasModified = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        wasModified = true;
                                    }
                                else if (activity.audioService.isPaused()) {
                                    // This else-if pairs with isPlaying, since the streaming test
                                    // already has its else; a current track neither playing nor
                                    // paused keeps its stored state.
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    wasModified = true;
                                }
                        }
                    }

                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    wasModified = false;
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if ((activity.cacheService.isLoaded(url)) && (activity.cacheService.getItem(url).cached) && !(cacheEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setCached(url, false);
                                wasModified = true;
                            }
                        }
                    }
                }
            } else {
                wasModified = false;
            }

            return new Boolean(wasModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The redraw is skipped when cancelled, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && (modified.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the scroll
     * position saved under "listIndex". A pending refresh starts track 0 only when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created once; later lists are swapped into it so the RecyclerView
            // keeps the same adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio20337));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Mode 0 is MODE_PRIVATE, and getPreferences uses a file tied to this activity, the
            // same one savePlaylistPosition writes.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    // With no saved listIndex the list starts at row 0.
                    this.layoutManager.scrollToPosition(listIndex);
                }

            }
            if ((this.refreshPending) && (this.playlist != null) && (this.audioService != null)) {
                boolean thisPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!thisPlaylistPlaying))) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The stored preference wins, defaulting to OFF when the key is missing. The fallbacks below
     * apply only if the lookup yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (this.playlist != null) mode = this.playlist.shuffleMode;
            else if (this.audioService != null) mode = this.audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the player state name and the current index to this
     * activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is saved as row 0.
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        // The state name and index are stored next to the scroll row; the index is
                        // -1 when nothing is selected.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause or
                    // expansion goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or a playlist; otherwise whether the service's playlist matches
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        if ((this.audioService == null) || (this.playlist == null)) return false;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        return this.playlist.matches(servicePlaylist);
    }



    /**
     * Redraws the list when the cache changes, reconciles it with the player, and plays a track
     * whose download was asked for with autoplay.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws the list first, so rows show the new cache state
            // before the reconciliation pass finishes.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            String action = intent.getAction();
            // A status change is the sync's own doing; syncing on it again would never end.
            if (!"com.mivorio.dev27966.app211336.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                syncCache();
            }
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false)
                    && ("com.mivorio.dev27966.app211336.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev27966.app211336.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // indexOfUri gives -1 for a uri outside this playlist, so a download started from
                // another screen does not play here.
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Starts a new cache reconciliation, cancelling one still running.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // An AsyncTask runs only once, so each sync needs a new instance; the activity is set
        // before execute so doInBackground can reach it.
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Acts only when the service plays this playlist, so playback from another screen leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.STATE");

                    AudioService.PlayerState playerState = null;
                    if (stateName != null) {
                        try {
                            // An unknown state name is ignored instead of thrown.
                            playerState = AudioService.PlayerState.valueOf(stateName);
                        } catch (IllegalArgumentException e) {
                            playerState = null;
                        }
                    }
                    if (playerState != null) switch (playerState) {
                        case Preparing:
                            // Preparing already shows the pause button and resets the time to 0:00
                            // before any position arrives.
                            if (Audio20337.this.audioService != null)
                                Audio20337.this.setTrackTitle(Audio20337.this.audioService.getNowPlayingText());
                            Audio20337.this.updatePlayPauseButtons(true);
                            Audio20337.this.stopBlinking();
                            if (Audio20337.this.seekBar != null) Audio20337.this.seekBar.setProgress(0);
                            Audio20337.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Looked up again in case refreshPlaybackUi has not run since onStop
                            // cleared it.
                            if (Audio20337.this.seekBar == null)
                                Audio20337.this.seekBar = ((android.widget.SeekBar) Audio20337.this.findViewById(R.id.seekbar));
                            if (Audio20337.this.seekBar != null) Audio20337.this.seekBar.setProgress(0);
                            Audio20337.this.setCurrentTimeText("0:00");
                            Audio20337.this.updatePlayPauseButtons(false);
                            Audio20337.this.stopBlinking();
                            // On stop the title is cleared, unless it already shows no_track.
                            if ((Audio20337.this.statusText != null) && (!Audio20337.this.statusText.equals(Audio20337.this.getString(R.string.no_track))))
                                Audio20337.this.setTrackTitle("");
                            break;
                        case Playing:
                            // refreshPlaybackUi also restarts the one-second updater, which ended
                            // at the last pause or stop.
                            Audio20337.this.refreshPlaybackUi();
                            Audio20337.this.updatePlayPauseButtons(true);
                            Audio20337.this.stopBlinking();
                            break;
                        case Paused:
                            Audio20337.this.updatePlayPauseButtons(false);
                            if (Audio20337.this.blinkTimer != null) Audio20337.this.blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    // A new cache pass follows every state change, so the rows' PLAYING, STREAMING
                    // and PAUSED marks follow the player.
                    syncCache();
                } else if ("com.mivorio.dev27966.app211336.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without SEEK_POSITION moves the bar to 0.
                        int position = intent.getIntExtra("com.mivorio.dev27966.app211336.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev27966.app211336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.NOW_PLAYING_TEXT");
                    if ((titleText != null) && (titleText.length() != 0)) {
                        // Text that arrives after a stop is blanked unless the label already shows
                        // no_track. Missing or empty text shows no_track.
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            titleText = "";
                    } else {
                        titleText = getString(R.string.no_track);
                    }
                    setTrackTitle(titleText);
                } else if ("com.mivorio.dev27966.app211336.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev27966.app211336.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE");
                    // A missing message leaves the title as it was.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results: load, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Also true when the service has no playlist. It is worked out before the field is
                // replaced, because the comparison uses the old list.
                boolean thisPlaylistPlaying = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)))) thisPlaylistPlaying = true;
                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20337_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the adapter gets a
                    // list whose current index already follows the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (thisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // The controls are refreshed against the new list object, since
                    // isPlayingThisPlaylist now compares with it.
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

            } else if ("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the playlist is expanded from resources.
                enqueueExpandPlaylist();
            } else if ("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for a load, done before the field is replaced.
                boolean thisPlaylistPlaying = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)))) thisPlaylistPlaying = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20337_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike a load, an expansion is not saved from here; the manager was asked to
                    // save after expanding.
                    if (thisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Expansion is finished, so the refresh progress stops.
                hideRefreshMenu();
            } else if ("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.mivorio.dev27966.app211336.Audio20337.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusName != null) {
                    try {
                        // valueOf throws on a name it does not know; that is caught and treated as
                        // no status.
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                        status = null;
                    }
                }
                if (status != null) {

                    // Only an expansion error stops the refresh progress; other statuses are
                    // ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop with the other receivers, for the ringtone
     * service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev27966.app211336.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }
}
