package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of track info.
 */
final class Audio370190ErrorToast implements Runnable {

    final Audio370190 owner;

    Audio370190ErrorToast (Audio370190 owner) {
        this.owner = owner;
    }

    @Override
    public final void run () {
        owner.removeDialog(Audio370190.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
