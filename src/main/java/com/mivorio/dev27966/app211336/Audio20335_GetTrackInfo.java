/*
 * Callback for a live stream's status task: failing status codes record the stream's uri on
 * Audio20335, and any track info goes to its showTrackInfo together with the item.
 */
package com.mivorio.dev27966.app211336;

final class Audio20335_GetTrackInfo implements StreamStatusTask.StatusCallback {
    final Audio20335 audio;
    final AudioItem item;

    Audio20335_GetTrackInfo(Audio20335 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStatusText(final String uri, int code) {
        // Only status codes -3 and -1 store the stream's uri in lastBadHtml; other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = uri;
        }
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The item comes from the constructor, not from the activity's pending field.
        this.audio.showTrackInfo(this.item, info);
    }
}
