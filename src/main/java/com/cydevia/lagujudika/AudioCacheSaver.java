/*
 * Writes the cache map registered under a requested file name to that file in the app's private
 * storage, then broadcasts the outcome locally with the request's extras copied across.
 */
package com.cydevia.lagujudika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name to that file; answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService: in the foreground while it saves
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        // With no map registered under that name there is nothing to write, so the answer stays
        // ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result becomes the action suffix, e.g. "...AudioCacheSaver.broadcast.SAVED", and the
        // copied extras let a receiver match the answer to its request.
        Intent broadcast = new Intent("com.cydevia.lagujudika.AudioCacheSaver.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Removes the notification once the broadcast is sent.
        stopForeground(true);
    }
}
