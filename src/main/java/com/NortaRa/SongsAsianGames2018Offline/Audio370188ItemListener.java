/*
 * Passes a successful result for its item to the outer object's showTrackInfo. On error, it stores
 * the message in lastMetadataHtml only for the HTTP-status and not-status-page codes and ignores
 * all other codes.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370188ItemListener
	implements RemoteInfoTask.ItemCallback
{
	@Override
	public final void onResult (ItemResult result)
	{
		outer.showTrackInfo (item, result);
	}

	@Override
	public final void onError (String message, int code)
	{
		switch (code)
		{
			case RemoteInfoTask.ERROR_HTTP_STATUS:
			case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
				outer.lastMetadataHtml = message;
				return;
		}
	}

	final Audio370188 outer;

	final AudioItem item;

	Audio370188ItemListener (Audio370188 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
