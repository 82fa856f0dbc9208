/*
 * Runnable posted when a track's metadata cannot be read; it fills Audio20336's info fields from
 * the item alone and opens the info dialog in place of the progress dialog.
 */
package com.mivorio.dev27966.app211336;

final class Audio20336_ShowItemInfo implements Runnable {
    final Audio20336 audio;
    final AudioItem item;

    Audio20336_ShowItemInfo(Audio20336 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, all other fields blank. Unlike
     * the result callback, the pending item is cleared before the fields are set.
     */
    public void run() {
        // Dialog 3 is removed first, so the progress spinner is gone before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
