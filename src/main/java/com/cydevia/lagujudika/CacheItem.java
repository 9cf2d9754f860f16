package com.cydevia.lagujudika;

/**
 * The cache record of one track: its download and play status, whether its file is kept (pinned,
 * which is also the downloaded flag), the file's name in the cache directory and its size.
 */
public class CacheItem {
    /**
     * One shared instance for every missing record: changing its fields would change it for all
     * callers of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    Status status = Status.NONE;
    boolean pinned;
    String fileName = "";
    long size;
    int position;
    // When the file was stored: the oldest downloaded (pinned) file goes first when the cache is full
    long timestamp;

    static CacheItem empty() {
        return EMPTY;
    }
}
