/*
 * Plays the tracks of one playlist with a single MediaPlayer at a time, driven by start intents
 * for play, pause, stop, next and previous and by direct calls from bound clients. A PLAY for a
 * playlist it does not hold sends that playlist's load intent and waits; the playlist manager's
 * callbacks are posted to the main thread and start the waiting track. Each track plays from the
 * download cache, the network or the assets, and state, track, text, position and error changes go
 * out as local broadcasts. The service is in the foreground only while a track plays.
 */
package com.cydevia.lagujudika;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: a started and bound service that plays the tracks of one playlist with MediaPlayer
 * and reports its state as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The state is also mirrored into the playlist and broadcast by name, so renaming a constant
     * changes what receivers see.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Start intents carry one of these actions; onStartCommand ignores any other.
     */
    static final String ACTION_PLAY = "com.cydevia.lagujudika.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cydevia.lagujudika.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cydevia.lagujudika.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.cydevia.lagujudika.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.cydevia.lagujudika.audio.action.NEXT";
    private static final String BROADCAST = "com.cydevia.lagujudika.broadcast.";
    private static final String EXTRA = "com.cydevia.lagujudika.extra.";
    // The download cache file that the player screen keeps active.
    static final String CACHE_FILE_NAME = "audio_cache.dat";

    // The running service, which waits for the playlists that the playlist manager loads.
    private static volatile AudioService instance;

    // Position to start the next prepared track from.
    int resumePosition;
    /**
     * Set by a PLAY for an unheld playlist, together with the id and index below; cleared when
     * that playlist arrives or its load intent is cancelled.
     */
    private boolean playWhenReady;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; duration, position and seek check it
     * before touching the player.
     */
    private boolean prepared;
    /**
     * True when the current track's data source is its remote URL.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * Taken from the latest PLAY intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper, so playlist hand-overs from the manager's worker thread run on the
     * same thread as onStartCommand.
     */
    private Handler handler;

    /**
     * Loading and expanding a playlist are handled alike: either may complete a pending play.
     */
    static void playlistLoaded(Playlist p) {
        handOver(p);
    }

    static void playlistExpanded(Playlist p) {
        handOver(p);
    }

    // The playlist manager calls from its worker thread: the service takes the list on its own.
    private static void handOver(final Playlist p) {
        // Read into a local once; with no running service or a null list the playlist is dropped.
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(p);
                }
            });
        }
    }

    /**
     * A PLAY for a playlist the service did not hold waits for that playlist; it plays once the
     * list arrives holding the track, unless setPlayWhenReady(false) called it off.
     */
    private void onPlaylistArrived(Playlist p) {
        // A list with another id, or one without a valid entry at the pending index, leaves the
        // request waiting.
        if (playWhenReady && ObjectUtils.equal(p.id, pendingPlaylistId) && p.isValidIndex(pendingTrackIndex)) {
            playWhenReady = false;
            pendingPlaylistId = null;
            setPlaylist(p);
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channels exist from API 26 on; "audio_player" is the channel buildNotification posts to,
        // at low importance so it makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only while it still points here, so a newer instance is not
        // dropped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request falls to the branches below and plays from
            // whatever list is held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's playlist: have it loaded, and play the track when it arrives
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                playWhenReady = true;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending play; the title set above stays.
                    playWhenReady = false;
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while preparing or stopped is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist decides whether to move; when it does not, nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it, and a lost request is not
        // replayed.
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing a track: a downloaded copy plays from the cache, a remote or live item by
     * its URL, anything else from the assets under the playlist folder.
     */
    private void play(int index) {
        // An invalid index returns at once and leaves the current player untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Releasing first keeps a single MediaPlayer and resets prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(currentItem);
            // A cached copy wins over the network even for a remote item, and streaming is then
            // false.
            streaming = cachedPath == null && currentItem.isRemote();
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (streaming) {
                player.setDataSource(currentItem.uri);
            } else {
                String folder = playlist.folder;
                // E.g. folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or
                // empty folder uses the uri alone.
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + currentItem.uri : currentItem.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd);
                }
            }
            setNowPlayingText(currentItem.title);
            // Listeners learn the new index and title before Preparing arrives; prepareAsync later
            // leads to onPrepared or onError.
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Setup failures are reported like playback errors, with the exception message
            // appended.
            fail(e.getMessage());
        }
    }

    private String getCachedPath(AudioItem item) {
        // If no map is returned for the active cache file, there is no cached copy.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && cacheMap.isItemDownloaded(item.uri)) {
            String path = cacheMap.getItemPath(item.uri);
            // A pinned record whose file is gone falls back to the network or the assets.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The resume position is used once and cleared, so the next track starts at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides in AUTOMATIC mode whether a next track follows; otherwise playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(null);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String detail) {
        String title = currentItem != null ? currentItem.title : "";
        // The title fills the string's placeholder; a detail such as "Prepare failed" is appended
        // as " (Prepare failed)".
        String message = getString(R.string.error_playing_track, title);
        if (detail != null) {
            message += " (" + detail + ")";
        }
        // Stops first so receivers see Stopped before the ERROR broadcast.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        // The playlist carries the last state too.
        if (playlist != null) {
            playlist.state = newState;
        }
        // Playing enters the foreground with the notification; Paused and Stopped leave it and
        // remove the notification; Preparing changes neither.
        if (newState == State.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState != State.Preparing) {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /**
     * Shows what plays; a tap opens the player screen, which is told it came from here.
     */
    private Notification buildNotification() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier pending intent with request code
        // 0; FLAG_IMMUTABLE keeps it from being altered by its sender.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so neither the notification title nor the broadcast carries null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, which a receiver's filter must include to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A new copy of the list that plays takes over the index of the item that plays, and the
     * shuffle order when it has none of its own size.
     */
    void setPlaylist(Playlist p) {
        // Only a different object that sameAs the held list inherits anything; a first or
        // unrelated list is taken as it is.
        if (p != null && p != playlist && p.sameAs(playlist)) {
            if (!p.isValidIndex(p.getCurrentIndex())) {
                // indexOf compares with equals on every tag, so an item whose tags changed gives
                // -1.
                p.setCurrentIndex(p.items.indexOf(currentItem));
            }
            if (p.shuffleOrder == null || p.shuffleOrder.size() != p.size()) {
                p.shuffleOrder = playlist.shuffleOrder;
            }
        }
        playlist = p;
    }

    void setPlayWhenReady(boolean play) {
        // False cancels a pending play before its playlist arrives.
        playWhenReady = play;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isTrackLoaded() {
        return prepared;
    }

    /**
     * True while the track plays from the network rather than from an asset or the cache.
     */
    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    int getDuration() {
        // Returns -1 while no track is prepared, as does getCurrentPosition.
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        // Seeks before preparation are dropped, and no POSITION_CHANGED goes out.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and setting it does nothing; shuffle likewise
        // reads as SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
