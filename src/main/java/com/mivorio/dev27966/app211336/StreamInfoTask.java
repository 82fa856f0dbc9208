/*
 * Reads the tags of a remote audio file off the main thread and passes them to a listener.
 * doInBackground fills a TrackMetadata from the retriever, or returns TrackMetadata.empty() on a
 * runtime failure. onPostExecute then delivers the result on the main thread, and cancelling drops
 * the listener instead.
 */
package com.mivorio.dev27966.app211336;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * The remote twin of MetadataLoader: reads the tags of the audio file at a URL.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata> implements InfoTaskBase {
    private MetadataListener listener;

    public StreamInfoTask(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The header map selects the setDataSource overload for a network address; the map is
            // empty, so no extra headers are sent.
            mmr.setDataSource(urls[0], new HashMap<String, String>());
            // Falls back to the album artist when no artist is set, as MetadataLoader does.
            final String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackMetadata.Builder()
                    .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        } catch (final RuntimeException e) {
            e.printStackTrace();
            // Returning an empty result rather than null means the listener always receives an
            // object.
            return TrackMetadata.empty();
        } finally {
            try {
                // Release runs on success and failure alike, freeing the retriever's resources.
                mmr.release();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        // Not called once the task is cancelled.
        listener.onMetadataLoaded(metadata);
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener stops a cancelled task from referring to it.
        listener = null;
    }
}
