package com.cydevia.lagujudika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved cache map and registers it under its file name with the cache service, then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cydevia.lagujudika.extra.FILENAME");
        String result;
        try {
            // FileNotFoundException is caught first because it is an IOException; a damaged or
            // unreadable file answers ERROR.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in the result, such as "...broadcast.LOADED"; the request's extras are
        // copied, so a receiver can match a reply to its request.
        Intent broadcast = new Intent("com.cydevia.lagujudika.AudioCacheLoader.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
