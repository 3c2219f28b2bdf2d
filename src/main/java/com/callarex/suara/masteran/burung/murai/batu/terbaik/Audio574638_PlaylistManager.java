/*
 * A background IntentService that loads, expands and saves playlists on its worker thread. It
 * reports progress through a status that is persisted in SharedPreferences and through local
 * broadcasts. onStartCommand runs on the main thread and can flag cancellation while
 * onHandleIntent is busy; onHandleIntent dispatches the LOAD, EXPAND and SAVE actions one intent
 * at a time. The static currentPlaylist is the shared state: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded version, and SAVE writes it, so EXPAND and SAVE need a prior LOAD
 * or setCurrentPlaylist. The static helpers read the persisted status so other components can
 * query it without binding.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574638_PlaylistManager extends IntentService
{
    /**
     * Volatile because the main thread may cancel it from onStartCommand or onDestroy while the
     * worker thread is building.
     */
    private volatile Playlist.Builder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent. Nothing in this class clears it, so every later
     * intent handled by this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared across service instances. It outlives the service, so other components
     * read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status, which setStatus also persists. broadcastError and
     * PLAYLIST_NOT_LOADED report it.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the current reader or writer. savePlaylist replaces the one loadPlaylist created.
     */
    private volatile Playlist.Storage playlistLoader;
    
    public Audio574638_PlaylistManager() {
        super("Audio574638_PlaylistManager");
        // Remains UNKNOWN until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio574638_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio574638_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An in-progress read or write is cancelled unless a save is running, which lets a save
        // finish writing its file. A pending or running expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.Storage.State.READING || this.playlistLoader.state == Playlist.Storage.State.WRITING)) {
            this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Builder.State.PENDING || this.playlistExpander.state == Playlist.Builder.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent processes intents one
        // at a time and would only reach it after the current job. The intent is still passed to
        // super and queued, but there it matches no action and does nothing.
        if (intent != null && "com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
                // createLoadIntent passes 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // For a null filename the error broadcast carries no FILENAME extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast so that receivers can
                            // fetch it through getCurrentPlaylist.
                            Audio574638_PlaylistManager.currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the storage state ended as FAILED
                        // without an exception.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else {
                if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist currentPlaylist = Audio574638_PlaylistManager.currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if (currentPlaylist != null) {
                        final String playlistId = currentPlaylist.id;
                        // All four array ids must be supplied, because Resources.getStringArray
                        // throws NotFoundException for the default id 0.
                        final int filesResId = intent.getIntExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME");
                        // Saving requires the extra to be true and a filename other than "". A
                        // null filename passes this test, but savePlaylist then reports
                        // ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, currentPlaylist.id);
                        }
                        else if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder starts from the current playlist's id and name and
                                // copies its artist, artwork, album and genre. Tracks are then
                                // added from the four parallel arrays.
                                this.playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                                if (this.playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.playlistExpander.artist = currentPlaylist.artist;
                                    this.playlistExpander.artwork = currentPlaylist.artwork;
                                    this.playlistExpander.album = currentPlaylist.album;
                                    this.playlistExpander.genre = currentPlaylist.genre;
                                    expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancelled builder takes precedence over any result it produced.
                        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                        else if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // The service is handed the expanded playlist, which then also
                            // replaces the static field.
                            AudioService.playlistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static field is set before the broadcast so that receivers
                                // see the expanded playlist.
                                Audio574638_PlaylistManager.currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast. The status then moves to
                                // SAVING and ends at SAVED or ERROR_SAVING.
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                    else {
                        // With no current playlist there is nothing to expand, so the error
                        // broadcast carries neither a filename nor an id.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                }
                else if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Saves whatever playlist is currently static. A null playlist or a missing
                    // filename ends in ERROR_SAVING.
                    this.savePlaylist(Audio574638_PlaylistManager.currentPlaylist, intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME"));
                }
            }
        }
    }
    
    /**
     * Reads the file through a new Storage and returns null if the read was cancelled, failed, was
     * stale, was not found or hit an I/O error. On success it builds the Playlist, sets FRESH and
     * notifies AudioService before returning.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.Storage();
        if (this.playlistLoader != null) {
            playlist = null;
            try {
                // The time is taken before the read, so a slow read does not add to the computed
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.read(this, filename);
                playlist = null;
                if (!this.playlistLoader.isCancelled()) {
                    playlist = null;
                    if (this.playlistLoader.state != Playlist.Storage.State.FAILED) {
                        final long age = currentTimeMillis - this.playlistLoader.savedAt;
                        // A max age of 0 or less disables the check, and a negative age (a save
                        // time in the future) counts as stale. For example, with a max of
                        // 86,400,000 and a save 25 hours old, the age is 90,000,000, which is over
                        // the max, so the result is STALE.
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                            this.setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        }
                        else {
                            playlist = new Playlist(this.playlistLoader, this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.playlistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }
    
    /**
     * Writes to app-private storage (MODE_PRIVATE). On success it broadcasts
     * PLAYLIST_SAVED and returns. Null or empty input, or an I/O error, results in ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist source, final String filename) {
        save: {
            if (source != null && filename != null && !"".equals(filename)) {
                this.setStatus(PlaylistStatus.SAVING);
                // The new Storage is built from the source playlist. Because the status is already
                // SAVING, onDestroy will not cancel this writer.
                this.playlistLoader = new Playlist.Storage(source);
                if (this.playlistLoader == null) {
                    break save;
                }
                DataOutputStream dataOutputStream = null;
                try {
                    final Playlist.Storage playlistLoader = this.playlistLoader;
                    playlistLoader.state = Playlist.Storage.State.WRITING;
                    try {
                        // MODE_PRIVATE replaces any existing file with the same name.
                        dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistLoader.write(dataOutputStream);
                        playlistLoader.state = Playlist.Storage.State.WRITTEN;
                    }
                    catch (IOException ex) {
                        // Marks the writer FAILED and rethrows, so the outer catch leads to
                        // ERROR_SAVING.
                        playlistLoader.state = Playlist.Storage.State.FAILED;
                        throw ex;
                    }
                    finally {
                        // Flush and close run even after a write error. An IOException from either
                        // reaches the outer catch, so the save is reported as failed.
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.flush();
                            }
                            catch (IOException flushError) {
                                throw flushError;
                            }
                            finally {
                                dataOutputStream.close();
                            }
                        }
                    }
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                    // Returning here skips the shared error path below.
                    return;
                }
                catch (IOException writeError) {
                    writeError.printStackTrace();
                }
            }
            // Reached for null or empty input and after any caught IOException.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so other components calling getStatus see the new value as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Each helper reads the persisted status once and compares it. The result reflects the last
     * setStatus call, even one from a service instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The max age of 0 turns off the staleness check, so any saved playlist loads regardless of
     * its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.action.LOAD", null, context, Audio574638_PlaylistManager.class);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Always includes the current status name. A filename or id is added only when it is not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Shared prefix of the action and broadcast strings. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.callarex.suara.masteran.burung.murai.batu.terbaik.Audio574638.PlaylistManager.";
    }
}
