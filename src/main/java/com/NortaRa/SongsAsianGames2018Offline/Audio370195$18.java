package com.NortaRa.SongsAsianGames2018Offline;

// shows the track info dialog with only the item's own title and description
      final class Audio370195$18 implements Runnable {
        final Audio370195 outer;
        final AudioItem item;

        Audio370195$18(final Audio370195 audio370195, final AudioItem item) {
            outer = audio370195;
            this.item = item;
        }

        /**
         * Same dialog as the track-info callback, but access$5500 runs here before the fields are
         * set.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            Audio370195.access$5300(outer);
            Audio370195.access$5500(outer);
            outer.trackInfoTitle = item.title;
            // Cleared so that values from a previous track are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio370195.access$5100(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    };
