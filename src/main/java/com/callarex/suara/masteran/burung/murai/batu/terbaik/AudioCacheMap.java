package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
Cache entries by key (the track's URI): state, local path, pinned (the downloaded file is present) and progress.
The methods are synchronized because the saver and the loader read maps on their own threads.
 */
class AudioCacheMap {

    interface MapDeleteListener {
        void onFileDeleted(String key, String itemPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The folder that holds the downloaded files; AudioCacheService sets it when it is created.
    static String directory = "";

    AudioCacheApi.StatusListener statusListener;
    MapDeleteListener mapDeleteListener;

    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    private static class Entry {
        CacheItem.CacheState state = CacheItem.CacheState.READY;
        String path = "";
        boolean pinned;
        int progress;
    }

    AudioCacheMap(MapDeleteListener mapDeleteListener) {
        this.mapDeleteListener = mapDeleteListener;
    }

    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entry.path = getTempPath(key);
            entries.put(key, entry);
        }
        return entry;
    }

    // The other map's entries replace this map's entries of the same key.
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, Entry> item : other.entries.entrySet()) {
                Entry copy = new Entry();
                copy.state = item.getValue().state;
                copy.path = item.getValue().path;
                copy.pinned = item.getValue().pinned;
                copy.progress = item.getValue().progress;
                entries.put(item.getKey(), copy);
            }
        }
    }

    synchronized boolean isTracked(String key) {
        return entries.containsKey(key);
    }

    synchronized boolean isInCache(String key) {
        return entries.containsKey(key);
    }

    synchronized String getPath(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.path : getTempPath(key);
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    // Downloads are written straight to the file's place in the cache directory.
    String getTempPath(String key) {
        return new File(directory, AudioItem.getFileName(key)).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Creates the entry when the key is new. A cancelled or failed download leaves a partial file,
     * which is deleted here (unless the entry is pinned) and reported to the delete listener.
     */
    void setState(String key, CacheItem.CacheState state) {
        String partialPath = null;
        synchronized (this) {
            Entry entry = entry(key);
            if (entry.state == state) {
                return;
            }
            entry.state = state;
            if ((state == CacheItem.CacheState.CANCELLED || state == CacheItem.CacheState.ERROR)
                    && !entry.pinned && new File(entry.path).exists()) {
                partialPath = entry.path;
            }
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
        if (partialPath != null) {
            boolean deleted = new File(partialPath).delete();
            if (mapDeleteListener != null) {
                mapDeleteListener.onFileDeleted(key, partialPath, deleted);
            }
        }
    }

    synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized CacheItem getCacheItem(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return CacheItem.empty();
        }
        CacheItem item = new CacheItem();
        item.state = entry.state;
        item.fileAvailable = entry.pinned;
        item.fileName = new File(entry.path).getName();
        return item;
    }

    // Writes the map to the app-private file of that name
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    // Reads a map from the app-private file of that name
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            out.writeUTF(item.getKey());
            out.writeUTF(item.getValue().state.name());
            out.writeUTF(item.getValue().path);
            out.writeBoolean(item.getValue().pinned);
            out.writeInt(item.getValue().progress);
        }
    }

    private void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Entry entry = new Entry();
            String key = in.readUTF();
            entry.state = CacheItem.CacheState.valueOf(in.readUTF());
            entry.path = in.readUTF();
            entry.pinned = in.readBoolean();
            entry.progress = in.readInt();
            entries.put(key, entry);
        }
    }
}
