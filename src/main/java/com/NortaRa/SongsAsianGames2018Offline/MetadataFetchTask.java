/*
 * Reads tags from a URI, remote file or path by handing the string to MediaMetadataRetriever with
 * an empty header map. Each constructor passes one callback to TagReadTask and null for the other.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URI, a remote file or a path.
 */
public class MetadataFetchTask extends TagReadTask<String> {

    public MetadataFetchTask(InfoCallback callback) {
        super(callback, null);
    }

    public MetadataFetchTask(RemoteInfoTask.ItemCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String source) {
        retriever.setDataSource(source, new HashMap<String, String>());
    }
}
