/*
 * Runs file downloads as an IntentService: requests are handled one at a time on the worker thread
 * by onHandleIntent, which opens an HTTP connection, rejects a non-200 answer or a listed MIME
 * type, streams the body to TO_PATH and sends local broadcasts carrying all of the request's
 * extras. Cancel requests skip the queue in onStartCommand and record a time per URI in
 * cancelTimes, which the worker checks before connecting and after each read; a download whose
 * TIMESTAMP is at or before that time is dropped. Cancel intents still reach onHandleIntent but
 * return there at once, because they carry an action.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and reports DOWNLOADING, PROGRESS,
DOWNLOADED, CANCELLED or ERROR. Each report echoes the request's extras.
 */
public class FileDownloader extends IntentService {

    // Cancel times by URI: a request made before its URI's cancel time is dropped or stopped.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * The name only labels the worker thread that IntentService creates.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is noted at once, so it reaches a download that is already running
        if ("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A missing TIMESTAMP falls back to now, cancelling every request for the URI stamped
            // up to this moment; the entry is never removed here, so a later request with an older
            // or equal timestamp is cancelled as well.
            cancelTimes.put(intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI"),
                    intent.getLongExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // Passing the intent on lets IntentService queue it as usual, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; a cancel was already recorded in
        // onStartCommand.
        if (intent.getAction() != null) {
            return;
        }

        String fromUri = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel time of zero or more for its
        // URI stops it.
        long timestamp = intent.getLongExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TIMESTAMP", 0);

        // Checked before connecting, so a request cancelled while queued makes no network request
        // and reports CANCELLED.
        if (isCancelled(fromUri, timestamp)) {
            send(result("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ACCEPT_HEADER"));

            int responseCode = connection.getResponseCode();
            // Any code but 200 is reported as an error carrying the code, for example "HTTP 404".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + responseCode);
                return;
            }

            // a server that answers with a page (for example a login or error page) sends no audio
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so list entries must be lowercase to match.
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase())) {
                sendError(intent, mimeType);
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            send(result("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.DOWNLOADING", intent));

            InputStream in = connection.getInputStream();
            // An existing file at TO_PATH is overwritten; after a cancel or a failed read the
            // partly written file is not deleted here.
            OutputStream out = new FileOutputStream(toPath);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Starting at 0 makes the first chunk always send a PROGRESS report.
                long lastProgressMillis = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one 8192-byte
                    // buffer, and the chunk just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // progress is reported at most four times a second
                    if (System.currentTimeMillis() - lastProgressMillis >= 250) {
                        lastProgressMillis = System.currentTimeMillis();
                        Intent progress = result("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                // Closing in finally releases the file and stream even when a read or write
                // throws; that IOException then reaches the outer catch and is reported as ERROR.
                out.close();
                in.close();
            }

            if (cancelled) {
                send(result("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.CANCELLED", intent));
            } else {
                send(result("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Covers a malformed URI (MalformedURLException is an IOException), connect and read
            // failures, and a TO_PATH that cannot be opened; the exception's toString becomes the
            // reason.
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path once the connection was opened, including the early returns
                // for HTTP and MIME errors.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // The comparison is >=, so a cancel stamped exactly at the request's time still cancels
        // it: request 1000 and cancel 1000 give true.
        return cancelTime != null && cancelTime >= timestamp;
    }

    // A report carries every extra of the request (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME, ...).
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String reason) {
        Intent error = result("com.callarex.suara.masteran.burung.murai.batu.terbaik.FileDownloader.broadcast.ERROR", request);
        // The reason is formatted into the download_failed string resource.
        error.putExtra("com.callarex.suara.masteran.burung.murai.batu.terbaik.extra.ERROR_MESSAGE", getString(R.string.download_failed, reason));
        send(error);
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this app's process; receivers must register with
        // LocalBroadcastManager to get them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
