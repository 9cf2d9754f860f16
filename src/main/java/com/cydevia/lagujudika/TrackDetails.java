package com.cydevia.lagujudika;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio file.
 */
public class TrackDetails {
    final String artist;
    final String album;
    /**
     * Each tag is null when the file doesn't carry it.
     */
    final String year;

    private TrackDetails(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Reads the tags of an asset (an AssetFileDescriptor) or of a URL; null when they can't be read.
     */
    static TrackDetails read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor file = (AssetFileDescriptor) source;
                // Offset and length limit reading to this asset's bytes within the packed file.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                // Any source that is not an AssetFileDescriptor is cast to a String; a failed cast
                // is a RuntimeException and is caught below, giving null.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Sources that can't be opened or read give null rather than an exception.
            return null;
        } finally {
            try {
                // The retriever is released on every path, after a failed setDataSource too.
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free
            }
        }
    }
}
