/*
 * Each update reads, changes and writes one file: it gets the live map or loads it, applies three
 * setters, then saves. Because setStatus tells the map's status listener, an update to a map that
 * AudioCacheService holds is reported like any other status change.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED; EXTRA_KEY, EXTRA_PATH) in a cache file other
 * than the current one, named by the AUDIO_CACHE_FILENAME extra: the item is flagged cached, DOWNLOADED, with the file
 * name of the path. The map that AudioCacheService.getCache holds for that file is updated, so it
 * does not outlive the write with stale state; with none, the file is read (or a new map begun).
 * The reply, SAVED or ERROR, carries every extra of the request back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.NortaRa.SongsAsianGames2018Offline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this, R.string.status_updating_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra is read by its literal name, while the key and path use AudioCacheService
        // constants.
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File cacheFile = getFileStreamPath(filename);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // Only a missing file starts a new map. A damaged file throws, falls through
                    // to ERROR and is not overwritten.
                    map = AudioCacheMap.load(cacheFile);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored, and getPath joins it to the cache folder. For
            // "/x/audio_cache/ab_song.mp3" it stores "ab_song.mp3".
            map.setFilename(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            map.setCached(key, true);
            // setStatus comes last, so a listener told of DOWNLOADED finds the file name and
            // cached flag already set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(cacheFile);
            result = "SAVED";
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // Gives actions ending in AudioCacheUpdater.broadcast.SAVED or
        // AudioCacheUpdater.broadcast.ERROR.
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
