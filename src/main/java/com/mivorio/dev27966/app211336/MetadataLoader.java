/*
 * Reads title, artist, album, year, duration and genre from an asset in the background and hands
 * the result to a listener on the main thread. Cancelling drops the listener, so a late result is
 * never delivered.
 */
package com.mivorio.dev27966.app211336;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements InfoTaskBase {
    private MetadataListener listener;

    public MetadataLoader(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        return extractMetadata(afds);
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        // Both checks are needed: a cancelled task must not report, and onCancelled may already
        // have cleared the listener.
        if (!this.isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    /**
     * Only the first descriptor is read. A null descriptor, or any runtime failure while reading,
     * gives TrackMetadata.empty() instead of null.
     */
    private static TrackMetadata extractMetadata(final AssetFileDescriptor... afds) {
        if (afds[0] != null) {
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                final AssetFileDescriptor afd = afds[0];
                // The offset and length limit reading to this asset's slice of the file.
                mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Falls back to the album artist when no artist is set.
                return new TrackMetadata.Builder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
            finally {
                // The finally block releases the retriever on every path, including the successful
                // return. The IOException from release is caught so it cannot escape the finally
                // block.
                try {
                    mmr.release();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return TrackMetadata.empty();
    }
}
