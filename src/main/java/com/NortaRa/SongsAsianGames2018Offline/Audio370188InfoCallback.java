/*
 * When track info arrives, this callback removes dialog 3 and shows dialog 2. That dialog holds
 * the item's title and description, plus artist, album and year from the info, or empty strings
 * when the info is null. The shoutcast field is always blank, and showingTrackInfo is set before
 * the dialog is prepared and shown.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370188InfoCallback
	implements InfoCallback
{
	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		outer.removeDialog (3);
		outer.clearTrackInfo ();
		outer.trackInfoTitle = item.title;

		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.populateTrackInfo ();
		outer.showingTrackInfo = true;

		outer.prepareTrackInfoDialog ();
		outer.showDialog (2);
	}

	final Audio370188 outer;

	final AudioItem item;

	Audio370188InfoCallback (Audio370188 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
