/*
 * Works like AudioCacheLoader, with the same filename extra and the same action-suffix replies,
 * but it writes instead of reading and runs in the foreground. AudioCacheUpdater reuses
 * buildNotification under its own notification id.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService.getCache holds for EXTRA_FILENAME to that file in the
 * app's files, one request at a time, and replies SAVED, or ERROR when there is no such map or
 * the file cannot be written. It is started as a foreground service, so each start puts up its
 * own notification.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start before the intent is handed to the IntentService queue, so the
        // service is already in the foreground when onHandleIntent runs.
        startForeground(R.id.audio_cache_saver_notification,
                buildNotification(this, R.string.status_saving_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The ongoing notification of a cache file service started in the foreground, on the audio
     * cache's channel.
     */
    static Notification buildNotification(Context context, int titleRes) {
        // The "audio_cache" channel is only named here, and the builder does not create it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleRes))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a null map and a failed save both reply ERROR without a separate
        // branch.
        String result = "ERROR";
        try {
            if (map != null) {
                // Only the file changes, and the map stays held by AudioCacheService.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
        }
        catch (IOException | IllegalArgumentException e) {
            // The reply stays ERROR.
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's reply, no merge flag is carried.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
