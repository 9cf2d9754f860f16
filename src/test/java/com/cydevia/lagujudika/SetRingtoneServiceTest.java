/*
 * Checks that SetRingtoneService answers a track it cannot read with its error broadcast and
 * leaves the host's media rows empty. The set helper starts the service with three extras, has the
 * Host run it, and returns the newest broadcast the listener caught.
 */
package com.cydevia.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.cydevia.lagujudika.SetRingtoneService.";

    private final Host host = new Host();
    private final List<Intent> broadcasts = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    private Intent set(AudioItem item, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.run();
        // Throws if nothing was broadcast, since get(-1) is out of range.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void aTrackThatCannotBeReadGivesAnError() {
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.file = "missing.wav";
        missing.title = "Missing";
        assertEquals(PREFIX + "ERROR", set(missing.build(), RingtoneManager.TYPE_RINGTONE).getAction());
        assertTrue(host.media.rows.isEmpty());
    }
}
