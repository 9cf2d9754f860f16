/*
 * Keeps one record per track URI with its status, pin flag, file name, size, play position and
 * timestamp, in insertion order. Setters create a record on first use, while getters fall back to
 * an empty item and never add one. Setting a size, or marking a record DOWNLOADED, runs trim,
 * which evicts the oldest pinned files above the limit and then notifies the delete callback with
 * no lock held; status changes also go to statusListener. readFrom and writeTo turn the whole map
 * into and out of one JSON object.
 */
package com.cydevia.lagujudika;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's records, keyed by track URI. Past its size it deletes the oldest
 * downloaded file and reports each deletion through its DeleteCallback. Saved as JSON in the
 * app's files dir under a cache file name.
 */
public class AudioCacheMap {
    /**
     * Has a 0 MB limit and no delete callback, so a trim on it would evict every pinned record
     * that has a size and a file name.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDeleted(String key, String fileName, boolean result);
    }

    /**
     * Both callbacks are read into a local before use, so one cleared by another thread cannot be
     * called as null.
     */
    AdSlot.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final int maxSizeMb;
    /**
     * Insertion order decides ties between equal timestamps in trim and the order in which writeTo
     * visits records.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSizeMb, DeleteCallback deleteCallback) {
        this.maxSizeMb = maxSizeMb;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The cache directory, under the app's external storage.
     */
    String getDirectory() {
        return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * A file name for a track, unique per URI: its hash, then the URI's last path segment.
     */
    String createFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + "_" + (segment != null ? segment : "track");
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key returns the shared empty item without adding a record, so reads never grow
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates and inserts a record on first use; callers hold the lock, except readFrom, which
     * fills a map no other thread can see yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    boolean isItemDownloaded(String key) {
        // Downloaded here means pinned: the flag that trim counts toward the size limit and that
        // AudioService checks before playing a cached copy.
        return getItem(key).pinned;
    }

    synchronized void setItemDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    synchronized void setItemFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    String getItemPath(String key) {
        String fileName = getItemFileName(key);
        // An item with no file name gives an empty path rather than the bare cache directory.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    void setItemSize(String key, int sizeBytes) {
        synchronized (this) {
            item(key).size = sizeBytes;
        }
        // trim runs after the block and takes the lock itself; a size set on an unpinned record
        // does not count toward the total.
        trim();
    }

    void setItemStatus(String key, int position, CacheItem.Status status) {
        synchronized (this) {
            item(key).position = position;
        }
        setItemStatus(key, status);
    }

    /**
     * A downloaded file is measured and stamped, and may push older files out of the cache.
     */
    void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            // Setting the same status again does nothing: no re-measure, no trim and no listener
            // call.
            if (item.status == status) {
                return;
            }
            item.status = status;
            if (status == CacheItem.Status.DOWNLOADED) {
                // Monitors are reentrant, so getItemPath's synchronized getItem call works inside
                // this block; a missing file measures 0 bytes, which trim then skips.
                item.size = new File(getItemPath(key)).length();
                item.timestamp = System.currentTimeMillis();
            }
        }
        // Trim takes the lock again on its own, and the listener is called with no lock held.
        if (status == CacheItem.Status.DOWNLOADED) {
            trim();
        }
        AdSlot.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the other map's items; where both hold a key, the other's item wins.
     */
    void merge(AudioCacheMap other) {
        // Takes other's lock only for the copy, then this map's lock for putAll; the CacheItem
        // objects are shared, not cloned, so later changes through either map show in both, and a
        // key already present keeps its place in the order.
        synchronized (other) {
            Map<String, CacheItem> copy = new LinkedHashMap<>(other.items);
            synchronized (this) {
                items.putAll(copy);
            }
        }
    }

    /**
     * Deletes the oldest downloaded files until the downloaded files fit in the maximum size. A
     * record whose download was deleted is cleared: no file name, size 0, not pinned, status NONE.
     */
    private void trim() {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            long total = 0;
            // Only pinned records count; for a 100 MB limit the loop below runs while the total
            // exceeds 104,857,600 bytes, the limit being computed in long.
            for (CacheItem item : items.values()) {
                total += item.pinned ? item.size : 0;
            }
            while (total > maxSizeMb * 1024L * 1024L) {
                String oldest = null;
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Candidates need a pin, a size and a file name; the strict < keeps the
                    // earliest-inserted record among equal timestamps.
                    if (item.pinned && item.size > 0 && item.fileName.length() > 0
                            && (oldest == null || item.timestamp < items.get(oldest).timestamp)) {
                        oldest = entry.getKey();
                    }
                }
                // With no candidate left, for example pinned sizes without file names, the loop
                // ends even though the total still exceeds the limit.
                if (oldest == null) {
                    break;
                }
                CacheItem victim = items.get(oldest);
                boolean result = new File(getDirectory(), victim.fileName).delete();
                // Results are collected and reported after the lock is released; the record is
                // cleared below even when the file could not be deleted.
                deleted.add(new String[]{oldest, victim.fileName, String.valueOf(result)});
                total -= victim.size;
                victim.size = 0;
                victim.pinned = false;
                victim.fileName = "";
                victim.status = CacheItem.Status.NONE;
            }
        }
        DeleteCallback callback = deleteCallback;
        // One call per evicted record, oldest first; with no callback set, the deletions go
        // unreported.
        for (String[] entry : deleted) {
            if (callback != null) {
                callback.onDeleted(entry[0], entry[1], Boolean.parseBoolean(entry[2]));
            }
        }
    }

    /**
     * Reads a saved map; FileNotFoundException when there is none.
     */
    static AudioCacheMap readFrom(Context context, String cacheFileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A FileNotFoundException from opening the file propagates unchanged, which
        // AudioCacheLoader reports as FILE_NOT_FOUND.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(cacheFileName))) {
            byte[] buffer = new byte[8192];
            int n;
            // The whole file is read into memory before parsing.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // The loaded map has no delete callback and no status listener until a caller sets
            // them.
            AudioCacheMap map = new AudioCacheMap(json.getInt("maxSizeMb"), null);
            JSONObject items = json.getJSONObject("items");
            for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = items.getJSONObject(key);
                CacheItem item = map.item(key);
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.pinned = record.getBoolean("pinned");
                item.fileName = record.getString("fileName");
                item.size = record.getLong("size");
                item.position = record.getInt("position");
                item.timestamp = record.getLong("timestamp");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Holds the lock for the whole write so the saved JSON is one consistent snapshot;
     * MODE_PRIVATE replaces any earlier file of that name.
     */
    synchronized void writeTo(Context context, String cacheFileName) throws IOException {
        try (FileOutputStream out = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)) {
            JSONObject records = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                records.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("pinned", item.pinned).put("fileName", item.fileName).put("size", item.size)
                        .put("position", item.position).put("timestamp", item.timestamp));
            }
            // Layout: {"maxSizeMb": n, "items": {uri: {status, pinned, fileName, size, position,
            // timestamp}}}, the shape readFrom expects.
            JSONObject json = new JSONObject().put("maxSizeMb", maxSizeMb).put("items", records);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
