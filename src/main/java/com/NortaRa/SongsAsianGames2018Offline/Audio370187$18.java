package com.NortaRa.SongsAsianGames2018Offline;

	final class Audio370187$18 implements Runnable {
		final Audio370187 owner;
		final AudioItem item;

		Audio370187$18(Audio370187 audio370187, AudioItem audioItem) {
			owner = audio370187;
			item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Audio370187.access$5300(owner);
			Audio370187.access$5500(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio370187.access$5100(owner);	
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
