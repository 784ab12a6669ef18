/*
 * Closes the owner's track info progress dialog and shows a long toast with the
 * unable-to-get-track-info string, using the owner as the context.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{
    final Audio370192 owner;
    
    UnableToGetInfoRunnable(Audio370192 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // The progress dialog is dropped before the toast.
        owner.removeDialog(Audio370192.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
