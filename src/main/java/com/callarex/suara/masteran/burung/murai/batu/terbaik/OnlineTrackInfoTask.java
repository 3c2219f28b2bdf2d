package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads a live stream's status from the page /7.html on the stream's server.
 */
final class OnlineTrackInfoTask extends MetadataTask<String> {

    // The page and the code of a failed read: -1 page not read, -3 not a status line
    private String page;
    private int code;

    OnlineTrackInfoTask(StreamCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                new URL(new URL(uris[0]), "/7.html").openStream(), "UTF-8"));
            page = reader.readLine();
            reader.close();
        } catch (IOException e) {
            code = -1;
            return null;
        }
        TrackMetadata metadata = TrackMetadata.parse(page);
        if (metadata == null) {
            code = -3;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onLoadResult(page, code);
        }
        super.onPostExecute(metadata);
    }
}
