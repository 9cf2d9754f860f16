package com.cydevia.lagujudika;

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
        // Only the first URL is read; the result is null when its tags can't be read.
        return TrackDetails.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        // The listener gets null when the read failed.
        listener.onTrackInfo(details);
    }
}
