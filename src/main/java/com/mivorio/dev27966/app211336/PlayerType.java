/*
 * Plain two-constant enum with no fields or behaviour of its own.
 */
package com.mivorio.dev27966.app211336;

/**
 * How a track is played by default: streamed from the network, or downloaded to the cache first.
 * The names are stored as the DEFAULT_PLAY_MODE preference values, so they must not change.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
