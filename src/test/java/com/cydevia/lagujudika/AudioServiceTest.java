/*
 * Checks AudioService as the system drives it, through start intents that Host delivers, through
 * the broadcasts it sends, and through direct calls to its one instance. Each test first expands
 * the four-track playlist with PlaylistManagerTest.expand and hands it to the service. Every send
 * or playFor ends in host.run, so state is settled before the assertions that follow. The list
 * from Host.listen fills in arrival order, and tests read the latest state or the latest broadcast
 * from it. Host makes every source last one second, so moving the main looper's clock moves
 * playback by the same amount.
 */
package com.cydevia.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.cydevia.lagujudika.broadcast.";
    private static final String EXTRA = "com.cydevia.lagujudika.extra.";

    /**
     * Host must come first: listen registers on its application and service creates the instance
     * that Host later starts commands on, and field initializers run in declaration order.
     */
    private final Host host = new Host();
    private final List<Intent> broadcasts = host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "ERROR",
            BROADCAST + "POSITION_CHANGED");
    /**
     * This is the same instance that receives the intents from send, so direct calls and started
     * commands reach one service.
     */
    private final AudioService service = host.service(AudioService.class);

    /**
     * Expands and saves the playlist through the manager, takes the manager's current playlist and
     * sets it on the service, then returns it so tests can read and change its index and shuffle
     * fields.
     */
    private Playlist playlist() {
        PlaylistManagerTest.expand(host);
        Playlist playlist = Audio505309_PlaylistManager.getCurrentPlaylist();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int index) {
        // PLAYER_TYPE is always 0 here. The action is the suffix after the audio action prefix.
        host.app.startService(new Intent("com.cydevia.lagujudika.audio.action." + action, null, host.app,
                AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0));
        host.run();
    }

    private void playFor(long millis) {
        // Moving the clock lets the shadowed player advance; host.run then delivers any starts and
        // runs any work that the elapsed time queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String lastState() {
        // Stays null if no STATE_CHANGED has arrived. The loop scans every broadcast, so the
        // latest one wins.
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                state = intent.getStringExtra(EXTRA + "STATE");
            }
        }
        return state;
    }

    @Test
    public void playPauseResumeAndStop() {
        playlist();
        send("PLAY", 1);
        assertEquals("Playing", lastState());
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        // The shadow of the notification's PendingIntent gives back the Intent it wraps.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.cydevia.lagujudika.Audio505309", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // With a one-second track, 300 ms of clock time gives position 300.
        playFor(300);
        assertEquals(300, service.getCurrentPosition());

        send("PAUSE", 1);
        assertEquals("Paused", lastState());
        // While paused the clock moves but the position does not, so the resume at 300 is checked
        // below.
        playFor(300);
        send("PLAY", 1);
        assertEquals("Playing", lastState());
        assertEquals(300, service.getCurrentPosition());

        service.seekTo(600);
        host.run();
        assertEquals(600, service.getCurrentPosition());
        // The seek's broadcast is the newest in the list and carries the target position.
        assertEquals(600, broadcasts.get(broadcasts.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send("STOP", 1);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndShuffleModes() {
        Playlist playlist = playlist();
        // Index 3 is the last of the four tracks, and with the repeat mode the playlist starts
        // with, its end stops playback.
        send("PLAY", 3);
        playFor(Host.TRACK_MILLIS);
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 3);
        playFor(Host.TRACK_MILLIS);
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(Host.TRACK_MILLIS);
        // ALL_TRACKS wraps from the last index, 3, back to 0.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2,0,3,1 and current index 0, the next end goes to 3, which follows 0, and the
        // one after that goes to 1.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playFor(Host.TRACK_MILLIS);
        assertEquals(3, playlist.getCurrentIndex());
        playFor(Host.TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());

        // A shuffled list without an order for its items makes one
        playlist.shuffleOrder = null;
        playFor(Host.TRACK_MILLIS);
        // The expected index is the entry after 1 in the new order, wrapping with % 4; for
        // example, with order 1,3,0,2 it is 3.
        assertEquals(playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(1) + 1) % 4).intValue(),
                playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsBroadcastsAnError() {
        Playlist playlist = playlist();
        // The shadowed player throws this IOException when item 2's uri is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(2).uri), new IOException("unreachable"));
        send("PLAY", 2);
        // The ERROR broadcast arrives after the STATE_CHANGED that reports Stopped, so it is the
        // last one.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertTrue(error.getAction().endsWith("ERROR"));
        // The message joins the track title with the exception's message in parentheses.
        assertEquals("Unable to play Remote Tone (unreachable)", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlaysTheTrack() {
        Playlist saved = playlist();
        // With no playlist set, the PLAY below can play only after the service fires the load
        // PendingIntent and receives the playlist read from the saved file.
        service.setPlaylist(null);
        Intent load = Audio505309_PlaylistManager.createLoadIntent(host.app, "Audio505309_playlist.json");
        host.app.startService(new Intent("com.cydevia.lagujudika.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "TITLE", "Remote Tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        host.run();
        assertEquals("Playing", lastState());
        // The playlist is read back from the file rather than being the same object: sameAs holds,
        // but identity does not.
        assertTrue(saved.sameAs(service.getPlaylist()) && saved != service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Remote Tone", service.getNowPlayingText());
    }
}
