/*
 * Handles a track info lookup result for one item by filling the owner's trackInfo fields and
 * showing its track info dialog; title and description always come from the item.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class TrackInfoCallback
    implements InfoCallback
{
    private final AudioItem item;
    private final Audio370192 owner;
    
    TrackInfoCallback(Audio370192 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the fields are filled and the info dialog is shown.
        owner.removeDialog(Audio370192.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        // This runs after the fields are set and populated, just before the dialog is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio370192.DIALOG_TRACK_INFO);
    }
}
