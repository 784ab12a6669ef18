/*
 * When an info lookup returns, fills the owner's track-info fields and opens the track-info
 * dialog. Title and description always come from the AudioItem; artist, album and year come from
 * the TrackInfo.
 */
package com.NortaRa.SongsAsianGames2018Offline;

	final class Audio370187InfoCallback implements InfoCallback {
		final Audio370187 owner;
		final AudioItem item;

		Audio370187InfoCallback(Audio370187 audio370187, AudioItem audioItem) {
			owner = audio370187;
			item = audioItem;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(Audio370187.DIALOG_GETTING_TRACK_INFO);
			owner.clearTrackInfo();
			owner.trackInfoTitle = item.title;
			// A null TrackInfo still opens the dialog, with those three fields empty.
			if (info != null) {	
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {	
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Fields are populated and the dialog prepared before showDialog, so it opens with the
			// new values.
			owner.populateTrackInfo();	
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(Audio370187.DIALOG_TRACK_INFO);
		}
	}
