/*
 * Status callback for one item's stream status task on Audio20337; track info is handed to
 * showTrackInfo together with the item this callback was built for.
 */
package com.mivorio.dev27966.app211336;

final class Audio20337_GetTrackInfo
implements StreamStatusTask.StatusCallback {
    final Audio20337 audio;
    final AudioItem item;

    Audio20337_GetTrackInfo(Audio20337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatusText(String uri, int code) {
        switch (code) {
            case 0:
            default: {
                return;
            }
            // Codes -1 and -3 fall out of the switch to the assignment below; 0 and every other
            // code return first and leave lastBadHtml as it was.
            case -1: 
            case -3: 
        }
        this.audio.lastBadHtml = uri;
    }
}
