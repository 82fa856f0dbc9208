/*
 * setUp must run before any MediaPlayer is given a source, because the shadow player plays only
 * sources that already have media info. Media info is registered per screen folder: every asset
 * file, three podcast URLs, and then the live stream. Through add(String, int), each URL is
 * registered twice, as the URL and as its cache path.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.io.IOException;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone's part that Robolectric leaves to the test: storage is mounted, a frame takes no
 * time (otherwise each frame moves the clock on, and the frames a running screen asks for would run
 * its tracks out between two looks), and the MediaPlayer, which knows only the sources it is told
 * of, is given every track the four playlists can play (assets, episodes as streamed and as
 * cached, feed episodes, the live stream).
 */
final class PhoneHost {
    /**
     * Every registered track lasts 2000 ms. Only the live stream is longer.
     */
    static final int TRACK_MILLIS = 2000;

    private PhoneHost() {}

    static void setUp(Context context) throws IOException {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ZERO);
        // An asset's descriptor differs at each opening; its offset and length name it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Resources res = context.getResources();
        for (String screen : new String[]{"Audio20335", "Audio20336", "Audio20337", "Audio20338"}) {
            // Every file in the folder is registered, whatever its kind.
            for (String file : context.getAssets().list(screen)) {
                AssetFileDescriptor asset = context.getAssets().openFd(screen + "/" + file);
                add(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), TRACK_MILLIS);
                asset.close();
            }
            // The podcast URLs use PodcastServer's default port, so they match the URLs the
            // screens build.
            String base = "http://localhost:" + podcast.server.PodcastServer.DEFAULT_PORT;
            add(base + "/audio/" + screen + "-special.wav", TRACK_MILLIS);
            add(base + "/audio/" + screen + "-episode-1.wav", TRACK_MILLIS);
            add(base + "/audio/" + screen + "-episode-2.wav", TRACK_MILLIS);
        }
        // A live stream plays on: an hour is longer than any run.
        add("http://localhost:" + podcast.server.PodcastServer.DEFAULT_PORT + "/stream", 3600000);
    }

    private static void add(String uri, int millis) {
        add(DataSource.toDataSource(uri), millis);
        // The cache path comes from AudioCacheMap, so a track resolves whether it is streamed or
        // played from the cache.
        add(DataSource.toDataSource(new AudioCacheMap().createFilePath(uri)), millis);
    }

    private static void add(DataSource source, int millis) {
        // Each source prepares after 50 ms.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 50));
    }
}
