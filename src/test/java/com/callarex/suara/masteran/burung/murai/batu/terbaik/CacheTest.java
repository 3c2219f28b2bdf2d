/*
 * Drives the audio cache end to end under Robolectric. setUp starts a MediaServer on port 8089,
 * clears the process-wide registered maps and records every AudioCache broadcast in a list. Each
 * test then drives AudioCacheService through the playlist activity's context menu, through start
 * intents, or by direct calls. It waits with until() for a cache state, a broadcast, a
 * notification or a file. host hands out the service instances and delivers their pending work,
 * and it is destroyed in tearDown before the server stops.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as a user meets it: the track's context menu on the real playlist screen, the
 * real cache service and its downloader, saver and loader, against the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The last path segment, remote.ogg, is also the file name expected in the cache folder.
     */
    private static final String REMOTE = "http://localhost:8089/remote.ogg";
    /**
     * Every action and extra name used here is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.callarex.suara.masteran.burung.murai.batu.terbaik.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order so last() finds the newest broadcast of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private MediaServer server;
    private ServiceHost host;
    private Audio574638 activity;
    private File file;

    @Before
    public void setUp() throws IOException {
        // The port must match the one in REMOTE and the other URLs used by the tests.
        server = new MediaServer(8089);
        server.start();
        // Marks external storage as mounted so the cache folder under the external files directory
        // can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps are registered process-wide; each test starts like a new process
        for (String name : new String[]{"audio_cache.dat", "Audio574638_cache.dat", "saved.dat", "first.dat", "second.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        // The path the cache is expected to write REMOTE to: the audio_cache folder in the
        // external files directory.
        file = new File(new File(app.getExternalFilesDir(null), "audio_cache"), "remote.ogg");
        host = new ServiceHost();
        // Records the status change plus the ERROR, DELETED, SAVED and DOWNLOADED broadcasts, and
        // nothing else.
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        for (String action : new String[]{"ERROR", "DELETED", "SAVED", "DOWNLOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }

        }, filter);
    }

    @After
    public void tearDown() {
        // The host goes first so its services stop before the server they may still be reading
        // from.
        host.destroy();
        server.stop();
    }

    private AudioCacheService cache() {
        // Looked up on each call, so after host is replaced it returns the new host's service.
        return host.service(AudioCacheService.class);
    }

    private void until(BooleanSupplier done) {
        // Fails the test if the condition does not hold within 10000 ms.
        host.settle(done, 10000);
    }

    private void awaitState(final String key, final CacheItem.CacheState state) {
        until(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                return cache().getItem(key).state == state;
            }

        });
    }

    private void awaitBroadcast(final String action) {
        until(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                return last(action) != null;
            }

        });
    }

    private void open() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Audio574638.class).setup().get();
        until(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
                // Ready means the playlist shows its 5 rows and the activity has bound the cache
                // service.
                return (adapter != null) && (adapter.getItemCount() == 5) && (activity.audioCacheService != null);
            }

        });
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out the list creates view holders for visible rows; without it the
        // lookup below returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    // The row's cache state as shown, null when hidden
    private String status(int index) {
        TextView status = (TextView) row(index).findViewById(R.id.row_status);
        return (status.getVisibility() == View.VISIBLE) ? status.getText().toString() : null;
    }

    // Builds the row's context menu as a long press does and picks the item with that title
    private void pick(int index, String title) {
        // The same menu a long press builds, filled by the row's own context-menu code.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                // Delivers what the menu command queued, so the service has acted before the next
                // check.
                host.deliver();
                return;
            }
        }
        fail("no \"" + title + "\" in the menu of row " + index);
    }

    /**
     * An explicit intent for AudioCacheService with no data, carrying the track's URI as an extra.
     */
    private Intent command(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private Intent last(String action) {
        // Scans the whole list and keeps the latest match, or null when no such broadcast arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private Notification progressNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the download notification has been cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadWritesTheFileAndTheRowShowsIt() throws IOException {
        open();
        // The row shows no status before anything is cached.
        assertNull(status(3));
        pick(3, "Download");
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertArrayEquals(Files.readAllBytes(server.audio), Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", status(3));
        // The service leaves the foreground once no download is running.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertNull(progressNotification());
        // A file already in the cache is not downloaded again, and leaves no download running
        assertTrue(cache().download(REMOTE));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        // Registers the cached file's path with ShadowMediaPlayer: 3000 ms long and 100 ms to
        // prepare, so the player can play the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 100));
        open();
        pick(3, "Download and play");
        final AudioService player = host.service(AudioService.class);
        until(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                // The player prepares in 100 ms of the main looper's time
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                return player.isPlaying();
            }

        });
        assertEquals(REMOTE, player.getCurrentItem().uri);
        // Not streaming means the player reads the local file rather than the URL.
        assertFalse(player.isStreaming());
        assertTrue(file.exists());
    }

    @Test
    public void stopDownloadCancelsASlowDownload() {
        // Slows the served remote file so the download is still in progress when Stop download is
        // picked.
        server.slowRemoteMillis = 400;
        open();
        pick(3, "Download");
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADING);
        assertEquals("Downloading", status(3));
        pick(3, "Stop download");
        awaitState(REMOTE, CacheItem.CacheState.CANCELLED);
        assertEquals("Download stopped", status(3));
        // The map drops the partial file
        assertFalse(file.exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        open();
        pick(3, "Download");
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        pick(3, "Delete download");
        // Deleting returns the item to READY rather than dropping it from the map.
        awaitState(REMOTE, CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertFalse(cache().getItem(REMOTE).fileAvailable);
        assertNull(status(3));
        // The DELETED broadcast names the URI whose file was removed.
        assertEquals(REMOTE, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void downloadAndDeleteIntentsWorkWithoutTheScreen() {
        // Plain start intents reach the service with no activity open.
        app.startService(command("DOWNLOAD", REMOTE));
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertTrue(file.exists());
        app.startService(command("DELETE", REMOTE));
        awaitState(REMOTE, CacheItem.CacheState.READY);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheIsLoadedByAFreshService() {
        cache().download(REMOTE);
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(PREFIX + "extra.FILENAME", "saved.dat"));
        awaitBroadcast("SAVED");
        host.destroy();
        // Dropping the registered map forces the new service to read saved.dat from disk rather
        // than reuse the one in memory.
        AudioCacheService.registerMap("saved.dat", null);
        host = new ServiceHost();
        // The fresh service starts without the track, so the later state can only come from the
        // loaded file.
        assertFalse(cache().isTracked(REMOTE));

        app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
            .putExtra(PREFIX + "extra.FILENAME", "saved.dat"));
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertTrue(cache().getItem(REMOTE).fileAvailable);
        // The loaded entry keeps the original file path.
        assertEquals(file.getPath(), cache().getPath(REMOTE));
        assertEquals("saved.dat", cache().currentFilename);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSaveOfChanges() throws IOException, InterruptedException {
        // Puts one change into the map before the first save.
        cache().setState(REMOTE, CacheItem.CacheState.QUEUED);
        cache().onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(PREFIX + "extra.FILENAME", "saved.dat"), 0, 1);
        // The saver writes the file and posts its result, which the main looper has not handled yet
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Spins for up to 10 seconds until the main looper has work queued, meaning the saver's
        // result is waiting.
        while (shadowOf(Looper.getMainLooper()).isIdle() && (System.nanoTime() < end)) {
            Thread.yield();
        }
        Thread.sleep(10L);
        // This change lands after the saver wrote the file but before its result is handled.
        cache().setState(REMOTE, CacheItem.CacheState.CANCELLED);
        awaitBroadcast("SAVED");
        // Cleared so the next wait sees only the SAVED of the second save.
        broadcasts.clear();
        // With only-if-changed set, the second save writes only because the change in between
        // still counts as unsaved.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(PREFIX + "extra.FILENAME", "saved.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        awaitBroadcast("SAVED");
        // Reads the file directly, so the check sees what is on disk.
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheMap.load(app, "saved.dat").getCacheItem(REMOTE).state);
    }

    @Test
    public void htmlAnswerIsRefusedWithTheErrorBroadcast() {
        // A URL the server answers with HTML instead of audio.
        String page = "http://localhost:8089/7.html";
        // download returns true here because the request is accepted; the refusal shows up only
        // later as the ERROR state.
        assertTrue(cache().download(page));
        awaitState(page, CacheItem.CacheState.ERROR);
        assertEquals("Download failed: text/html", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(page, last("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        // No file is left at the path the page would have been cached to.
        assertFalse(new File(cache().getPath(page)).exists());
    }

    @Test
    public void withoutNetworkDownloadDoesNothing() {
        // No active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without a network the request is refused outright: the URI is not tracked, no
        // notification is shown and no service is started.
        assertFalse(cache().download(REMOTE));
        assertFalse(cache().isTracked(REMOTE));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void eachDownloaderBroadcastSetsTheStateAndAFailureDropsThePartialFile() throws IOException {
        String key = "http://localhost:8089/other.ogg";
        // The key starts queued, so each broadcast below is a move from a known state.
        cache().setState(key, CacheItem.CacheState.QUEUED);
        String[] actions = {"DOWNLOADING", "DOWNLOADED", "ERROR"};
        CacheItem.CacheState[] states = {CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.ERROR};
        for (int i = 0; i < actions.length; i++) {
            if (i == 2) {
                // A new attempt's partial file, no longer pinned
                cache().setPinned(key, false);
                new File(cache().getPath(key)).getParentFile().mkdirs();
                Files.write(new File(cache().getPath(key)).toPath(), new byte[10]);
            }
            // Sends what the downloader would, with an empty cache file name.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast." + actions[i])
                .putExtra(PREFIX + "extra.FROM_URI", key).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", ""));
            // Delivers the local broadcast so the service has handled it before the assertions.
            host.deliver();
            assertEquals(states[i], cache().getItem(key).state);
            // Each state change is echoed as a STATUS_CHANGE broadcast with the state's name and
            // the file's key.
            assertEquals(states[i].name(), last("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
            assertEquals(key, last("STATUS_CHANGE").getStringExtra(PREFIX + "extra.FILE"));
        }
        assertTrue(cache().getItem(key).state == CacheItem.CacheState.ERROR);
        assertFalse(new File(cache().getPath(key)).exists());
        // Removing the partial file is reported as DELETED.
        assertEquals(key, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void activityCacheFileIsMergedIntoTheSharedCacheAndDeleted() throws IOException {
        // Builds a map directly and saves it under the activity's own cache file name, with REMOTE
        // already downloaded.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(REMOTE, file.getPath());
        saved.setPinned(REMOTE, true);
        saved.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        saved.save(app, "Audio574638_cache.dat");

        // Opening the activity triggers the merge into the shared cache.
        open();
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        until(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                return !app.getFileStreamPath("Audio574638_cache.dat").exists();
            }

        });
        assertEquals("audio_cache.dat", cache().currentFilename);
        // Compared by reference: the service works on the registered map itself.
        assertTrue(AudioCacheService.getMap("audio_cache.dat") == cache().currentMap);
        // The activity's map is no longer registered once its file has been merged and deleted.
        assertNull(AudioCacheService.getMap("Audio574638_cache.dat"));
        assertTrue(cache().getItem(REMOTE).fileAvailable);
    }

    @Test
    public void notificationShowsProgressAndStaysUntilTheLastDownloadEnds() throws IOException {
        server.slowRemoteMillis = 300;
        String missing = "http://localhost:8089/missing.ogg";
        // The downloader takes one request at a time, in order
        cache().download(missing);
        cache().download(REMOTE);
        // A repeated request is not counted again
        cache().download(REMOTE);
        // The missing file fails first, yet the service stays in the foreground because REMOTE is
        // still pending.
        awaitState(missing, CacheItem.CacheState.ERROR);
        assertFalse(shadowOf(cache()).isForegroundStopped());
        until(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                Notification notification = progressNotification();
                // Waits until the notification reports some bytes received for REMOTE.
                return (notification != null) && (notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
            }

        });
        // The notification text is the file name being downloaded.
        assertEquals("remote.ogg", progressNotification().extras.getString(Notification.EXTRA_TEXT));
        // The progress maximum equals the served file's size in bytes.
        assertEquals(Files.size(server.audio), progressNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertNull(progressNotification());
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedIntoThatFile() {
        server.slowRemoteMillis = 200;
        // The download is started while first.dat is the current file.
        cache().switchFile("first.dat", false);
        cache().download(REMOTE);
        awaitState(REMOTE, CacheItem.CacheState.DOWNLOADING);
        // Switches files while the download is still running.
        cache().switchFile("second.dat", false);
        awaitBroadcast("DOWNLOADED");
        AudioCacheMap first = AudioCacheService.getMap("first.dat");
        // The finished download is recorded in first.dat's map, the file it was started for.
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getCacheItem(REMOTE).state);
        assertTrue(first.getCacheItem(REMOTE).fileAvailable);
        assertTrue(app.getFileStreamPath("first.dat").exists());
        // The current map, second.dat, never learns of REMOTE.
        assertFalse(cache().isTracked(REMOTE));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
