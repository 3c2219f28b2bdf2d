/*
 * Ends a failed track-info lookup on the given activity. It touches a dialog and a Toast, so run()
 * has to execute on the activity's main thread.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio574638 audio;
    
    TrackInfoErrorRunnable(final Audio574638 audio) {
        this.audio = audio;
    }
    
    /**
     * Closes the progress dialog and shows a long toast.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio574638.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
