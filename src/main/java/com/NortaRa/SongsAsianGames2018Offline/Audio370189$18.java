package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370189$18 implements Runnable {
        final Audio370189 outer;
        final AudioItem item;

        Audio370189$18(Audio370189 paramAudio370189, AudioItem paramItem) {
            outer = paramAudio370189;
            item = paramItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audio370189.access$5300(outer);
            Audio370189.access$5500(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio370189.access$5100(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
