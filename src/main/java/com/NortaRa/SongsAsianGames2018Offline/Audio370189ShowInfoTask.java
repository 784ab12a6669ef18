/*
 * Shows the track info dialog for one item using only its title and description, blanking artist,
 * album, year and shoutcast; dialog 3 is closed first.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370189ShowInfoTask implements Runnable {
        final Audio370189 outer;
        final AudioItem item;

        Audio370189ShowInfoTask(Audio370189 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // Unlike the info callback, the dialog is prepared here before the fields are set.
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.populateTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
