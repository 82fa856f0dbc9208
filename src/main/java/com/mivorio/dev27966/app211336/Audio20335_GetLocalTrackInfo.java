/*
 * Receives metadata read for a non-live track, fills Audio20335's track info fields from it and
 * from the item, then swaps the progress dialog for the info dialog. It also clears the activity's
 * task and pending item, so a later cancel of the progress dialog finds nothing to stop.
 */
package com.mivorio.dev27966.app211336;

final class Audio20335_GetLocalTrackInfo implements MetadataListener {
    final Audio20335 audio;
    final AudioItem item;

    Audio20335_GetLocalTrackInfo(Audio20335 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata result) {
        // Dialog 3 is removed before dialog 2 is shown with the fields gathered below.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            // A null result still opens the dialog with the item's title and description; only
            // artist, album and year are left blank.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackItem = null;
        this.audio.showDialog(2);
    }
}
