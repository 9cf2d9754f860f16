package com.cydevia.lagujudika;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class RemoteTrackInfoTask extends BackgroundTask<String, TrackDetails> {
    private final TrackInfoListener listener;

    RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
