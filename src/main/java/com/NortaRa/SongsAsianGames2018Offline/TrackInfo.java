/*
 * Holds four tags copied once from a MediaMetadataRetriever. The fields are final and keep no link
 * to the retriever, so the object stays valid after the retriever is released.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. A tag the file does not have is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // Vorbis comments give the year as DATE, which the retriever reports under its own key.
        String yearTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The year tag wins; the date tag is read only when the year tag is missing, and when both
        // are missing year is null.
        year = (yearTag != null) ? yearTag
                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
