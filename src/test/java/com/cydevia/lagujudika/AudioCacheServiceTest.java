/*
 * Robolectric tests for the audio download cache service. Each test sends it intents or direct
 * calls, then reads the local broadcasts it emits, its notifications and its cache files.
 * Downloads fetch localhost:8642 URLs, and the web helper is stopped after each test. Every
 * service start is followed by host.run(), and assertions read results only after it. The
 * constructor makes audio_cache.dat the active cache file and discards the broadcasts from that
 * switch, so each test starts with an empty broadcast list.
 */
package com.cydevia.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.cydevia.lagujudika.AudioCache.";
    private static final String EXTRA = "com.cydevia.lagujudika.extra.";
    /**
     * This file is served under stubs/www, and its size on disk is the expected final download
     * progress.
     */
    static final String REMOTE = "http://localhost:8642/files/remote_tone.wav";

    private final StandInHost web = new StandInHost(StandInHost.PORT, new File("stubs/www"));
    private final Host host = new Host();
    /**
     * All the cache service's broadcasts are collected, plus the downloader's CANCELLED broadcast.
     */
    private final List<Intent> broadcasts = host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.LOADED", "com.cydevia.lagujudika.FileDownloader.broadcast.CANCELLED");
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    public AudioCacheServiceTest() throws Exception {
        // As the player screen does once the cache service is bound
        cache.switchCacheFile("audio_cache.dat", true);
        host.run();
        broadcasts.clear();
    }

    @After
    public void stopWeb() {
        web.stop();
    }

    /**
     * This keeps only the part after the last dot of each action, for example "DOWNLOADED", and
     * clears the list, so each call returns just what arrived since the previous call.
     */
    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return names;
    }

    /**
     * AUTOPLAY is false, so a finished download is only recorded in the cache.
     */
    private void send(String action, String uri) {
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", false));
        host.run();
    }

    @Test
    public void aDownloadThatFetchesNothingLeavesNoNotificationAndTheNextIsSaved() {
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cydevia.lagujudika.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each PROGRESS broadcast records the progress value in the download notification
                // at that moment.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        List<Intent> saved = host.listen("com.cydevia.lagujudika.AudioCacheSaver.broadcast.SAVED");
        send("DOWNLOAD", REMOTE);
        // The final progress equals the file's byte count, so progress is measured in bytes.
        assertEquals((int) new File("stubs/www/remote_tone.wav").length(), (int) progress.get(progress.size() - 1));
        // A second download of the same URI reports ALREADY_IN_CACHE instead of fetching again.
        send("DOWNLOAD", REMOTE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, this download fetches nothing and sends none of the collected
        // broadcasts, so only three actions appear.
        send("DOWNLOAD", "http://localhost:8642/files/other.wav");
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), actions());
        // No foreground notification is left behind after the download that fetched nothing.
        assertNull(shadowOf(cache).getLastForegroundNotification());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send("DELETE", REMOTE);
        // Broadcasts from earlier saves are dropped, so the count covers only the download that
        // follows the delete.
        saved.clear();
        send("DOWNLOAD", REMOTE);
        assertEquals(1, saved.size());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswersAndMissingFilesEndTheDownload() {
        // An HTML page served in place of audio ends the download with ERROR, just as a missing
        // file does.
        send("DOWNLOAD", "http://localhost:8642/7.html");
        assertEquals(Arrays.asList("ERROR"), actions());
        send("DOWNLOAD", "http://localhost:8642/files/missing.wav");
        assertEquals(Arrays.asList("ERROR"), actions());
        // The failure is also recorded on the item itself, not only broadcast.
        assertEquals(CacheItem.Status.ERROR, cache.getItem("http://localhost:8642/files/missing.wav").status);
    }

    @Test
    public void cacheFilesAreSavedLoadedAndMerged() {
        send("DOWNLOAD", REMOTE);
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        // A reference to the map is kept so the test can show that loading builds a new instance.
        AudioCacheMap saved = cache.cacheMap;
        // Dropping the in-memory map forces LOAD_CACHE to read the saved file back from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        broadcasts.clear();
        host.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        host.run();
        assertEquals(Arrays.asList("LOADED"), actions());
        assertNotSame(saved, cache.cacheMap);
        assertTrue(cache.isItemDownloaded(REMOTE));

        // A second cache file, saved with an item of its own, is merged into the active one
        cache.switchCacheFile("Audio505309_cache.dat", false);
        host.run();
        // The pinned stream item exists only in this second file, which makes the merge visible.
        cache.setItemPinned("http://localhost:8642/stream", true);
        cache.saveCache("Audio505309_cache.dat");
        host.run();
        AudioCacheService.putCacheMap("Audio505309_cache.dat", null);
        cache.switchCacheFile("audio_cache.dat", false);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "Audio505309_cache.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(cache.isItemDownloaded("http://localhost:8642/stream") && cache.isItemDownloaded(REMOTE));
        assertFalse(host.app.getFileStreamPath("Audio505309_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio505309_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued for audio_cache.dat and the active file is switched before it
        // runs.
        cache.queueDownload(REMOTE);
        cache.switchCacheFile("other_cache.dat", false);
        host.run();
        assertTrue(actions().contains("DOWNLOADED"));
        // The finished download is written to the file it was queued under, not to the newly
        // active map.
        assertTrue(AudioCacheMap.readFrom(host.app, "audio_cache.dat").isItemDownloaded(REMOTE));
        assertFalse(cache.isItemDownloaded(REMOTE));
    }

    @Test
    public void aFullMapDeletesItsOldestDownloadedFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener records each file that the map deletes, together with the result of the
        // delete.
        AudioCacheMap map = new AudioCacheMap(1, (key, fileName, result) -> deleted.add(key + "=" + result));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[]{"gone", "old", "new"}) {
            try (FileOutputStream out = new FileOutputStream(new File(map.getDirectory(), key))) {
                // Each file is 600 KiB, so "old" and "new" together on disk go past the map's
                // limit of 1.
                out.write(new byte[600 * 1024]);
            }
            map.setItemFileName(key, key);
            map.setItemDownloaded(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // "gone" keeps its file name and size in the record but has no file on disk, so it is
            // not chosen for deletion even though it is the oldest.
            if ("gone".equals(key)) {
                // As "Delete download" leaves it: the record keeps its file name and size
                new File(map.getDirectory(), key).delete();
                map.setItemDownloaded(key, false);
                map.setItemStatus(key, CacheItem.Status.READY);
            }
            // The pause gives each entry a distinct time, so "old" is strictly older than "new".
            Thread.sleep(2);
        }
        assertEquals(Arrays.asList("old=true"), deleted);
        assertFalse(new File(map.getDirectory(), "old").exists());
        // After the map deletes an entry's file, the entry's path reads back as empty.
        assertEquals("", map.getItemPath("old"));
    }
}
