package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a bound service; it holds the service weakly.
 */
class AudioCacheBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    AudioCacheBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
