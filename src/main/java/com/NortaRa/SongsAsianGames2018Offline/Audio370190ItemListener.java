package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370190ItemListener implements RemoteInfoTask.ItemCallback {

    final Audio370190 owner;
    final AudioItem    item;

    Audio370190ItemListener (Audio370190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult (ItemResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError (String html, int error) {
        // Only status codes -1 and -3 store the text in lastHtml; all other codes are ignored.
        if (error == -1 || error == -3) {
            owner.lastHtml = html;
        }
    }
}
