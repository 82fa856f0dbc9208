/*
 * Owns a single MediaPlayer, created on first use and reset for each new track. It drives that
 * player from the actions started on the service and from the player's prepared, completion and
 * error callbacks. A track goes from Preparing to Playing once onPrepared starts it, and may then
 * switch between Playing and Paused. Every state change is mirrored into the shared playlist and
 * broadcast with the current item. A bound screen must set the playlist before play, previous or
 * next do anything.
 */
package com.mivorio.dev27966.app211336;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The player. Screens bind to it, hand it their playlist and send it the actions of their
 * controls; it plays the playlist's tracks with a MediaPlayer (a bundled asset, the cached file
 * of a track, or else the track's address as a stream), advances at a track's end by the
 * playlist's modes, and tells the screens through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The names travel as the STATE extra. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Actions handled by onStartCommand; the getters below hand the first five to callers.
     */
    static final String ACTION_PLAY = "com.mivorio.dev27966.app211336.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev27966.app211336.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev27966.app211336.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev27966.app211336.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev27966.app211336.audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev27966.app211336.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev27966.app211336.audio.action.PLAY_IF_PAUSED";
    /**
     * Broadcast actions, all sent to this package only.
     */
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev27966.app211336.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev27966.app211336.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev27966.app211336.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev27966.app211336.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app211336.extra.TRACK_INDEX";
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev27966.app211336.extra.AUDIO_ITEM";
    static final String EXTRA_STATE = "com.mivorio.dev27966.app211336.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev27966.app211336.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev27966.app211336.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev27966.app211336.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE";

    /**
     * Failures in a row. A failing track is skipped for the next one until every track of the
     * playlist has failed; then the player stops. A track that plays clears it, and so do the
     * screens before each request.
     */
    public int errorCount;
    /**
     * Whether the player may start again by itself: set when it pauses for an interstitial
     * (PAUSE_IF_PLAYING) so that PLAY_IF_PAUSED resumes; the screens clear it before their own
     * commands, so a late resume does not override the user.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * Set only in onPrepared and cleared whenever a new track starts or the player stops.
     * Position, duration and seeking call into the player only while it is true.
     */
    private boolean prepared;
    /**
     * Decided per track in playCurrent: true when the track is neither an asset nor found in the
     * cache.
     */
    private boolean streaming;
    /**
     * Starts as the no_track text and is never set to null afterwards.
     */
    private String nowPlayingText;

    @Override
    public void onCreate() {
        super.onCreate();
        nowPlayingText = getString(R.string.no_track);
    }

    /**
     * Binding comes with START or, from a screen that is not bound yet, with the play intent,
     * which is also started; either way it only hands out the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index reads as -1, which play treats as the current row.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == PlayerState.Playing) {
                pause();
                // Set only when this action really paused playback.
                autoPlay = true;
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // All three must hold: the service paused itself, the player is still paused, and it
            // is on the track named in the intent.
            if (autoPlay && state == PlayerState.Paused && AudioItem.areSame(item, currentItem)) {
                resume();
            }
        }
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released only here; stop merely resets it so the next track can reuse it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Keeps the caller's instance: the screen and the service share it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * @return true when the track comes from the network rather than from an asset or the cache
     */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /**
     * @return true when a track is prepared, so its position and duration are known
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * @return the position in ms, or -1 without a track
     */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, or -1 without a track
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * @return the title of the current track, or the no_track text while stopped
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /**
     * The service's modes are those of its playlist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist itself, so the screen sharing it sees the change; with no
            // playlist the call does nothing.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist OFF is reported, just as SEQUENTIAL is below.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the row; -1 means the current row, or the first without one. The track the player is
     * paused on resumes; the one it is playing or preparing plays on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: with a valid current index of 4, play(-1) plays row 4; with no valid
            // current index it plays row 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // When the playlist gives no item for the index, nothing changes.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Only a paused player actually resumes; resume ignores Playing and Preparing, so the same
        // track goes on undisturbed.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            resume();
        } else {
            playCurrent();
        }
    }

    /**
     * Starts the playlist's current track from its beginning: a bundled asset from the playlist's
     * folder, else the cached file, else the address as a stream. The now-playing text is set
     * before Preparing is told.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // reset returns an existing player to its idle state, which setDataSource requires.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }
        // Cleared before anything else so position and seek stop reading the old track at once.
        prepared = false;
        currentItem = item;
        setNowPlayingText(item.title);
        setState(PlayerState.Preparing);
        // The track change goes out after the Preparing state, so listeners already see the new
        // item in the state broadcast.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            // Only EPISODE tracks look for a cached file; a stream or a feed always plays from its
            // address.
            File cached = item.isCacheable() ? cachedFile(item) : null;
            streaming = !item.isAsset() && cached == null;
            if (item.isAsset()) {
                // Example: folder music and uri a.mp3 open music/a.mp3; an empty or null folder
                // opens a.mp3 as it is.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // The asset descriptor is closed whether or not setDataSource succeeds.
                    asset.close();
                }
            } else {
                mediaPlayer.setDataSource(cached != null ? cached.getPath() : item.uri);
            }
            // Preparing continues in the background and ends in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            // A source that cannot be set counts as a failed track, like a player error.
            trackFailed();
        }
    }

    /**
     * @return the file the audio cache keeps for the track's address, or null when it has none
     */
    private File cachedFile(AudioItem item) {
        // The path comes from the URI alone through createFilePath, so no cache index has to be
        // loaded; a file that exists on disk is used even if no entry marks it cached.
        File file = new File(new AudioCacheMap().createFilePath(item.uri));
        return file.isFile() ? file : null;
    }

    private void pause() {
        // Pausing anything but a playing track does nothing.
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        streaming = false;
        // Clearing the item before setState means the Stopped broadcast carries no current item.
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
        // A bound service stays alive after stopSelf until its screens unbind.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // Reaching prepared ends the run of failures, so a later failure gets a full round of
        // skips again.
        errorCount = 0;
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist says what comes next: the same track (ONE_TRACK), the next in
     * play order, the first again (ALL_TRACKS) or nothing.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        trackFailed();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Tells the screens and skips to the next track, or stops once every track has failed in a
     * row or the list has no next track.
     */
    private void trackFailed() {
        // The message is built before advancing, while currentItem is still the failed track.
        String message = getString(R.string.unable_to_play, currentItem.title);
        errorCount++;
        // Example: with 3 tracks failing in a row, the first two failures skip on with counts 1
        // and 2; the third gives count 3, which is not below 3, so the player stops.
        if (errorCount < playlist.size() && playlist.next(Playlist.AdvanceType.MANUAL)) {
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
            playCurrent();
        } else {
            stop();
            // Stop runs before this broadcast, so screens see Stopped before the error.
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist holds a copy of the state, so whoever shares it can read it without the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name());
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes an empty string, so neither the extra nor getNowPlayingText ever carries
        // null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    /** Sent to this app only, in the category the screens register. */
    private void broadcast(Intent intent) {
        // Setting the package delivers the broadcast only to this app's receivers.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
