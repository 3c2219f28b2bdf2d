/*
 * Starts the launcher activity under Robolectric with native rendering, lets ServiceHost run the
 * app's services until the playlist adapter holds five tracks, then lays the window out at 480 by
 * 800 pixels. It checks the toolbar title, the first row, the row count and the idle player texts
 * before it draws the window into a bitmap and saves it as a PNG.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The app's start: the launcher activity opens its playlist screen, which is drawn to
 * target/screen.png for a person to look at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

    @Test
    public void opensWithTracksAndControls() throws Exception {
        // Built before the activity, so the binds that the activity's setup makes are already
        // answered with the services' binders.
        ServiceHost host = new ServiceHost();
        Audio574638 activity = Robolectric.buildActivity(Audio574638.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Delivers the recorded service starts and polls every 20 ms until five tracks are loaded,
        // failing after 10 seconds.
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                return (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 5);
            }

        }, 10000L);

        View screen = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs match the bitmap below, so the laid-out rows exist for getChildAt
        // and the drawing fills the image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        assertEquals("Audio Playlist", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        View firstRow = list.getChildAt(0);
        assertEquals("Track One", ((TextView) firstRow.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A placeholder tone, packaged with the app",
            ((TextView) firstRow.findViewById(R.id.row_description)).getText().toString());
        assertEquals(5, list.getChildCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target folder does not exist, the
        // FileOutputStream constructor throws FileNotFoundException.
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + file.getAbsolutePath());
        host.destroy();
    }
}
