/*
 * Holds a playlist's fields and tracks, the current index and the next/previous logic, plus a
 * Builder that makes a new playlist from parallel arrays and a Storage that turns a playlist into
 * JSON bytes and reads such JSON back from an app file. The JSON constructor takes a Storage whose
 * read has filled its json, and the keys it reads match those Storage.write puts. Navigation works
 * on positions in a play order: the index itself when sequential, or the index's place in
 * shuffleOrder when shuffled, and moveTo maps a position back to an index. currentIndex starts at
 * -1, meaning no track.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with the current track, the play order and the repeat mode.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum UpdateType { AUTOMATIC }

    // MANUAL is a tap on next; TRACK_END is the player reaching the end of a track
    enum Trigger { MANUAL, TRACK_END }

    String id;
    String name;
    String artist;
    String artwork;
    String album;
    String genre;
    String managerId;
    // Asset folder of the packaged tracks
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    UpdateType updateType;
    long timestamp;
    String status;
    /**
     * May be null when the stored JSON had no items array; size() and getItem treat that as an
     * empty list.
     */
    List<AudioItem> items;
    /**
     * Track indices in play order when shuffled; position() rebuilds it whenever its length
     * differs from size().
     */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex does not check the range, so getCurrentItem gives
     * null for an index out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    // Builds the playlist that storage has read
    Playlist(Storage storage, Context context) {
        // Needs a Storage whose read parsed its JSON. repeatMode, shuffleMode, timestamp and each
        // item's type are required: a missing key ends in an IllegalArgumentException wrapping the
        // JSONException, and an unknown enum name makes valueOf throw one directly; the other
        // fields default to null.
        try {
            JSONObject json = storage.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            artist = json.optString("artist", null);
            artwork = json.optString("artwork", null);
            album = json.optString("album", null);
            genre = json.optString("genre", null);
            managerId = json.optString("managerId", null);
            folder = json.optString("folder", null);
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            if (json.has("updateType")) {
                updateType = UpdateType.valueOf(json.getString("updateType"));
            }
            timestamp = json.getLong("timestamp");
            status = json.optString("status", null);
            // A missing items array leaves items null rather than empty.
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem.Builder().build();
                    item.uri = entry.optString("uri", null);
                    item.title = entry.optString("title", null);
                    item.description = entry.optString("description", null);
                    item.album = entry.optString("album", null);
                    item.composer = entry.optString("composer", null);
                    item.year = entry.optString("year", null);
                    item.type = AudioItem.Type.valueOf(entry.getString("type"));
                    items.add(item);
                }
            }
            // The order is taken as stored; position() replaces it if its length no longer matches
            // the items.
            array = json.optJSONArray("shuffleOrder");
            if (array != null) {
                shuffleOrder = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    shuffleOrder.add(array.getInt(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A playlist is expandable when a track is not a packaged asset: it is then loaded and
     * refreshed through the playlist manager.
     */
    static boolean isExpandable(Context context) {
        // Any configured type other than ASSET makes the result true; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio574638_track_types)) {
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    static void ensureDefaults() {
        // Every field has its default from its declaration, so there is nothing left to set.
    }

    boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same, since areEqual treats two nulls as equal.
        return (other != null) && ObjectUtils.areEqual(id, other.id);
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    AudioItem getItem(int index) {
        // Out-of-range indices, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // Builds a new random play order
    void shuffle() {
        // Each index from 0 to size()-1 appears once in random order, e.g. [2, 0, 1] for three
        // tracks.
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    // Position of the current track in the play order (-1 for none)
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // A null order, or one built for a different number of tracks, is rebuilt first, which
        // also reshuffles it.
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        // indexOf gives -1 when currentIndex is -1 or not in the order, so next() then starts at
        // position 0.
        return shuffleOrder.indexOf(currentIndex);
    }

    private void moveTo(int position) {
        // In shuffle mode this relies on shuffleOrder matching the items, which position() ensures
        // because next and previous call it first.
        currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in the play order. At the end of a track, ONE_TRACK stays on it.
     * After the last track only ALL_TRACKS wraps to the first; otherwise nothing moves and the
     * result is false.
     */
    boolean next(Trigger trigger) {
        // Repeat-one holds only at the end of a track with a valid current index; a manual next
        // still moves on.
        if ((trigger == Trigger.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: four tracks, sequential, currentIndex 3 gives position 4, past the end; with
        // ALL_TRACKS it wraps to 0, otherwise the result is false and currentIndex stays 3.
        int position = position() + 1;
        if (position >= size()) {
            // An empty list never wraps, so it gives false even with ALL_TRACKS.
            if ((repeatMode != RepeatMode.ALL_TRACKS) || (size() == 0)) {
                return false;
            }
            position = 0;
        }
        moveTo(position);
        return true;
    }

    /**
     * Moves to the previous track in the play order. Before the first only ALL_TRACKS wraps to
     * the last.
     */
    boolean previous() {
        // With no current track (-1) the position becomes -2, so previous goes to the last track
        // under ALL_TRACKS and otherwise gives false.
        int position = position() - 1;
        if (position < 0) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) || (size() == 0)) {
                return false;
            }
            position = size() - 1;
        }
        moveTo(position);
        return true;
    }

    /**
     * Collects a new playlist's fields; cancel stops addTracks between tracks, and build then uses
     * the tracks added so far.
     */
    static class Builder {

        enum State { LOADING, READY, CANCELLED, PENDING, RUNNING }

        /**
         * PENDING until addTracks runs, RUNNING while it adds tracks, READY when all are added,
         * CANCELLED after cancel.
         */
        volatile State state = State.PENDING;
        // The playlist's id and asset folder
        String path;
        String name;
        String artist;
        String artwork;
        String album;
        String genre;
        String managerId;
        List<AudioItem> items;
        long timestamp;
        UpdateType updateType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        Builder(Context context) {
            // The app's label becomes the playlist name; path stays null, so the built playlist's
            // id and folder are null.
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        Builder(String id, String name) {
            // build copies path into both id and folder.
            this.path = id;
            this.name = name;
        }

        // Adds one track per entry of the four arrays; each type must be an AudioItem.Type name
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder already cancelled stays CANCELLED, and with at least one file the loop
            // below returns on its first check, leaving items empty.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // The four arrays are read at the same index, so titles, descriptions and types must
            // be at least as long as files; a type that is no AudioItem.Type name throws
            // IllegalArgumentException.
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // A cancel here leaves the tracks added so far, with no timestamp and no READY
                // state.
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.uri = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                items.add(itemBuilder.build());
            }
            timestamp = System.currentTimeMillis();
            state = State.READY;
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Playlist build() {
            // The new playlist has no current track (-1), no shuffle order and no status.
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.name = name;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            playlist.managerId = managerId;
            playlist.items = items;
            playlist.timestamp = timestamp;
            playlist.updateType = updateType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with the time it was saved.
     */
    static class Storage {

        enum State { READING, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * read sets READING, then FAILED when the file is not valid JSON or lacks savedAt; a
         * successful read leaves READING.
         */
        volatile State state;
        long savedAt;
        /**
         * Parsed by read and consumed by the Playlist(Storage, Context) constructor.
         */
        private JSONObject json;
        /**
         * Set only by the one-argument constructor; write needs it.
         */
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void read(Context context, String fileName) throws IOException {
            state = State.READING;
            // A missing file throws FileNotFoundException, an IOException, while state is READING.
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is buffered and decoded as UTF-8, the encoding write uses.
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAt = json.getLong("savedAt");
            } catch (JSONException e) {
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // savedAt is the moment of writing, kept apart from the playlist's own timestamp
                // below.
                json.put("savedAt", System.currentTimeMillis());
                // Android's JSONObject.put with a null value removes the key, so null fields are
                // left out of the file and optString reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("artist", playlist.artist);
                json.put("artwork", playlist.artwork);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("managerId", playlist.managerId);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                if (playlist.updateType != null) {
                    json.put("updateType", playlist.updateType.name());
                }
                json.put("timestamp", playlist.timestamp);
                json.put("status", playlist.status);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("composer", item.composer);
                    entry.put("year", item.year);
                    // Each item's type must be non-null, or name() throws NullPointerException.
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // Only the JSON bytes are written; closing out is up to the caller.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
