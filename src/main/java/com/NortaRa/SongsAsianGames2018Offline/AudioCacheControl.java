/*
 * Declares only the callback a cache map uses to report status writes, giving the media URI key
 * and the state just written.
 */
package com.NortaRa.SongsAsianGames2018Offline;

/**
 * Implemented by AudioCacheService. It names the listener that an audio cache map tells of every
 * status change.
 */
public interface AudioCacheControl {

    /**
     * Told of every status set on a cache map, even one that leaves the status as it was.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
