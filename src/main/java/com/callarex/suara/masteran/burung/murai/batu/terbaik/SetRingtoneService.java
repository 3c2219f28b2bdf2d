/*
 * Makes one track the device's default sound of the requested type. It picks the public folder for
 * the type, then opens the track over HTTP or from the packaged assets. It creates a MediaStore
 * audio entry flagged for that type, copies the bytes into it and points RingtoneManager at the
 * new entry. Each intent ends with one local broadcast, whose action depends on whether anything
 * threw along the way.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the device's default sound of that type. Sends RINGTONE_SET when done,
 * ERROR when any step fails. The activity checks write-settings access and the storage
 * permission before starting it.
 */
public class SetRingtoneService extends IntentService {

    /**
     * IntentService needs a public no-argument constructor so the system can create the service;
     * the name labels its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on IntentService's worker thread, one intent at a time, so the blocking network, asset
     * and file work is allowed here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The action starts as success and is replaced only in the catch block, so reaching the
        // broadcast with this value means every step below completed.
        String action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.RINGTONE_SET";
        try {
            // A missing item extra leaves item null, which throws at item.isRemote() and is
            // reported as ERROR.
            AudioItem item = intent.getParcelableExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.AUDIO_FOLDER");
            // Without the extra the type is a ringtone.
            int ringtoneType = intent.getIntExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            // Any type other than notification or alarm, including an unknown number, keeps the
            // Ringtones folder.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            // Packaged tracks are read from folder + "/" + uri, remote ones fetched over HTTP
            HttpURLConnection connection = null;
            // The input is opened before the inner try, so a failure here skips the copy and goes
            // straight to ERROR.
            InputStream in;
            if (item.isRemote()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            } else {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            }
            // The finally closes the input and drops the HTTP connection whether the copy succeeds
            // or throws.
            try {
                // The file name names the entry, and its extension picks the MIME type; for
                // "song.mp3" the extension is "mp3", and an unknown extension gives a null type.
                String fileName = AudioItem.getFileName(item.uri);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
                // Only the flag matching ringtoneType is true, so the entry is listed under one
                // kind of sound, or none for an unknown type.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
                ContentResolver resolver = getContentResolver();
                // From Android 10 on, entries are placed by display name and relative folder
                // instead of an absolute path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore places the file in the folder
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 the entry names the file, and an older entry for it is replaced
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is not checked; an existing folder is fine, and a
                    // missing one fails later when the stream is opened.
                    dir.mkdirs();
                    String path = new File(dir, fileName).getAbsolutePath();
                    // The absolute path doubles as the key for removing an older entry in the next
                    // step.
                    values.put(MediaStore.MediaColumns.DATA, path);
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                }
                // A refused entry (null) fails at openOutputStream
                Uri newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Writes into the file behind the new entry.
                OutputStream out = resolver.openOutputStream(newUri);
                try {
                    // read may fill less than the buffer, so only count bytes are written each
                    // time, until -1 marks the end.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed before the default is set, so the file is complete when
                    // RingtoneManager points at it.
                    out.close();
                }
                // Reached only after the copy finished without an exception, so a failed copy
                // never becomes the default.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, newUri);
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            // Every exception becomes the same ERROR action, and the exception itself is not
            // passed on.
            action = "com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.ERROR";
        }
        Intent broadcast = new Intent(action);
        // Every category on an intent must be listed in a receiver's filter, so receivers have to
        // include CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered with LocalBroadcastManager in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
