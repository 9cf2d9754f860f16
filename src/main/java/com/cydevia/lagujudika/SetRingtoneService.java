/*
 * Copies one track into the device's shared audio store and makes the new entry the system's
 * default sound of the requested type. Each request carries the track, an optional asset folder
 * and the sound type as extras, and it is handled on the IntentService worker thread. A local
 * broadcast reports the outcome: RINGTONE_SET with the type, or ERROR with the exception's
 * message. Both broadcasts carry the default category.
 */
package com.cydevia.lagujudika;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared audio store and makes it the system's default ringtone,
 * notification or alarm sound; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cydevia.lagujudika.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes the item.uri read below throw a NullPointerException, which the
        // catch turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // The type picks which of the three flags below is true: ringtone, notification or alarm.
        // It is ringtone when the extra is absent.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        Uri sound = null;
        try {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            // The last path segment serves as both the display name and the file name for the MIME
            // guess. For example, ".../songs/intro.mp3" gives "intro.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The entry is inserted before any bytes are copied, so sound is already set if the
            // copy fails and the catch can remove the entry.
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Try-with-resources closes both streams, flushing the copy, before the URI becomes
            // the system default.
            try (InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only once the whole track has been copied, so a failed copy never becomes
            // the default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            if (sound != null) {
                // A copy that failed leaves no entry behind
                getContentResolver().delete(sound, null, null);
            }
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra null.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // LocalBroadcastManager delivers an intent only to filters that list every category the
        // intent carries, so receivers must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // Remote tracks are read from their URL and local ones from the app's assets. With folder
        // "audio" and uri "a.mp3" the asset path is "audio/a.mp3", and a null or empty folder
        // leaves the uri unchanged.
        return getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
    }
}
