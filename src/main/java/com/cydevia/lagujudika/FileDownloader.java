/*
 * An IntentService whose worker thread handles requests one at a time, while onStartCommand, on
 * the main thread, writes cancels into a concurrent map that the copy loop checks between reads. A
 * request carries the source URI, target path and request time, plus an optional Accept header,
 * MIME blocklist and overwrite flag. Each result goes out as a local broadcast that repeats the
 * request's extras, so a receiver can match it to the track it asked for.
 */
package com.cydevia.lagujudika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file with HttpURLConnection and reports DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each with the request's extras. A CANCEL for a URI stops every download of
 * it that was requested before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.cydevia.lagujudika.FileDownloader.";
    private static final String EXTRA = "com.cydevia.lagujudika.extra.";

    // URI -> time of its last cancel
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download that the worker is busy with
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // Only the latest cancel time per URI is kept; a missing TIMESTAMP gives 0, which
            // stops only requests stamped 0 or less.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancels.get(uri);
        // A request stamped 100 stops on a cancel stamped 100 or later, but a cancel at 90 leaves
        // it running, so a request made after a cancel still downloads.
        return cancelled != null && cancelled >= requested;
    }

    private void broadcast(String result, Intent request, Intent extras) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + result).putExtras(request).putExtras(extras);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This cancel was already recorded in onStartCommand, so its queued copy has nothing left
        // to do.
        if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Unless OVERWRITE is set, an existing file counts as downloaded without any network call.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, new Intent());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_download_http, code, uri));
            }
            // Parameters after ';' are dropped, so "audio/mpeg; x=1" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.error_download_type, type, uri));
            }
            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast("DOWNLOADING", intent, new Intent());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                long copied = 0;
                int n;
                // The cancel check comes before every read, so a cancel takes effect after at most
                // one more 16 KB buffer.
                while (!(cancelled = isCancelled(uri, requested)) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    copied += n;
                    broadcast("PROGRESS", intent, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", copied)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file.
                target.delete();
                broadcast("CANCELLED", intent, new Intent());
            } else {
                broadcast("DOWNLOADED", intent, new Intent());
            }
        } catch (IOException e) {
            // Any failure, including the status and type checks above, deletes the target, which
            // with OVERWRITE set may be an older complete copy.
            target.delete();
            broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
