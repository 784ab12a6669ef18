package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370190$16 implements RemoteInfoTask.ItemCallback {

    final Audio370190 this$0;
    final AudioItem    val$item;

    Audio370190$16 (Audio370190 audio370190midlet, AudioItem audioitem) {
        this$0 = audio370190midlet;
        val$item = audioitem;
    }

    @Override
    public final void onResult (ItemResult result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError (String s, int i) {
        // Only status codes -1 and -3 store the text in lastHtml; all other codes are ignored.
        if (i == -1 || i == -3) {
            this$0.lastHtml = s;
        }
    }
}
