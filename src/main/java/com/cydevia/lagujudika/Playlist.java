package com.cydevia.lagujudika;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order (sequential or a shuffle order), its repeat mode and the
 * current track. id and name tell one playlist from another; the rest is its content.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track, which follows the repeat mode.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    String id;
    String name;
    String source;
    String label;
    String category;
    String folder;
    ExpandMode expandMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    int revision;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no current track. next() then starts at the first track in play order and
     * previous() at the last.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Reads a playlist from a loaded file. The context and flags are not needed for that.
     */
    Playlist(PlaylistFile file, Context context, byte flags) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            source = json.optString("source", null);
            label = json.optString("label", null);
            category = json.optString("category", null);
            folder = json.optString("folder", null);
            // A missing expandMode reads as null; the other enum keys and timestamp, revision and
            // items are required.
            expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            timestamp = json.getLong("timestamp");
            revision = json.getInt("revision");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Per item only type is required; the other fields fall back to null when absent.
                items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), item.optString("album", null),
                        item.optString("artist", null), item.optString("year", null),
                        AudioItem.Type.valueOf(item.getString("type"))));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Missing required keys and unknown enum names both reach the caller as IOException.
            throw new IOException(e);
        }
    }

    /**
     * The playlist can change when it holds remote tracks: it is then loaded and refreshed through
     * the playlist manager instead of being built in place.
     */
    static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio505309_track_files)) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.file = file;
            if (builder.build().isRemote()) {
                return true;
            }
        }
        return false;
    }

    static void checkInitialized() {
        // The enums and the JSON keys are static constants: nothing is left to set up.
    }

    /**
     * The same playlist, whatever its content: the same id and name.
     */
    boolean sameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The download cache keys items by their URI.
     */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order over all items.
     */
    void shuffle() {
        // The order covers the indexes as they are now; once the item count changes, isShuffled()
        // rejects it.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        // A stale order of another size is never used to index the list.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    // Position of an item in the play order, and back. A list in shuffle mode without an order
    // for its items makes one first.
    private int orderOf(int index) {
        // This can replace shuffleOrder, so next() and previous() may reshuffle after the items
        // change.
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
        // indexOf gives -1 for an index not in the order, such as -1, so the next position is 0.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it, and past
     * the last track OFF ends (false) while ALL_TRACKS and a manual move wrap to the first.
     */
    boolean next(AdvanceMode mode) {
        int n = size();
        if (n == 0) {
            return false;
        }
        // ONE_TRACK holds only on an automatic advance from a valid track; a manual next still
        // moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: order [2, 0, 1] and current 0 give position 2 and next index 1; from current 1,
        // position 3 wraps to index 2 or ends under OFF.
        int position = orderOf(currentIndex) + 1;
        if (position >= n) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int position = orderOf(currentIndex) - 1;
        // previous() ignores the repeat mode; from -1 the position is -2, which also wraps to the
        // last.
        currentIndex = indexAt(position < 0 ? n - 1 : position);
        return true;
    }

    /**
     * A playlist as JSON in the app's files dir. state tells a load or save in progress, so that
     * a cancel can stop it.
     */
    public static class PlaylistFile {
        public enum FileState {
            LOADING,
            SAVING,
            EXPANDING,
            DONE,
            CANCELLED
        }

        /**
         * volatile so a cancel set from another thread stops the read loop.
         */
        volatile FileState state = FileState.DONE;
        long timestamp;
        private JSONObject json;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist p) {
            playlist = p;
            timestamp = p.timestamp;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            // Setting LOADING overwrites a cancel made before the call, so only a cancel made
            // after this line stops the load.
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns with json unset and state still CANCELLED; the Playlist
            // constructor must not be given this file.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = FileState.DONE;
        }

        /**
         * Needs a file made with PlaylistFile(Playlist). MODE_PRIVATE replaces any existing file
         * of that name.
         */
        void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            Playlist p = playlist;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                // JSONObject.put drops a key whose value is null; the reader's optString and has()
                // turn the absent key back into null. The current track, shuffle order and state
                // are not stored.
                JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("source", p.source)
                        .put("label", p.label).put("category", p.category).put("folder", p.folder)
                        .put("expandMode", p.expandMode != null ? p.expandMode.name() : null)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("timestamp", p.timestamp).put("revision", p.revision).put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = FileState.DONE;
        }
    }

    /**
     * Makes a playlist: the screen fills its fields and calls build(); the playlist manager expands
     * the track arrays with expand() and takes the result with toPlaylist().
     */
    public static class PlaylistExpander {
        public enum State {
            BUILDING,
            LOADING,
            EXPANDING,
            DONE,
            CANCELLED
        }

        /**
         * volatile so cancel() from another thread is seen inside expand().
         */
        volatile State state = State.BUILDING;
        String id;
        String name;
        String source;
        String label;
        String category;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items;
        long timestamp;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Builds the items from the parallel track arrays; arrays of different lengths give none.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.EXPANDING;
            // items stays null until the whole list is built, so a cancel or a length mismatch
            // leaves no partial list.
            items = null;
            // Example: 3 files with 2 titles give no items; state still becomes DONE, but
            // toPlaylist() returns null.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                List<AudioItem> expanded = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    expanded.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                            AudioItem.Type.valueOf(types[i])));
                }
                items = expanded;
            }
            timestamp = System.currentTimeMillis();
            // A cancel made during the expansion is kept, so toPlaylist() returns null.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion did not finish with items.
         */
        Playlist toPlaylist() {
            return state == State.DONE && items != null ? build() : null;
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.source = source;
            p.label = label;
            p.category = category;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.timestamp = timestamp;
            if (items != null) {
                // A copy of the list: later changes to the expander's list do not reach the
                // playlist, though the AudioItems are shared.
                p.items = new ArrayList<>(items);
            }
            return p;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
