/*
 * Turns each load request into a broadcast whose action ends in the outcome, so receivers filter
 * on that suffix instead of reading an extra. IntentService handles intents on one worker thread
 * in arrival order, so two loads never overlap.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by EXTRA_FILENAME from the app's files, one request at a time. The
 * loaded map is stored with AudioCacheService.putCache before LOADED is broadcast, since the
 * service's receiver reads it from there. A missing file is reported FILE_NOT_FOUND and an
 * unreadable one ERROR. Every reply carries the filename and the request's
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // putCache is never reached when load throws, so on FILE_NOT_FOUND or ERROR nothing is
            // stored under the filename.
            AudioCacheService.putCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a status name in the file that CacheState does
            // not know.
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request lacks the flag, and is echoed so the receiver knows
        // what to do with the loaded map.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
