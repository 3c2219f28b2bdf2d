/*
 * Holds one playlist track's URI, texts and type, and carries it between components as a
 * Parcelable. Items are compared by every field but hashed by URI alone. getFileName turns a URI
 * into the file name the audio cache stores the track under.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from a default Builder, so all strings are null and the type is ASSET; empty() hands
     * out this one shared instance.
     */
    private static final AudioItem EMPTY = new Builder().build();

    String uri;
    String title;
    String description;
    String album;
    String composer;
    String year;
    Type type;

    static AudioItem empty() {
        return EMPTY;
    }

    // The last path segment of the URI, without any query
    static String getFileName(String uri) {
        // For example "a/b/song.mp3?x=1" is cut to "a/b/song.mp3" and gives "song.mp3"; a URI with
        // no slash comes back whole, since lastIndexOf returns -1.
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // True when both are null or when equals matches them.
        return (a == b) || ((a != null) && a.equals(b));
    }

    boolean isRemote() {
        // Every type but ASSET counts as remote, live streams included.
        return type != Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean shouldShareUri() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also rejects null.
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) o;
        return ObjectUtils.areEqual(uri, item.uri) && ObjectUtils.areEqual(title, item.title)
            && ObjectUtils.areEqual(description, item.description) && ObjectUtils.areEqual(album, item.album)
            && ObjectUtils.areEqual(composer, item.composer) && ObjectUtils.areEqual(year, item.year)
            && (type == item.type);
    }

    @Override
    public int hashCode() {
        // Items that are equal share a URI, so hashing the URI alone stays consistent with equals;
        // a null URI hashes to 0.
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(composer);
        out.writeString(year);
        // The type must not be null here; createFromParcel reads the fields back in this same
        // order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.composer = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }

    };

    /**
     * build never sets album, composer or year, so they stay null.
     */
    static class Builder {
        String uri;
        String title;
        String description;
        Type type = Type.ASSET;

        AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
