/*
 * Tests Audio505309_PlaylistManager, which is started with EXPAND, LOAD or CANCEL intents and
 * reports through local broadcasts and a status stored in its shared preferences. Host resets the
 * manager's static playlist, and the listener collects the five result actions in order. actions()
 * reduces them to suffixes so whole sequences can be compared. Starts issued before a host.run are
 * delivered together and in order within it, which lets the cancel tests place a CANCEL before or
 * after other work. expand also prepares the playlist for AudioServiceTest.
 */
package com.cydevia.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.cydevia.lagujudika.Audio505309.PlaylistManager.";
    /**
     * Extras use this prefix, which lacks the Audio505309 segment that actions and broadcasts
     * carry.
     */
    private static final String EXTRA = "com.cydevia.lagujudika.PlaylistManager.extra.";
    private static final String FILE = "Audio505309_playlist.json";

    private final Host host = new Host();
    private final List<Intent> broadcasts = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    /**
     * For example, "…Audio505309.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
     * "PLAYLIST_SAVED".
     */
    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names;
    }

    /**
     * The pending playlist and the intent that the player screen sends to expand the track arrays.
     */
    static void expand(Host host) {
        // The built playlist is set as current before the EXPAND start, so the expansion has a
        // playlist with a name, id and AUTOMATIC mode to fill.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.name = "Audio505309/playlist_946184_804629_505309";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.id = "com.cydevia.lagujudika.Audio505309";
        Audio505309_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio505309_PlaylistManager.class);
        // Parallel resource arrays give each track's file, title, description and type. Four
        // tracks come out, as the first test lists.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio505309_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio505309_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio505309_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio505309_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after the expansion writes FILE, which load reads, and adds PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(intent);
        host.run();
    }

    private void load(long maxAgeMillis) {
        // maxAgeMillis 86400000 is one day.
        Intent intent = new Intent(PREFIX + "action.LOAD", null, host.app, Audio505309_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        host.app.startService(intent);
        host.run();
    }

    /**
     * Joins title, type and uri, so a single list comparison checks all three fields of every
     * item.
     */
    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : p.items) {
            titles.add(item.title + "|" + item.type + "|" + item.uri);
        }
        return titles;
    }

    @Test
    public void expandBuildsAndSavesThePlaylistThenLoadReadsItBack() {
        expand(host);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist expanded = Audio505309_PlaylistManager.getCurrentPlaylist();
        // Bundled tracks keep bare file names, while web tracks keep full URLs. The live stream
        // has type LIVE_STREAM.
        assertEquals(Arrays.asList("Tone A|AUDIO_FILE|tone_a.wav", "Tone E|AUDIO_FILE|tone_e.wav",
                "Remote Tone|AUDIO_FILE|http://localhost:8642/files/remote_tone.wav",
                "Live Radio|LIVE_STREAM|http://localhost:8642/stream"), titles(expanded));

        broadcasts.clear();
        load(86400000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        Playlist loaded = Audio505309_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object built from the file, equal to the expanded one by
        // sameAs and by its items.
        assertTrue(loaded != expanded && loaded.sameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(PlaylistStatus.FRESH, Audio505309_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws Exception {
        // No file has been saved yet, so the first broadcast reports NOT_FOUND.
        load(86400000L);
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist old = new Playlist();
        // 90000000 ms is 25 hours, which is past the one-day limit of 86400000, so the load
        // reports STALE.
        old.timestamp = System.currentTimeMillis() - 90000000L;
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        load(86400000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));

        // A maximum age of 0 accepts any age
        load(0L);
        // The third broadcast, at index 2, is the first successful load.
        assertEquals("PLAYLIST_LOADED", actions().get(2));
    }

    @Test
    public void cancelWhileLoadingEndsInCancelledLoading() {
        expand(host);
        broadcasts.clear();
        // Both starts are recorded before one host.run, which delivers LOAD and then CANCEL before
        // it idles any worker looper or AsyncTask. The result is only ERROR with
        // CANCELLED_LOADING, with no PLAYLIST_LOADED.
        host.app.startService(Audio505309_PlaylistManager.createLoadIntent(host.app, FILE));
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio505309_PlaylistManager.class));
        host.run();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeTheExpansionStartsEndsInCancelledExpanding() {
        // This CANCEL is recorded before the EXPAND inside expand, so the run in expand delivers
        // it first, and the expansion ends in ERROR instead of EXPANDED and SAVED.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio505309_PlaylistManager.class));
        expand(host);
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio505309_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // Each status is written under "STATUS", then isLoading, isExpanding and isSaving are
        // read. EXPANDING answers true to all three, LOADING only to isLoading, SAVING only to
        // isSaving, and SAVED to none.
        String[] statuses = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        String expected = "";
        for (String status : statuses) {
            // commit writes synchronously, so the queries that follow see the new value.
            host.app.getSharedPreferences(Audio505309_PlaylistManager.PREFS_NAME, 0).edit()
                    .putString("STATUS", status).commit();
            expected += Audio505309_PlaylistManager.isLoading(host.app) + "," + Audio505309_PlaylistManager.isExpanding(host.app)
                    + "," + Audio505309_PlaylistManager.isSaving(host.app) + ";";
        }
        assertEquals("true,true,true;true,false,false;false,false,true;false,false,false;", expected);
    }
}
