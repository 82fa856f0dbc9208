/*
 * Turns one item's loaded metadata into the track info view on Audio20337. It closes dialog 3,
 * clears trackInfoTask and pendingTrackItem, and fills every trackInfo field from the item and the
 * result. Dialog 2 opens last.
 */
package com.mivorio.dev27966.app211336;

final class Audio20337_GetLocalTrackInfo
implements MetadataListener {
    final Audio20337 audio;
    final AudioItem item;

    Audio20337_GetLocalTrackInfo(Audio20337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text is always blanked here, so a value from an earlier track is never shown
        // with this one.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before the dialog is prepared and shown.
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}
