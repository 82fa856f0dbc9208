package com.mivorio.dev27966.app211336;

final class Audio20338$17 implements MetadataListener {
    final AudioItem item;
    final Audio20338 audio;

    Audio20338$17(Audio20338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        audio.removeDialog(3);
        Audio20338.access$5100(audio);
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
        Audio20338.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio20338.access$5300(audio);
        audio.showDialog(2);
    }
}
