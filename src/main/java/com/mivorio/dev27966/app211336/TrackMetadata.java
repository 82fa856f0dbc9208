/*
 * An immutable set of tag strings built through Builder. Each setter stores one value and returns
 * the builder for chaining, and build copies the current values into a new instance. Setters that
 * are never called leave their field null. A builder can be reused, because later setter calls do
 * not touch instances already built. EMPTY is built with nothing set, so all its fields are null,
 * and empty() always returns that one instance.
 */
package com.mivorio.dev27966.app211336;

/**
 * The tags read from an audio file. Any field may be null when the file does not carry it.
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * Duration is kept as the tag's string, not parsed into a number.
     */
    public final String duration;
    public final String genre;

    private TrackMetadata(final Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared result of a lookup that found no tags. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        public Builder artist(final String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(final String album) {
            this.album = album;
            return this;
        }

        public Builder year(final String year) {
            this.year = year;
            return this;
        }

        public Builder duration(final String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(final String genre) {
            this.genre = genre;
            return this;
        }

        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
