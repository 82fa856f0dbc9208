/*
 * Runs the audio service the way its screens do and checks the broadcasts it sends. setUp gives
 * the shadow MediaPlayer a known duration and preparation delay for each source, keeps the newest
 * player in player, and records every app broadcast in heard as one short string. It then builds
 * the bundled playlist, creates the service, takes the instance from its binder, and hands it the
 * playlist. Each test sends control intents through send, which clears heard, calls onStartCommand
 * and idles the main looper so the player's callbacks run. The interstitial tests pass the
 * startService requests that the ad helper makes to the service through deliverStartedService.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives the player as the screens and the interstitial helper do, and reads its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action and extra name below. It ends in a dot, so the names are built by
     * plain concatenation.
     */
    private static final String APP = "com.mivorio.dev27966.app211336.";
    /**
     * The episode and the stream are registered with the shadow player in setUp. The failing test
     * makes unplayable variants by appending "?gone".
     */
    private static final String EPISODE = "http://localhost:8765/audio/Audio20337-special.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    /** What each broadcast said: "STATE Preparing", "NOW_PLAYING_TEXT_CHANGED Sampler Theme", ... */
    private final List<String> heard = new ArrayList<String>();
    /**
     * All four are set in setUp. player is replaced every time the service creates a new
     * MediaPlayer.
     */
    private Application app;
    private MediaPlayer player;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // An asset's descriptor differs at each opening; its offset and length name it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only these two assets get media info. They are items 0 and 1 of the playlist.
        for (String track : new String[]{"intro.wav", "theme.wav"}) {
            AssetFileDescriptor asset = app.getAssets().openFd("Audio20337/" + track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            // The key is the offset string made by the transform, so closing the descriptor does
            // not change it.
            asset.close();
        }
        // The 100 ms preparation delay matches the 100 ms that send idles, so the episode reaches
        // Playing within one send.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(2000, 100));
        // A live stream plays on: an hour is longer than any test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        // Every MediaPlayer the service creates passes through here, so player is always the
        // newest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);

        IntentFilter filter = new IntentFilter();
        // These are the five broadcasts the tests expect. The receiver ignores any other action.
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + b);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, for example "...broadcast.STATE_CHANGED"
                // becomes "STATE_CHANGED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Takes the first extra that is present, trying the state, then the now-playing
                // text, then the error message.
                String text = intent.getStringExtra(APP + "extra.STATE");
                text = text != null ? text : intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
                text = text != null ? text : intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
                // STATE_CHANGED is shortened to "STATE Playing". Others become "NAME text", or
                // just "NAME" when no extra is set, as with TRACK_CHANGED and POSITION_CHANGED.
                heard.add(name.equals("STATE_CHANGED") ? "STATE " + text : text != null ? name + " " + text : name);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The bundled playlist of Audio20337 as its screen builds it: two assets, an episode, a stream.
        Playlist.Builder builder = new Playlist.Builder("Audio20337/playlist_211336_27966_20337", "Audio20337");
        // Four parallel resource arrays give each track's file, title, description and type. The
        // tests expect item 2 to stream until it is cached, and item 3 to be the live stream.
        playlist = builder.addTracks(app, R.array.Audio20337_track_files, R.array.Audio20337_track_titles,
                R.array.Audio20337_track_descriptions, R.array.Audio20337_track_types).build();
        // Bound as onStart binds: the START intent, the binder's service.
        Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class).putExtra(APP + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // onBind returns a ServiceBinder, and the test works on the service that its serviceRef
        // holds, as a bound screen would.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        // Starts at zero so the failing-track test counts only the errors of its own run.
        service.errorCount = 0;
        // With autoplay off, nothing plays until a test sends Play.
        service.setAutoPlay(false);
    }

    @Test
    public void theBoundServicePlaysTheTrackOfItsPlayIntent() {
        send(service.getPlayAction(), 1);
        // The order is the contract: the text changes first, then preparation, the track change,
        // and playing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED " + playlist.getItem(1).title + ", STATE Preparing, TRACK_CHANGED, STATE Playing]", heard.toString());
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(player.isPlaying());
        // 1000 ms is the duration registered for the assets in setUp.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void controlsMoveTheStateAndTrackAsTheModesSay() {
        // send still adds the -1 index for Play. The expected result is that the first item is
        // chosen.
        send(service.getPlayAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service.getPauseAction(), -1);
        assertEquals("[STATE Paused]", heard.toString());
        assertFalse(player.isPlaying());
        // Play on the paused track resumes it.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("[STATE Playing]", heard.toString());
        assertTrue(player.isPlaying());

        // Two steps from item 0 land on item 2, the episode. It is streamed because no cached file
        // exists in this test.
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        heard.clear();
        // The seek completes on the main looper, which sends POSITION_CHANGED. Idling is needed
        // before heard is read.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[POSITION_CHANGED]", heard.toString());
        assertEquals(500, service.getPosition());

        // OFF stops at the ends; ALL_TRACKS wraps.
        send(service.getPreviousAction(), -1);
        // The first Previous goes from item 1 to item 0. The second stays on item 0 because repeat
        // is OFF.
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, Previous from item 0 wraps to item 3, the last of four.
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(3), service.getCurrentItem());
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service.getStopAction(), -1);
        // Stop sends the Stopped state, then clears the now-playing text, which leaves no current
        // item and a position of -1.
        assertEquals("[STATE Stopped, NOW_PLAYING_TEXT_CHANGED No track]", heard.toString());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aTracksEndAdvancesRepeatsWithOneTrackAndStopsAtTheEnd() {
        send(service.getPlayAction(), 0);
        // Idling for 1000 ms, the asset's full length, lets it complete. With repeat OFF the
        // service moves on to item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(player.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard.clear();
        // The completion is fired by hand, so the test does not wait out the track's length.
        shadowOf(player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // ONE_TRACK replays item 1 with the full start sequence, not just a state change.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED " + playlist.getItem(1).title + ", STATE Preparing, TRACK_CHANGED, STATE Playing]", heard.toString());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        // Item 3 is the last one, so its completion with repeat OFF leaves the service Stopped.
        shadowOf(player).invokeCompletionListener();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void anEpisodeTheCacheHasPlaysFromTheCachedFile() throws IOException {
        // AudioCacheMap maps the episode URL to its cache path. Writing one byte makes that file
        // exist.
        File cached = new File(new AudioCacheMap().createFilePath(EPISODE));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        // The cached path needs media info of its own. Without it the shadow player would not know
        // the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        send(service.getPlayAction(), 2);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertFalse(service.isStreaming());
        // The player was given the cached file, not the URL, which is why isStreaming was false
        // above.
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(player).getDataSource());
    }

    @Test
    public void failingTracksAreSkippedUntilEachHasFailed() {
        // Setting either "?gone" source throws IOException inside the player, so neither track
        // ever prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE + "?gone"), new IOException("gone"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM + "?gone"), new IOException("gone"));
        Playlist.Builder builder = new Playlist.Builder("Audio20337/failing", "failing");
        // The playlist repeats ALL_TRACKS, yet the expected broadcasts show the service stopping
        // once every track has failed instead of wrapping back to A.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist failing = builder.addTracks(new String[]{EPISODE + "?gone", STREAM + "?gone"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"EPISODE", "STREAM"}).build();
        service.setPlaylist(failing);
        send(service.getPlayAction(), 0);
        // For B the Stopped state and the cleared text come before B's ERROR. For A, the error is
        // sent before moving on.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED A, STATE Preparing, TRACK_CHANGED, ERROR Unable to play A, "
                + "NOW_PLAYING_TEXT_CHANGED B, STATE Preparing, TRACK_CHANGED, STATE Stopped, NOW_PLAYING_TEXT_CHANGED No track, "
                + "ERROR Unable to play B]", heard.toString());
        assertEquals(2, service.errorCount);
    }

    /** An ad helper whose ad pauses the audio when it opens, as onAdOpened would. */
    static class Helper extends InterstitialHelperBase {
        final List<String> events = new ArrayList<String>();
        /**
         * The value getState reports. It is one of the AdState constants that the tests set.
         */
        int state;
        boolean loads = true;
        boolean pausesAudio;

        @Override protected void onAdLoaded() { }
        @Override protected boolean isAvailable(Context context) { return true; }
        @Override protected boolean shouldShow(Activity context) { return true; }
        @Override protected boolean loadAd(Activity context) {
            events.add("load");
            // Pauses only when the load succeeds, so a failed load never touches the audio.
            if (loads && pausesAudio) {
                pauseAudioIfPlaying(context);
            }
            // Returning false tells the base class that no ad will show.
            return loads;
        }
        @Override protected int getState() { return state; }

        String show(Activity activity) {
            events.clear();
            // The action records "action", so the returned string shows when the base class ran
            // it.
            show(activity, () -> events.add("action"));
            return String.join(" ", events);
        }
    }

    @Test
    public void theInterstitialRunsItsActionWhereItsAdStateSays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Helper helper = new Helper();
        helper.state = AdState.RUN_BEFORE_SHOW;
        // RUN_BEFORE_SHOW runs the action before the load, and RUN_AFTER_SHOW runs it after.
        assertEquals("action load", helper.show(activity));
        helper.state = AdState.RUN_AFTER_SHOW;
        assertEquals("load action", helper.show(activity));
        helper.state = AdState.RUN_ON_CLOSE;
        // RUN_ON_CLOSE holds the action back until the ad closes.
        assertEquals("load", helper.show(activity));
        helper.onAdFailed();
        helper.onAdClosed();
        // Under RUN_ON_CLOSE a failure alone did not run the action. The close did.
        assertEquals("load action", String.join(" ", helper.events));
        helper.state = AdState.RUN_ON_CLOSE_OR_FAIL;
        helper.show(activity);
        helper.onAdFailed();
        // Under RUN_ON_CLOSE_OR_FAIL a failure is enough to run the action.
        assertEquals("load action", String.join(" ", helper.events));
        helper.loads = false;
        helper.state = AdState.RUN_ON_CLOSE;
        // When loadAd returns false, the action runs at once even under RUN_ON_CLOSE.
        assertEquals("load action", helper.show(activity));
    }

    @Test
    public void anInterstitialPausesThePlayingItemAndResumesItWhenDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        send(service.getPlayAction(), 1);
        Helper helper = new Helper();
        helper.pausesAudio = true;
        helper.state = AdState.RUN_ON_CLOSE;
        helper.show(activity);
        // The pause goes out as a startService request. Robolectric only records it, so the
        // request is delivered to the service by hand.
        deliverStartedService();
        assertEquals("[STATE Paused]", heard.toString());
        assertFalse(player.isPlaying());

        // Closing the ad sends a second request, which resumes the same item.
        helper.onAdClosed();
        deliverStartedService();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(player.isPlaying());
    }

    /** Robolectric records startService; the request is handed to the running service. */
    private void deliverStartedService() {
        heard.clear();
        Intent intent = shadowOf(app).getNextStartedService();
        // Takes the intent Robolectric recorded and passes it straight to the running service.
        service.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // The index extra is left off for controls that use -1, but Play always carries it, even
        // -1.
        if (trackIndex != -1 || action.equals(service.getPlayAction())) {
            intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
        }
        heard.clear();
        service.onStartCommand(intent, 0, 1);
        // 100 ms covers the episode's 100 ms preparation delay and any callbacks queued by the
        // command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
