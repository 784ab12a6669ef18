/*
 * Shows Audio370195's track-info dialog for an item with no looked-up metadata, filling only the
 * title and description and blanking the rest. It runs as a Runnable and shares the activity's
 * trackInfo fields with the info callback.
 */
package com.NortaRa.SongsAsianGames2018Offline;

// shows the track info dialog with only the item's own title and description
      final class Audio370195ShowInfoTask implements Runnable {
        final Audio370195 outer;
        final AudioItem item;

        Audio370195ShowInfoTask(final Audio370195 audio370195, final AudioItem item) {
            outer = audio370195;
            this.item = item;
        }

        /**
         * Same dialog as the track-info callback, but prepareTrackInfoDialog runs here before the fields are
         * set.
         */
        @Override
        public final void run() {
            outer.removeDialog(Audio370195.DIALOG_GETTING_TRACK_INFO);
            outer.clearTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            // Cleared so that values from a previous track are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Populated after the fields are set, and showingTrackInfo is raised before
            // showDialog, so the flag is already true when the dialog opens.
            outer.populateTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(Audio370195.DIALOG_TRACK_INFO);
        }
    }
