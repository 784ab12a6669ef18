package com.NortaRa.SongsAsianGames2018Offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the screens bind to and start.
 */
public class AudioService extends Service {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
