/*
 * Drops Audio370195's getting-track-info dialog and then shows a long error toast in its place;
 * the only state it holds is the activity it was built with.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying that track info could not be fetched.
 */
final class Audio370195ErrorToast implements Runnable {
        final Audio370195 outer;

        Audio370195ErrorToast(final Audio370195 audio370195) {
            outer = audio370195;
        }

        @Override
        public final void run() {
            outer.removeDialog(Audio370195.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
