package com.NortaRa.SongsAsianGames2018Offline;

/**
 * Fallback that shows only the item's title and description, with artist, album and year left
 * blank.
 */
final class Audio370190ShowInfoTask implements Runnable {

    final Audio370190 owner;
    final AudioItem    item;

    Audio370190ShowInfoTask (Audio370190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run () {
        owner.removeDialog(Audio370190.DIALOG_GETTING_TRACK_INFO);

        owner.clearTrackInfo();
        // The stale info dialog is discarded here, before showingTrackInfo becomes true.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.populateTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(Audio370190.DIALOG_TRACK_INFO);
    }
}
