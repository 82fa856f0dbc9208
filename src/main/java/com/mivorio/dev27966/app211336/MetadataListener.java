/*
 * Single-method callback that the lookup invokes with the loaded TrackMetadata.
 */
package com.mivorio.dev27966.app211336;

/**
 * Receives a track's tags on the main thread; never called for a cancelled lookup.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
