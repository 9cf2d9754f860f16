package com.cydevia.lagujudika;

/**
 * Forwards stream metadata for one track to the owning screen.
 */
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
        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastFailedUrl = url;
        }
        owner.runOnUiThread(new TrackInfoErrorTask(owner));
    }
}
