/*
 * Offers player settings through static methods only; the context argument is never read, so the
 * answer never depends on stored settings.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type to use; STREAM is the only one the app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
