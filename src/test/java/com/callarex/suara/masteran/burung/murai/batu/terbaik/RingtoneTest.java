/*
 * Runs the playlist screen's set-as-sound commands and checks the outcome of each. The outcome is
 * either the new default sound in MediaStore, the write-settings dialog or storage request that
 * comes first, or a refusal toast. setUp mounts external storage, grants storage permission, waits
 * for the screen's five rows and registers a receiver. That receiver stores the action of
 * SetRingtoneService's result broadcast in result. Tests pick a command with choose. They then
 * either wait for that broadcast through assertDefault or look for the service start with
 * ringtoneStart.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Setting a track as ringtone, notification sound or alarm sound from its context menu, through
 * the real activity, its permission dialogs and the real SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of SetRingtoneService's actions and extras. Both the result broadcasts and the start
     * intent's extras are named from it.
     */
    private static final String PREFIX = "com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio574638 activity;
    /**
     * Set by the receiver to RINGTONE_SET or ERROR. It stays null until the service reports.
     */
    private String result;

    @Before
    public void setUp() {
        // Storage starts out mounted and writable, so only tests that change this reach the
        // storage checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio574638.class).setup().get();
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
                return (adapter != null) && (adapter.getItemCount() == 5);
            }

        }, 10000);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Every category of an intent must appear in the filter. Adding the default category lets
        // intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                result = intent.getAction();
            }

        }, filter);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    // Chooses a context menu command (1 ringtone, 2 notification, 3 alarm) for a track
    private void choose(int group, int track) {
        // The item id is the row index, and the group picks the command.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    // Whether the app may write system settings, as the system's write-settings screen sets it
    private void writeSettings(int mode) {
        // Changes the write-settings app op for this app's own uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    // The next recorded start of SetRingtoneService, null when there is none
    private Intent ringtoneStart() {
        // Each intent that getNextStartedService returns is taken off the list. Starts of other
        // services are skipped and dropped, and a later call sees only starts recorded after this
        // one.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    // Runs the service until it has broadcast its result, then checks the MediaStore entry that is
    // now the default of that type: its title, its flag for that type, and its file in the folder
    private void assertDefault(int ringtoneType, String flagColumn, String directory, String title, byte[] audio) throws Exception {
        host.settle(new BooleanSupplier() {

            @Override
            public boolean getAsBoolean() {
                // Waits for either result. The next line then requires success rather than ERROR.
                return result != null;
            }

        }, 10000);
        assertEquals(PREFIX + "RINGTONE_SET", result);
        // getActualDefaultRingtoneUri reads the system setting for that type, which the service
        // has just changed.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType);
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        Cursor cursor = app.getContentResolver().query(uri,
            new String[]{MediaStore.MediaColumns.TITLE, flagColumn, MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(title, cursor.getString(0));
        // The flag column for this type is 1 on the new entry.
        assertEquals(1, cursor.getInt(1));
        File file = new File(cursor.getString(2));
        cursor.close();
        // Only the parent folder's name is compared, for example Notifications for a notification
        // sound, along with the full file bytes.
        assertEquals(directory, file.getParentFile().getName());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notificationSoundFromAssetBecomesTheDefault() throws Exception {
        // The expected bytes come from the asset that row 0 plays.
        InputStream asset = app.getAssets().open("Audio574638/playlist_1014638_622955_574638/track1.ogg");
        byte[] audio = asset.readAllBytes();
        asset.close();
        // Group 2, row 0: Track One as the notification sound.
        choose(2, 0);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Track One", audio);
    }

    @Test
    public void alarmSoundFromRemoteTrackBecomesTheDefault() throws Exception {
        // Port 8089 is the remote track's URL port. The server serves server.audio, so the service
        // downloads real bytes.
        MediaServer server = new MediaServer(8089);
        server.start();
        try {
            // Group 3, row 3: the remote track as the alarm sound.
            choose(3, 3);
            assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "Remote Track",
                Files.readAllBytes(server.audio));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void writeSettingsDialogOpensTheSystemScreenAndContinuesOnReturn() {
        // MODE_ERRORED denies writing settings, so the command shows a dialog instead of starting
        // the service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted on the main looper. After that the dialog is no longer
        // showing.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), request.intent.getData());
        // Nothing starts while the settings screen is open.
        assertNull(ringtoneStart());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result is delivered, so the command goes ahead on return
        // with row 1, track2.ogg, as the notification sound.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent start = ringtoneStart();
        assertNotNull(start);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        assertEquals("track2.ogg", ((AudioItem) start.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
        assertEquals("Audio574638/playlist_1014638_622955_574638", start.getStringExtra(PREFIX + "AUDIO_FOLDER"));
    }

    @Test
    public void storagePermissionIsRequestedAndTheGrantRunsTheCommand() {
        // Overrides setUp's grant so the command must ask first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(ringtoneStart());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with the request's own code and permissions, as the
        // system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = ringtoneStart();
        assertNotNull(start);
        assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        assertEquals("track3.ogg", ((AudioItem) start.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 4 is the live stream. The notification sound's name is formatted into the refusal
        // text.
        choose(2, 4);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());
    }

    @Test
    public void unmountedExternalStorageIsRefused() {
        // Overrides setUp's mounted state, so the command is refused before the service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());
    }

    @Test
    public void ringtoneItemIsAbsentWithoutTelephony() {
        // Without a phone type, the menu must leave out the ringtone command.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out the list at 480 by 2000 px creates row 0's view holder, which
        // the context menu is built from.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        boolean notification = false;
        // No item may be in group 1, the ringtone command. At least one item must be in group 2,
        // which shows the menu was actually filled.
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
            notification |= (menu.getItem(i).getGroupId() == 2);
        }
        assertTrue(notification);
    }
}
