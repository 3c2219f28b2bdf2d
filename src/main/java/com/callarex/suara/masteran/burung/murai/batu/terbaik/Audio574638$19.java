package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.widget.Toast;

final class Audio574638$19 implements Runnable
{
    final Audio574638 audio;
    
    Audio574638$19(final Audio574638 audio) {
        this.audio = audio;
    }
    
    /**
     * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
