/*
 * Passes a remote lookup result for one AudioItem to the owner's showTrackInfo. On failure it only
 * keeps the returned HTML in lastBadHtml.
 */
package com.NortaRa.SongsAsianGames2018Offline;

	final class Audio370187ItemListener implements RemoteInfoTask.ItemCallback {
		final Audio370187 owner;
		final AudioItem item;

		Audio370187ItemListener(Audio370187 audio370187, AudioItem audioItem) {
			owner = audio370187;
			item = audioItem;
		}

		@Override
		public final void onResult(ItemResult result) {
			owner.showTrackInfo(item, result);
		}
		
		@Override
		public final void onError(String html, int errorType) {
			switch (errorType) {
			// Only HTTP-status and not-a-status-page errors store the HTML; every other error type
			// is ignored.
			case RemoteInfoTask.ERROR_HTTP_STATUS: // Fall through
			case RemoteInfoTask.ERROR_NOT_STATUS_PAGE: 
				owner.lastBadHtml = html;
			default:
			}
		}
}
