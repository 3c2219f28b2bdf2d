package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
Reads the app-private cache file FILENAME into a new map and registers it under that name, then reports
LOADED, FILE_NOT_FOUND or ERROR. Each report echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
        File file = getFileStreamPath(filename);

        String action;
        if (!file.exists()) {
            action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                // the service looks the map up by name when LOADED arrives
                AudioCacheService.registerMap(filename, map);
                action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
