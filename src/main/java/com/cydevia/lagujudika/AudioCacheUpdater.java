/*
 * Records a finished download in the cache map of a given file, saves that map and answers through
 * a local broadcast. The map comes from the registered copy if there is one, else from the saved
 * file, else a new empty map with the service's size limit. IntentService runs one request at a
 * time on its worker thread.
 */
package com.cydevia.lagujudika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the active one: marks the item
 * downloaded in that file's map and saves it; answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.cydevia.lagujudika.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService: in the foreground while it records the download
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // Any other action is answered with ERROR without touching a map.
        if ("com.cydevia.lagujudika.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFrom(this, fileName);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts a fresh map; a corrupt one falls through to
                        // the outer catch and ERROR.
                        map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    }
                }
                // Only the file's name is kept, and getItemPath joins it with the cache directory,
                // so the download must lie there. The name is set before the status because
                // marking DOWNLOADED measures the file through that path, and the pin is set first
                // so the trim it triggers counts the new size.
                map.setItemFileName(key, new File(path).getName());
                map.setItemDownloaded(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.cydevia.lagujudika.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
