/*
 * Keeps a registry of in-memory cache maps keyed by cache filename, treats one of them as current,
 * and drives separate services that load, save, download into and update those maps, reacting to
 * their results through local broadcasts. Callers either start it with intent actions (save, load,
 * download, delete) or bind to it and call the AudioCacheApi methods; both paths act on
 * currentMap. Every item state change stamps lastChangeMillis and each completed save stamps
 * lastSaveMillis, and comparing the two decides whether a save is due. Each download started here
 * raises downloadCount and puts the service in the foreground; the downloader and updater
 * receivers lower it, and at zero the current map is saved and the notification removed.
 * loadingFilename and savingFilename name the one load and one save in flight, so a repeated
 * request for the same file is dropped until its result arrives.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
Keeps loaded AudioCaches in memory and synchronizes them to file storage
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the private SharedPreferences file in which cache filenames are flagged as not
     * found.
     */
    private static final String NOTFOUND_PREFS = "AudioCacheService";
    /**
     * Prefix of the boolean keys in those preferences: markNotFound writes NOTFOUND_PREFIX +
     * filename and isMarkedNotFound reads the same key, so both must keep using this constant.
     */
    static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * ID of the channel created in onCreate on API 26 and later, and passed to the download
     * notification builder.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Static registry of maps by cache filename, so a map registered here can be looked up through
     * getMap by key. It stays null until the first registerMap call, and getMap returns null until
     * then; being a ConcurrentHashMap, reads and writes from different threads do not corrupt it.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    /**
     * Obtained in onCreate; every broadcast this class sends and every receiver it registers goes
     * through this manager, so the traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    // The filename of the map currently in use (may be absent from the registry if it couldn't be loaded)
    String currentFilename = "";
    /**
     * Filename of the save in flight, or "" when none; startSave drops a request for this same
     * file, and saver results naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or ""; startLoad drops a duplicate request for it, and the
     * loader receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR results that match it.
     */
    private String loadingFilename;

    // Planned to load next filename asap (but maybe the map for the current file is still being saved)
    private String pendingFilename = "";

    // Timestamps used to figure out if the current cache has unsaved modifications
    private long lastChangeMillis;
    /**
     * Copied from saveStartMillis when a save completes; stays 0 until then, so with
     * lastChangeMillis also 0 nothing counts as unsaved.
     */
    private long lastSaveMillis;
    /**
     * Time at which startSave handed a file to the saver; it becomes lastSaveMillis only when the
     * SAVED result for that file arrives.
     */
    private long saveStartMillis;

    /**
     * When non-null it is told of every status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Keys of downloads this service started or saw begin, used to decide whether a result lowers
     * downloadCount. It is created on first use and set back to null whenever it empties, so null
     * means no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started that have not yet reported a result; the service stays in the
     * foreground while it is above zero, and every decrement clamps it back to zero so it never
     * goes negative.
     */
    private int downloadCount;

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy; the null checks in onCreate
     * keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used to refresh the download notification with progress after startForeground has first
     * shown it.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the same
     * notification rather than building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to every map this service uses; a map reports each file it tried to remove, and the
     * outcome becomes either a DELETED broadcast or an error broadcast carrying a formatted
     * message with the file's path.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String itemPath, boolean deleted) {

            if (deleted) {
                broadcastDeleted(key, itemPath);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, itemPath));
            }
        }
    };

    /**
     * Starts as an empty map while currentFilename is ""; it only becomes tied to a cache file
     * once switchFile or the loader receiver replaces it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Attached to whichever map is current; each item state change marks the cache as modified and
     * goes out as a STATUS_CHANGE broadcast carrying the state's enum name and the item key.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newState) {

            // This stamp is what makes hasUnsavedChanges true, so any state change causes the next
            // saveCurrent to write the map.
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(
                    Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.STATUS", newState.name());
            intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, newState);
            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast can be
        // sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // downloaded files are kept in the app's own folder on external storage, else internal
        File filesDir = getExternalFilesDir(null);
        // The directory is a static field of AudioCacheMap, so every map resolves its item paths
        // under this single audio_cache folder, including maps created before this point.
        AudioCacheMap.directory = new File(filesDir != null ? filesDir : getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels only exist from API 26; on older versions the channel ID given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance with no lights, vibration, badge or lockscreen content keeps the
            // ongoing download notification quiet.
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so this only replaces it if it has been
        // cleared or set to the shared EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapDeleteListener);
        }

        // Without this listener item state changes would neither be broadcast nor mark the cache
        // as modified.
        currentMap.statusListener = statusListener;

        // set up broadcast receivers
        IntentFilter filter;

        // register receiver for downloads
        if (downloaderReceiver == null) {
            // Lifecycle actions reported by FileDownloader for each download; all of them are
            // handled by FileDownloaderReceiver.
            filter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            // Each receiver is an inner class, so its callbacks read and write this service's
            // fields, such as currentMap and downloadCount, directly.
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            // register the receiver with the LocalBroadcastManager
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Results of AudioCacheSaver; any result for the file being saved ends that save and
            // starts a pending load.
            filter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Nothing is being saved right after the receiver is registered, so any earlier
                // value is cleared.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Results of AudioCacheLoader, including FILE_NOT_FOUND, which is treated separately
            // from ERROR.
            filter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which copies a finished download into a cache other
            // than the current one.
            filter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to indicate that onRebind should be called if a new client connects later
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action below is matched by its full string; an action that matches none of them is
        // ignored and the service still returns START_NOT_STICKY.
        String action = intent.getAction();

        // nothing to do here, the service only needs to be running
        if (action.equals("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.START")) {

        }
        else if (action.equals("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.SAVE_CACHE")) {

            // An absent or empty FILENAME falls back to the current file; if both are empty,
            // startSave receives an empty name and does nothing.
            String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
            // the start of the last completed save.
            boolean dirtyOnly = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ONLY_IF_CHANGED", false);
            if (!dirtyOnly || hasUnsavedChanges()) {
                // saveCache always writes currentMap under the given filename, so naming a file
                // other than the current one stores the current items under that name.
                saveCache(filename);
            }
        }
        // loads a new cache into the manager
        else if (action.equals("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.LOAD_CACHE")) {

            // Same fallback as for SAVE_CACHE. If both the extra and currentFilename are empty,
            // switchFile finds no map, installs a fresh empty one that it can neither register nor
            // load, and leaves currentFilename as "".
            String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // the named cache becomes the current one; it is loaded from its file when not in memory
            switchFile(filename, true);
        }
        else if (action.equals("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.DOWNLOAD")) {

            // The URL doubles as the item key in the cache map.
            String url = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY", false);
            PendingIntent autoplayAction = intent.getParcelableExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped here; callers learn the outcome from the broadcasts
            // that startDownload and the receivers send.
            startDownload(url, overwrite, autoplay, autoplayAction);
        }
        else if (action.equals("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.DELETE")) {

            String url = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
            // Only an item the current map tracks can be deleted; the result is not reported from
            // here.
            deleteCache(url);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, through which clients reach the
        // AudioCacheApi methods.
        return new AudioCacheBinder<AudioCacheService>(this);
    }

    /**
     * Called from onDestroy and whenever downloadCount drops to zero; unlike saveCache it does
     * nothing when no state change is newer than the last completed save.
     */
    private void saveCurrent() {
        // save the list to disk if there are unsaved changes
        if (hasUnsavedChanges()) {

            startSave(currentFilename, currentMap);
        }
    }

    /**
     * Starts a save of the current map even when nothing has changed since the last save.
     */
    final void saveCache(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * Requires a non-empty filename and a map; otherwise it returns without doing anything.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {

            // A second request for the file already being saved is dropped, not queued. A request
            // for a different file starts another save and replaces savingFilename, so the earlier
            // save's result will no longer match and is ignored.
            if (!filename.equals(savingFilename)) {

                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, so the saver
                // can find it through getMap.
                registerMap(filename, map);
                saverIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver runs, so changes made during the save are newer than the
                // time later copied to lastSaveMillis.
                saveStartMillis = System.currentTimeMillis();
                // From API 26 background starts need startForegroundService, which requires the
                // started service to call startForeground shortly after it starts.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(saverIntent);
                }
                else {
                    startService(saverIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty filename unless that same file is already loading;
     * the result comes back to AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A load that has been started no longer needs to wait, so it is removed from the
            // pending slot.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Puts a map into the static registry under a non-empty key, or removes the key when map is
     * null; an empty or null key is ignored and the registry is left untouched.
     */
    public static void registerMap(String key, AudioCacheMap map) {

        if (key != null && key.length() > 0) {

            if (mapRegistry == null) {
                mapRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (mapRegistry != null) {
                if (map != null) {
                    mapRegistry.put(key, map);
                } else {
                    mapRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getMap(String key) {

        if (key != null && key.length() > 0 && mapRegistry != null) {
            return mapRegistry.get(key);
        }

        return null;
    }

    // Switches the manager to a different cache.
    final void switchFile(String filename, boolean merge) {

        // when merge is true, the items of the current map are merged into an already registered map

        final AudioCacheMap currentMap = this.currentMap;
        // The outgoing map is kept in a local variable so it can still be merged after
        // this.currentMap is replaced.
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {

            // no map is registered for this cache yet:
            // use a new empty map in the meantime and start loading the saved one asynchronously
            newMap = new AudioCacheMap(mapDeleteListener);
            newMap.statusListener = statusListener;
            // Registering the placeholder means a later getMap, or a second switch to the same
            // file, returns this map instead of creating another.
            registerMap(filename, newMap);

            this.currentMap = newMap;
            // When the loader's LOADED result arrives for this file while it is still current, the
            // receiver calls switchFile again and uses whatever map is registered under the name
            // at that point.
            startLoad(filename);
        }
        else {
            // use the registered map
            newMap.mapDeleteListener = mapDeleteListener;
            newMap.statusListener = statusListener;

            if (merge) {

                // fill the new map with items currently in use
                if (currentMap != null && newMap != currentMap) {
                    // Example: switching from cache A to an already registered cache B with merge
                    // set copies A's items into B, so items in use stay visible after the switch.
                    newMap.mergeFrom(currentMap);
                }
            }

            this.currentMap = newMap;
        }

        // Updated in both branches, so later loader results and download results are compared
        // against the new name.
        this.currentFilename = filename;
    }

    /**
     * Example: a change at 1000 and a save that started at 900 and completed give 1000 > 900, so
     * the cache still counts as unsaved; with both at 0 it is not.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * ArraySet keeps one entry per key, so marking the same key from both startDownload and the
     * DOWNLOADING broadcast adds nothing twice.
     */
    private void markDownloading(String key) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    /**
     * False for a null key and whenever the set is null, which is the case whenever no download is
     * pending.
     */
    final boolean isDownloading(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Plain download without overwrite or autoplay; the same true and false rules as startDownload
     * apply.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Creates the shared builder on first use with a fixed title and download icon; ongoing and
     * alert-once settings keep each progress refresh from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }

        return notificationBuilder;
    }

    /**
     * Returns true when the download was started, is already pending, or the item is already on
     * disk; false when there is no current map, the key is empty or null, or no connection is
     * available.
     */
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {

        // A key that is already pending returns true without starting a second download or raising
        // downloadCount.
        if (isDownloading(key)) {
            return true;
        }

        final AudioCacheMap currentMap = this.currentMap;
        if (currentMap == null || key == null || key.length() <= 0) {
            return false;
        }

        // Only when overwrite is false and the key is tracked is the existing file reused; with
        // overwrite set, the disk check is skipped and a new download starts.
        if (!overwrite && currentMap.isTracked(key)) {

            // if the cache item is already in the file system then use it
            final String toPath = currentMap.getPath(key);
            File file = new File(toPath);

            if (file.exists()) {

                // An existing file marks the item READY and is reported as ALREADY_IN_CACHE with
                // its path, without touching downloadCount or the foreground state.
                currentMap.setState(key, CacheItem.CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI", key);
                intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        // cannot be downloaded if the connection isn't available at the moment
        if (!NetworkChecker.isConnected()) {
            return false;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        // The content text is reset to "" so the name of an earlier file does not stay on the
        // notification.
        Notification notification = builder.setContentText("").build();

        // The count goes up and the service enters the foreground only for a download that is
        // started, since only the downloader's result brings the count back down.
        downloadCount++;
        // Uses the same notification ID as the progress handler, so progress updates replace this
        // foreground notification.
        startForeground(R.id.audio_download_notification
                , notification);

        // create the download directory if it doesn't exist yet
        currentMap.setState(key, CacheItem.CacheState.QUEUED);
        File dirFiles = new File(currentMap.getDirectory());
        dirFiles.mkdirs();

        // The item's path is set to its temporary path first, and that stored path is what the
        // downloader receives as TO_PATH.
        String toPath = currentMap.getTempPath(key);
        currentMap.setPath(key, toPath);

        // start the download service
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI", key);
        downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH", currentMap.getPath(key));
        downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY", autoplay);
        // Records which cache asked for the item; if currentFilename differs when the result
        // arrives, the receiver routes the result to AudioCacheUpdater instead.
        downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayAction != null) {
            downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY_INTENT", autoplayAction);
        }
        // The downloader always receives false here; the overwrite argument only decides whether
        // the on-disk check above is skipped.
        downloaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.OVERWRITE", false);
        // text/html is handed to the downloader as a media type it must not accept.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloaderIntent);
        // The key is marked only once a download has actually been started, matching the increment
        // of downloadCount above.
        markDownloading(key);

        return true;
    }

    /**
     * Returns false for no current map, an empty key, no connection or an untracked key; otherwise
     * true, including when the item has no stored path and nothing is done.
     */
    public final boolean deleteCache(final String key) {

        final AudioCacheMap currentMap = this.currentMap;
        if (currentMap == null || key == null || key.length() <= 0) {
            return false;
        }

        // deleting requires a connection
        if (!NetworkChecker.isConnected()) {
            return false;
        }

        // delete only currently tracked items
        if (!currentMap.isTracked(key)) {
            return false;
        }

        // A tracked item without a path is left unchanged and still reported as true.
        final String path = currentMap.getPath(key);
        if (path != null && path.length() > 0) {

            File file = new File(path);
            if (file.exists()) {

                // the file is deleted asynchronously
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean isDeleted) {
                        if (isDeleted) {
                            // The callback runs later and uses whichever map is current at that
                            // moment, which may not be the map captured above if the cache was
                            // switched meanwhile.
                            AudioCacheService.this.currentMap.setPinned(key, false);
                            AudioCacheService.this.currentMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                // Runs the delete off the calling thread; the method returns true before the
                // outcome is known, and failures are reported only through the error broadcast.
                task.execute(path);

                // then report success asap
            } else {

                // when there is no source file physically on disk just change state now
                currentMap.setPinned(key, false);
                currentMap.setState(key, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * After onDestroy currentMap is null, so lookups return CacheItem.empty() instead of an item.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getCacheItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * False when there is no current map, as after onDestroy.
     */
    public final boolean isInCache(String key) {
        if (currentMap != null) {
            return currentMap.isInCache(key);
        }

        return false;
    }

    /**
     * Delegates to the current map; false when there is none.
     */
    public final boolean isTracked(String key) {

        if (currentMap != null) {
            return currentMap.isTracked(key);
        }

        return false;
    }

    /**
     * The setters below do nothing when there is no current map; a state change made through them
     * reaches statusListener and marks the cache as modified.
     */
    public final void setPinned(String key, boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    /**
     * Returns "" rather than null when there is no current map.
     */
    public final String getPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }

        return "";
    }

    /**
     * Receivers are unregistered first, so no result can change state while the service is being
     * torn down.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save only if there are unsaved changes; the saver then runs as its own service
        // after this one is gone.
        saveCurrent();
        if (currentMap != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service; switchFile reattaches them if the map is
            // used again.
            currentMap.statusListener = null;
            currentMap.mapDeleteListener = null;
        }

        // From here on the public accessors return their defaults.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // send broadcast messages with event information
    final void broadcastDownloaded(String key, String localPath) {

        // Tells listeners an item's file is ready at localPath; sent both for downloads into the
        // current cache and after AudioCacheUpdater stores one in another cache.
        Intent intent = new Intent();
        intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI", key);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH", localPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        // Sent once a loaded cache has become the current map or has been merged into it.
        Intent intent = new Intent();
        intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.LOADED");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        // Used for cancelled loads and cancelled saves alike; only the filename tells them apart.
        Intent intent = new Intent();
        intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {

        // Carries the item key and the path whose file was removed.
        Intent intent = new Intent();
        intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.DELETED");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI", key);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no more detail is at hand.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item key, with a human-readable message for display.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Flags a non-empty filename as not found; apply() stores the change asynchronously, so a read
     * straight after still sees the new value through the same preferences object.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.NOTFOUND_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(AudioCacheService.NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty filename returns false without reading the preferences; an unflagged filename
     * returns the default false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.NOTFOUND_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(AudioCacheService.NOTFOUND_PREFIX + filename, false);
            }
        }

        return false;
    }

    /*
     Handles the results of AudioCacheLoader
    */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A LOADED result with an empty or missing filename is ignored entirely.
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // With MERGE_AND_DELETE the loaded file's map is folded into the current cache
                    // and the file itself is then removed; this only applies when it is not the
                    // current file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newMap = AudioCacheService.getMap(filename);
                            if (newMap != null) {
                                // initialize before switching
                                if (newMap != null) {
                                    newMap.mapDeleteListener = mapDeleteListener;
                                    newMap.statusListener = statusListener;

                                    // fill the new map with items currently in use
                                    if (newMap != currentMap && currentMap != null) {
                                        // Merges the items of the map in use into the loaded map,
                                        // so the result holds both sets of items.
                                        newMap.mergeFrom(currentMap);
                                    }

                                    // The loaded map becomes current, but currentFilename stays
                                    // unchanged, so the merged map is registered under the current
                                    // cache's name.
                                    currentMap = newMap;

                                    // the new current map can be included in the registry now
                                    registerMap(currentFilename, currentMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file lives.
                                File file = getFileStreamPath(filename);
                                String destinationPath = file.getAbsolutePath();
                                if (file.exists()) {

                                    // delete the source file
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // nothing to do after the source file has been deleted
                                        }
                                    });
                                    // The delete runs asynchronously and its outcome is not
                                    // checked; the file is flagged as not found below whether or
                                    // not it is removed.
                                    deleteTask.execute(destinationPath);
                                }

                                // mark the file as not found (or now deleted)
                                markNotFound(AudioCacheService.this, filename);

                                // remove the map from the registry as well
                                if (filename != null && filename.length() > 0 && mapRegistry != null) {
                                    // Drops the loaded file's own registry entry, since its items
                                    // now live in the current map.
                                    mapRegistry.remove(filename);
                                }

                                // Stamping a change makes the merged map count as unsaved, so the
                                // next saveCurrent writes it under the current filename.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {

                        // replace the current one with the loaded one
                        switchFile(filename, true);

                        // the current one may have been pending
                        if (filename.equals(pendingFilename)) {
                            // The load that was waiting has now finished, so nothing is left to
                            // start for it.
                            pendingFilename = "";
                        }

                        // The map just installed has not been saved since it was loaded, so it
                        // counts as modified.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // The load for the current file is complete; this happens before the
                        // general check below, which then has nothing left to clear.
                        loadingFilename = "";
                    }
                    // a load whose file is no longer current has ended as well
                    if (filename.equals(loadingFilename)) {
                        // Example: a load of A is running when the cache switches to B; A's LOADED
                        // result matches neither branch, but clearing here lets a later request
                        // for A start a new load.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
                // Only a cancellation of the load in flight is reported; results for any other
                // file are dropped.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // FILE_NOT_FOUND means there is no saved file to read for this name.
                String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For a merge-and-delete load, a missing file is only flagged, with no error
                    // broadcast and no change to loadingFilename.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A missing file for the load in flight goes out as a generic error rather
                    // than as a cancellation.
                    if (filename != null && filename.equals(loadingFilename)) {

                        // report as error instead of cancellation
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Errors during a merge-and-delete load are ignored; only an error for the
                // ordinary load in flight is broadcast.
                String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /*
     Handles the results of AudioCacheSaver.
     Starts a pending load when the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");

                // Results naming a file other than the one being saved are ignored, including
                // those of an earlier save replaced by a newer one.
                if (filename != null && filename.equals(savingFilename)) {

                    // The save time is the time the save started, so changes made while the save
                    // was running still count as unsaved.
                    lastSaveMillis = saveStartMillis;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // The save slot is freed before the pending load starts, so the next save
                    // request is accepted.
                    savingFilename = "";

                    // A load that was waiting for this save starts only now, so it reads the file
                    // after the save has finished.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // A cancelled save leaves lastSaveMillis unchanged, so the cache still counts as
                // unsaved.
                String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // A failed save is reported as a generic error and also leaves the cache counted
                // as unsaved.
                String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /*
    Handles download state changes
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Every download action is handled for keys that belong to the current cache file or that
         * the current map already holds in cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the cache that is current now; false once
            // the cache has switched, which sends a DOWNLOADED result to AudioCacheUpdater.
            boolean isFileInCurrentMap = (cacheFilename != null && cacheFilename.equals(currentFilename));

            /*
            Downloading reports that the download has been started
            */
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isFileInCurrentMap || currentMap.isInCache(key))) {

                    String toPath = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH");
                    currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                    // The key is marked even when this service did not start the download, so its
                    // later result lowers downloadCount; the clamp at zero keeps the count from
                    // going negative.
                    markDownloading(key);

                    Intent intentDownloading = new Intent();
                    intentDownloading.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.DOWNLOADING");
                    intentDownloading.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    intentDownloading.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI", key);
                    intentDownloading.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(intentDownloading);
                }
            }

            /*
            Downloaded happens when the file has been successfully downloaded
            */
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isFileInCurrentMap || currentMap.isInCache(key))) {

                    String toPath = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH");
                    // A finished download is pinned and marked DOWNLOADED; both changes reach
                    // statusListener and mark the cache as modified.
                    currentMap.setPinned(key, true);
                    currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayAction = intent.getParcelableExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY_INTENT");
                        if (autoplayAction != null) {
                            try {
                                // If the PendingIntent has been cancelled, the exception is
                                // swallowed and the download still counts as finished.
                                autoplayAction.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // always update for the current file
                    boolean updateCount = isFileInCurrentMap || isDownloading(key);
                    // updateCount is taken before the key is removed, because isDownloading would
                    // return false afterwards.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // download handled a received file. Now notify anyone about it.
                    broadcastDownloaded(key, toPath);

                    if (updateCount) {
                        // Example: two downloads raise the count to 2; the first result brings it
                        // to 1 and the notification stays, the second to 0, which saves the
                        // current map and removes the foreground notification.
                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // copy the downloaded item into the cache it was requested for
                if (!isFileInCurrentMap) {

                    // A download requested for a cache that is no longer current is handed to
                    // AudioCacheUpdater, which records it in the requesting cache; this runs
                    // whether or not the block above also handled the key.
                    final String toPath = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {

                        Intent updaterIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.action.SET_DOWNLOADED"
                                , null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies all of the downloader's extras, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, before the three explicit extras below are set.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.KEY", key);
                        updaterIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PATH", toPath);
                        // From API 26 background starts need startForegroundService, the same as
                        // for the saver.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            startForegroundService(updaterIntent);
                        }
                        else {
                            startService(updaterIntent);
                        }
                    }
                }
            }

            /*
            Progress events tell how large the fraction of the download is that has already been completed
            */
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isFileInCurrentMap || currentMap.isInCache(key))) {

                    // Byte counts default to 0 when the downloader leaves them out.
                    long progress = intent.getLongExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TOTAL_BYTES", 0);

                    // use only the filename for compact output
                    String filename = "";
                    String toPath = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH");
                    if (toPath != null) {
                        // Example: "dir/a.mp3" gives "a.mp3"; with only backslashes, "dir\a.mp3"
                        // also gives "a.mp3"; a path with no separator is used whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = toPath.substring(index + 1);
                        }
                        else {
                            filename = toPath;
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The byte counts are cast to int to fit setProgress, which shows progress out
                    // of totalBytes as a determinate bar.
                    Notification notification = builder.setContentText(filename)
                            .setProgress((int) totalBytes, (int) progress, false).build();
                    // The same ID as in startDownload, so this replaces the foreground
                    // notification instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification
                            , notification);
                }
            }

            /*
            Cancelled events are issued when the download was interrupted
            */
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isFileInCurrentMap || currentMap.isInCache(key))) {
                    // The item is marked CANCELLED whenever it belongs to the current cache, even
                    // if this service is not counting it.
                    currentMap.setState(key, CacheItem.CacheState.CANCELLED);

                    // Only counted downloads lower downloadCount; the last one saves the current
                    // map and leaves the foreground.
                    if (isFileInCurrentMap || isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            /*
            Error events are issued when the download failed
            */
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isFileInCurrentMap || currentMap.isInCache(key))) {
                    // The item is marked ERROR first, so listeners see the failed state before the
                    // error broadcast arrives.
                    currentMap.setState(key, CacheItem.CacheState.ERROR);

                    // pass on the message if there is one
                    String message = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded with the item key;
                    // otherwise a generic error without detail is sent.
                    if (message != null && message.length() > 0) {

                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // Same bookkeeping as for cancellation: a counted download that fails lowers
                    // the count, and the last one saves and stops the foreground.
                    if (isFileInCurrentMap || isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
    Handles the results of AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles the outcome of storing a finished download in a cache other than the current
         * one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Results without an item key are ignored.
                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.KEY");
                if (key != null && key.length() > 0) {
                    String destination = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PATH");

                    // Autoplay is triggered here, for a download whose result was routed to
                    // another cache, when the updater's result carries the flag and intent.
                    boolean autoplay = intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayAction = intent.getParcelableExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY_INTENT");
                        if (autoplayAction != null) {
                            try {
                                autoplayAction.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a download this service is counting lowers downloadCount; any other
                    // SAVED result is just announced as downloaded.
                    if (isDownloading(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // download handled a received file. Now notify anyone about it.
                        broadcastDownloaded(key, destination);

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, destination);
                    }
                }
            } else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.KEY");
                // A cancelled update ends a counted download without a DOWNLOADED broadcast.
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.KEY");
                // A failed update is handled like a cancelled one: no broadcast, but a counted
                // download still lowers the count and may end the foreground state.
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
