package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A task that reads a track's info in the background and hands it to its callback.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    final StreamCallback callback;

    MetadataTask(StreamCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }

    /** The tags of the retriever's file, TrackMetadata.empty() when it has none. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) throws IOException {
        TrackMetadata tags = new TrackMetadata();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        retriever.release();
        return ((tags.artist != null) || (tags.album != null) || (tags.year != null)) ? tags : TrackMetadata.empty();
    }
}
