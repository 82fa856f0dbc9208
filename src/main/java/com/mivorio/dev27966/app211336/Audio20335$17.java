package com.mivorio.dev27966.app211336;

final class Audio20335$17 implements MetadataListener {
    final Audio20335 this$0;
    final AudioItem val$item;

    Audio20335$17(Audio20335 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata paramTrackInfoResult) {
        // Dialog 3 is removed before dialog 2 is shown with the fields gathered below.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (paramTrackInfoResult != null) {
            this.this$0.trackInfoArtist = paramTrackInfoResult.artist;
            this.this$0.trackInfoAlbum = paramTrackInfoResult.album;
            this.this$0.trackInfoYear = paramTrackInfoResult.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
