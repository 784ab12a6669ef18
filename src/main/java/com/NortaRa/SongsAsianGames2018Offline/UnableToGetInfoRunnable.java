package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{
    final Audio370192 this$0;
    
    UnableToGetInfoRunnable(Audio370192 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dropped before the toast.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
