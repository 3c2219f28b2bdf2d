package com.callarex.suara.masteran.burung.murai.batu.terbaik;

/**
 * What a track-info task read: a live stream's status and song title, or a file's tags.
 */
final class TrackMetadata {

    // Means no metadata; compared by reference
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String title = "";
    String artist;
    String album;
    String year;

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    /**
     * Reads a status page: one line "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE" within HTML tags. The song title keeps its commas.
     * Returns null when the page is not such a line.
     */
    static TrackMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
