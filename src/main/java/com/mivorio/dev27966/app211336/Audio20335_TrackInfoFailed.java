/*
 * Runnable that closes the progress dialog and reports with a toast that no track info could be
 * fetched; it leaves the activity's task and pending fields as they are.
 */
package com.mivorio.dev27966.app211336;

import android.widget.Toast;

final class Audio20335_TrackInfoFailed implements Runnable {
    final Audio20335 audio;

    Audio20335_TrackInfoFailed(Audio20335 audio) {
        this.audio = audio;
    }

    /**
     * Removes dialog 3 and shows a long toast in place of the track info dialog.
     */
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
