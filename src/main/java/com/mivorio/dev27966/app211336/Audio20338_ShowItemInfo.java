/*
 * Runnable that opens Audio20338's track info dialog for an item without any fetched metadata; it
 * first removes the getting-track-info dialog and drops the current task and pending item.
 */
package com.mivorio.dev27966.app211336;

final class Audio20338_ShowItemInfo implements Runnable {
    final AudioItem item;
    final Audio20338 audio;

    Audio20338_ShowItemInfo(Audio20338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This path uses only the item's title and description. Every other field is blanked so values
     * from an earlier track do not linger.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio20338.DIALOG_GETTING_TRACK_INFO);
        audio.currentTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set and every field filled before showDialog is called, so nothing is still
        // missing when the dialog opens.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio20338.DIALOG_TRACK_INFO);
    }
}
