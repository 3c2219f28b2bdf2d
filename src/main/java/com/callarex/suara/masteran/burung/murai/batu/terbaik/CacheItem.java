package com.callarex.suara.masteran.burung.murai.batu.terbaik;

/**
 * One entry of an audio cache map, as handed out to callers.
 */
class CacheItem {

    enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheState state = CacheState.READY;
    boolean fileAvailable;
    String fileName = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
