/*
 * Turns millisecond positions into minute-and-second text for display.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds: 65000 gives 1:05, 3600000 gives 60:00.
     */
    public static String format(int milliseconds) {
        // Integer division drops the remainder, so 65999 still gives 1:05, and minutes never roll
        // over into hours.
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
