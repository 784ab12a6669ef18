/*
 * Takes the looked-up track info for one AudioItem and turns it into Audio370195's track-info
 * dialog. It writes the activity's trackInfo fields directly, then has the activity populate and
 * prepare the dialog before showing it, so those fields are state shared between this callback and
 * the activity.
 */
package com.NortaRa.SongsAsianGames2018Offline;

// InfoCallback: show dialog box with track info
      final class Audio370195InfoCallback implements InfoCallback {
        final Audio370195 outer;
        final AudioItem item;

        Audio370195InfoCallback(final Audio370195 audio370195, final AudioItem item) {
            outer = audio370195;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            outer.removeDialog(Audio370195.DIALOG_GETTING_TRACK_INFO);
            outer.clearTrackInfo();
            outer.trackInfoTitle = item.title;
            // A null trackInfo blanks artist, album and year so that values from a previous track
            // are not shown.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Always blank on this path.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // populateTrackInfo runs only after every field is set, so it sees this track's values
            // and not the cleared ones.
            outer.populateTrackInfo();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(Audio370195.DIALOG_TRACK_INFO);
        }
    }
