package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else
the saved file) and saves that cache, then reports SAVED, CANCELLED (no such cache) or ERROR, echoing the
request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to enter the foreground
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.KEY");
        String path = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PATH");

        String action;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null && getFileStreamPath(filename).exists()) {
                map = AudioCacheMap.load(this, filename);
            }

            if (map == null) {
                action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.setPath(key, path);
                map.setPinned(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);

                map.save(this, filename);
                action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
