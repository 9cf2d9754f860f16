/*
 * Fetches a live stream's status page in the background and parses it into StreamMetadata. The
 * page is read from the same scheme and authority as the stream. onPostExecute then calls the
 * listener with either the metadata or the stream URL and an error code. url and errorCode are set
 * on the worker thread and read after it finishes, which is why they are fields.
 */
package com.cydevia.lagujudika;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a station's status page, /7.html on the stream's host: one line of current listeners,
 * status, peak, maximum, unique listeners, bitrate and song title, separated by commas.
 */
class ShoutcastInfoTask extends BackgroundTask<String, StreamMetadata> implements StreamMetadataRetriever {
    private final Listener listener;
    private String url;
    private int errorCode;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // The URL is kept so that an error report can name the stream.
        url = urls[0];
        Uri stream = Uri.parse(url);
        HttpURLConnection connection = null;
        String page;
        try {
            connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html")
                    .openConnection();
            // Stations answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as an HTTP error. Connection failures and read
            // failures land in the IOException branch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            // The body is gathered in full before decoding, so multi-byte UTF-8 characters split
            // across buffer reads decode correctly.
            page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                // The finally block also runs on the early returns, so the connection is released
                // on every path.
                connection.disconnect();
            }
        }
        // The song title may hold commas: it is everything after the sixth
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A stripped body of "12,1,40,100,9,128,Song, Live" gives six numbers and the title "Song,
        // Live". Fewer than seven fields, or a number that does not parse, results in
        // ERROR_GARBLED.
        try {
            return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_GARBLED;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null result always comes with errorCode already set by one of the three failure
        // branches.
        if (metadata != null) {
            listener.onMetadataReceived(metadata);
        } else {
            listener.onMetadataError(url, errorCode);
        }
    }
}
