package com.NortaRa.SongsAsianGames2018Offline;

// ItemCallback for the given audio item
    final class Audio370195ItemListener implements RemoteInfoTask.ItemCallback {
        final Audio370195 outer;
        final AudioItem item;

        Audio370195ItemListener(final Audio370195 audio370195, final AudioItem item) {
            outer = audio370195;
            this.item = item;
        }

        @Override
        public final void onResult(final ItemResult result) {
            // Forwards the item and result to Audio370195.showTrackInfo.
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(final String html, final int errorCode) {
            // Only error codes -3 and -1 keep the html in lastBadHtml; other codes are ignored.
            if (errorCode == -3 || errorCode == -1) {
                outer.lastBadHtml = html;
                return;
            }
        }
    }
