/*
 * Drives the playlist screen and the player service together under Robolectric and checks what the
 * user sees and what state the service reports. setUp registers media info for every playlist
 * entry so that Robolectric's MediaPlayer knows each one's length and preparation time, then
 * creates the ServiceHost that the tests wait on. Each test opens the screen with open, acts
 * through tap, click or menu, and moves time forward with run. run first delivers pending commands
 * to the player and then idles the main looper. Every action ends with 200 ms of run, so a 100 ms
 * preparation is done before the asserts. tearDown has to tear down the screen unless a test
 * already destroyed it.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The player service and the playlist screen's controls, run as a user would: the real activity,
 * the real AudioService on Robolectric's MediaPlayer. Track i (1..3) lasts i + 2 seconds, the
 * remote file 7 and the live stream 6 seconds; each is prepared in 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Asset folder of the three local tracks. The remote track is row 3 and the live stream is row
     * 4, which makes five rows.
     */
    private static final String FOLDER = "Audio574638/playlist_1014638_622955_574638/";

    /**
     * Replaced partway through the load-intent test, so tearDown destroys whichever host is
     * current at that point.
     */
    private ServiceHost host;
    private ActivityController<Audio574638> screen;
    /**
     * Each open reassigns this, so after a reopen it and screen refer to the new activity.
     */
    private Audio574638 activity;

    @Before
    public void setUp() throws IOException {
        // The service plays an asset by its file descriptor: the media is keyed by its offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {

            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The key leaves out the descriptor object and uses only the offset. A descriptor
                // the service opens on its own for the same asset therefore maps to the media
                // registered below.
                return "asset@" + offset;
            }

        });
        // Track i gets 2000 + 1000 * i ms. Track 1 lasts 3000 ms, track 2 lasts 4000 ms and track
        // 3 lasts 5000 ms, and each prepares in 100 ms.
        for (int i = 1; i <= 3; i++) {
            AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "track" + i + ".ogg");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(2000 + 1000 * i, 100));
            // Only the key built from the descriptor is kept, so the descriptor can be closed
            // right away.
            afd.close();
        }
        // These URLs serve only as keys for the registered media info. This class starts no server
        // for them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/remote.ogg"),
            new ShadowMediaPlayer.MediaInfo(7000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/live"),
            new ShadowMediaPlayer.MediaInfo(6000, 100));
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        // Receivers stay in the process-wide LocalBroadcastManager until the screen stops
        if (!activity.isDestroyed()) {
            // Skipped when a test has already destroyed the current screen itself.
            screen.pause().stop().destroy();
        }
        host.destroy();
    }

    // Opens the playlist screen and waits until its list holds the five tracks
    private void open(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        screen = Robolectric.buildActivity(Audio574638.class, intent).setup();
        activity = screen.get();
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
                // Five rows means the playlist is loaded. A non-null audioService means the screen
                // has connected to the player, so the first tap has a player to send its command
                // to.
                return (adapter != null) && (adapter.getItemCount() == 5) && (activity.audioService != null);
            }

        }, 10000);
        // run(0) delivers what the connection queued without moving the clock.
        run(0);
    }

    // Delivers the commands sent to the player, then lets the given time pass
    private void run(long millis) {
        host.deliver();
        // idleFor advances Robolectric's clock and runs the main-looper tasks that fall due in
        // that time. This is how playback positions and track ends move forward.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private void tap(int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A row that is off screen has no view holder. Scrolling to it and idling lets the list
        // lay it out, so findViewHolderForAdapterPosition does not return null.
        recycler.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        // 200 ms covers the 100 ms preparation, so the track is already playing when the caller
        // asserts.
        run(200);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run(200);
    }

    private void menu(int id) {
        // Goes through the activity's options menu, as a user picking the item would.
        shadowOf(activity).clickMenuItem(id);
        run(200);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tappingTheSecondRowPlaysItInTheForeground() {
        open(null);
        tap(1);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Track Two", text(R.id.track_title));
        // Track Two lasts 2000 + 1000 * 2 = 4000 ms, so the total reads 0:04.
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // 200 ms from tap plus 1500 ms, less the 100 ms of preparation, leaves about 1.6 s played.
        // That shows as 0:01 and a progress of at least 1000 ms.
        run(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // The notification shows what plays and opens the playlist screen
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Track Two", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what a tap on the notification would start.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio574638.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes() {
        open(null);
        tap(0);
        run(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Records the time label's visibility now. 500 ms later the label must have flipped,
        // because a paused time blinks.
        int shown = visibility(R.id.time_current);
        run(500);
        assertNotEquals(shown, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // Playback resumes from the paused point instead of restarting: about 1 s had played
        // before the pause.
        assertTrue(service().getCurrentPosition() >= 1000);
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndWrapOrStopPerRepeatMode() {
        open(null);
        tap(0);
        click(R.id.next);
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        // With repeat off, the second prev is pressed at row 0 and stays there instead of
        // wrapping.
        click(R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("Track One", text(R.id.track_title));
        menu(R.id.repeat_mode_all);
        // With repeat all, prev from row 0 wraps to the last row, row 4, the live stream.
        click(R.id.prev);
        assertEquals("Live Stream", text(R.id.track_title));
        assertTrue(service().isStreaming());
        // Next from the last row wraps back to row 0.
        click(R.id.next);
        assertEquals("Track One", text(R.id.track_title));
        menu(R.id.repeat_mode_off);
        tap(4);
        // With repeat off, next from the last row stops playback and clears the title.
        click(R.id.next);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shuffleOnMakesNextFollowTheShuffledOrderAndIsRemembered() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Once a track plays, the player holds the screen's playlist and its order
        tap(0);
        Playlist playlist = service().getPlaylist();
        // shuffleOrder lists row indexes in play order. Tapping the row in first place and
        // pressing next must land on the row in second place.
        List<Integer> order = playlist.shuffleOrder;
        tap(order.get(0));
        click(R.id.next);
        assertEquals(order.get(1).intValue(), playlist.getCurrentIndex());
        // assertSame checks that the service plays the very item object the playlist holds at that
        // index.
        assertSame(playlist.getItem(order.get(1)), service().getCurrentItem());
        // A restarted screen keeps the mode
        screen.pause().stop().destroy();
        open(null);
        Menu options = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked states are set from the remembered
        // mode before they are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatOneReplaysTheTrackAtItsEnd() {
        open(null);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(0);
        // Track One needs 100 + 3000 ms. With tap's 200 ms, 3300 ms pass, so the track has ended
        // once and started again. That leaves row 0 and a position under 1000 ms.
        run(3100);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().getCurrentPosition() < 1000);
    }

    @Test
    public void atATracksEndRepeatOffMovesOnAndStopsAfterTheLastWhileRepeatAllWraps() {
        open(null);
        tap(0);
        // 200 + 3100 ms passes Track One's 100 + 3000 ms. With repeat off, playback moves on to
        // Track Two.
        run(3100);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service().getState());
        tap(4);
        // 200 + 6000 ms passes the live stream's 100 + 6000 ms. As the last row with repeat off,
        // it stops.
        run(6000);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        menu(R.id.repeat_mode_all);
        tap(4);
        // With repeat all, the same end wraps to Track One instead.
        run(6100);
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service().getState());
    }

    @Test
    public void stopFromTheMenuReturnsTheControlsToNoTrack() {
        open(null);
        tap(2);
        run(1500);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        // Stopping resets the time label to 0:00 even though about 1.5 s had played.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertTrue(shadowOf(service()).isForegroundStopped());
        menu(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        open(null);
        tap(2);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, moving to
        // 3000 ms of Track Three's 5000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        // 100 ms lets the seek and the time label update run.
        run(100);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(service().getCurrentPosition() >= 3000);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        open(null);
        tap(1);
        // The options-menu share describes the track that is playing.
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track Two", sent.getStringExtra(Intent.EXTRA_TEXT));
        // A context-menu item with id 2, the row index, in group 4 shares that row, Track Three,
        // even though Track Two is playing.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals("Listening to Track Three", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceThePlayerConnects() {
        // AutoPlayTrack names the row to play, here row 2, once the screen has connected to the
        // player.
        open(new Intent(RuntimeEnvironment.getApplication(), Audio574638.class).putExtra("AutoPlayTrack", 2));
        // open already waited for the connection. The extra 200 ms lets preparation finish.
        run(200);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals("Track Three", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAfterItsRetries() {
        // Registered after setUp under the same key, this info takes the place of the remote
        // track's entry. It raises an I/O error 100 ms into playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(7000, 100);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/remote.ogg"), broken);
        open(null);
        tap(3);
        // 2000 ms leaves room for the player's retries. The asserts expect two retries, then a
        // stop, with the error shown in the title.
        run(2000);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(2, service().retryCount);
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
    }

    @Test
    public void aPlayWithALoadIntentLoadsTheSavedPlaylistWhenThePlayerHasNoneAndPlaysTheTrack() {
        // The screen expands the playlist and saves it; then a new player starts without one
        open(null);
        // Tearing down the screen and replacing the host leaves a new player with no playlist. The
        // file saved by the first screen is still on disk.
        screen.pause().stop().destroy();
        host.destroy();
        host = new ServiceHost();
        Context app = RuntimeEnvironment.getApplication();
        // The load intent names the saved file. Wrapped in a PendingIntent, it lets the player
        // have that file loaded.
        Intent load = Audio574638_PlaylistManager.createLoadIntent(app, "Audio574638_playlist.json");
        // The PLAY command carries the row index 2 and the PendingIntent, so the player has to
        // load the playlist before it can play Track Three.
        app.startService(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.PLAY", null, app, AudioService.class)
            .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TRACK_INDEX", 2)
            .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, 0)));
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                // Waiting for any state other than Stopped covers the load and the start of
                // playback. run(200) then lets preparation finish.
                return service().getState() != AudioService.State.Stopped;
            }

        }, 10000);
        run(200);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Track Three", service().getNowPlayingText());
    }
}
