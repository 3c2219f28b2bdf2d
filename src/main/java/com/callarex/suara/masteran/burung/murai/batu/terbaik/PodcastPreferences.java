package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The player type chosen in the default preferences, STREAM unless set
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
