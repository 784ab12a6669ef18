/*
 * Sends the result of a remote lookup for one AudioItem back to its owner. A result goes to
 * showTrackInfo together with the item, while two error codes store the returned HTML in
 * lastBadHtml.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370194ItemListener implements RemoteInfoTask.ItemCallback {
	
	final Audio370194 owner;
	final AudioItem item;
	
	Audio370194ItemListener(Audio370194 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Other codes, such as an unreachable server, leave lastBadHtml alone.
		if (error == RemoteInfoTask.ERROR_HTTP_STATUS || error == RemoteInfoTask.ERROR_NOT_STATUS_PAGE) {
			owner.lastBadHtml = html;
		}
	}
}
