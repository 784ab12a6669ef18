package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370194ShowInfoTask implements Runnable {
	
	final Audio370194 owner;
	final AudioItem item;
	
	Audio370194ShowInfoTask(Audio370194 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as Audio370194InfoCallback without metadata. Here prepareTrackInfoDialog runs before
		// the fields are set rather than after.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
