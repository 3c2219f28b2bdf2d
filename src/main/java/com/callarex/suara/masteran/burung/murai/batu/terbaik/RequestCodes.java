package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    // A new request code for each PendingIntent
    static int next() {
        return last.incrementAndGet();
    }
}
