package com.mivorio.dev27966.app211336;

final class Audio20336$18 implements Runnable {
    final Audio20336 this$0;
    final AudioItem val$item;

    Audio20336$18(Audio20336 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$item = paramAudioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description, all other fields blank. Unlike
     * the result callback, the pending item is cleared before the fields are set.
     */
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
