package com.mivorio.dev27966.app211336;

final class Audio20335$16 implements Downloads.DownloadCallback {
    final Audio20335 this$0;
    final AudioItem val$item;

    Audio20335$16(Audio20335 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public void onStatusText(final String paramString, int paramInt) {
        // Only status codes -3 and -1 store the text in lastBadHtml; other codes are dropped.
        switch (paramInt) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = paramString;
        }
    }

    @Override
    public void onTrackInfo(TrackInfo paramTrackInfo) {
        this.this$0.showTrackInfo(this.val$item, paramTrackInfo);
    }
}
