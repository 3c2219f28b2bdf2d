/*
 * Sets up NetworkChecker with the application once, when the process starts.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.Application;

public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
