/*
 * Shows one item's loaded metadata in Audio20338's track info dialog. The getting-track-info
 * dialog is removed, and currentTask and pendingTrackItem are dropped. Every trackInfo field is
 * filled from the item and the result, and the info dialog opens only after all of them are set.
 */
package com.mivorio.dev27966.app211336;

final class Audio20338_GetLocalTrackInfo implements MetadataListener {
    final AudioItem item;
    final Audio20338 audio;

    Audio20338_GetLocalTrackInfo(Audio20338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        audio.removeDialog(Audio20338.DIALOG_GETTING_TRACK_INFO);
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the info view.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never has Shoutcast data, so that field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll starts at the top for each newly shown track.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(Audio20338.DIALOG_TRACK_INFO);
    }
}
