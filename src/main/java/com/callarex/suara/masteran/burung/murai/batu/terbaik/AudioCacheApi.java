package com.callarex.suara.masteran.burung.murai.batu.terbaik;

/**
 * The audio cache as seen by its clients.
 */
interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
