/*
 * Reads the tags of a packaged asset track on a background thread: the descriptor's byte range
 * goes to a MediaMetadataRetriever and the inherited readTags builds the result.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset track.
 */
final class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor> {

    AssetTrackInfoTask(StreamCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used, and any I/O or runtime failure yields null.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            files[0].close();
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
