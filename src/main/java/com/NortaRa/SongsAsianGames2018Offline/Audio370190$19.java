package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Audio370190$19 implements Runnable {

    final Audio370190 this$0;

    Audio370190$19 (Audio370190 audio370190midlet) {
        this$0 = audio370190midlet;
    }

    @Override
    public final void run () {
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
