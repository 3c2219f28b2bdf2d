/*
 * Exercises the playlist manager service through the activity and through direct commands, and
 * checks its broadcasts, its status and the file it saves. listen records the manager's broadcasts
 * of one kind into broadcasts. save writes a saved copy of a chosen age. open builds or takes a
 * screen and waits until its list has rows. Tests wait on the manager's status or on the
 * broadcasts through host.settle, because the manager's work does not end at a known moment.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The playlist manager as the activity uses it: expand and save on a first start, load a fresh
 * saved copy, expand a stale one, refresh from the menu, and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The file the manager saves to and reads from. save writes here to give the manager an
     * earlier copy.
     */
    private static final String FILE = "Audio574638_playlist.json";
    /**
     * Prefix of the manager's command actions. CANCEL and LOAD are appended to it.
     */
    private static final String ACTION = "com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.";

    /**
     * JUnit creates a new instance for each test, so every test gets its own host and an empty
     * list of broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        host.destroy();
    }

    private void listen(String broadcast) {
        IntentFilter filter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast." + broadcast);
        // Every category of an intent must appear in the filter. Adding the default category lets
        // intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }

        }, filter);
    }

    // Opens the playlist screen and waits until the manager's list is shown
    private PlaylistAdapter open() {
        return open(Robolectric.buildActivity(Audio574638.class).setup());
    }

    private PlaylistAdapter open(ActivityController<Audio574638> screen) {
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                // Any rows at all are enough here, because a loaded one-track copy has one row and
                // an expanded list has five.
                return (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0);
            }

        }, 10000L);
        return (PlaylistAdapter) list.getAdapter();
    }

    private void waitForStatus(final PlaylistStatus status) {
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                return Audio574638_PlaylistManager.getStatus(app) == status;
            }

        }, 10000L);
    }

    private void waitForExpanded() {
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                // Exactly one. listen is called just before this wait in each test, so the single
                // recorded broadcast is the expansion.
                return broadcasts.size() == 1;
            }

        }, 10000L);
    }

    // Writes a saved copy of one track, saved the given time ago
    private void save(String title, long age) throws Exception {
        // Uses the real playlist's folder and a single asset row titled as given.
        Playlist playlist = new Playlist.Builder("Audio574638/playlist_1014638_622955_574638", "Saved")
            .addTracks(new String[]{"track1.ogg"}, new String[]{title}, new String[]{""}, new String[]{"ASSET"}).build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Storage writes JSON. Parsing it back lets savedAt be overwritten so the copy appears to
        // be age milliseconds old.
        new Playlist.Storage(playlist).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("savedAt", System.currentTimeMillis() - age);
        // MODE_PRIVATE replaces the file, so a second save in a test overwrites the first.
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void firstStartExpandsAndSavesTheList() throws Exception {
        listen("PLAYLIST_NOT_LOADED");
        // With no saved file, the manager expands the full five-row list and sends
        // PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals(5, open().getItemCount());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(
            "com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.STATUS"));
        // The file is read only after the manager reports SAVED, so the read does not overlap the
        // write.
        waitForStatus(PlaylistStatus.SAVED);

        Playlist.Storage storage = new Playlist.Storage();
        storage.read(app, FILE);
        Playlist saved = new Playlist(storage, app);
        assertEquals(5, saved.size());
        assertEquals("Live Stream", saved.getItem(4).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, saved.getItem(4).type);
        // The saved copy keeps each row's type and the playlist's folder, not just the titles.
        assertEquals("Audio574638/playlist_1014638_622955_574638", saved.folder);
    }

    @Test
    public void freshCopyIsLoadedAndStaleCopyExpanded() throws Exception {
        listen("PLAYLIST_LOADED");
        // 60000 ms, one minute old, is fresh enough to be loaded as it is, with one
        // PLAYLIST_LOADED broadcast.
        save("Saved One", 60000L);
        assertEquals("Saved One", open().getItem(0).title);
        assertEquals(1, broadcasts.size());
        waitForStatus(PlaylistStatus.SAVED);

        // 2 * 86400000 ms is two days old. The manager expands the five-row list instead of
        // loading this copy, and no second PLAYLIST_LOADED arrives.
        save("Saved One", 2 * 86400000L);
        PlaylistAdapter adapter = open();
        assertEquals("Track One", adapter.getItem(0).title);
        assertEquals(5, adapter.getItemCount());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void refreshExpandsAgainWithProgressAction() {
        // The first screen's expansion and save finish before a second screen opens, so the
        // refresh below is the only expansion the listener can see.
        open();
        waitForStatus(PlaylistStatus.SAVED);
        Audio574638 activity = Robolectric.buildActivity(Audio574638.class).setup().get();
        host.deliver();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the refresh item carries an action view. After the list is saved
        // again, the view is gone.
        assertNotNull(MenuItemCompat.getActionView(refresh));

        listen("PLAYLIST_EXPANDED");
        waitForExpanded();
        waitForStatus(PlaylistStatus.SAVED);
        assertEquals(1, broadcasts.size());
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void playerIsHandedTheRefreshedListWhenTheScreenIsLeftMeanwhile() {
        ActivityController<Audio574638> screen = Robolectric.buildActivity(Audio574638.class).setup();
        open(screen);
        waitForStatus(PlaylistStatus.SAVED);
        screen.get().onOptionsItemSelected(((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // The screen is paused and stopped before the refresh ends, so it has been left by the
        // time the new list is ready.
        screen.pause().stop();

        listen("PLAYLIST_EXPANDED");
        waitForExpanded();
        waitForStatus(PlaylistStatus.SAVED);
        // The player must hold the very playlist object that the manager reports as current.
        assertSame(Audio574638_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void cancelStopsTheManagersWork() {
        // CANCEL goes first and LOAD second. The load must end as CANCELLED_LOADING instead of
        // loading the file.
        app.startService(new Intent(ACTION + "CANCEL", null, app, Audio574638_PlaylistManager.class));
        app.startService(new Intent(ACTION + "LOAD", null, app, Audio574638_PlaylistManager.class)
            .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME", FILE));
        waitForStatus(PlaylistStatus.CANCELLED_LOADING);
    }
}
