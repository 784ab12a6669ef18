package com.NortaRa.SongsAsianGames2018Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, opened with AssetManager.openFd; the descriptor is closed
 * once read.
 */
public class AssetMetadataTask extends TagReadTask<AssetFileDescriptor> {

    public AssetMetadataTask(InfoCallback callback) {
        super(callback, null);
    }

    public AssetMetadataTask(RemoteInfoTask.ItemCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor source)
            throws IOException {
        try {
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(),
                    source.getLength());
        }
        finally {
            source.close();
        }
    }
}
