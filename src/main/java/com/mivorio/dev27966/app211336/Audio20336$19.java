package com.mivorio.dev27966.app211336;

import android.widget.Toast;

final class Audio20336$19 implements Runnable {
    final Audio20336 this$0;

    Audio20336$19(Audio20336 paramAudio) {
        this.this$0 = paramAudio;
    }

    /**
     * Removes dialog 3 and shows a long toast in place of the track info dialog.
     */
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
