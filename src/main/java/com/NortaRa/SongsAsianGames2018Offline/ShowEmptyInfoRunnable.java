package com.NortaRa.SongsAsianGames2018Offline;

final class ShowEmptyInfoRunnable
    implements Runnable
{
    private final AudioItem item;
    private final Audio370192 this$0;
    
    ShowEmptyInfoRunnable(Audio370192 audio, AudioItem item1)
    {
        this$0 = audio;
        item = item1;
    }

    @Override
    public final void run()
    {
        // Gives the same fields as a null trackInfo: only title and description come from the
        // item. Unlike TrackInfoCallback, prepareTrackInfoDialog runs before the fields are set.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
