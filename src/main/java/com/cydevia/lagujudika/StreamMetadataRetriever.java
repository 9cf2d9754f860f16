package com.cydevia.lagujudika;

/**
 * Looks up a live stream's metadata and reports to its Listener.
 */
public interface StreamMetadataRetriever {
    // Error codes: the station can't be reached, answers with an HTTP error, or answers garbled
    int ERROR_UNREACHABLE = -1;
    int ERROR_HTTP = -2;
    int ERROR_GARBLED = -3;

    /**
     * Gets either the metadata, or the URL together with one of the negative codes above.
     */
    interface Listener {
        void onMetadataReceived(StreamMetadata metaData);

        void onMetadataError(String url, int errorCode);
    }
}
