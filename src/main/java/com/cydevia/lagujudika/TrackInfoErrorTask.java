/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owner as the toast's context.
 */
package com.cydevia.lagujudika;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Audio505309 owner;

    TrackInfoErrorTask(Audio505309 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
