package com.NortaRa.SongsAsianGames2018Offline;

final class ShowEmptyInfoRunnable
    implements Runnable
{
    private final AudioItem item;
    private final Audio370192 owner;
    
    ShowEmptyInfoRunnable(Audio370192 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Gives the same fields as a null trackInfo: only title and description come from the
        // item. Unlike TrackInfoCallback, prepareTrackInfoDialog runs before the fields are set.
        owner.removeDialog(Audio370192.DIALOG_GETTING_TRACK_INFO);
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
        owner.showDialog(Audio370192.DIALOG_TRACK_INFO);
    }
}
