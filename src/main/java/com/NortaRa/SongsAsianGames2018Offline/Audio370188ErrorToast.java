/*
 * A Runnable for the given Audio370188 that removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

final class Audio370188ErrorToast
	implements Runnable
{
	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}

	final Audio370188 outer;

	Audio370188ErrorToast (Audio370188 outer)
	{
		this.outer = outer;
	}
}
