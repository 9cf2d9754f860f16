/*
 * Android screen that lists one playlist's tracks, plays them through a bound AudioService and
 * shows each track's download state from a bound AudioCacheService. onCreate either asks
 * Audio505309_PlaylistManager to load or expand the playlist in the background, or builds it at
 * once from four parallel string-array resources. Manager results arrive as local broadcasts;
 * PlaylistManagerReceiver stores them in the shared playlist field and hands them to the service
 * and to the RecyclerView adapter. onStart binds both services and registers the four receivers,
 * and onStop releases each of them, so the player connection and receivers exist only while the
 * screen is started. The playback bar is refreshed from the service when it connects and from its
 * broadcasts, and each row's context menu drives playback, downloads, a track info dialog, and
 * setting the track as a ringtone, notification or alarm sound once the needed permissions are
 * granted.
 */
package com.cydevia.lagujudika;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the button click listener and the adapter's row click and row context-menu listeners.
 * Positions reported by the adapter are used directly as indexes into playlist, so adapter rows
 * and playlist items must stay in the same order.
 */
public class Audio505309 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition to read the first fully visible row, by restoreListPosition to
     * scroll back to it, and by the "go to current track" menu item.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Last background color from onToolbarSwatchReady, applied to the playback controls bar; a -1
     * background leaves it unchanged.
     */
    private int toolbarColor;
    // Context menu groups
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm values are also the permission request codes passed by
     * setSoundWithPermission, so onRequestPermissionsResult can map a request code straight back
     * to a sound type. Changing one of them changes both uses.
     */
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Each context-menu entry carries one of these values as its group and the track position as
     * its item id; onContextItemSelected switches on the group and reads the position back from
     * the id.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY_TRACK_ALT = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;
    // Track info dialog state
    boolean showingTrackInfo;
    // Used for "Getting Track Info..." dialog. This will be null when it's not displaying.
    AudioItem pendingTrackInfoItem;
    // Pointer to AsyncTask for getting the track info. Only one can run at a time.
    BackgroundTask pendingTrackInfoTask;
    // Data to display in the Track Info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it,
     * refreshTrackInfoLayout reapplies it after layout, and it is reset to 0 whenever fresh info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * isNewUrl compares stream URIs against this value: a live stream whose URI equals it skips
     * the metadata lookup and shows its info with empty metadata. It is saved and restored under
     * its own bundle key.
     */
    volatile String lastFailedUrl;
    /**
     * Layout inflated for dialog 2 in onCreateDialog. refreshTrackInfoLayout fills its sections,
     * and onSaveInstanceState reads its scroll position while the dialog shows.
     */
    private View trackInfoView;
    private AdSlot pendingAdSlot;
    // Playback UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * A single Toast reused by showToast, so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;
    // Default foreground active color
    private int activeColor = 0xDFFFFFFF;
    // Default foreground inactive color
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * -1 means no color has been chosen yet; onCreate replaces it with
     * TrackNameResolver.getDefaultColor, and the share actions pass it when asking for the app
     * name.
     */
    int themeColor = -1;
    // Binding to player service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart checks it to
     * avoid binding twice, and onStop uses it to unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Set from the LocalBinder when the player connects. Only onDestroy clears it, so after onStop
     * unbinds, it still holds the last service object.
     */
    private AudioService audioService;
    // Receiver for player status messages
    private AudioServiceReceiver audioServiceReceiver;
    // Receiver for download cache messages
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    // Receiver for playlist manager messages
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Receiver for ringtone status messages
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created in onCreate, before onStart registers receivers. All four receivers go through it,
     * so only broadcasts sent within this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    // Binding to AudioCache service
    private boolean cacheServiceBound;
    /**
     * Set when the cache bind is requested, so onStop can unbind even if the connection never
     * arrived.
     */
    private boolean cacheBindRequested;
    /**
     * Taken from the binder in cacheConnection. CacheSyncTask and the context menu read it, and
     * fall back to startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    // Flag for returning to activity to set the Refresh action
    private boolean needRefreshAction;
    // Flag for returning to activity to start the refresh UI
    private boolean startProgressWhenActionReady;
    // Refresh action item
    private MenuItem refreshMenuItem;
    // Pending permission request (write external storage)
    private int pendingPermissionRequest = -1;
    // Item index for pending permission request.
    private int pendingItemIndex = -1;
    // Type of audio player
    private PlayerType playerType = PlayerType.STREAM;
    private boolean configurationChanging;
    // Cache updater
    private CacheSyncTask cacheSyncTask;
    // Feature flags
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Handler bound to the main looper, because the activity is created on the main thread.
     * showTrackInfo and onPrepareDialog post dialog changes through it, so those changes run after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    private boolean playlistExpandable; // Whether the playlist can be dynamically expanded
    private int lastRotation = -1;
    private boolean pendingAutoPlay; // Whether we should auto play when the service is bound
    /**
     * The playlist this screen shows. When the service already plays an equal playlist, the
     * connection callback replaces this field with the service's own object, so mode and index
     * changes made here also affect the service.
     */
    private Playlist playlist;
    private String statusText; // Text to show in the status (e.g. if an error message)
    private int autoPlayTrack = -1; // Track to start playing once the service is bound
    private static boolean enabled = true;
    private static AndromoActivity.ModuleChecker moduleChecker = new AndromoActivity.ModuleChecker();
    /**
     * Keys in the shared mode preferences. The values stored under them are enum names, parsed
     * back with valueOf.
     */
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Connection to AudioService. On connect it refreshes the playback UI, adopts the service's
     * playlist or seeds the service with this one, and performs any deferred auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the LocalBinder's serviceRef; every later step here
            // tests audioService for null before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Initialize the controls from the current service.
            updatePlaybackUi();
            // Start blinking if paused
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Three outcomes when both sides have a playlist. If the service holds a non-empty
            // playlist that is sameAs this one, the field is switched to the service's object. If
            // the service holds a different non-empty playlist, that playlist is left untouched.
            // If the service holds nothing, it receives this playlist. Loading never starts
            // playback by itself, because setPlayWhenReady(false) is used.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Check if we're already playing the same playlist
                    if (playlist.sameAs(servicePlaylist)) {
                        // Adopting the service's instance makes both sides share one object, so
                        // the adapter shows the service's current index and state.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        // resumePosition 0 and setPlayWhenReady(false) keep the attach from
                        // starting playback; only the auto-play block below starts a track.
                        audioService.setPlayWhenReady(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Nothing in the service, load it with the playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // An explicit AutoPlayTrack from the launch intent wins over pendingAutoPlay. Both
                // are cleared afterwards so that a later reconnect does not start playback again.
                // This runs outside the sameAs check, so it also replaces a different playlist
                // that the service was playing.
                if (autoPlayTrack >= 0) {
                    // Auto start playback of selected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Auto start playback of first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons come from the saved preferences first, so they are correct even when no
            // playlist was handed over.
            updateModeIcons();
        }

        // Called when the connection with the service is disconnected
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It makes the shared cache file current, merges this
     * screen's own cache file into it, and then starts CacheSyncTask to reconcile the cache
     * entries with the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player: the service object comes from serviceRef.
            // cacheServiceBound lets onStart skip rebinding while it is connected.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            {
                // Switch to the primary cache file.
                AudioCacheService cacheService = audioCacheService;
                // The switch happens only when the service's current file differs from the shared
                // name. With no current file, switchCacheFile is called with true. Otherwise the
                // current map is stored through putCacheMap and saved first, and switchCacheFile
                // is called with false.
                final String fileName = AudioService.CACHE_FILE_NAME;
                if (fileName.length() > 0) {
                    if (cacheService.cacheMap != null) {
                        if (!fileName.equals(cacheService.currentFileName)) {
                            if ((cacheService.currentFileName == null)
                                    || (cacheService.currentFileName.length() <= 0)) {
                                cacheService.switchCacheFile(fileName, true);
                            } else {
                                // Save the current cache map before switching
                                AudioCacheService.putCacheMap(cacheService.currentFileName, cacheService.cacheMap);
                                cacheService.saveCache(cacheService.currentFileName);
                                cacheService.switchCacheFile(fileName, false);
                            }
                        }
                    } else {
                        // No map is loaded yet, so there is nothing to save before switching.
                        cacheService.switchCacheFile(fileName, false);
                    }
                }
            }
            {
                // Merge this activity's cache file into the current one.
                AudioCacheService cacheService = audioCacheService;
                // The per-screen file is handed to AudioCacheLoader with MERGE_AND_DELETE. The
                // hand-over is skipped when the name is empty, when
                // AudioCacheService.isMarkedNotFound reports it, or when it already is the current
                // file.
                final String filename = "Audio505309_cache.dat";
                if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, filename)
                        && !filename.equals(cacheService.currentFileName)) {
                    Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.cydevia.lagujudika.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.cydevia.lagujudika.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(loaderIntent);
                }
            }
            // Bring the cache state in line with the files on disk and the player
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and both service fields through this reference, so the
            // reference must be set before execute. onStop cancels the task and drops it.
            cacheSyncTask.activity = Audio505309.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioCacheService keeps its last value until the next
            // connect replaces it.
            cacheServiceBound = false;
            pendingAdSlot = null;
        }
    };

    /**
     * Each run of this task flips the current-time label between visible and invisible.
     * startBlinking posts it through the Blinker's handler after intervalMillis, and stopBlinking
     * stops it and leaves the label visible. Both are used to mark a paused track.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler to update the seek bar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop needs both the service and the seek bar. After onStop seekBar is null, so a
            // pending run ends here without rescheduling.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service reports none; the label then shows 0:00 instead
            // of a formatted time.
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(formatTime(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // The updater reschedules itself every 1000 ms only while the service is playing, so a
            // pause or stop ends the loop. updatePlaybackUi posts it again when playback is
            // running.
            if (audioService.isPlaying()) {
                // Update every 1 second
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Switch to the specified track.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        // A negative index means the adapter reported no valid row, so nothing is played or
        // logged.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio505309");
    }

    /**
     * This AsyncTask scans the songs and brings the cache state of the items
     * in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Context for updating the views, should be set before execution.
         */
        Audio505309 activity;

        /**
         * Returns Boolean true when any cache entry was changed, so onPostExecute knows whether to
         * redraw the list. With the player service bound, it also syncs playing states and
         * restarts queued downloads; without it, only pinned and downloaded entries are checked
         * against the disk. Both loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                String extStorageState = Environment.getExternalStorageState();
                // Read-only media still counts as readable, because this pass only tests whether
                // cached files exist.
                boolean isExternalStorageReadable = Environment.MEDIA_MOUNTED.equals(extStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                // Read once per pass; queued entries are resumed only when CachePolicy allows
                // downloading at this moment.
                boolean isDownloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Are we playing the current playlist?
                    boolean same = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (same) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() is compared instead; the status sync further down also
                        // requires same, so no entry of this playlist is synced as the current
                        // one.
                        currentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (false == isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Items are matched by their URIs after AudioItem.normalizeUri,
                            // compared ignoring case, so URIs that differ only in letter case
                            // count as the same track.
                            String uri = item.uri;
                            // Is this the current item?
                            boolean isCurrentItem = ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)
                                    && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unreadable, is unpinned. A DOWNLOADED entry that is not pinned
                                // becomes pinned when its file exists and is reset to NONE when it
                                // does not. Either change sets result so the list redraws.
                                if (cacheItem.pinned) {
                                    // Check if the file exists, otherwise un-pin
                                    boolean hasFile = isExternalStorageReadable && activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (false == hasFile) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean hasFile = isExternalStorageReadable && activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are resumed only for downloadable, non-live
                                // items. Entries still marked PLAYING or STREAMING that are not
                                // the service's current item of this playlist drop to STOPPED.
                                if (isDownloadAllowed && (status == CacheItem.Status.QUEUED)) {
                                    // Start the queued download
                                    if (item.isDownloadable() && (false == item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING)
                                        || (status == CacheItem.Status.STREAMING))
                                        && ((false == same) || (false == isCurrentItem))) {
                                    // No longer the playing item, clear playing state
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // Synchronize status between Audio service and Audio cache service
                            if (same && isCurrentItem) {
                                // For the service's current item, the cache status follows the
                                // player: STREAMING or PLAYING while playing, PAUSED while paused.
                                // When the player is stopped, continue leaves the entry and result
                                // as they are.
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.Status.PAUSED;
                                } else {
                                    // Playback has stopped, don't change anything
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the disk checks run. Pinned entries with files, and
                    // unpinned entries that are not DOWNLOADED, are skipped by continue; every
                    // other entry found in the cache sets result.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (false == isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Check if the file exists, otherwise un-pin
                                    boolean hasFile = isExternalStorageReadable && activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (hasFile) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean hasFile = isExternalStorageReadable && activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a missing list changes nothing. notifyDataSetChanged redraws
            // every row, because the changed entries are not tracked individually.
            Boolean boolResult = (Boolean) result;
            if (false == isCancelled() && boolResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Build text to describe the track.
     */
    private String describeTrack(AudioItem track) {
        // Example: title "T", album "A", no artist, year "C" gives "T (A, C)"; a remote track then
        // gets a space and its URI appended. Without a title only the URI is used, and with
        // neither the description stays empty.
        String description = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the parts that are present are joined with ", ", so there are no empty
                // brackets and no leading commas.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote tracks also carry their URI after a space, so the shared text names the
                // source.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                description = title;
            } else {
                String source = track.uri;
                if ((source != null) && (source.length() > 0)) {
                    description = track.uri;
                }
            }
        }
        // The description, possibly empty, is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Saves the specified sound as ringtone after asking for permissions as needed.
     */
    private void setSoundWithPermission(int type, final int itemIndex) {
        // Save the type, used when returning from permission system dialog.
        pendingPermissionRequest = type;
        // Both values are kept in fields because the answer may arrive later, in
        // onRequestPermissionsResult or through the rationale dialog. Every path that finishes or
        // abandons the request resets them to -1.
        pendingItemIndex = itemIndex;
        // Storage permission is checked first. When a rationale is due, a choice dialog explains
        // it; its positive button launches the system request with the saved type as the request
        // code, while the negative button or a cancel drops the pending request. In every case
        // without the permission the method returns and onRequestPermissionsResult finishes the
        // job.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Launch the permission dialog
                                        ActivityCompat.requestPermissions(Audio505309.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Get rid of the save request.
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Get rid of the save request.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
                // Wait for the dialog's callback.
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // Wait for onRequestPermissionsResult().
                return;
            }
        }
        // We have the permission, write the settings file.
        switch (type) {
            // The type is one of the context-menu group constants; any other value does nothing
            // here but still clears the pending fields below.
            case CONTEXT_RINGTONE:
                setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_NOTIFICATION:
                setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_ALARM:
                setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Finished with the type and item index. Reset them.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        // Results arrive as the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts handled in
        // PlaylistManagerReceiver. maxAgeMillis is sent as MAX_AGE_MILLISECS; onCreate passes 0
        // while restoring a track info dialog and one day otherwise.
        Intent intent = new Intent("com.cydevia.lagujudika.Audio505309.PlaylistManager.action.LOAD", null, this,
                Audio505309_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.FILENAME", "Audio505309_playlist.json");
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from a stream's metadata.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // With metadata that is not the same object as StreamMetadata.empty(), the stream text
        // lists the online state, current and unique listeners, peak, maximum and bitrate, one per
        // line. A status of 0 shows the offline text and any other value the online text.
        // Otherwise only the item title is used and the stream text is empty. Artist, album and
        // year are always cleared for streams.
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog of a stream.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the pending task and item first means a later cancel of the progress dialog
        // does nothing. The UI steps are posted to handler: removeDialog(3) drops the progress
        // dialog, then dialog 2 is filled and shown scrolled to the top.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive color. SHUFFLE only retints the existing
     * icon with the active color. Any other value falls back to the icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist (reshuffling on SHUFFLE) and then to the
     * service's playlist. It then updates the icon, stores the mode name under PREF_PLAYLIST_MODE
     * and shows the message if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Share the shuffle order with the service when the lists match
                boolean copied = false;
                // The service's list gets a copy of this shuffle order only when it is empty or
                // the sizes agree, so both play in one order; otherwise it shuffles on its own.
                // Example: 10 items here and 10 in the service copy the order, while 10 against 12
                // reshuffles.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList is made, so later changes to one order do not alter the
                    // other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously; getSavedShuffleMode reads this key back with
                // valueOf.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF
     * takes the inactive color; ONE_TRACK and ALL_TRACKS end with the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applied to the service directly and to the activity's playlist, then saved under
     * PREF_REPEAT. getEffectiveRepeatMode therefore returns this choice on later visits too.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Callers pass one click listener that tells the buttons apart by
     * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, and a cancel listener that drops the
     * pending request.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the cached name through the cache service's getCacheFilePath. Returns false without
     * a service or with a null or empty name.
     */
    boolean isCacheFileOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * False for null and for the URI that last failed; onPrepareDialog then skips the network
     * lookup for that stream.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * All time labels and seek values go through this one formatter, so they share one format.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Asks for the permission to write system settings, then sets the sound.
     */
    private void requestWriteSettingsThenSetSound(int type, int itemIndex) {
        // Stores the request as setSoundWithPermission does. When confirmed, it opens the system
        // write-settings screen for this app with request code 50, and onActivityResult continues
        // with the stored type and index once canWriteSettings is true.
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cydevia.lagujudika"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Called after the manager loads or expands a playlist, and does nothing without a service
        // or a new playlist. If the activity's playlist is not identical or field-equal to the
        // service's, the new list is handed over only when it is sameAs the service's, and it
        // first takes over the service's current track. When the service has a list, its state is
        // copied onto the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // samePlaylist stays true only when the activity's playlist is the service's own
                // object, or equal to it field by field.
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean samePlaylist = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.revision, current.revision)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // Returning here leaves a different playlist playing in the service, untouched.
                if (!samePlaylist) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only when its item matches the playing item.
                    // Otherwise the playing item is searched in the new list, first with equals
                    // and then by URI ignoring case; if nothing matches, index stays -1.
                    int index = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                byItem:
                                {
                                    // Look for the same item
                                    if (newPlaylist.items != null) {
                                        int n = newPlaylist.items.size();
                                        for (index = 0; index < n; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break byItem;
                                            }
                                        }
                                    }
                                    // Reached only when no equal item was found; a match breaks
                                    // out of byItem with index at that position.
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Look for a URI match
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int n = newPlaylist.items.size();
                                        for (index = 0; index < n; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                // break found skips the remaining fallbacks with
                                                // index at the URI match.
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // Move to the current item in the new playlist
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that the adapter, and saveListPosition's stored
                // playerState, reflect the service.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist. resumePosition is reset, but no play
            // is requested.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * An empty or null message shows nothing. The toast is created once with empty text and only
     * its text changes afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the playback controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 means: take the foreground color of the toolbar theme; if that theme attribute is 0,
        // activeColor keeps its previous value. The inactive color is derived from the active one
        // through the toolbar theme, and equals it without a theme. Play, pause, prev, next, title
        // and times get the active color; shuffle and repeat start with the inactive color until
        // updateModeIcons retints them.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound.
     */
    private void setSystemSound(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and
        // for ringtones a phone radio. Each failure shows a long toast and stops. On success
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
        // and reports back with the broadcasts SetRingtoneReceiver listens for.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go through.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cydevia.lagujudika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cydevia.lagujudika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cydevia.lagujudika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index. If the adapter has an item there and the service exists, it
     * hands the playlist to the service and sends the play action with TRACK_INDEX. startService
     * keeps the service running independently of the binding.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cydevia.lagujudika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi treat the title as unset and show the new
            // now-playing text.
            titleView = null;
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback later refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the fixed type name, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText keeps the last text even when the view is missing. It is saved across recreation
     * and compared with no_track elsewhere to decide whether the title may be replaced.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Registers a playlist built here (name, modes and id, no items set) as the manager's
        // current one. It then sends the four resource array ids and the JSON file name with
        // SAVE_AFTER_EXPANDING, so the manager can rebuild the items. PLAYLIST_EXPANDED, or an
        // ERROR with ERROR_EXPANDING, later hides the spinner started here.
        Intent intent = new Intent("com.cydevia.lagujudika.Audio505309.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505309_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio505309/playlist_946184_804629_505309";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        Audio505309_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio505309_track_files);
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio505309_track_titles);
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio505309_track_descriptions);
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio505309_track_types);
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.FILENAME", "Audio505309_playlist.json");
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners; later
     * calls only swap the playlist. It then restores the saved scroll row and performs any
     * deferred auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the player is stopped, or is paused on another playlist;
            // a paused session of this same playlist is left for the user to resume. The requested
            // track is cleared in either case.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, pendingAutoPlay starts track 0 under the same
                // conditions.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean same = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named file rather than getPreferences, so the shuffle and repeat modes are not tied to
     * this activity class, unlike the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.cydevia.lagujudika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: the saved preference, then the playlist, then the service, then OFF.
     * getSavedRepeatMode returns OFF when nothing is stored, so the later sources are reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat mode: saved preference, playlist, service, then SEQUENTIAL; the
     * stored default is also SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 if never saved, and scrolls the
     * list to it.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service's playlist is sameAs this one, whether or not it is actually playing.
     * Most UI updates and receivers are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * running keeps the blink task from being posted twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED passes here, unlike CacheSyncTask, which also accepts read-only media.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // The spinner cannot start before the menu exists. startProgressWhenActionReady records the
        // request, and onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            // The action isn't ready yet; start once the menu is created
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Initializes the playback UI from the current service.
     */
    private void updatePlaybackUi() {
        // Two outcomes. When the service holds this playlist, the bar is enabled and sized to the
        // duration, the title and times are filled and the seek listener is attached. Otherwise
        // the controls are reset to no_track and blinking stops. The seek bar is looked up on
        // every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when nothing specific is shown:
                    // no view yet, no status text, or the no_track text. An error message set
                    // earlier is therefore kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? formatTime(duration) : "0:00");
                    // Starts the one-second progress loop when playback is already running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only changes made by the user seek, and only when this playlist is
                        // loaded in the service. The label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Every row is redrawn to show that no track of this playlist is loaded.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The playlist is passed through the static setCurrentPlaylist, not the intent; only the
        // file name travels as an extra.
        Intent intent = new Intent("com.cydevia.lagujudika.Audio505309.PlaylistManager.action.SAVE", null, this,
                Audio505309_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagujudika.PlaylistManager.extra.FILENAME", "Audio505309_playlist.json");
        Audio505309_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Leaves the time label visible, so a stop during the invisible phase does not leave it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505309_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when ModuleChecker reports the "material" module as
        // enabled.
        return moduleChecker.isModuleEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSetSound. If the
        // grant now holds, the stored request continues through setSoundWithPermission, which may
        // still ask for storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and resumes at the playlist's current index, or
        // at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cydevia.lagujudika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cydevia.lagujudika.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio505309");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service only when it holds this playlist. Otherwise
            // they only move the highlighted index locally and redraw the list, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; each change shows a toast.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getEffectiveRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // A null playlist or an out-of-range position adds no entries, not even the header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Invalid position
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            // Pause, stop and reset are offered only for the service's current track of this
            // playlist; any other row is offered Play.
            boolean isCurrent = audioService != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isCurrent && audioService.isPlaying()) {
                menu.add(CONTEXT_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            } else {
                menu.add(CONTEXT_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (isCurrent && !audioService.isStopped()) {
                menu.add(CONTEXT_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_RESET, position, Menu.NONE, R.string.audio_context_menu_reset);
            }
            // Download entries depend on the cache status: a downloaded file gives Delete; queued
            // or downloading gives Cancel; anything else gives Download and Download and play.
            // Live streams and non-downloadable items get none of them.
            if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem.Status status = audioCacheService.getItem(item.uri).status;
                if (audioCacheService.isItemDownloaded(item.uri)) {
                    menu.add(CONTEXT_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(CONTEXT_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                }
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The sound and share entries are added for every valid position; the ringtone entry also
        // needs telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by onCreateTrackContextMenu; -1 belongs to no
        // track and goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the selected item and shows progress dialog 3; onPrepareDialog starts the
            // lookup from pendingTrackInfoItem.
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        // Show progress dialog while background task runs
                        showDialog(3);
                    }
                }
                break;
            }
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is needed first. With it, setSoundWithPermission still
                    // checks storage permission before the sound is set.
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSetSound(CONTEXT_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSetSound(CONTEXT_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_ALARM, position);
                    } else {
                        requestWriteSettingsThenSetSound(CONTEXT_ALARM, position);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    int errorId = -1;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String text = describeTrack(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackNameResolver.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY: {
                // Download the track and play it when the download completes.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && (false == selectedItem.type.isLiveStream())) {
                        // Builds an AudioService play intent carrying the position, playlist id,
                        // manager prefix, title and a PendingIntent that reloads the saved
                        // playlist. That intent is wrapped in its own PendingIntent for the cache
                        // service to fire after the download. Each PendingIntent takes a separate
                        // UniqueRequestCode, because PendingIntents with equal intents and equal
                        // request codes are shared and extras do not tell them apart.
                        int requestCode = UniqueRequestCode.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.cydevia.lagujudika.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.cydevia.lagujudika.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cydevia.lagujudika.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cydevia.lagujudika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cydevia.lagujudika.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio505309_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cydevia.lagujudika.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio505309_PlaylistManager.createLoadIntent(this, "Audio505309_playlist.json");
                        playIntent.putExtra("com.cydevia.lagujudika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueRequestCode.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same request goes to
                            // AudioCacheService as a DOWNLOAD action carrying AUTOPLAY and the
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                // Launch service directly
                                Intent serviceIntent = new Intent("com.cydevia.lagujudika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cydevia.lagujudika.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.cydevia.lagujudika.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.cydevia.lagujudika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio505309");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && (false == selectedItem.type.isLiveStream())) {
                        // Without the bound service, a DOWNLOAD intent with AUTOPLAY false is
                        // sent; with it, queueDownload is called directly.
                        if (audioCacheService == null) {
                            // Launch service directly
                            Intent serviceIntent = new Intent("com.cydevia.lagujudika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cydevia.lagujudika.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.cydevia.lagujudika.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_CANCEL_DOWNLOAD: {
                // Cancel a queued or running download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = selectedItem.uri;
                        // The cancel goes to FileDownloader only for QUEUED or DOWNLOADING
                        // entries, with the current time and the current cache file name.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.cydevia.lagujudika.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.cydevia.lagujudika.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.cydevia.lagujudika.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.cydevia.lagujudika.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_PLAY_TRACK:
            case CONTEXT_PLAY_TRACK_ALT: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio505309");
                break;
            }
            case CONTEXT_PAUSE: {
                // Pause the selected track if it is current
                boolean isCurrent = (audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                // Pause and stop act only on the service's current track of this playlist; for
                // other positions they do nothing.
                if (isCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_STOP: {
                // Stop the selected track if it is current
                boolean isCurrent = (audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (isCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_RESET: {
                // Rewind the selected track and reset its cache entry
                if (audioService != null && playlist != null) {
                    // For the current track the player rewinds to 0. For any track, when a cache
                    // service exists, its cached size is set to 0, keyed by getItemKey. The list
                    // is redrawn when either happened.
                    boolean changed = false;
                    boolean isCurrent = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Delete follows the same pattern as Download: a DELETE intent without the
                        // bound service, deleteCachedFile with it.
                        if (audioCacheService == null) {
                            // Launch service directly
                            Intent serviceIntent = new Intent("com.cydevia.lagujudika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cydevia.lagujudika.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports true, even when its checks led to no action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio505309_activity_title);
        // Initialize playback UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated before the button lookups below; without them those lookups
        // find nothing and no listeners get attached.
        if (stub != null) {
            // Inflate the control UI.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevView = (ImageButton) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }
        ImageButton nextView = (ImageButton) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list and its layout manager must exist before refreshTrackList attaches the adapter
        // further down.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = TrackNameResolver.getDefaultColor(this);
        }
        // Whether a track info dialog is being restored
        boolean trackInfoPending;
        // Restores the dialog text, status and refresh flags. A saved pending item means the
        // progress dialog was showing, so it also counts as a pending track info dialog.
        if (savedInstanceState != null) {
            // Restore state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            // Dialog state
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before any service update arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The default of -1 means no track is started when the service connects.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading, this screen waits for its broadcast. Otherwise an
        // expandable playlist is loaded from its saved file, and a fixed one is built here from
        // resources.
        if (false == Audio505309_PlaylistManager.isLoading(this)) {
            // Look for whether the playlist can be expanded dynamically
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists also get the refresh menu action.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadSavedPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio505309/playlist_946184_804629_505309";
                builder.state = Playlist.PlaylistExpander.State.BUILDING;
                Resources res = getResources();
                String[] fileNames = res.getStringArray(R.array.Audio505309_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio505309_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio505309_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio505309_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistExpander.State.BUILDING;
                build:
                {
                    // The four arrays are parallel: item i takes its file, title, description and
                    // type from index i, so all lengths must match. On a mismatch items stays
                    // null. Each type string must be an AudioItem.Type name, or valueOf throws.
                    if ((fileNames != null) && (trackTitles != null) && (trackDescriptions != null) && (trackTypes != null) &&
                            (fileNames.length == trackTitles.length) &&
                            (fileNames.length == trackDescriptions.length) &&
                            (fileNames.length == trackTypes.length)) {
                        builder.items = new ArrayList<>(fileNames.length);
                        for (int i = 0, n = fileNames.length; i < n; ++i) {
                            if (builder.state == Playlist.PlaylistExpander.State.CANCELLED) {
                                break build;
                            }
                            String fileName = fileNames[i];
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.file = fileName;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    // The timestamp and DONE state are set whether or not the arrays matched.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistExpander.State.DONE;
                }
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // Wait for it to load
            if (savedInstanceState == null) {
                // Only on a fresh start; a restored instance keeps its saved flags.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Start the refresh spinner, if it is expanding
            if (Audio505309_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Set the hardware volume controls to adjust media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Display the content ad
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady applies the picked color
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. Its layout is kept in trackInfoView so onPrepareDialog
            // can refill it each time it is shown. Closing it by the button or by a cancel clears
            // showingTrackInfo, which is saved across recreation.
            case 2: {
                // Track info dialog; the content is filled in onPrepareDialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // Dialog 3 is an indeterminate progress dialog shown while track info is looked up.
            case 3: {
                // Indeterminate track info dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling only has an effect while a task is pending. After
                    // showTrackInfo or onTrackInfo has cleared it, cancel does nothing.
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            // Stop the task
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Get rid of the progress dialog
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflate the options menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshSpinner();
            }
        } else {
            // Get rid of the refresh button since there's nothing to refresh
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop any background tasks
        if (pendingTrackInfoTask != null) {
            // Cancels any running track info lookup and drops the service reference; unbinding
            // already happened in onStop.
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only when the current index is valid; -1 or an out-of-range index shows
                // no_current_track instead.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // Refresh the playlist
                saveListPosition();
                // saveListPosition runs first, so refreshTrackList can return to the saved row
                // when the expanded list arrives.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio505309");
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // The share text prefers the service's now-playing text, unless it is no_track,
                // plus the URI of a remote current item. Without a loaded track it describes the
                // playlist's current item, and if the text is still empty it names the app.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackNameResolver.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop: {
                // Stop the player
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        // Items that were not handled, and those that set result to false, fall through to the
        // superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a refresh or a recreation can restore it.
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Clears the finished lookup and starts the dialog at its top.
     */
    void prepareTrackInfo() {
        // With the task cleared, cancelling dialog 3 no longer does anything.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info fields in the dialog's layout, each section only when it has text.
     */
    void refreshTrackInfoLayout() {
        // Track Info dialog
        if (!showingTrackInfo) {
            // Runs only while the dialog is meant to be visible and its view exists.
            return;
        }
        View dialogView = trackInfoView;
        if (dialogView == null) {
            return;
        }
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // An empty or null title shows track_has_no_title.
            titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Artist
        View artistHeading = dialogView.findViewById(R.id.artist_heading);
        View artistLine = dialogView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) dialogView.findViewById(R.id.artist_text);
        // Each section's heading, divider line and text are shown together when its field has text
        // and hidden together otherwise. The same pattern repeats for album, year, stream data and
        // description.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        // Album
        View albumHeading = dialogView.findViewById(R.id.album_heading);
        View albumLine = dialogView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) dialogView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }
        // Year
        View yearHeading = dialogView.findViewById(R.id.year_heading);
        View yearLine = dialogView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) dialogView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
            }
        }
        // Shoutcast
        View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }
        // Description
        View descriptionHeading = dialogView.findViewById(R.id.description_heading);
        View descriptionLine = dialogView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) dialogView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                // Restore scroll position
                final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                // The scroll is posted so it runs after layout; only the description section
                // restores the scroll position.
                if (scrollView != null) {
                    scrollView.post(new Runnable() {

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /*
     * This is called when the dialog is about to be shown.
     * It replaces any dynamic content so stale or uninitialized data is not shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is refilled from the fields every time it is shown, so no stale text
                // from an earlier track remains.
                refreshTrackInfoLayout();
                break;
            }
            case 3: {
                // Start looking up the track info while the progress dialog shows
                final AudioItem item = pendingTrackInfoItem;
                // A live stream with a new URI starts a stream metadata task. A stream whose URI
                // last failed shows its info at once with empty metadata. Other items are looked
                // up from an asset file descriptor or from their URI, and the results come back
                // through TrackInfoCallback.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Internet radio stream
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoStreamListener(this, item));
                            pendingTrackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoListener trackListener = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Asset: combine the asset folder with the file name
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackListener);
                        pendingTrackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path is folder/file when the playlist has a folder, else
                            // the file alone. Example: folder "music" and file "a.mp3" give
                            // "music/a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (final IOException e) {
                            // If the asset cannot be opened, the pending state is cleared, and a
                            // posted step closes dialog 3 with an error toast.
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio505309.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackListener);
                    pendingTrackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, dialog 3 is closed at once; the close is posted so it runs
                // after this callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu entry for the effective shuffle and repeat modes, so the menu
                // matches the indicators each time it opens.
                Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
                MenuItem shuffleOptionMenuItem = shuffleMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOptionMenuItem != null) {
                    shuffleOptionMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getEffectiveRepeatMode();
                int id;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOptionMenuItem = repeatMenu.findItem(id);
                if (repeatOptionMenuItem != null) {
                    repeatOptionMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes are the context group constants passed by setSoundWithPermission; on a
        // grant, the stored item index is used. A denial, or the empty arrays of a cancelled
        // request, sets nothing, and the pending fields are cleared below in every case.
        switch (requestCode) {
            case CONTEXT_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Finished with the type and item index. Reset them.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Check the flag to see if the playlist can be refreshed.
        if (playlistExpandable) {
            // Only expandable playlists refresh on return. An EXPANDED status expands again; a
            // SAVED status reloads a saved file up to a day old; any other status does nothing.
            AdManager.resetAds();
            PlaylistStatus status = Audio505309_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained across a configuration change; onPause clears it
        // again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get the player type (stream or download)
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the AudioService
        if (false == serviceBound && (false == bindRequested)) {
            // Binds with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service
            // if needed, and playerConnection does the rest.
            bindRequested = true;
            Intent intent = new Intent("com.cydevia.lagujudika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydevia.lagujudika.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the AudioCache service
        if (!cacheServiceBound) {
            // The cache bind is requested whenever it is not connected; onStop unbinds it and
            // resets both flags.
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the AudioCache service receiver
        if (audioCacheServiceReceiver == null) {
            // Each receiver is registered only if absent, and onStop unregisters it and nulls it,
            // so each start registers every receiver once.
            IntentFilter filter = new IntentFilter("com.cydevia.lagujudika.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.cydevia.lagujudika.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Register the player receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagujudika.broadcast.STATE_CHANGED");
            filter.addAction("com.cydevia.lagujudika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cydevia.lagujudika.broadcast.POSITION_CHANGED");
            filter.addAction("com.cydevia.lagujudika.broadcast.TRACK_CHANGED");
            filter.addAction("com.cydevia.lagujudika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register the SetRingtoneService receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagujudika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cydevia.lagujudika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Initialize the playback UI from the current service.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist to a file
        if (playlistExpandable && (!Audio505309_PlaylistManager.isSaving(this))) {
            // Only expandable playlists are saved, and not while the manager is already saving.
            savePlaylist();
        }
        // Stop cache sync
        if (cacheSyncTask != null) {
            // The sync task holds the activity and reads both service fields, so it is cancelled
            // before the services are unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here is matched by a fresh bind in onStart, because both flags are reset. A bind
        // still waiting for its connection is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // Unregister the receivers attached in onStart()
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear out UI references
        titleView = null;
        // These views are looked up again on the next start.
        seekBar = null;
        // Stops any spinner, including a deferred request.
        hideRefreshSpinner();
    }

    /**
     * Set our custom toolbar color according to what was picked.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A -1 background leaves the controls' color as it was. The foreground color is always
        // applied, with -1 meaning the toolbar theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Set the background color
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither action changes the
     * UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagujudika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update when the sound was set
            } else if ("com.cydevia.lagujudika.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here
            }
        }
    }

    /**
     * Handles the results of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns manager broadcasts into playlist updates: a loaded or expanded playlist replaces
         * the field and is handed to the service, a missing saved playlist triggers an expansion,
         * and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save this test here. The playlist will get replaced shortly.
                boolean needsResend = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));
                // The modes are read before the loaded playlist replaces the field, so the user's
                // saved choice overrides whatever modes the file held.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager passes the playlist through its static getCurrentPlaylist, not
                // through the intent.
                Playlist loadedPlaylist = Audio505309_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set options after it loads
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistToService runs first. needsResend, tested against the old field,
                    // then forces a hand-over when the service had no list or held the old one.
                    syncPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Write the current playlist to a file
                    savePlaylist();
                    if (needsResend) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    // Start blinking if paused
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // If no saved playlist could be loaded, the playlist is rebuilt by expanding it from
            // resources.
            if ("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a loaded playlist, but without saving it or refreshing
                // the playback UI here.
                boolean needsResend = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio505309_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (needsResend) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Always stops the spinner started by expandPlaylist, even when no playlist came
                // back.
                hideRefreshSpinner();
                return;
            }
            // Only ERROR with status ERROR_EXPANDING stops the spinner; valueOf throws on an
            // unknown status name.
            if (!"com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.cydevia.lagujudika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any status change or deletion redraws every row, since each row shows its track's download
     * state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's download state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the playback UI from the player's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the player's state, position, title, track and error broadcasts, and applies
         * them to the controls only while the service holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the playlist being played is updated
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.cydevia.lagujudika.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must be an AudioService.State name; valueOf throws on a missing or unknown
                // name.
                String stateStr = intent.getStringExtra("com.cydevia.lagujudika.extra.STATE");
                intent.getIntExtra("com.cydevia.lagujudika.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateStr)) {
                    // Preparing shows the title and the pause button and resets the time, before a
                    // duration is known.
                    case Preparing: {
                        // Show the track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and clears any title except the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title if not the "no track" text
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updatePlaybackUi reloads the duration and restarts the progress loop for the
                    // new track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the list marks the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cydevia.lagujudika.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current time
                if (seekBar != null) {
                    // The position comes in SEEK_POSITION and defaults to 0.
                    int seekPosition = intent.getIntExtra("com.cydevia.lagujudika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.cydevia.lagujudika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.cydevia.lagujudika.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While stopped, a non-empty text is
                // blanked unless no_track is already shown.
                if ((trackTitle == null) || (0 == trackTitle.length())) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // Keep the title empty while stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                        boolean noTrackShown = (statusText == null) || statusText.equals(getString(R.string.no_track));
                        if (!noTrackShown) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.cydevia.lagujudika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cydevia.lagujudika.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and becomes statusText; updatePlaybackUi
                // then keeps it instead of the now-playing text while titleView is set.
                String errorMsg = intent.getStringExtra("com.cydevia.lagujudika.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
}
