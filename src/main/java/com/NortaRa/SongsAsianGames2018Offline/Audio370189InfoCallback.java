package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370189InfoCallback implements InfoCallback {
        final Audio370189 outer;
        final AudioItem item;

        Audio370189InfoCallback(Audio370189 paramAudio370189, AudioItem paramItem) {
            outer = paramAudio370189;
            item = paramItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo paramTrackInfo) {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // All info fields are assigned before showDialog(2). A null TrackInfo blanks artist,
            // album and year so values from an earlier item do not remain. The Shoutcast field is
            // always blank here.
            outer.trackInfoTitle = item.title;
            if (paramTrackInfo != null) {
                outer.trackInfoArtist = paramTrackInfo.artist;
                outer.trackInfoAlbum = paramTrackInfo.album;
                outer.trackInfoYear = paramTrackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.populateTrackInfo();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }
