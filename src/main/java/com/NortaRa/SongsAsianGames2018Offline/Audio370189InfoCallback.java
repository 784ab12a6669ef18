/*
 * Callback that receives track info for one AudioItem: it closes dialog 3, clears the outer
 * screen's track fields, refills them and shows dialog 2. Title and description always come from
 * the item, and the shoutcast field is always blanked.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370189InfoCallback implements InfoCallback {
        final Audio370189 outer;
        final AudioItem item;

        Audio370189InfoCallback(Audio370189 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.trackInfoTitle = item.title;
            // A null info leaves artist, album and year as empty strings rather than values from
            // an earlier track.
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.populateTrackInfo();
            outer.showingTrackInfo = true;
            // Prepared only after populateTrackInfo has filled the fields.
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }
