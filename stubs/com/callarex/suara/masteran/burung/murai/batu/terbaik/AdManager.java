package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ads. The content ad
 * container stays empty and is hidden.
 */
final class AdManager {

    private AdManager() {
    }

    static void showContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
