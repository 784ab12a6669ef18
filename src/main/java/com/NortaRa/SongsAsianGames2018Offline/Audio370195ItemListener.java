/*
 * Hands a RemoteInfoTask lookup for one AudioItem back to Audio370195. A result goes to
 * showTrackInfo together with the item. An HTTP-status or not-a-status-page error keeps the
 * returned page in lastBadHtml.
 */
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
            // Other codes, such as an unreachable server, leave lastBadHtml alone.
            if (errorCode == RemoteInfoTask.ERROR_HTTP_STATUS || errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE) {
                // Replaces any page kept from an earlier failure.
                outer.lastBadHtml = html;
                return;
            }
        }
    }
