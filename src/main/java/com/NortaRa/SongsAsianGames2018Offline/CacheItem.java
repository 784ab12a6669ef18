/*
 * A mutable record whose defaults are not cached, state NONE and an empty file name. The cache
 * service sets the download states and the screens set the playback states on the same field, so
 * only one of these states holds at a time.
 */
package com.NortaRa.SongsAsianGames2018Offline;

/**
 * One entry of an audio cache map: whether the item's file is cached, its state, and the name of
 * its file in the cache directory (AudioCacheService.getItemPath turns the name into a path).
 */
public class CacheItem {

    /**
     * The states of a cached item: its download (AudioCacheService) and its playback (the
     * screens).
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean cached;

    public CacheState state = CacheState.NONE;

    /**
     * Starts empty rather than null, so it can be joined to a path without a null check.
     */
    public String fileName = "";

    /**
     * An item that is not cached, in state NONE, with no file name.
     */
    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
