package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370190InfoCallback implements InfoCallback {

    final Audio370190 owner;
    final AudioItem    item;

    Audio370190InfoCallback (Audio370190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.populateTrackInfo();

        // Set before prepareTrackInfoDialog, so dialog 2 is rebuilt with the info showing.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
