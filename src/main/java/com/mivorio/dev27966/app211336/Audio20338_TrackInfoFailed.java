/*
 * Runnable for a failed track info fetch on Audio20338: the waiting dialog goes away and the user
 * gets a long toast instead of the info view.
 */
package com.mivorio.dev27966.app211336;

import android.widget.Toast;

final class Audio20338_TrackInfoFailed implements Runnable {
    final Audio20338 audio;

    Audio20338_TrackInfoFailed(Audio20338 audio) {
        this.audio = audio;
    }

    /**
     * Removes dialog 3, then shows a long failure toast.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio20338.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
