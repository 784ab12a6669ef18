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
        // The progress dialog is removed before the fields are reset and the info dialog is shown.
        owner.removeDialog(Audio370190.DIALOG_GETTING_TRACK_INFO);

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

        // Set before prepareTrackInfoDialog, so the info dialog is rebuilt with the info showing.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio370190.DIALOG_TRACK_INFO);
    }
}
