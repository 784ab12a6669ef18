/*
 * Runnable that removes the progress dialog and opens the track-info dialog with only the item's
 * title and description.
 */
package com.NortaRa.SongsAsianGames2018Offline;

	final class Audio370187ShowInfoTask implements Runnable {
		final Audio370187 owner;
		final AudioItem item;

		Audio370187ShowInfoTask(Audio370187 audio370187, AudioItem audioItem) {
			owner = audio370187;
			item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(Audio370187.DIALOG_GETTING_TRACK_INFO);
			owner.clearTrackInfo();
			// The dialog is prepared before the fields are set, unlike the info callback, which
			// prepares it after populateTrackInfo.
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = item.title;
			// Artist, album, year and Shoutcast fields are blanked.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.populateTrackInfo();	
			owner.showingTrackInfo = true;
			owner.showDialog(Audio370187.DIALOG_TRACK_INFO);
		}
	}
