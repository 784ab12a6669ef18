package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Audio370195ErrorToast implements Runnable {
        final Audio370195 outer;

        Audio370195ErrorToast(final Audio370195 audio370195) {
            outer = audio370195;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
