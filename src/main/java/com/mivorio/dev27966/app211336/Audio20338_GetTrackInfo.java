/*
 * Status callback from a stream status task, bound to one Audio20338 and one item.
 */
package com.mivorio.dev27966.app211336;

/**
 * Each instance serves one item, so track info is passed on with that same item.
 */
final class Audio20338_GetTrackInfo implements StreamStatusTask.StatusCallback {
    final AudioItem item;
    final Audio20338 audio;

    Audio20338_GetTrackInfo(Audio20338 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onStatusText(String uri, int code) {
        // Only these error codes keep the returned text
        switch (code) {
        // Codes -3 and -1 store the reported URI in lastBadHtml; every other code, 0 included,
        // leaves it as it was.
        case -3:
        case -1:
            audio.lastBadHtml = uri;
            break;
        default:
            break;
        }
    }
}
