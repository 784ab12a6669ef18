package com.NortaRa.SongsAsianGames2018Offline;

/**
 * Fallback that shows only the item's title and description, with artist, album and year left
 * blank.
 */
final class Audio370190$18 implements Runnable {

    final Audio370190 this$0;
    final AudioItem    val$item;

    Audio370190$18 (Audio370190 audio370190midlet, AudioItem audioitem) {
        this$0 = audio370190midlet;
        val$item = audioitem;
    }

    @Override
    public final void run () {
        this$0.removeDialog(3);

        this$0.clearTrackInfo();
        // The stale info dialog is discarded here, before showingTrackInfo becomes true.
        this$0.prepareTrackInfoDialog();

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.populateTrackInfo();

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
