/*
 * Value object for one playlist track: its address, texts and type. The type decides whether it is
 * a bundled asset, a cacheable episode, a stream or a feed. Identity goes by address, title and
 * type only. Parcelling keeps every field in one fixed order.
 */
package com.mivorio.dev27966.app211336;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is parcelled into the extras of the ringtone and audio services and
 * into saved instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of track. The names are the values of the playlists' track-type arrays and are stored
     * in the playlist files.
     */
    public enum TrackType {
        /** A file bundled in the playlist's asset folder. */
        ASSET,
        /** A remote episode file, which can be downloaded to the cache. */
        EPISODE,
        /** A live stream. */
        STREAM,
        /** A podcast feed; expanding the playlist replaces it with one episode per feed item. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == FEED;
        }
    }

    /**
     * Its null uri means matches always fails for it, yet areSame(EMPTY, EMPTY) is true through
     * the identity check.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    /** Asset path (relative to the playlist folder) or remote address; also the cache key. */
    public String uri;
    public String title;
    public String description;
    /**
     * Artist, album and year are not set by the constructor; they stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * @return the item that stands for "no item"; it matches nothing
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true by ==, areSame(x, null) is false inside matches,
        // and areSame(null, x) is false by the null check.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * @return true when the other item is the same track: same address, title and type
     */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored, so two copies of a track with different
        // texts still match; a null uri never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * @return true when the uri is a web address rather than a bundled file
     */
    public boolean isWebLink() {
        // So EPISODE, STREAM and FEED all count as web links.
        return trackType != TrackType.ASSET;
    }

    /**
     * @return true when the track is a remote file that can be downloaded to the cache
     */
    public boolean isCacheable() {
        return trackType == TrackType.EPISODE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must be set here, since its name is written.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings go to the constructor in written order, and trackType is
            // read last, matching writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
