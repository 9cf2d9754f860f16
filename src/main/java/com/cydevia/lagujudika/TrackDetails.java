package com.cydevia.lagujudika;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackDetails {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackDetails(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
