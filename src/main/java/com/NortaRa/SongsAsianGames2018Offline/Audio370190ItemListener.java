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
        // Only these two error codes store the text in lastHtml; all other codes are ignored.
        if (error == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || error == RemoteInfoTask.ERROR_HTTP_STATUS) {
            owner.lastHtml = html;
        }
    }
}
