package com.mivorio.dev27966.app211336;

final class Audio20337$16
implements Downloads.DownloadCallback {
    final Audio20337 audio;
    final AudioItem item;

    Audio20337$16(Audio20337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatusText(String content, int resultCode) {
        switch (resultCode) {
            case 0:
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.audio.lastBadHtml = content;
    }
}
