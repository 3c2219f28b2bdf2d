package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer: packaged assets through their file descriptor,
 * downloaded remote tracks from their cached file, and other remote files and live streams by
 * URL. It reports to the playlist screen through local broadcasts and runs in the foreground while
 * playing.
 */
public class AudioService extends Service {

    enum State { Preparing, Stopped, Playing, Paused }

    private static final int MAX_RETRIES = 2;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";

    // The running instance, which playlistLoaded and playlistExpanded hand the playlist to
    private static AudioService runningService;

    // Error retries made since the last track that played to its end. The activity resets it
    // with each command.
    int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    private boolean restartTrack;
    // Track to play once a playlist sent for by PLAYLIST_LOAD_INTENT arrives, -1 for none
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist manager, on its worker thread, after it loaded a playlist.
     */
    static void playlistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {

                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }

            });
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, after it expanded a playlist.
     */
    static void playlistExpanded(Playlist expanded) {
        playlistLoaded(expanded);
    }

    // A playlist held by this service is replaced by the manager's version of the same playlist,
    // keeping the track it is on. A pending PLAY plays its track from the arrived playlist.
    private void takePlaylist(Playlist loaded) {
        if (playlist == null) {
            if (pendingTrackIndex != -1) {
                playlist = loaded;
                play(pendingTrackIndex);
                pendingTrackIndex = -1;
            }
        } else if (playlist.isSamePlaylist(loaded)) {
            int index = (loaded.items != null) ? loaded.items.indexOf(currentItem) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TRACK_INDEX", 0);
            if (playlist != null) {
                play(index);
            } else {
                // Without a playlist, the one asked for is loaded first and played when it arrives
                PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingTrackIndex = -1;
                    }
                }
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                moveOn(Playlist.Trigger.MANUAL);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        runningService = null;
        super.onDestroy();
    }

    // Plays the track at index. The track already playing, paused or preparing goes on (a paused
    // one resumes) unless restartTrack is set. An invalid index plays the first track.
    private void play(int index) {
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if ((state != State.Stopped) && !restartTrack && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    // Moves to the next track and plays it, or stops when there is none
    private void moveOn(Playlist.Trigger trigger) {
        if (playlist.next(trigger)) {
            playCurrent();
        } else {
            stop();
        }
    }

    // Starts preparing the playlist's current track
    private void playCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                setState(State.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }

        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A track played to its end leaves no failures behind
                retryCount = 0;
                moveOn(Playlist.Trigger.TRACK_END);
            }

        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                failed();
                return true;
            }

        });
        broadcast(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.NOW_PLAYING_TEXT", currentItem.title));
        try {
            // A remote track whose download the shared cache holds is played from that file
            AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
            streaming = false;
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                    ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if ((cache != null) && cache.getCacheItem(currentItem.uri).fileAvailable) {
                player.setDataSource(cache.getPath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            failed();
        }
    }

    // Tries the current track again, or after MAX_RETRIES gives up with an ERROR broadcast
    private void failed() {
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
            return;
        }
        setState(State.Stopped);
        stopForeground(true);
        broadcast(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.ERROR")
            .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, currentItem.title)));
    }

    // Stops playing and leaves no current track; the service then runs only while bound
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcast(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.STATE_CHANGED")
            .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.STATE", newState.name())
            .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PLAYER_TYPE", 0));
    }

    // Sends a player broadcast the way the activity registers for them
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio574638.class);
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.Audio574638_activity_title))
            .setContentText(getNowPlayingText())
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .build();
    }

    String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : null;
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    int getCurrentPosition() {
        return ((state == State.Playing) || (state == State.Paused)) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return ((state == State.Playing) || (state == State.Paused)) ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRestartTrack(boolean restartTrack) {
        this.restartTrack = restartTrack;
    }

    void seekTo(int position) {
        if ((state == State.Playing) || (state == State.Paused)) {
            player.seekTo(position);
            broadcast(new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.broadcast.POSITION_CHANGED")
                .putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.SEEK_POSITION", position));
        }
    }

    String getPlayAction() {
        return "com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.callarex.suara.masteran.burung.murai.batu.terbaik.audio.action.NEXT";
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
