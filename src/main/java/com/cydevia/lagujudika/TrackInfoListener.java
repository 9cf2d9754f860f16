package com.cydevia.lagujudika;

/**
 * Receives the tags that a track lookup found; null when none could be read.
 */
public interface TrackInfoListener {
    /**
     * May receive null, so implementations must handle a read that failed.
     */
    void onTrackInfo(TrackDetails trackInfo);
}
