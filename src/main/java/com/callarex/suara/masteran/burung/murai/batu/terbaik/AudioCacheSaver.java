package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
Writes the map registered under FILENAME to the app-private file of that name, then reports SAVED,
CANCELLED (no map registered under that name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to enter the foreground
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // The notification of the cache's file work while it runs in the foreground
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);

        String action;
        if (map == null) {
            action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.save(this, filename);
                action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
