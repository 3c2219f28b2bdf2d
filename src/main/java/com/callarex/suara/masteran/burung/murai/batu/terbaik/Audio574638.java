/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService keeps each track's download state. The playlist is either built directly from
 * four parallel resource arrays or, when it is expandable, loaded and expanded by
 * Audio574638_PlaylistManager, whose results arrive as local broadcasts and replace the playlist
 * field. onStart binds both services and registers four local receivers, and onStop undoes all of
 * this, so player updates reach the screen only between those two calls. Player broadcasts change
 * the title, seek bar and buttons only while the service holds this same playlist, as checked by
 * isCurrentPlaylistPlaying. A per-track context menu can set a track as a ringtone, notification
 * or alarm sound once the write-settings and storage permissions are granted, share it, or fetch
 * its metadata into a managed track info dialog.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio574638 displays a playlist of audio files as well as an optional music
 * controller that allows the user to set a playlist repeat mode and shuffle
 * mode.
 */
public class Audio574638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {

    private static boolean defaultEnabled = true;

    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Ids given to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts
     * the metadata fetch, and DIALOG_TRACK_INFO is the result dialog that is filled from the
     * trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Extra key put on the start, play and download-and-play intents sent to AudioService; every
     * intent built in this class sets it to 0, whatever playerType was read in onStart.
     */
    private static final String PLAYER_TYPE_EXTRA = "com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PLAYER_TYPE";

    // Request codes for the ringtone, notification sound and alarm sound commands
    private static final int RINGTONE_REQUEST_COMMAND = 1;
    /**
     * Each of these three values is used twice: as the request code given to requestPermissions,
     * and as the command remembered in permissionRequestCode while the write-settings screen is
     * open. onRequestPermissionsResult and checkRingtonePermission therefore switch on the same
     * constants, and changing one value changes both uses.
     */
    private static final int NOTIFICATION_SOUND_REQUEST_COMMAND = 2;
    private static final int ALARM_SOUND_REQUEST_COMMAND = 3;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        Resources res = getResources();
        return res.getString(R.string.Audio574638_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Hook through which the base class inflates the content. audio_main must contain the recycler
     * view, because onCreate configures it with no null check, while the music_controls stub and
     * contentAdLayout views are handled if absent.
     */
    @Override
    protected void setContentView() {
        // Inflate the content view
        final int CONTENT_LAYOUT_ID = R.layout.audio_main;
        setContentView(CONTENT_LAYOUT_ID);
    }

    // Request code for permission requests
    private int permissionRequestCode = -1;

    // Pending argument for permission requests
    private int permissionPendingArg = -1;

    // Broadcast receiver for updating activity (MUST BE LOCAL)
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver for updating activity based on SetRingtoneService (MUST BE LOCAL)
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver for updating activity based on Audio574638_PlaylistManager (MUST BE LOCAL)
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Created anew each time the cache service connects and cancelled and cleared in onStop, so
     * this field refers to at most one running reconciliation at a time.
     */
    private CacheStatusTask cacheStatusTask;

    // Broadcast receiver that redraws the rows when a track's cache state changes (MUST BE LOCAL)
    private AudioCacheServiceReceiver cacheReceiver;

    // Variables for track info dialog (required to restore state on orientation changes)
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog is open, read back in onCreate with a default of
     * 0, and applied by updateTrackInfoView after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. These fields are filled when metadata arrives, written
     * to the saved state and restored in onCreate, so a recreated activity can refill the dialog
     * in onPrepareDialog without fetching again. A null value behaves like an empty one: its
     * section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Audio item for which track info is being obtained
    AudioItem gettingTrackItem;

    // Task for getting track info
    MetadataTask trackInfoTask;

    // Last loaded HTML document (to prevent reloading the same data over and over again)
    volatile String lastLoadedHtml;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart checks both so a bind that is still pending is not requested
     * a second time, and onStop unbinds if either flag is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one context menu entry in onCreateContextMenu and its handler in
     * onContextItemSelected. shareActionEnabled instead decides whether the options menu's share
     * item is shown as a toolbar action or removed.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // Timer for blinking the current time while paused
    BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunnable());

    // Runnable for blinker to toggle visibility
    private final class BlinkRunnable implements Runnable {

        @Override
        public void run() {
            // Nothing happens until setCurrentTime has looked up the time view. Each run flips its
            // visibility once; because toggleVisible starts false, the first run hides the time
            // and the second shows it again. stopBlinking makes the view visible but leaves
            // toggleVisible as it is.
            if (currentTimeView != null) {
                if (toggleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                toggleVisible = !toggleVisible;
            }
        }

    }

    // Runnable to update the seek bar and current time while playing
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Polls the service while it plays: it writes the position into the seek bar and the
            // current time text, then posts itself on the seek bar again one second later. Nothing
            // else stops the loop; it ends on the first run that finds the service not playing, or
            // when there is no service or seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 instead of being passed to TimeFormat.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while isPlaying is true is what ends the loop after a pause
                    // or stop; updatePlayerUi starts it again when a Playing state arrives.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }

    };

    // Broadcast receiver class
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five player broadcasts registered in onStart. recyclerView is set in
         * onCreate before any receiver exists, so the redraw after a state change can use it
         * without a null check.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore updates that don't belong to the playlist shown here
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The state travels as the enum constant's name. AudioService.State.valueOf turns it
            // back into the enum and throws if the extra is missing or names no constant, so the
            // sender must use the exact constant names.
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    // A new track is starting: show its now-playing text and the pause button,
                    // zero the seek bar and time, and end any pause blink that was left running.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // The title is blanked only when it shows a track. Example: a title of
                        // Song A becomes empty on Stopped, while the no_track text, or a title
                        // never set, stays as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole player area from the service through
                    // updatePlayerUi, which also sets the seek bar maximum and restarts the
                    // once-a-second progress loop.
                    case Playing:
                        shouldRefreshOnPlay();
                        updatePlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the frozen current time blink until
                    // another state stops it.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn, so each row is rebound with
                // the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when absent. Without a seek bar, for example
            // between onStop and the next updatePlayerUi, the update is dropped.
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
                isDebugEnabled();
                return;
            }
            // Chooses the title: a missing or empty text shows no_track. While the player is
            // stopped, the new text replaces only a no_track or unset title and otherwise blanks
            // it; in any other state it is shown as given. Example: stopped, title Song A, new
            // text Song B gives an empty title.
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String trackTitle;
                String nowPlayingText = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // Check to see if the player is stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            trackTitle = nowPlayingText;
                        } else {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = nowPlayingText;
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            // Only an ERROR broadcast enters the body; TRACK_CHANGED passes through without
            // effect. A missing message leaves the title as it was.
            if (!"com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.ERROR".equals(action)) {
                // Show the error message as the track title
                String errorString = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    // Receiver for PlaylistManager operations
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both replace the playlist field with the manager's current playlist
         * while keeping this screen's repeat and shuffle modes, and NOT_LOADED starts an expansion
         * from the resource arrays. ERROR stops the refresh spinner when an expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // updateService stays true only when a service exists and either has no playlist or
            // holds one that isSamePlaylist matches with ours. A service holding some other
            // playlist is not given this one in the step guarded by the flag below.
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Get current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static current playlist rather than in
                // the intent. A null there leaves the screen and the service as they were.
                Playlist newPlaylist = Audio574638_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This call must come after the field is replaced, because
                    // syncPlaylistWithService compares the field itself with the service's
                    // playlist before handing the new one over.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeButtons();
                    // The loaded copy is saved right away; savePlaylist also makes it the
                    // manager's current playlist again before starting the SAVE request.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    shouldRefreshOnPlay();
                    updatePlayerUi();
                    isDebugEnabled();
                    // Blinking is otherwise started only by a Paused state broadcast, so a
                    // playlist that arrives while the player is already paused on it starts the
                    // blink here.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                    isCacheDebugEnabled();
                }
                return;
            }
            // No usable saved copy, so the playlist is rebuilt by expansion, which also starts the
            // refresh animation.
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as LOADED, except nothing is saved here, because expandPlaylist already
            // asks the manager to save after expanding, and the refresh animation started by
            // expandPlaylist is stopped whether or not a playlist arrived.
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio574638_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeButtons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheDebugEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR enters the body; PLAYLIST_SAVED changes nothing. The status extra names a
            // PlaylistStatus constant, so valueOf throws on any other text. Only a failed
            // expansion needs work here, to stop the spinner that expandPlaylist started.
            if (!"com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered for the cache's STATUS_CHANGE and LOADED broadcasts; both lead to the same
         * full redraw, without reading any extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheDebugEnabled();
            // The rows show each track's cache state, so they are redrawn.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    }

    // AsyncTask for performing a cache status check
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {

        // Local reference to activity
        Audio574638 activity;

        /**
         * Runs on a worker thread and reconciles each tracked playlist item with the files on
         * storage and with the player. It returns true when it changed any item's pinned flag or
         * state, which tells onPostExecute to redraw the list; starting a download alone does not
         * count as a change.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            // Reads the activity's fields directly through the activity reference, so that
            // reference must be set before execute, as cacheConnection does. No playlist or no
            // cache service means nothing is checked and false is returned.
            Playlist currentPlaylist = activity.playlist;
            boolean autoPlay = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Check external media state
                boolean storageOK;
                // Read-only storage counts as usable, since this check only asks whether cached
                // files can be found.
                String storageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    storageOK = true;
                } else {
                    storageOK = false;
                }
                // Check network connection
                boolean canDownload = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    AudioService service = activity.audioService;
                    // alreadyPlaying is true when the service holds this same playlist; only then
                    // is the service's current item used to find the current track, otherwise
                    // AudioItem.empty() is used for the comparison.
                    boolean alreadyPlaying = activity.playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentTrack;
                    if (alreadyPlaying) {
                        currentTrack = service.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    // Process each track in playlist
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent;
                            // Items are matched through AudioItem.getFileName of both URIs,
                            // compared ignoring case, rather than by comparing the URIs
                            // themselves. Any null URI makes the item not current.
                            if ((currentTrack != null) && (item.uri != null) && (currentTrack.uri != null)) {
                                // Check if the filename matches the current track
                                isCurrent = AudioItem.getFileName(item.uri).equalsIgnoreCase(AudioItem.getFileName(currentTrack.uri));
                            } else {
                                isCurrent = false;
                            }
                            // Check download state for current file
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem downloadItem = activity.audioCacheService.getItem(fromUri);
                                // An item whose file is marked available is unpinned when storage
                                // is unusable or the file is gone, so the list no longer offers it
                                // as cached.
                                if (downloadItem.fileAvailable) {
                                    // Check for deleted or missing file
                                    if (!(storageOK && activity.cachedFileExists(downloadItem.fileName))) {
                                        activity.audioCacheService.setPinned(fromUri, false);
                                        autoPlay = true;
                                    }
                                } else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without an available file is pinned if its
                                    // file exists, otherwise set back to READY; both outcomes
                                    // count as a change.
                                    if (storageOK && activity.cachedFileExists(downloadItem.fileName)) {
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.READY);
                                    }
                                    autoPlay = true;
                                }
                                CacheItem.CacheState downloadState = downloadItem.state;
                                // Only remote, non-live items are downloaded; a queued local file
                                // or live stream stays queued, and nothing is queued while
                                // offline.
                                if (canDownload && (downloadState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((downloadState == CacheItem.CacheState.PLAYING) || (downloadState == CacheItem.CacheState.STREAMING)) &&
                                    (!alreadyPlaying || !isCurrent)) {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED,
                                    // so only one row can show as playing.
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    autoPlay = true;
                                }
                            }
                            // If we are already playing or streaming, then update the state accordingly
                            if (alreadyPlaying && isCurrent) {
                                // The current track's state is then set from the service,
                                // overriding the step above, whether or not the cache tracks the
                                // item: STREAMING or PLAYING while playing, PAUSED while paused,
                                // and left unchanged when stopped.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Stopped and not paused: skip to the next track without
                                    // marking a change.
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                autoPlay = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file checks run and no playback state is
                    // touched.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem downloadItem = activity.audioCacheService.getItem(fromUri);
                                if (downloadItem.fileAvailable) {
                                    if (storageOK && activity.cachedFileExists(downloadItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(fromUri, false);
                                } else {
                                    if (downloadItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageOK && activity.cachedFileExists(downloadItem.fileName)) {
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.READY);
                                    }
                                }
                                autoPlay = true;
                            }
                        }
                    }
                }
            }
            return autoPlay;
        }

        @Override
        protected final void onPostExecute(Boolean autoPlay) {
            // Redraws only when something changed and the list view exists.
            if (!isCancelled() && autoPlay && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Set from the binder in cacheConnection. CacheStatusTask and several context menu commands
     * call it directly, and the commands fall back to intents for AudioCacheService while it is
     * null.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;

    /**
     * Obtained from the binder in playerConnection and cleared only in onDestroy, so after onStop
     * unbinds it still refers to the last connected service object.
     */
    AudioService audioService;

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The player binder is cast to AudioCacheBinder, the same binder type the cache connection
        // uses, and the service is read from its serviceReference.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get audio service
            audioService = (AudioService) ((AudioCacheBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            isDebugEnabled();
            // A session paused on this playlist resumes blinking here, because its Paused
            // broadcast may have been sent while no receiver was registered.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }
            // Use the running playlist if it is the same one; otherwise hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist takes ours. A non-empty one that
                // isSamePlaylist matches replaces our field, and a non-empty different one is left
                // playing untouched.
                if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Adopting the service's own object makes the screen and the player share
                        // one playlist, so its current index, modes and shuffle order changed on
                        // either side are seen by both.
                        playlist = activePlaylist;
                        audioService.retryCount = 0;
                        // isCacheDebugEnabled returns false, so the restart flag is turned off
                        // here.
                        audioService.setRestartTrack(isCacheDebugEnabled());
                        isCacheDebugEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setRestartTrack(isCacheDebugEnabled());
                }
                isCacheDebugEnabled();

                // Init to start playing
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launching intent. It is consumed once, here or
                    // in refreshAdapter, whichever first has both a playlist and a service, and is
                    // then reset to -1. Unlike refreshAdapter, this path plays without checking
                    // whether the service is busy.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeButtons();
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs when the cache service connects: it moves the service onto one shared cache file,
        // merges this activity's own older file into it, and then starts CacheStatusTask to
        // reconcile the tracks.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((AudioCacheBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // Switch the cache service to the shared cache file
            AudioCacheService cacheService = audioCacheService;
            // When the service has a map under another non-empty name, that file is saved, deleted
            // and the service switched to audio_cache.dat. With a map but no name it switches with
            // true as the second argument; with no map at all it switches with false.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.currentMap != null) {
                    if (!cacheFileName.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.switchFile(cacheFileName, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.deleteFile(cacheService.currentFilename);
                            cacheService.switchFile(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.switchFile(cacheFileName, false);
                }
            }
            // Merge this activity's own cache file into the shared one
            AudioCacheService mergeService = audioCacheService;
            // The per-activity file is merged through AudioCacheLoader only when no map for it is
            // loaded and it is not the service's current file; MERGE_AND_DELETE asks the loader to
            // remove it afterwards.
            String activityCacheFileName = "Audio574638_cache.dat";
            if ((activityCacheFileName.length() > 0) && (AudioCacheService.getMap(activityCacheFileName) == null)
                    && !activityCacheFileName.equals(mergeService.currentFilename)) {
                Intent loaderIntent = new Intent(mergeService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FILENAME",
                    activityCacheFileName);
                loaderIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.MERGE_AND_DELETE", true);
                mergeService.startService(loaderIntent);
            }
            isCacheDebugEnabled();

            // Reconcile the tracks' cache states with the files and the player, then redraw the rows.
            cacheStatusTask = new CacheStatusTask();
            // The activity reference must be set before execute, because doInBackground reads it
            // immediately.
            cacheStatusTask.activity = Audio574638.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            connectTask = null;
            isCacheDebugEnabled();
        }

    };

    // Set toggleVisible to false so can swap back and forth
    private boolean toggleVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables that
     * onTrackInfoLoaded and onPrepareDialog post to it touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Key in the activity's private preferences for the first fully visible row, written by
     * savePlaylistPosition and scrolled to by refreshAdapter.
     */
    private static final String LIST_INDEX_PROPERTY = "listIndex";

    // Autoplay support
    private boolean pendingAutoPlay;
    /**
     * -1 means no track to start; 0 or more is a playlist index to play once a playlist and a
     * service are both available.
     */
    private int autoPlayTrack = -1;

    // Custom recycler view and its layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Music controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Seek bar and blinking current time
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Cached view lookups. onStop clears trackTitleView and seekBar, and playTrackAt clears
     * trackTitleView, so the next use looks them up again; updatePlayerUi also reads a null
     * trackTitleView as a sign that the title must be refreshed from the service.
     */
    private TextView trackTitleView;

    // Toast notifications for shuffle and repeat modes
    private Toast toast = null;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeNames, and the share texts pass it to
     * getThemeName.
     */
    int themeIndex = -1;

    // Current theme colors
    private int themeColor = -536870913;
    /**
     * toolbarColor holds the last non-white swatch background applied to the music controls.
     * themeColor tints the main controls and an active mode indicator, and secondaryColor tints
     * inactive indicators; applyThemeColors sets both.
     */
    private int toolbarColor;
    private int secondaryColor = -536870913;

    /**
     * The playlist shown in the list. It may become the very object the service plays after
     * onServiceConnected adopts it, so changes to its index or modes then also reach the player.
     */
    private Playlist playlist;
    private AudioCacheApi connectTask;
    // Main status text
    private String statusText;

    /**
     * Decides whether the options menu keeps its refresh item; it is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    // Set while a configuration change is in progress
    boolean configChanging;
    // Flag to start the animation once the menu action becomes valid
    private boolean startProgressWhenReady;
    // Menu item for starting the refresh animation
    private MenuItem refreshMenuItem;
    /**
     * True from the moment the info dialog is filled until OK or cancel; saved so a recreated
     * activity refills the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;

    // Whether the playlist being displayed can be expanded
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    private int lastRotation = -1;

    /**
     * Instantiate the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the controls, wires the buttons, restores saved dialog and
        // title state, then either builds the playlist from resources, asks the manager to load an
        // expandable one, or waits for a load already under way. Services are bound later, in
        // onStart.
        super.onCreate(savedInstanceState);

        // Instantiate local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574638_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes inflate leave the root of the music_controls layout with its own id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get UI widgets
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize recycler view and its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must be in audio_main, since it is configured here with no null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme index has not been resolved yet.
        if (themeIndex == -1) {
            themeIndex = ThemeNames.getThemeIndex(this);
        }

        // Initialize state
        boolean paused = false;
        // Here paused only means a track info dialog was open or being fetched when the state was
        // saved. In that case the expandable playlist is loaded with a maximum age of 0 instead of
        // 86,400,000 ms, which is 24 hours.
        if (savedInstanceState != null) {
            // Restore track info state
            paused = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = paused;
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                paused = true;
            }
            // Each key read here must match the one written in onSaveInstanceState. A missing
            // string key comes back as null, which updateTrackInfoView treats like empty text.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored through setTrackTitle so that statusText and the view agree;
            // updatePlayerUi may replace it once the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no playlist is built here; its result
        // broadcast is handled by the receiver registered in onStart.
        if (!Audio574638_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Refresh the saved copy if it is more than a day old
                needRefreshAction = true;
                loadPlaylistWithMaxAge((!showingTrackInfo && !paused) ? 86400000L : 0L);
            } else {
                // Create new Playlist instance from the resource arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same path as expandPlaylist uses, so both builders describe the same playlist.
                builder.path = "Audio574638/playlist_1014638_622955_574638";
                builder.state = Playlist.Builder.State.LOADING;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio574638_track_files);
                String[] titles = res.getStringArray(R.array.Audio574638_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio574638_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio574638_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                // The labeled block lets a CANCELLED state leave early, skipping the timestamp and
                // the READY state set below the loop.
                buildItems:
                {
                    // The four arrays are parallel: entry i of each describes track i. If any is
                    // missing or their lengths differ, items stays null but the builder still
                    // becomes READY. Example: three files and two titles give a playlist with no
                    // item list.
                    if ((files != null) && (titles != null) && (descriptions != null) && (trackTypes != null)
                            && (files.length == titles.length)
                            && (files.length == descriptions.length)
                            && (files.length == trackTypes.length)) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0, n = files.length; i < n; ++i) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break buildItems;
                            }
                            // Create playlist item and add it to the playlist
                            String file = files[i];
                            // The type array holds enum constant names; any other text makes
                            // valueOf throw and stops onCreate.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.READY;
                }
                builder.updateType = Playlist.UpdateType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Use this class name as the playlist manager ID
                builder.managerId = getClass().getName();

                // No service is bound yet on a fresh instance, so refreshAdapter only fills the
                // list and scrolls; autoplay waits for onServiceConnected.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // A recreated activity keeps the flags restored from the bundle, while a fresh one
            // works them out from Playlist.isExpandable.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }

            // Resumes the spinner for an expansion already under way; startRefreshAnimation defers
            // it until the menu item exists.
            if (Audio574638_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Use the media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ads
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White is the value applyThemeColors reads as take the colors from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    // Apply theme colors (white means the colors come from the toolbar theme)
    private void applyThemeColors(int toolbarColor) {
        // Example: a swatch title color of white is treated like no color, so the title color of
        // the toolbar_theme style is used; with no toolbar_theme attribute, themeColor keeps its
        // previous value.
        if (toolbarColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttribute(Audio574638.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTitleColor(ThemeUtils.loadStyle(Audio574638.this, toolbarTheme));
            }
        } else {
            themeColor = toolbarColor;
        }
        // secondaryColor falls back to themeColor when no toolbar theme resolves.
        secondaryColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(Audio574638.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadStyle(Audio574638.this, toolbarTheme), themeColor);
        }
        // Views are looked up directly here rather than through the cached fields, so the colors
        // apply even before those fields are set.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchBackgroundColor, int toolbarSwatchTitleColor) {
        // A white background swatch leaves toolbarColor and the controls background unchanged, but
        // its title color is still applied.
        if (toolbarSwatchBackgroundColor != Color.WHITE) {
            toolbarColor = toolbarSwatchBackgroundColor;
            // Match the music controls to the toolbar color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarSwatchTitleColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested) {
            // The START intent is bound with BIND_AUTO_CREATE, so binding creates the service if
            // it is not running. bindRequested is set first so the next onStart does not bind
            // again while this bind is pending.
            bindRequested = true;
            Intent initIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.START",
                null, this, AudioService.class);
            initIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(initIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the tracks' download states; unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so repeated start and stop cycles do not stack registrations.
        if (audioServiceReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.STATE_CHANGED");
            mediaFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.POSITION_CHANGED");
            mediaFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.TRACK_CHANGED");
            mediaFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.ERROR");
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, mediaFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, loadFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // On a first start neither connection has completed, so this usually shows the disabled
        // no_track state. On a later start audioService still holds the previous binding's object,
        // so live state can show before the new connection arrives.
        updatePlayerUi();
    }

    /**
     * On restart, expand or reload an expandable playlist depending on its
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
        // status reloads with a maximum age of 24 hours, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio574638_PlaylistManager.getStatus(Audio574638.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Save state and playlist position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row on every pause, so refreshAdapter can return the list
        // to the same row when it is rebuilt.
        savePlaylistPosition();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stop listening for updates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not currently saving or expanding
        if (playlistExpandable && !Audio574638_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, since an expansion started here
            // already asks to be saved when it finishes.
            savePlaylist();
        }
        // The reconciliation loop checks isCancelled between tracks, so cancelling stops it before
        // the next track.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || bindRequested) {
            // The service is unbound after a completed connection or a pending one, and
            // bindRequested is reset with it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound on every stop, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Clean up track info task
        if (trackInfoTask != null) {
            // The metadata task is cancelled and forgotten along with the item it was fetching.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // The only place where the service reference is cleared.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Notify system that a configuration change is occurring.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here during a configuration change and cleared again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state information.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // The item is stored only when one is being fetched; onCreate then reads the missing key
        // as null.
        if (gettingTrackItem != null) {
            saveState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        saveState.putString("LastBad7Html", lastLoadedHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroll position of track info window
        if (showingTrackInfo && (trackInfoView != null)) {
            // The live scroll offset is saved only while the dialog is open and its scroll view
            // exists; otherwise the key is not written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoreState) {
        super.onRestoreInstanceState(restoreState);
    }

    /**
     * Start expanding the playlist. This will populate the main playlist
     * activity window once it's finished in the background.
     */
    void expandPlaylist() {
        // Asks the manager to build the items from the four track arrays, passed as resource ids,
        // and to save the result to Audio574638_playlist.json; PlaylistManagerReceiver handles the
        // EXPANDED or ERROR answer.
        Intent msgIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio574638_PlaylistManager.class);
        // A playlist without items, carrying the same path, manager id and modes, is set as the
        // manager's current playlist before the service starts; the EXPANDED handler later reads
        // its result from the same place.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio574638/playlist_1014638_622955_574638";
        builder.updateType = Playlist.UpdateType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.managerId = getClass().getName();
        Audio574638_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set the required resources
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio574638_track_files);
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio574638_track_titles);
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio574638_track_descriptions);
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio574638_track_types);
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME",
            "Audio574638_playlist.json");
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * If it is null, create a new adapter and set it on the local recycler
     * reference; otherwise, simply set the playlist on the adapter.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its item listener and
        // long-click listener; later calls reuse it and only swap in the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Move to the last position (after setting the adapter)
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when no position has been saved yet.
            int preferencePos = preferences.getInt(LIST_INDEX_PROPERTY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(preferencePos);
            }
        }
        // Autoplay fires only when it would not interrupt: the service is stopped, or paused on a
        // different playlist. Example: paused on this same playlist, an AutoPlayTrack of 3 is
        // dropped without playing. The request is cleared in every case.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemSelected(int trackIndex) {
        // Ignore invalid positions
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index on our playlist, then plays only if the adapter's playlist has an item there
     * and a service object exists, handing our playlist to the service and starting it with
     * TRACK_INDEX. If the service is not bound, the same play intent is bound, and updatePlayerUi
     * runs later from onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        // Without an item at that index nothing plays, but the index set above stays in place.
        if ((adapter != null) && (adapter.playlist != null)) {
            item = adapter.playlist.getItem(trackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setRestartTrack(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerUi take the service's now-playing
            // text instead of keeping the old title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE; mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioActivity", 0);
    }

    /**
     * Pushes the mode to the service and our playlist, updates the indicator and stores it, so
     * getRepeatMode returns it from then on. The toast shows only for a non-empty message, so menu
     * choices, which pass null, change the mode silently.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Entering SHUFFLE reshuffles our playlist; going back to SEQUENTIAL only changes the
            // mode and leaves shuffleOrder as it was.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order when it fits the active playlist
                boolean copied = false;
                // Our order is copied only when its size matches the service playlist's item
                // count, or that playlist has no items, so screen and player share one random
                // order; otherwise the service playlist shuffles itself. Example: an order of 5
                // against 5 items is copied, against 6 items it is not.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((activePlaylist.items == null) || (activePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == activePlaylist.items.size()))) {
                    activePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        // The stored name wins and defaults to OFF when unset, so the playlist and service
        // fallbacks apply only when no preferences object is returned. valueOf throws if the
        // stored text names no constant.
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        // Same order as getRepeatMode: the stored name, SEQUENTIAL when unset, and the other
        // sources only without a preferences object.
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // LinearLayoutManager returns -1 when no row is fully visible, for example with an
            // empty list, and that is stored as row 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PROPERTY, position);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored next to
                        // the row under playerState and currentTrack.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as a toolbar action with its own icon when shareActionEnabled is set, and
        // removed from the menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept for the animation helpers. A spinner requested before the menu
        // existed is started here, through startProgressWhenReady; without the refresh action the
        // item and the reference are both removed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored modes each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Only shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can return to it when the
                // expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat choices need a playlist; without one they are passed to the base
                // class unhandled.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String text = "";
                // Uses the service's current track when it has one: the listening_to text of its
                // now-playing title, then its URI after a space if the item allows sharing it.
                // Without a current track it describes our playlist's current item. Example: Song
                // A with a shareable URI gives the listening text for Song A, a space and the URI.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = formatTrackDescription(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to text built with the theme name.
                String shareText = (text.length() == 0)
                    ? getString(R.string.listening_to, ThemeNames.getThemeName(this, themeIndex)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop is sent only when a service object exists, but the item counts as handled
                // either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only when the service holds a playlist that isSamePlaylist matches with ours. It
        // gates every player broadcast, the seek bar and the previous and next buttons, so
        // playback started from another playlist does not drive these controls.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called by the adapter when it is generating a context menu for a track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The group id encodes the command and the item id carries the track index, which
        // onContextItemSelected reads back: 6 is track info, 1 ringtone, offered only on devices
        // with telephony, 2 notification, 3 alarm and 4 share. Nothing is added for an invalid
        // index.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones only make sense on devices with telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle context menu clicks as needed.
     *
     * @param menuItem
     *            the menu item that was selected
     * @return True if context menu item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set when the menu was built; an id of -1 goes straight to
        // the base class.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            final int groupId = menuItem.getGroupId();
            // Group 6, track info, is handled in the else branch below.
            if (groupId != 6) {
                boolean restarted = false;
                switch (groupId) {
                    // Ringtone, notification and alarm first need permission to write system
                    // settings. With it they go on to the storage permission check; without it the
                    // settings screen is offered and the command resumes in onActivityResult.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(RINGTONE_REQUEST_COMMAND, trackIndex);
                                break;
                            }
                            checkWriteSettingsPermission(RINGTONE_REQUEST_COMMAND, trackIndex);
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(NOTIFICATION_SOUND_REQUEST_COMMAND, trackIndex);
                                break;
                            }
                            checkWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_COMMAND, trackIndex);
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(ALARM_SOUND_REQUEST_COMMAND, trackIndex);
                                break;
                            }
                            checkWriteSettingsPermission(ALARM_SOUND_REQUEST_COMMAND, trackIndex);
                        }
                        break;

                    case 4:
                        // Shares one track's description; the track comes from our playlist, not
                        // from the service, and a toast explains a missing playlist or item.
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    String defaultText = formatTrackDescription(item);
                                    String chooserText;
                                    if (defaultText.length() == 0) {
                                        chooserText = getString(
                                            R.string.listening_to,
                                            ThemeNames.getThemeName(this, themeIndex));
                                    } else {
                                        chooserText = defaultText;
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, chooserText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    case 11:
                        // Download and play
                        if (playlist != null) {
                            // Only remote, non-live tracks can be downloaded. The play intent,
                            // wrapped in a PendingIntent, goes to the cache with the download,
                            // either by a direct call or through a DOWNLOAD intent with AUTOPLAY
                            // set, and a second PendingIntent for loading the saved playlist
                            // travels inside it as an extra.
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                                // Fresh request codes matter because PendingIntents whose intents
                                // differ only in extras, such as another TRACK_INDEX, would
                                // otherwise match an existing one and keep its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent autoplayIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.PLAY",
                                    null, this, AudioService.class);
                                autoplayIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TRACK_INDEX",
                                    trackIndex);
                                autoplayIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                                if (currentPlaylist != null) {
                                    autoplayIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PLAYLIST_ID",
                                        currentPlaylist.managerId);
                                }
                                autoplayIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio574638_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    autoplayIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TITLE",
                                        title);
                                }
                                Intent playlistLoadIntent = Audio574638_PlaylistManager.createLoadIntent(this,
                                    "Audio574638_playlist.json");
                                autoplayIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                                // Without a PendingIntent nothing is downloaded and a toast
                                // reports that the audio service could not be started.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI",
                                            item.uri);
                                        downloadIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY",
                                            true);
                                        downloadIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Download without playing
                        if (playlist != null) {
                            // Downloads without playing, directly when the cache is bound and
                            // through a DOWNLOAD intent with AUTOPLAY false otherwise.
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI",
                                        item.uri);
                                    downloadIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUTOPLAY",
                                        false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Stop a queued or running download
                        if ((playlist != null) && (audioCacheService != null)) {
                            // Cancels through FileDownloader only while the track is QUEUED or
                            // DOWNLOADING in the cache's current map, passing the current cache
                            // file name with it.
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                AudioCacheService cacheService = audioCacheService;
                                String fromUri = item.uri;
                                if ((cacheService.currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                                    CacheItem.CacheState downloadState = cacheService.currentMap.getCacheItem(fromUri).state;
                                    if ((downloadState == CacheItem.CacheState.QUEUED) ||
                                        (downloadState == CacheItem.CacheState.DOWNLOADING)) {
                                        Intent cancelIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI",
                                            fromUri);
                                        cancelIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                        cancelIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;

                    // Groups 14 and 15 both play the track from the start of playTrackAt.
                    case 14:
                        playTrackAt(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 15:
                        playTrackAt(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause and stop act only when the service holds this playlist and the
                        // track is its current one; otherwise the item does nothing.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setRestartTrack(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setRestartTrack(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 18:
                        // Rewinds: the service's current track seeks to 0, and the cache's stored
                        // progress for the track is reset to 0 whenever the cache is bound. The
                        // list redraws only when one of these happened.
                        if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.retryCount = 0;
                                audioService.setRestartTrack(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                                }
                                restarted = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                                restarted = true;
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // Delete the downloaded file
                        if (playlist != null) {
                            // Deletes the cached copy, directly when the cache is bound and
                            // through a DELETE intent otherwise.
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(item.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI",
                                        item.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    default:
                        // An unknown group goes to the base class.
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    gettingTrackItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Every group handled above returns true, even one that did nothing.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final void onItemLongClick(View view, int trackIndex) {
        // Only records the pressed item as gettingTrackItem; the track info command sets it again
        // from the playlist before fetching.
        gettingTrackItem = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(trackIndex);
    }

    /**
     * Request the storage permission if needed and then set the track as a
     * ringtone, notification sound or alarm sound.
     * @param resultCode code of the requested command
     * @param trackIndex track index passed to trigger the ringtone operation
     */
    private void checkRingtonePermission(int resultCode, final int trackIndex) {
        // The command and track are kept in fields because the permission result arrives in a
        // later callback that receives only the request code.
        permissionRequestCode = resultCode;
        permissionPendingArg = trackIndex;
        // Request permission if it hasn't been granted
        if (ContextCompat.checkSelfPermission(Audio574638.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog asks first: OK requests the permission,
            // and any other button or a cancel clears the pending command.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                Audio574638.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                        Audio574638.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                }

                                default: {
                                    permissionRequestCode = -1;
                                    permissionPendingArg = -1;
                                    break;
                                }
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionPendingArg = -1;
                        }

                    });
            } else {
                // The command constant doubles as the permission request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    resultCode);
            }
        } else {
            // Already granted, so the command runs now. Example:
            // NOTIFICATION_SOUND_REQUEST_COMMAND maps to RingtoneManager.TYPE_NOTIFICATION.
            switch (resultCode) {
                case RINGTONE_REQUEST_COMMAND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_COMMAND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_COMMAND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionPendingArg = -1;
        }
    }

    /**
     * Show a dialog explaining a permission request.
     * @param warning warning to show in the dialog
     * @param positiveListener listener for the dialog buttons
     * @param cancelListener listener for cancelling the dialog
     */
    private void showPermissionDialog(
        String warning,
        DialogInterface.OnClickListener positiveListener,
        DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both OK and Cancel, so it must tell them apart by its which
        // argument, as both callers do by checking BUTTON_POSITIVE.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(warning)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_COMMAND:
                // An empty grantResults array counts as denied, so no ringtone is set.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionPendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_REQUEST_COMMAND:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionPendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST_COMMAND:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionPendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending command is cleared after every result, granted or not, including codes
        // passed to the base class.
        permissionRequestCode = -1;
        permissionPendingArg = -1;
    }

    /**
     * Ask the user to allow this app to write system settings.
     * @param resultCode code of the requested command
     * @param originalRequest track index passed to trigger the ringtone operation
     */
    private void checkWriteSettingsPermission(int resultCode, final int originalRequest) {
        // The command waits in the fields while the system settings screen is open.
        permissionRequestCode = resultCode;
        permissionPendingArg = originalRequest;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Open the system screen for the write settings permission
                            Intent intentData = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes a package URI naming this app.
                            // The screen returns to onActivityResult with request code 50, where
                            // the command resumes if the permission is now granted.
                            intentData.setData(Uri.parse("package:com.callarex.suara.masteran.burung.murai.batu.terbaik"));
                            startActivityForResult(intentData, 50);
                            break;
                        }

                        default: {
                            permissionRequestCode = -1;
                            permissionPendingArg = -1;
                            break;
                        }
                    }
                }

            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionPendingArg = -1;
                }

            });
    }

    // Whether this app may modify system settings
    private boolean canWriteSettings() {
        // Below API level M there is no runtime check, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Callback for when the track metadata is finished. It dismisses the
     * progress dialog and shows the track info dialog.
     *
     * @param item
     *            AudioItem object to display in dialog
     * @param metadata
     *            metadata information to display
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        // Called through TrackInfoCallback by the metadata tasks and also directly from
        // onPrepareDialog. The fields are cleared at once, while the dialog work is posted to the
        // handler, which was created with the activity on its main thread.
        trackInfoTask = null;
        gettingTrackItem = null;
        // Null metadata means the fetch failed, while TrackMetadata.empty() means it worked but
        // found nothing. The comparison is by reference, so metadata counts as empty only when it
        // is that exact object.
        if (metadata == null) {
            // The fetch failed
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (!item.type.isLiveStream()) {
            // A file: its tags, or only title and description when it has none
            if (metadata != TrackMetadata.empty()) {
                // This listener is called on the current thread, unlike the other branches, which
                // post to the handler.
                new TrackTagsListener(this, item).onTagsLoaded(metadata);
            } else {
                handler.post(new UntaggedTrackInfoRunnable(this, item));
            }
        } else if (handler != null) {
            // Live streams show their title, followed after a blank line by the stream's current
            // title when there is one, plus a status block of online or offline, listener counts
            // and bitrate. Artist, album and year are emptied and the scroll resets to 0. Example:
            // item Radio X with stream title Song gives Radio X, a blank line, then Song.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String endOfLine = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + endOfLine + endOfLine + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero streamStatus counts as online.
                        trackInfoShoutcast = new StringBuilder()
                            .append(getString((metadata.streamStatus != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                            .append(endOfLine)
                            .append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners))
                            .append(endOfLine)
                            .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                            .append(endOfLine)
                            .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                            .append(endOfLine)
                            .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                            .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reaches onPrepareDialog, which fills the view from these fields
                    // because showingTrackInfo was just set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * True for a non-null value that differs from lastLoadedHtml. onPrepareDialog passes the
     * stream URI, so a live stream whose URI equals lastLoadedHtml skips the network fetch and
     * shows the title-only info.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastLoadedHtml)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Create the layout for the track info dialog box
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onSaveInstanceState, showTrackInfoView and
                // updateTrackInfoView reach into it after the dialog has been created.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK and cancel both clear the flag, so the state saved from then on
                            // no longer asks for the dialog to be refilled.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item;
                // with no task running, the fields are left as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Attempt to cancel the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Clears the track info fields, so values from an earlier track cannot leak through.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * A new track info view starts scrolled to the top.
     */
    void showTrackInfoView() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Fills the track info view from the track info fields. Each section shows only when its
     * text is non-empty. Otherwise its heading, line and text are hidden.
     */
    void updateTrackInfoView() {
                // Does nothing before onCreateDialog has inflated the view.
                if (trackInfoView != null) {

                    // Set the title text
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title text instead of hiding
                    // its section, unlike the five sections below.
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the artist text
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, line and text are shown or hidden together, so a section never
                    // appears without its heading.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album text
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year text
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast text
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description text
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied through post so it runs after
                                // layout, when the content includes the new description. It is
                                // applied only when there is a description; without one the offset
                                // is not used.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Refills the view on every show, not only on creation, since a managed dialog is
                // created once and then reused.
                if (showingTrackInfo) {
                    updateTrackInfoView();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch that suits the item: a live stream reads its URI with
                // OnlineTrackInfoTask, an asset is read through its file descriptor, and anything
                // else is streamed from its URI. Each task reports through a TrackInfoCallback
                // that ends in onTrackInfoLoaded.
                if (gettingTrackItem != null) {
                    final AudioItem item = gettingTrackItem;
                    if (item.type.isLiveStream()) {
                        // Live stream: read the stream status page
                        if (isNewHtml(item.uri)) {
                            gettingTrackItem = item;
                            OnlineTrackInfoTask onlineTask = new OnlineTrackInfoTask(new TrackInfoCallback(this, item));
                            trackInfoTask = onlineTask;
                            onlineTask.execute(new String[]{item.uri});
                        } else {
                            // Same URI as last time: the fetch is skipped and the result is built
                            // from empty metadata, which for a live stream shows only its title
                            // and description.
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        StreamCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Prefix the asset folder of the playlist, if any
                                String fromFile = item.uri;
                                // Example: a folder of audio and a URI of a.mp3 open audio/a.mp3;
                                // a null or empty folder opens a.mp3.
                                String assetFolder = playlist.folder;
                                String assetPath = ((assetFolder != null) && !"".equals(assetFolder))
                                    ? assetFolder + "/" + fromFile : fromFile;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (final IOException e) {
                                // If the asset cannot be opened, the fetch is cleared and the
                                // progress dialog removed with a toast. No info dialog appears.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is removed on a later pass of the
                    // main thread's message loop rather than while it is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Continue a pending ringtone request after returning from the write
     * settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not used; the permission is checked again through
                // canWriteSettings, and the storage check resumes only if both pending fields are
                // set.
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionPendingArg != -1)) {
                        checkRingtonePermission(permissionRequestCode, permissionPendingArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionPendingArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Method to return true if there is a telephony service
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without it.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Set the track selected by the specified index as the ringtone, alarm or
     * notification sound.
     *
     * @param trackIndex
     *            position of the track in the playlist
     * @param ringtoneType
     *            RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Needs storage mounted for writing (MEDIA_MOUNTED only, unlike CacheStatusTask, which
        // also accepts read-only), a valid index and a track that is not a live stream; a
        // ringtone, unlike the other two types, also needs telephony. Each failed condition shows
        // its own toast.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // When all checks pass, the work goes to SetRingtoneService with the item, the
                    // playlist folder and the ringtone type.
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream as a ringtone
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set as a ringtone without external storage
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get a display name for the ringtone type passed in, for error messages.
     * @param ringtoneType ringtone type to get a display name for
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than these three throws IllegalArgumentException; every caller here
        // passes one of the three RingtoneManager constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Format the passed track for sharing.
     *
     * @param item
     *            AudioItem to describe
     * @return string containing formatted "listening to" message
     */
    private String formatTrackDescription(AudioItem item) {
        // Examples: title Song with album A and year Y gives Song (A, Y); title Song with composer
        // C gives Song (C); no title but a URI gives the URI; neither gives an empty track text.
        // The result is wrapped in the listening_to string in every case.
        String currentTrack = "";

        if (item != null) {
            String trackName = item.title;
            if ((trackName == null) || (trackName.length() <= 0)) {
                // No title, so fall back to the URI
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    currentTrack = item.uri;
                }
            } else {
                // Show album, composer and year if available
                String albumName = item.album;
                String composerName = item.composer;
                String trackYear = item.year;
                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean hasComposer = ((composerName != null) && (composerName.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                // Extras go in parentheses in the order album, composer, year, separated by a
                // comma and a space, and are left out when all three are empty.
                if (hasAlbum || hasComposer || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += albumName;
                        if (hasComposer) {
                            trackName += ", " + composerName;
                            if (hasYear) {
                                trackName += ", " + trackYear;
                            }
                        }
                        else if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if (hasComposer) {
                        trackName += composerName;
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }
                // The URI is added after a space only when the item allows sharing it; the
                // no-title branch above already uses the URI as the whole text.
                if (item.shouldShareUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                currentTrack = trackName;
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Handle control button clicks.
     *
     * @param viewObj
     *            the clicked view
     */
    @Override
    public void onClick(View viewObj) {
        if (viewObj != null) {
            switch (viewObj.getId()) {
                case R.id.play:
                    // Play hands our playlist to the service and plays its current index, or 0
                    // when there is no playlist, replacing whatever playlist the service held.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        serviceIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist it moves to the previous track;
                    // otherwise only our selection moves and the list redraws, without playing
                    // anything.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Only move the selection when this playlist isn't playing
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Only move the selection when this playlist isn't playing
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes and toasts the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
                    // each step.
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void startRefreshAnimation() {
        // Replaces the refresh item's view with the refresh_progress layout. Before the menu
        // exists, onCreateOptionsMenu starts it later through startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clearing the action view brings back the item's own icon; the pending flag is cleared
        // too, so a later menu build does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Set main control components to the state of the audio service
    private void updatePlayerUi() {
        // The seek bar is looked up on every call, since onStop clears it. With this playlist
        // playing and a current track, it sets the duration as the maximum, the position and both
        // times, takes the now-playing title when ours is stale, and starts the progress loop
        // while playing. In every other case it resets all controls to the no_track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title counts as stale when the title view was dropped, no title was ever
                    // set, or it shows no_track.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only drags by the user seek,
                // and only while this playlist is playing, but the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // Seek only if the current playlist is the one playing
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // setPlayButtonsVisible checks isCurrentPlaylistPlaying again, so passing
                // isPlaying is enough here.
                setPlayButtonsVisible(audioService.isPlaying());
                return;
            }
            // Disable controls if the service isn't playing the current playlist
            seekBar.setEnabled(false);
            // Reached when the service is missing or holds another playlist.
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        // Asks the manager to load Audio574638_playlist.json no older than the given age;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
        Intent msgIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.LOAD",
            null, Audio574638.this, Audio574638_PlaylistManager.class);
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME",
            "Audio574638_playlist.json");
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(msgIntent);
    }

    /**
     * Hand the current playlist to the PlaylistManager service for saving.
     */
    void savePlaylist() {
        Intent msgIntent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.SAVE",
            null, Audio574638.this, Audio574638_PlaylistManager.class);
        msgIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME",
            "Audio574638_playlist.json");
        // The playlist travels through the manager's static current playlist, so it must be set
        // before the SAVE intent is started.
        Audio574638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Show the pause button while this playlist is playing, otherwise the
     * play button.
     */
    private void setPlayButtonsVisible(boolean shouldBeRunning) {
        // Exactly one of the two buttons shows: pause only when a running state was asked for and
        // the service holds this playlist, play in every other case. Example: a running state
        // while the service plays another playlist shows play.
        boolean touchControlsEnabled = (shouldBeRunning && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (touchControlsEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (touchControlsEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps whatever drawable is set and only switches to themeColor; every other
            // mode resets the drawable and uses secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; both active modes end up tinted with
            // themeColor, while OFF uses secondaryColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updateModeButtons() {
        // Both modes are read from preferences, so the buttons show the stored choice even before
        // any playlist exists.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // One Toast is created once and reused with new text, so quick taps on the mode
            // buttons update a single toast instead of queuing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTotalTime(String statusText) {
        // Lazy lookup; with no such view in the layout the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(statusText);
        }
    }

    private void setCurrentTime(String statusText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(statusText);
        }
    }

    private void setTrackTitle(String statusText) {
        // statusText is updated even when the view cannot be found, so later comparisons against
        // no_track see the intended title.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void stopBlinking() {
        // Removes the pending blink and makes the time visible. It needs currentTimeView, so
        // before setCurrentTime has looked the view up nothing is stopped.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            // Turn off blinking
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            // Reset current time to visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // running keeps a second call from queuing another runnable; only the first run is
            // posted here, after timer.interval.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    // Whether a cached file with the given name exists on storage
    boolean cachedFileExists(String fileName) {
        // Files are looked for in the cache service's current map directory; a null or empty name
        // counts as missing.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.currentMap.getDirectory(), fileName).exists();
    }

    // Hand the new playlist to the audio service, keeping the current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands the new playlist to the service while keeping its current track. If the playlist
        // field is neither the service's own object nor equal to it field by field, a new playlist
        // that isSamePlaylist does not match is not handed over. For one that matches, the track
        // is found by the service's current index, then by equals, then by URI ignoring case.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureDefaults();
                Playlist currentPlaylist = playlist;
                boolean areEquivalent = true;
                if (currentPlaylist != activePlaylist) {
                    // A null playlist field fails instanceof and counts as not equivalent.
                    if (currentPlaylist instanceof Playlist) {
                        areEquivalent =
                            ObjectUtils.areEqual(activePlaylist.name, currentPlaylist.name) &&
                                ObjectUtils.areEqual(activePlaylist.managerId, currentPlaylist.managerId) &&
                                ObjectUtils.areEqual(activePlaylist.updateType, currentPlaylist.updateType) &&
                                ObjectUtils.areEqual(activePlaylist.folder, currentPlaylist.folder) &&
                                ObjectUtils.areEqual(activePlaylist.shuffleMode, currentPlaylist.shuffleMode) &&
                                ObjectUtils.areEqual(activePlaylist.timestamp, currentPlaylist.timestamp) &&
                                ObjectUtils.areEqual(activePlaylist.repeatMode, currentPlaylist.repeatMode) &&
                                ObjectUtils.areEqual(activePlaylist.status, currentPlaylist.status) &&
                                ObjectUtils.areEqual(activePlaylist.items, currentPlaylist.items) &&
                                ObjectUtils.areEqual(activePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
                    } else {
                        areEquivalent = false;
                    }
                }
                if (!areEquivalent) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track that is playing now in the new playlist
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when its item still matches the
                    // item the service is playing.
                    if ((trackIndex == -1) || !AudioItem.isSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Example: a rebuilt item whose fields differ but whose URI matches
                            // ignoring case fails the equals search and is found by this one.
                            if ((trackIndex == -1) && (newPlaylist.items != null) && (currentItem.uri != null)) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCacheDebugEnabled() {
        return false;
    }

    /**
     * Overrides with an empty body and no super call, so any inherited behavior for this hook does
     * not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
