/*
 * Runnable that closes the track-info progress dialog on its activity and shows a long toast
 * saying track info could not be fetched.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

	final class Audio370187ErrorToast implements Runnable {
		final Audio370187 owner;

		Audio370187ErrorToast(Audio370187 audio370187) {
			owner = audio370187;
		}

		@Override
		public final void run() {
			owner.removeDialog(Audio370187.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();	
		}
	}
