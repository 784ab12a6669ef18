/*
 * A Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * It blanks the artist, album, year and shoutcast fields. Unlike Audio370188InfoCallback, it
 * prepares the dialog before those fields are filled.
 */
package com.NortaRa.SongsAsianGames2018Offline;

final class Audio370188ShowInfoTask
	implements Runnable
{
	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		outer.clearTrackInfo ();
		outer.prepareTrackInfoDialog ();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.populateTrackInfo ();
		outer.showingTrackInfo = true;

		outer.showDialog (2);
	}

	final Audio370188 outer;

	final AudioItem item;

	Audio370188ShowInfoTask (Audio370188 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
