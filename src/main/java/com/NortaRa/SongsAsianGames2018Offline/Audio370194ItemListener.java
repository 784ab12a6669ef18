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
		// Only error codes -3 and -1 keep the HTML on the owner; other errors are ignored.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
