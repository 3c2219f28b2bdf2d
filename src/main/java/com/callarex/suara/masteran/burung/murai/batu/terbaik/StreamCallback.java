package com.callarex.suara.masteran.burung.murai.batu.terbaik;

/**
 * What a track-info task reports. The task knows only a URI or a file, so the item is known to
 * whoever created the callback (TrackInfoCallback).
 */
interface StreamCallback {

    /** The track's info, TrackMetadata.empty() when a file has no tags, null when it could not be read. */
    void onMetadataLoaded(TrackMetadata metadata);

    /** The text of a status page that could not be read (code -1) or is not a status line (-3). */
    void onLoadResult(String text, int code);
}
