/*
 * Reads a track's tags from an asset descriptor as a background task and passes the result to the
 * listener in onPostExecute.
 */
package com.cydevia.lagujudika;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
class AssetTrackInfoTask extends BackgroundTask<AssetFileDescriptor, TrackDetails> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and try-with-resources closes it whether or not
        // reading succeeds; an IOException yields null, which the listener then receives.
        try (AssetFileDescriptor file = files[0]) {
            return TrackDetails.read(file);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
