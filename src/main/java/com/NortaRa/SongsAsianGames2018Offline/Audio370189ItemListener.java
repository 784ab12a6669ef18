/*
 * Listener for a RemoteInfoTask on one item: each result is passed on to postTrackInfo with the
 * item, and some errors are recorded.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370189ItemListener implements RemoteInfoTask.ItemCallback {
        final Audio370189 outer;
        final AudioItem item;

        Audio370189ItemListener(Audio370189 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ItemResult result) {
            outer.postTrackInfo(item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Any code other than ERROR_HTTP_STATUS or ERROR_NOT_STATUS_PAGE returns here, leaving
            // lastBadHtml unchanged.
            if (code != RemoteInfoTask.ERROR_HTTP_STATUS)
                if (code != RemoteInfoTask.ERROR_NOT_STATUS_PAGE)
                    return;
            outer.lastBadHtml = message;
        }
    }
