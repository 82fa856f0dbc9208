/*
 * Runnable that opens the track info view on Audio20337 from the item alone. It closes dialog 3
 * and clears the task and pending item. It fills title and description and blanks artist, album,
 * year and Shoutcast.
 */
package com.mivorio.dev27966.app211336;

final class Audio20337_ShowItemInfo
implements Runnable {
    final Audio20337 audio;
    final AudioItem item;

    Audio20337_ShowItemInfo(Audio20337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll position resets so each newly shown track opens at its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
