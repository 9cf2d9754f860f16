/*
 * Passes StreamMetadataRetriever callbacks to the owner: received metadata goes to showTrackInfo
 * with the stored track, and each error posts a TrackInfoErrorTask through runOnUiThread.
 */
package com.cydevia.lagujudika;

final class TrackInfoStreamListener implements StreamMetadataRetriever.Listener {
    private final Audio505309 owner;
    private final AudioItem track;

    TrackInfoStreamListener(Audio505309 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metaData) {
        owner.showTrackInfo(track, metaData);
    }

    @Override
    public final void onMetadataError(String url, int errorCode) {
        // Only garbled and unreachable errors record the URL; other codes are ignored.
        if ((errorCode == StreamMetadataRetriever.ERROR_GARBLED) || (errorCode == StreamMetadataRetriever.ERROR_UNREACHABLE)) {
            owner.lastFailedUrl = url;
        }
        // The error toast is posted for every error code, including those that do not record
        // lastFailedUrl.
        owner.runOnUiThread(new TrackInfoErrorTask(owner));
    }
}
