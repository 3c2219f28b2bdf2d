/*
 * Opens a remote track's URL with MediaMetadataRetriever in doInBackground and returns what
 * readTags makes of it. An IOException or runtime failure yields null, which StreamCallback treats
 * as unreadable.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
final class StreamTrackInfoTask extends MetadataTask<String> {

    StreamTrackInfoTask(StreamCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
