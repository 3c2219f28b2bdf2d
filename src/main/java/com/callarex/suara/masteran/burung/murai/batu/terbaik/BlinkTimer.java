/*
 * Calls the given callback and, while running is true, re-posts itself on the handler every
 * interval milliseconds (500 by default); one post starts it, and clearing running stops it after
 * the next call.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.os.Handler;

/**
 * Runs the given Runnable every interval while running is set.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable blink) {
        runnable = new Runnable() {

            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }

        };
    }
}
