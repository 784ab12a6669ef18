package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370190$17 implements InfoCallback {

    final Audio370190 this$0;
    final AudioItem    val$item;

    Audio370190$17 (Audio370190 audio370190midlet, AudioItem audioitem) {
        this$0 = audio370190midlet;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this$0.removeDialog(3);

        this$0.clearTrackInfo();

        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.populateTrackInfo();

        // Set before prepareTrackInfoDialog, so dialog 2 is rebuilt with the info showing.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
