/*
 * Closes dialog 3 on the Audio370189 screen and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

final class Audio370189ErrorToast implements Runnable {
        final Audio370189 outer;

        Audio370189ErrorToast(Audio370189 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
