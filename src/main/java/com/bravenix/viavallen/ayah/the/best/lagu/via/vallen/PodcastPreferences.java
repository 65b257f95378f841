/*
 * Reads the chosen player type from the default shared preferences, with STREAM when none is
 * stored.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
