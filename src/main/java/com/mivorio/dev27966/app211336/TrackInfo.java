/*
 * An immutable value holding one status snapshot. Every count is stored as given, and only the
 * title is normalised: null becomes the empty string. The shared EMPTY instance marks that there
 * is no status, so callers must use empty() rather than build an all-zero instance, which would
 * not compare identical.
 */
package com.mivorio.dev27966.app211336;

/**
 * A live stream's server status as its SHOUTCAST status page gives it. A non-zero onlineStatus
 * means the stream's source is connected; the bitrate is in kbps.
 */
public final class TrackInfo {
    /**
     * All counts are zero and the title is empty, so with onlineStatus 0 it also reads as not
     * connected.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int onlineStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    TrackInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The shared "no status" value; the screens compare against it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now, "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
