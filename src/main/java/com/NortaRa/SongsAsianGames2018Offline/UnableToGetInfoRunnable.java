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
        // Dialog 3 is dropped before the toast.
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
