package com.cydevia.lagujudika;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored in the default preferences; streaming when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String type = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(type);
    }
}
