/*
 * Drives the real playlist activity through its track context menu to check the track-info dialog.
 * Each test starts ServiceHost before building the activity and waits until five tracks are
 * loaded. trackInfo then picks the menu action, checks that a progress dialog appears, settles the
 * services until the activity clears trackInfoTask, and returns whichever dialog is latest. The
 * tests cover tags registered on Robolectric's metadata retriever, a status page served by a local
 * MediaServer, a fetch with no server, status-line parsing, and a dialog kept across activity
 * recreation.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Track info from a track's context menu, through the real activity: a file's tags, a live
 * stream's status page on the stand-in media server, and a failed fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private ServiceHost host;
    /**
     * Kept so that the rotation test can recreate the activity, after which activity is reassigned
     * to the new instance.
     */
    private ActivityController<Audio574638> screen;
    private Audio574638 activity;

    @Before
    public void setUp() {
        host = new ServiceHost();
        screen = Robolectric.buildActivity(Audio574638.class).setup();
        activity = screen.get();
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
                return (adapter != null) && (adapter.getItemCount() == 5);
            }

        }, 10000);
    }

    @After
    public void tearDown() {
        // Destroys the services this test created so they do not run on into the next test.
        host.destroy();
    }

    // Chooses "Track info" in the track's context menu and waits until the fetch has ended
    private Dialog trackInfo(int track) {
        // The item id is the track's position and group 6 picks the track-info action, so
        // trackInfo(4) asks for the fifth track, the live stream.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                // Both a successful and a failed fetch end with this field cleared, so null means
                // the fetch is over.
                return activity.trackInfoTask == null;
            }

        }, 10000);
        // On success this is the info dialog; on failure the progress dialog stays the latest, as
        // the unreachable-page test checks.
        return ShadowDialog.getLatestDialog();
    }

    // The text of a section of the info dialog, null when it is hidden
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden sections give null, so the asserts can tell a hidden section from an empty one.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetWithTagsShowsTitleArtistAlbumAndYear() throws Exception {
        // The task reads the asset by its file descriptor: the tags are keyed by its offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {

            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Robolectric keys file-descriptor sources by this string; with the offset in it,
                // the source built below equals the one the task builds from the same asset
                // descriptor.
                return "asset@" + offset;
            }

        });
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio574638/playlist_1014638_622955_574638/track1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // No title tag is added: the expected Track One is the playlist's own title for this
        // track.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Track One", text(dialog, R.id.title_text));
        assertEquals("Some Artist", text(dialog, R.id.artist_text));
        assertEquals("Some Album", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetWithoutTagsShowsTitleAndDescription() {
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Track Two", text(dialog, R.id.title_text));
        assertEquals("A second placeholder tone", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheStatusTheServerReports() throws Exception {
        // The live stream's status page is expected at this port, so the fetch for track 4 reaches
        // this server.
        MediaServer server = new MediaServer(8089);
        server.maxListeners = 10;
        server.bitrate = 128;
        server.songTitle = "Morning Song";
        server.start();
        try {
            // One listener on the stream
            InputStream listener = new URL("http://localhost:8089/live").openStream();
            // The handler counts the listener before it sends headers, so once this byte arrives
            // the status page reports one listener.
            listener.read();
            Dialog dialog = trackInfo(4);
            listener.close();
            assertTrue(dialog.isShowing());
            String eol = System.getProperty("line.separator");
            assertEquals("Live Stream" + eol + eol + "Morning Song", text(dialog, R.id.title_text));
            // Traced from the server: one connection gives current, unique and peak counts of 1,
            // while max 10 and bitrate 128 are the fields set above.
            assertEquals("Stream is online" + eol + "Listeners: 1 (1 unique)" + eol + "Peak listeners: 1" + eol
                + "Max listeners: 10" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("A placeholder live stream", text(dialog, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableStatusPageEndsInToastWithoutDialog() {
        // No media server runs
        Dialog dialog = trackInfo(4);
        // The progress dialog is dismissed and no info dialog follows, so it stays the latest
        // dialog.
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageParsing() {
        // The fields go in the order current, status, peak, max, unique, bitrate; everything after
        // the sixth comma, commas included, is the title.
        TrackMetadata metadata = TrackMetadata.parse("<html><body>3,1,7,50,5,96,Song, with commas</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Song, with commas", metadata.getTitle());
        // No song title, an offline stream
        metadata = TrackMetadata.parse("<html><body>0,0,0,50,0,96,</body></html>");
        assertEquals(0, metadata.streamStatus);
        assertEquals("", metadata.getTitle());
        // Too few figures, a figure that is not a number, an empty page
        assertNull(TrackMetadata.parse("<html><body>0,1,0,50,0</body></html>"));
        assertNull(TrackMetadata.parse("<html><body>0,1,x,50,0,96,Song</body></html>"));
        assertNull(TrackMetadata.parse(null));
    }

    @Test
    public void rotationKeepsTheDialogAndItsScrollPosition() {
        Dialog dialog = trackInfo(1);
        View scroll = dialog.findViewById(R.id.scrollview);
        // A 40-pixel-high viewport lets the dialog's content scroll; a scroll view clamps scrollTo
        // to its content, so reaching 30 needs content at least 70 pixels high.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 40);
        scroll.scrollTo(0, 30);

        // Destroys the activity and rebuilds it from its saved state, as a configuration change
        // does.
        screen.recreate();
        activity = screen.get();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog);
        assertTrue(restored.isShowing());
        assertEquals("Track Two", text(restored, R.id.title_text));
        assertEquals("A second placeholder tone", text(restored, R.id.description_text));
        assertEquals(30, activity.trackInfoScrollY);
    }
}
