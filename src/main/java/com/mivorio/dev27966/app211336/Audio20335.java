/*
 * Runs one audio screen: a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, track info dialogs and actions that set a track as ringtone,
 * notification or alarm sound. Playback runs in a bound AudioService and caching in a bound
 * AudioCacheService, and the playlist comes either straight from resource arrays or from the
 * Audio20335_PlaylistManager service, which loads, expands and saves it. The services' state flows
 * back to this screen through broadcast receivers, which are registered in onStart and removed in
 * onStop. Most player actions and UI updates apply only while isPlayingCurrentPlaylist holds, that
 * is, while this screen's playlist matches the one the service holds. Shuffle and repeat modes are
 * kept in shared preferences, which every reader treats as the source of truth.
 */
package com.mivorio.dev27966.app211336;

import android.Manifest;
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
 * The activity is also the adapter's callback target: TrackListAdapter reports taps through
 * onTrackSelected and long presses through onCreateTrackContextMenu. The bottom control buttons
 * are routed through onClick.
 */
public class Audio20335 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * This single static helper is shared by every instance of the screen. Its only use here is
     * the theme check in isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * These six strings are the contents of the track info dialog (dialog 2). showTrackInfo fills
     * them, and they are saved and restored with the instance state. onPrepareDialog hides any row
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When true, the playlist comes from Audio20335_PlaylistManager rather than being built in
     * place, the refresh action is offered, and onStop and onRestart save and reload the list.
     * onCreate recomputes it from the resource arrays unless the manager is busy; in that case it
     * keeps the restored value.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshPlaylistView call starts track 0 and then
     * clears the flag. onCreate always starts it at false.
     */
    private boolean playlistRefreshPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in every
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only while the options menu contains one; it stays null before
     * the menu exists and after the item is removed. startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was requested before the menu item existed.
     * onCreateOptionsMenu starts it once the item is there. The flag is saved in the bundle, so a
     * spinner that is due survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens dialog 2 until that dialog is confirmed or
     * cancelled. onSaveInstanceState saves the scroll position only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cacheRequest;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and shown again after recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * 0xffffffff means "not resolved yet"; onCreate fills it from AppLabel only in that case.
     */
    int appLabelRes = 0xffffffff;
    /**
     * Holds a pending ringtone request across permission dialogs and the system settings screen:
     * the code (1 ringtone, 2 notification, 3 alarm) and the playlist index it applies to. -1 in
     * both fields means nothing is pending, and every refusal, cancel or result resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses, so each new message replaces the text on screen rather
     * than queuing behind the last.
     */
    private Toast toast = null;
    /**
     * The tints for control icons and time labels. applyThemeColors recomputes both; shuffle and
     * repeat use inactiveTint while their mode is off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from the bindService
     * call until onStop, and it keeps onStart from binding a second time while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int toolbarColor;
    /**
     * These switches decide which long-press menu entries onCreateTrackContextMenu adds, and the
     * matching group handlers in onContextItemSelected check them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the Runnables posted to it run on the UI thread. It is used to
     * open and close dialogs from paths where showDialog or onPrepareDialog is still on the stack.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Connects the screen to AudioService. On connect it shares the playlist, restores the seek
     * bar, blink state and indicators. On disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder is expected to be a ServiceBinder that wraps a reference to the service;
            // any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A connection made while the player is paused starts the blinking time label straight
            // away, because no STATE_CHANGED broadcast will come to start it.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Playlist handover: a service with no list, or an empty one, gets this screen's list.
            // A service already holding a matching list keeps it, and this screen adopts that same
            // instance so the current index and state are shared. A service playing some other
            // list is left as it is.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    // From here on the screen and the service point to the same Playlist object,
                    // and the adapter is switched to it so its rows reflect the player's position.
                    playlist = currentPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A queued first play runs only here, once the service is known, and the flag is
                // cleared so it runs once.
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, not from the service, so
            // they match what getShuffleMode and getRepeatMode return everywhere else.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            updateShuffleIndicator(shuffle);
            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connects to AudioCacheService and has it load its saved state from the named data file as
     * soon as the binding arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio20335_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the flag is cleared, so the next onStart binds again.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one reconciliation task runs at a time: syncCache cancels the previous one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The vertical scroll of the dialog's description area. It is saved with the instance state
     * and posted back to the scroll view each time dialog 2 is prepared; showTrackInfo resets it
     * to 0 for a new track.
     */
    int trackInfoScrollY;
    private boolean cacheServiceBound;
    /**
     * A uri that onPrepareDialog compares, through isDifferentFromLastHtml, before fetching a live
     * stream's status. When the item's uri equals it, no fetch starts and an empty info is shown.
     * Being volatile, it gives reads from any thread the latest write.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info dialog 3 is fetching. It is set before showDialog(3), saved as a
     * Parcelable so a rotation mid-fetch starts the fetch again, and cleared when the fetch ends,
     * is cancelled or fails.
     */
    AudioItem gettingTrackItem;
    /**
     * The running track info fetch; only one runs at a time. onDestroy and the progress dialog's
     * cancel handler cancel it with interrupt.
     */
    InfoTaskBase trackInfoTask;
    /**
     * Flashes the current-time label while playback is paused. Each tick applies blinkVisible and
     * then flips it, so the label alternates between shown and hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // With blinkVisible starting false, the first tick hides the label and the second
                // shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The parent screen counts as reachable only under the "material" theme, as themeHelper
     * reports it.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Advances the seek bar and current time once a second while playing. It posts itself again
     * only while the player is playing and the seek bar is known; onStop sets seekBar to null, so
     * the loop ends at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the player has none to report, so the label shows
                    // 0:00 in place of a formatted value.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen in order: controls, list, restored state, then the playlist. The playlist
     * is either built at once from resource arrays or requested from Audio20335_PlaylistManager,
     * whose answer arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio20335_activity_title);
        // The control bar comes from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id its own layout gives it rather than taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since the list is used without a null check here
        // and in many handlers. Fixed size lets RecyclerView skip relayout when only row contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == 0xffffffff) {
            appLabelRes = AppLabel.resolve(this);
        }
        // showingRestoredTrackInfo is true when the saved state had a fetch in progress or an open
        // info dialog. It then makes the playlist load below ask for a max age of 0 instead of the
        // default.
        boolean showingRestoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match the ones onSaveInstanceState writes, including
            // "LastBad7Html" exactly as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingRestoredTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The status line is set again through setTrackTitle, so the restored text shows
            // before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh flags are restored before the playlist branch below, which
            // may overwrite needRefreshAction and playlistExpandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // No automatic first play is queued on creation.
        playlistRefreshPending = false;
        // When the manager is idle, this decides afresh. An expandable playlist is requested from
        // the manager; otherwise the list is built here and shown at once. The playlistId and
        // ownerClassName set here are the same values expandPlaylist uses.
        if (!Audio20335_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio20335_track_types, R.array.Audio20335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingRestoredTrackInfo ? Audio20335_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0);
            } else {
                // Tracks come from four parallel arrays (files, titles, descriptions and types),
                // and the shuffle and repeat modes come from preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio20335/playlist_211336_27966_20335";
                builder = builder.addTracks(this, R.array.Audio20335_track_files, R.array.Audio20335_track_titles, R.array.Audio20335_track_descriptions, R.array.Audio20335_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent. Only a fresh
            // start computes expandability; after recreation the restored value stands. The result
            // arrives through PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio20335_track_types, R.array.Audio20335_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner for an expansion already under way; if the menu item
            // doesn't exist yet, the request is deferred through startProgressWhenReady.
            if (Audio20335_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display screen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screen != null) {
            displayRotation = screen.getRotation();
        }
        // 0xffffffff as the label color makes applyThemeColors read the tint from the toolbar
        // theme.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back: the info dialog's contents and scroll, the fetch item,
     * the spinner and refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the
        // previously stored trackInfoScrollY is not saved again.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
     * Cancels a running info fetch so it can't report into a destroyed activity, and drops the
     * item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Flags that this instance is being handed across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop need a bound service and
     * silently do nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service, replacing whatever
                    // it held, then starts the service's play action at the playlist's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev27966.app211336.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev27966.app211336.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next are sent to the service.
                // Otherwise only the local list's position moves and the rows are redrawn, with no
                // playback started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast. Any mode other
                // than SEQUENTIAL counts as on and switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap,
                // with a toast naming the new mode. For example, two taps from OFF leave
                // ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the options menu. Share is pinned to the action bar when enabled and removed
     * otherwise. Refresh stays only for expandable playlists, and a spinner deferred before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be captured before startRefreshAnimation runs, because that method
        // checks it to choose between starting now and deferring.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemToCheck = null;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                itemToCheck = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemToCheck = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        itemToCheck = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        itemToCheck = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        itemToCheck = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions either finish directly or set shuffleMode or repeatMode, which are applied
     * after the switch without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the new list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text comes from the service while it has a prepared track, otherwise from
                // this playlist's current item. When both are empty, it falls back to a label
                // built from appLabelRes.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's placeholder text for no track is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    // For a web link the item's uri is appended after the text, separated by a
                    // space, or stands alone when no title text was built.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // With no prepared track in the service, the text comes from this list's
                    // current item. nowPlayingText always wraps its result in
                    // R.string.listening_to, so this path returns that formatted string even for
                    // an item with no title or uri.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            nowPlayingText = nowPlayingText(audioItem);
                        }
                    }
                }
                // The app's name stands in when nothing else produced text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            // This entry only ever shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so after their mode is applied below, the
            // superclass also receives the item.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            // The repeat entries take effect only when a playlist exists; without one, repeatMode
            // stays null and nothing changes.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // A null message means setShuffleMode and setRepeatMode change the mode and indicator
        // without showing a toast.
        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        }
        if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu items carry the track index as their item id and the action as their group id.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 and 12 download with and without
     * autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts from zero
     * and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        boolean isPlaying;
        AudioItem playlistItem;
        AudioItem audioItem;
        // An item id of -1 carries no track, so the item goes to the superclass unhandled.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound takes two steps: permission to write system settings first,
                    // then storage permission. Both paths record the request in pendingRequestCode
                    // and pendingItemIndex. The group still counts as handled when its feature is
                    // off.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                // Sharing a single row needs the playlist and the item; otherwise a toast explains
                // the failure and no share sheet opens.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sharedItem;
                            if ((sharedItem = playlist.getItem(index)) != null) {
                                String nowPlayingText = nowPlayingText(sharedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 behave the same: both start the given index.
                case 14:
                    playTrack(index);
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    handled = true;
                    break;
                // Pause (16) and stop (17) act only when this list is the service's and the index
                // is its current track; tapping any other row does nothing.
                case 16:
                    isPlaying = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        isPlaying = playlist.isCurrentIndex(index);
                    }
                    if (isPlaying) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    isPlaying = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        isPlaying = playlist.isCurrentIndex(index);
                    }
                    if (isPlaying) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                // Restart (18) rewinds the player when this row is the one playing and resets the
                // cached progress for its uri to 0. A row that isn't playing only gets its cached
                // progress reset, which needs the cache service bound. Rows are redrawn only if
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        isPlaying = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            isPlaying = playlist.isCurrentIndex(index);
                        }
                        boolean refreshed = false;
                        if (isPlaying) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refreshed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                refreshed = true;
                            }
                        }
                        if (refreshed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download (11 and 12) applies only to cacheable items that aren't live streams.
                // The bound cache service is called directly; without it, a DOWNLOAD intent is
                // started with FROM_URI and an AUTOPLAY flag. Group 11 sets autoplay, and
                // AudioCacheServiceReceiver then plays the track when the DOWNLOADED broadcast
                // arrives.
                case 11:
                    if (playlist != null) {
                        if ((playlistItem = playlist.getItem(index)) != null && playlistItem.isCacheable()) {
                            if (!playlistItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        if ((playlistItem = playlist.getItem(index)) != null && playlistItem.isCacheable()) {
                            if (!playlistItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs the bound cache service and has no intent fallback,
                // unlike download and delete.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        if ((playlistItem = playlist.getItem(index)) != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Delete calls the bound cache service, or without it starts a DELETE intent
                // carrying FROM_URI.
                case 19:
                    if (playlist != null) {
                        if ((playlistItem = playlist.getItem(index)) != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Track info stores the item first, because onPrepareDialog for dialog 3 reads
                // gettingTrackItem to know what to fetch.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Two managed dialogs: 2 shows track info, and 3 is an indeterminate progress dialog shown
     * while the info is fetched. Managed dialogs are created once and reused until removeDialog,
     * so per-show content belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one. A cancel with no task running does nothing.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the fields from the trackInfo strings; for
     * dialog 3 it starts the fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Artist, album, year, stream status and description each have a heading, a
                // divider line and a text view; an empty or null value hides all three, so no
                // blank row is left.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The description scroll is restored through post, because before
                            // layout the scroll view can't move to trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch. A live stream gets a StreamStatusTask unless its uri equals
            // lastBadHtml. A bundled asset is read through MetadataLoader from an asset file
            // descriptor. Any other uri gets a StreamInfoTask. Each reports to a listener built
            // with this activity and the item.
            case 3:
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network request and
                        // shows the dialog with empty info at once.
                        if (isDifferentFromLastHtml(item.uri)) {
                            gettingTrackItem = item;
                            StreamStatusTask task = new StreamStatusTask(new Audio20335_GetTrackInfo(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        Audio20335_GetLocalTrackInfo listener = new Audio20335_GetLocalTrackInfo(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // A non-empty playlist folder is put in front of the asset path;
                                // for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    path = assetPath + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // When the asset can't be opened, the fetch is dropped and empty
                                // info is shown instead. It is posted to the handler so the dialog
                                // switch happens after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to fetch, for instance after a cancel that cleared the item,
                    // the progress dialog removes itself on the next handler turn rather than
                    // during its own prepare.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument.
     * Dismissing the dialog any other way calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Step one of setting a sound. After confirmation it opens the system page for this package's
     * write-settings permission with request code 50; onActivityResult then goes on to the storage
     * step. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        request.setData(Uri.parse("package:com.mivorio.dev27966.app211336"));
                        startActivityForResult(request, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Step two of setting a sound. The request code (1 to 3) doubles as the storage permission
     * request code, so onRequestPermissionsResult can tell which sound type was asked for. Once
     * permission is held, the sound is set at once and the pending request is cleared.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms first and the
            // permission is requested from the positive button; otherwise the request goes
            // straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode here still holds the requestCode
                                        // stored above, since only a negative answer or a cancel
                                        // clears it.
                                        ActivityCompat.requestPermissions(Audio20335.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps a storage permission result back to the pending sound type. The first grant result
     * decides, and an empty result array counts as denied. Unknown codes go to the superclass, and
     * the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings page. If writing is now allowed and a request
     * is still pending, the flow goes on to the storage step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds both services and registers the four broadcast receivers. onStop undoes all of it, and
     * the null and flag checks keep a second onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read on each start, so a preference changed elsewhere takes
        // effect on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev27966.app211336.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev27966.app211336.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheServiceBound takes the result of bindService, meaning a bind was requested;
        // cacheConnection sets it again once the service actually connects.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev27966.app211336.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver listens to the actions in audioCacheFilter and keeps the list in step
        // with downloads.
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, audioCacheFilter());
        }
        // Player broadcasts for state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Results of setting a sound.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev27966.app211336.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the seek bar up to date at once, in case the player changed while the screen was
        // stopped.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and current track every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedInstance = false;
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved first unless the
     * manager is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio20335_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running reconciliation is cancelled, so it can't redraw a list that is no longer
        // shown.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding, also of a bind still pending, resets both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next lookup fetch them again, and a null seekBar
        // ends the progressUpdater loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On return to a stopped screen with an expandable playlist, the manager's stored status
     * decides: EXPANDED asks for a new expansion and SAVED reloads with the default max age; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio20335_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio20335_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Replaces the refresh icon with a progress view. Before the menu exists, it only sets
     * startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Brings the cache service's per-track entries in line with the files on disk and the player's
     * state, on a background thread. The activity field must be set before execute, because
     * doInBackground reads the playlist and both services through it. The result is a Boolean
     * telling onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20335 activity;

        @Override
        protected final Object doInBackground(Object[] executeParams) {
            boolean itemsChanged;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = PrefsHelper.isCachingEnabled();
                boolean autoCache = PrefsHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used so no item
                    // here counts as the one playing.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) break;
                        AudioItem inItem = activity.playlist.getItem(i);
                        if (inItem != null) {
                            String uri = inItem.uri;
                            boolean playingThis = inItem.matches(currentItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // An entry flagged as cached is unflagged unless cachingEnabled is
                                // set and its file still exists.
                                if (item.cached && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, each QUEUED entry for a cacheable,
                                // non-live item starts a download.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (inItem.isCacheable() && !inItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(inItem.uri, false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on an entry that isn't the
                                    // current track of this list becomes STOPPED. For example,
                                    // after the player moves from row 2 to row 3, row 2's old
                                    // PLAYING mark is reset here.
                                    boolean isOldState = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                                    if (isOldState && (!playlistIsCurrent || !playingThis)) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The playing row is then marked from the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. These writes report a change
                            // every pass, so the rows are redrawn on each sync while this list
                            // plays.
                            if (playlistIsCurrent && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the cached flag is checked.
                    int max = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) break;
                        AudioItem inItem = activity.playlist.getItem(i);
                        if (inItem != null) {
                            String uri = inItem.uri;
                            if (activity.audioCacheService.isLoaded(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else {
                itemsChanged = false;
            }
            // Autoboxed to Boolean for onPostExecute; a cancelled run returns what it had found so
            // far, and onPostExecute then ignores it.
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run wasn't cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean itemsChanged = (Boolean) result;
                if (itemsChanged != null && itemsChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the text first so it is saved even when the title view isn't found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Mirrors player broadcasts onto the controls. Every broadcast is ignored unless this screen's
     * playlist matches the service's, so another list's playback never moves this seek bar or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.STATE");
                    // The STATE extra must be the name of a PlayerState constant, since valueOf
                    // accepts nothing else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                    switch (state) {
                        // Stopped: the seek bar and time go back to zero, the play button shows,
                        // blinking stops with the label left visible, and the title is cleared
                        // unless it already shows the no-track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing: the service's now-playing text becomes the title and the
                        // pause button shows before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing: updateSeekBar reads the duration and position and starts the
                        // once-a-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused: the play button shows and the time label starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows and starts a cache reconciliation so row
                    // states match the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    syncCache();
                } else if ("com.mivorio.dev27966.app211336.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev27966.app211336.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev27966.app211336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder. A new text while the player is
                    // stopped and the title isn't the placeholder is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev27966.app211336.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev27966.app211336.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; its message, when present,
                    // replaces the title.
                    String errorText = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }

    }

    /**
     * Ends a track info fetch and opens dialog 2 with the results. The task and item are cleared
     * at once, and the dialog work is posted to the UI handler, which also makes the method usable
     * from a task callback.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineFeed = System.getProperty("line.separator");
                    // With no info, or info identical (==) to what TrackInfo.empty() returns, only
                    // the item's title is shown and the status block is blank.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        String onlineText = "";
                        // An onlineStatus of 0 reads offline and any other value online. Current
                        // and unique listeners, peak, maximum and bitrate follow, one per line.
                        if (info.onlineStatus == 0) {
                            onlineText = getString(R.string.metadata_status_offline);
                        } else {
                            onlineText = getString(R.string.metadata_status_online);
                        }
                        shoutcastBuilder.append(onlineText).append(lineFeed);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineFeed);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineFeed);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineFeed);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                        String streamText = info.getStreamTitle();
                        // A non-empty stream title goes under the track title after a blank line.
                        // For example, "Radio One" with "Song A" gives "Radio One", an empty line,
                        // then "Song A".
                        if (streamText.length() > 0) {
                            trackInfoTitle = track.title + lineFeed + lineFeed + streamText;
                        } else {
                            trackInfoTitle = track.title;
                        }
                    }
                    // Artist, album and year are always blanked here, so dialog 2 hides those rows
                    // after any fetch; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20335_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The toolbar color, when not 0xffffffff, is also painted behind the control bar. The label
     * color goes to applyThemeColors, where 0xffffffff means reading it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int labelColor) {
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(labelColor);
    }

    /**
     * Works out activeTint and inactiveTint and applies them to every control. Play, pause, prev,
     * next and the time labels get the active tint. Shuffle and repeat start with the inactive
     * tint until their update methods set the real state.
     */
    private void applyThemeColors(int labelColor) {
        // Without a toolbar theme attribute, activeTint keeps its previous value, which starts at
        // 0xdfffffff.
        if (labelColor == 0xffffffff) {
            int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
                activeTint = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            activeTint = labelColor;
        }
        // inactiveTint defaults to activeTint and is replaced by ThemeUtils.getInactiveColor only
        // when the toolbar theme resolves.
        inactiveTint = activeTint;
        int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
            inactiveTint = ThemeUtils.getInactiveColor(toolbarContext, activeTint);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeTint);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeTint);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeTint);
        }
    }

    /**
     * Null and empty messages are ignored. One Toast is created lazily and reused, so fast taps on
     * shuffle or repeat replace the text rather than stacking toasts.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Writes the list scroll position, player state and current track to the activity's private
     * preferences. refreshPlaylistView reads "listIndex" back to restore the scroll.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, for example in an empty list, position 0 is stored.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            // commit writes synchronously, so the values are stored before the screen goes on
            // pausing.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The default case falls into SEQUENTIAL, so an unknown mode shows as off. SHUFFLE keeps the
     * current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unknown modes show as OFF. ONE_TRACK swaps to the repeat-one icon, and ALL_TRACKS uses the
     * plain repeat icon with the active tint, which is the filter left in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF. The playlist, the
     * service and OFF are consulted only when no preferences object is returned. A stored name
     * that isn't a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode under "REPEAT_MODE" and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Same pattern as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, redraws the indicator,
     * stores it and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the local list at once; choosing SEQUENTIAL only changes
            // the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled only when its order isn't the same as the
                    // local list's (or there is no local list), so the two aren't shuffled into
                    // different orders needlessly.
                    if (!audioPlaylist.isSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Refreshes the seek bar from the player. It is enabled only while this list is the service's,
     * and then its max, position, both time labels, the title and the play and pause buttons
     * follow the service.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled;
            if (audioService != null) {
                enabled = isPlayingCurrentPlaylist();
            } else {
                enabled = false;
            }
            if (enabled) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is filled from the service only when the view isn't cached, which
                    // playTrack forces by clearing it.
                    if (trackTitleView == null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress updater only while playing; each call that
                    // reaches this line posts another copy.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the player only while this list is current, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; null counts as not different.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        boolean unique = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                unique = true;
            }
        }
        return unique;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app211336.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     * It hides the ringtone menu entry and refuses ringtones on devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for one playlist item, passing the item, the playlist folder and
     * the RingtoneManager type. Each refusal explains itself in a toast: external storage not
     * mounted, no playlist, a bad index, a live stream, or a ringtone on a device without a phone.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeName = getSetTypeLabel(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio20335.this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs it.
                        Intent intent = new Intent(Audio20335.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio20335.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio20335.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio20335.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSetTypeLabel(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio20335.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized name of a sound type for error messages. Callers pass only the three
     * RingtoneManager types handled below, and any other value throws.
     */
    private String getSetTypeLabel(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Looks up the total-time view once and caches it; nothing is shown when it is missing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; progressUpdater and the blink timer both work on the view
     * cached here.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when isPlaying is true and this list
     * is the service's, so another list's playback leaves the play button up.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                playing = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the list when the cache changes, reconciles it with the player, and plays a track
     * whose download was asked for with autoplay.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            String action = intent.getAction();
            // A status change is the sync's own doing; syncing on it again would never end.
            if (!"com.mivorio.dev27966.app211336.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                syncCache();
            }
            // Autoplay fires only for DOWNLOADED or ALREADY_IN_CACHE broadcasts whose AUTOPLAY
            // extra is true, which is the case for downloads started from context group 11.
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false)
                    && ("com.mivorio.dev27966.app211336.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev27966.app211336.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // A uri not found in this list gives -1, and then nothing plays.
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
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads it on the worker
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting it only within maxAge.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.action.LOAD", null, this, Audio20335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20335_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it when done, then
     * shows the refresh spinner. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio20335_PlaylistManager.class);
        // An empty Playlist carrying only id, expand mode, modes and owner is handed over through
        // the manager's static slot before the service starts, so the service finds it when it
        // runs.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio20335/playlist_211336_27966_20335";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expandingPlaylist = builder.build();
        Audio20335_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20335_track_files);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20335_track_titles);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20335_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20335_track_types);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20335_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The current playlist is put in the manager's static slot for the SAVE action to write; the
     * slot must be filled before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.action.SAVE", null, this, Audio20335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20335_playlist.json");
        Audio20335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's list isn't identical to the previous local one and doesn't
                // match the new one either, the service is left untouched. Otherwise the new list
                // takes over the player's position.
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service list's own index is kept only if it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first by equality and then by uri. For example, a playing item now at row 5
                    // of the reloaded list makes 5 current.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that isn't valid for the new list, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list records the player's state, so rows drawn from it show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one, gets the
     * stored modes, is synced to the service and is redrawn. A missing saved list triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isOurs is computed before the playlist field is replaced, so it asks whether the
                // service held the old local list, or none.
                boolean isOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved straight away.
                    savePlaylist();
                    if (isOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A list loaded while its playback is paused restarts the blinking time label,
                    // as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, minus the save, which the expand request
                // already asked the manager to perform; the spinner stops whether or not a list
                // was delivered.
                boolean isOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app211336.Audio20335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and its STATUS extra must name a
                // PlaylistStatus constant for valueOf; only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Shows the current playlist: the adapter is created on the first call and only given the new
     * list afterwards. The saved scroll position is applied, and a queued first play starts track
     * 0 when the player is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new TrackListAdapter(Audio20335.this, Audio20335.this, Audio20335.this, playlist, R.layout.audio_list_row_audio20335);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // "listIndex" is the first fully visible row stored by savePlaylistPosition; 0
                // when never saved.
                int firstItemIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItemIndex);
                }
            }
            if (playlistRefreshPending && playlist != null && audioService != null) {
                boolean thisListIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisListIsPlaying)) {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int selectedIndex) {
        if (selectedIndex >= 0) {
            playTrack(selectedIndex);
        }
    }

    /**
     * Makes position current in the local list and, when the adapter has that item and the service
     * is bound, hands the list to the service and starts playing at that index. Without a bound
     * service only the current index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app211336.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the connection was lost, the play intent is also used to bind again, and
                // onServiceConnected refreshes the controls; otherwise the seek bar is refreshed
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id is
     * the row index, which onContextItemSelected reads back. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices hasTelephony accepts, in addition to
                // the feature switch.
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

            }
        }

    }

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses as far
     * as present, then the uri for web links. For example, "Song" by "Band" from "1999" with no
     * album gives "Song (Band, 1999)". An untitled item uses its uri alone.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isWebLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String streamUrl = audioItem.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in R.string.listening_to, even when nothing was built.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * The central test for whether this screen controls playback: the service is bound, a local
     * list exists, and it matches the list the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission needs no runtime grant, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

}
