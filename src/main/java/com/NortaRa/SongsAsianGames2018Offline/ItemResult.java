/*
 * Holds one reading of a live stream's status as immutable values. empty() hands out a single
 * shared instance with zeros, an empty title and badHtml false, so callers can test for "no
 * information" with ==.
 */
package com.NortaRa.SongsAsianGames2018Offline;

/**
 * A live stream's state as its SHOUTcast server reports it on the /7.html status page.
 */
public class ItemResult {
    /**
     * Built once, so every empty() call returns this same object and a reference comparison
     * recognises it.
     */
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "", false);

    /**
     * Not 0 while the stream is on the air.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    /**
     * True when the server answered with no status page, so the stream need not be asked again.
     */
    public final boolean badHtml;
    private final String songTitle;

    /**
     * Package-private, so results are made only inside this package; songTitle is stored exactly
     * as given.
     */
    ItemResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle, boolean badHtml) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        this.badHtml = badHtml;
    }

    /**
     * The result that holds no information. There is one, so callers compare with it by
     * reference.
     */
    public static ItemResult empty() {
        return EMPTY;
    }

    /**
     * The title of the song on the air, empty when the server names none; never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
