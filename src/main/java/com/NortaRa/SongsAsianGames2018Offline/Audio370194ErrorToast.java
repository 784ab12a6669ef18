/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.widget.Toast;

final class Audio370194ErrorToast implements Runnable {
	
	final Audio370194 owner;
	
	Audio370194ErrorToast(Audio370194 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
