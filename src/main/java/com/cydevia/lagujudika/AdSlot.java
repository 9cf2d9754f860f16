package com.cydevia.lagujudika;

/**
 * Implemented by the cache service; holds the listener of cache status changes.
 */
public interface AdSlot {
    /**
     * Called outside the cache map's lock, with the item key and its new status.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
