/*
 * Runnable that closes dialog 3 on Audio20337 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev27966.app211336;

import android.widget.Toast;

final class Audio20337_TrackInfoFailed
implements Runnable {
    final Audio20337 audio;

    Audio20337_TrackInfoFailed(Audio20337 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
