/*
 * Holds one playlist track as public fields and carries it between components as a Parcelable. A
 * track's identity is its uri together with its type; the title plays no part. matches and areSame
 * use that identity to decide which track counts as current. The type predicates decide how the
 * uri is used: as an asset file name, as a URL to share, or as a file that may be cached.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a bundled M3U list.
 * An asset's uri is its file name inside the playlist folder; the others' uri is a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, parsed from the words of the _track_types arrays: asset, url, live and
     * playlist.
     */
    public enum TrackType {
        ASSET, URL, LIVE, PLAYLIST;

        /**
         * Throws IllegalArgumentException for a word that names no type.
         */
        public static TrackType fromWord(String word) {
            // Trimming and upper-casing in the fixed Locale.US turn " live" and "Live" both into
            // LIVE, whatever case rules the device's default locale uses.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * The four constructor arguments are read first and the optional fields after, in the exact
     * order writeToParcel writes them; reordering either side shifts every later field.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(),
                    source.readString(), TrackType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The item that stands for the track of another playlist: it has no uri, so no item matches
     * it.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    /**
     * Null-safe matches: false when first is null.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return (first != null) && first.matches(second);
    }

    /**
     * The same track: the same uri and type. An item without a uri matches nothing.
     */
    public boolean matches(AudioItem other) {
        // The same URL marked once as URL and once as LIVE gives two different tracks.
        return (other != null) && (uri != null) && uri.equals(other.uri)
                && (trackType == other.trackType);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Remote files and live streams, whose uri is a URL worth sharing.
     */
    public boolean isRemote() {
        return (trackType == TrackType.URL) || (trackType == TrackType.LIVE);
    }

    public boolean isLocal() {
        // ASSET and PLAYLIST both count as local.
        return !isRemote();
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    public boolean isCacheable() {
        // A LIVE stream is remote but never cacheable.
        return trackType == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(uri);
        destination.writeString(title);
        destination.writeString(description);
        // The type travels by its name so that createFromParcel can rebuild it with valueOf;
        // trackType must not be null here.
        destination.writeString(trackType.name());
        destination.writeString(artist);
        destination.writeString(album);
        destination.writeString(year);
    }
}
