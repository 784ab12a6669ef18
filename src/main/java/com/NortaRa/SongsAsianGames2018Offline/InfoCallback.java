package com.NortaRa.SongsAsianGames2018Offline;

/**
 * Receives the tags that AssetMetadataTask or MetadataFetchTask read, on the main thread.
 */
public interface InfoCallback {
    /**
     * info is null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
