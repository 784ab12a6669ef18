/*
 * Fills the owner's track-info fields from a lookup result, then shows dialog 2. Title and
 * description always come from the AudioItem. Artist, album and year come from info, or are set to
 * empty strings when info is null, and the shoutcast field is always cleared.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370194InfoCallback implements InfoCallback {
	
	final Audio370194 owner;
	final AudioItem item;
	
	Audio370194InfoCallback(Audio370194 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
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
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
