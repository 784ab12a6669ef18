/*
 * Subclasses supply only setDataSource for their kind of source; this base class does the reading
 * and the delivery. doInBackground reads the first parameter's tags into a TrackInfo and turns any
 * failure into null. It always frees the retriever. onPostExecute picks which callback to answer
 * on the main thread.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track file's tags with MediaMetadataRetriever in the background. An InfoCallback gets
 * the tags, or null when the file could not be read; an ItemCallback gets ItemResult.empty(),
 * since a file has no stream statistics.
 */
abstract class TagReadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    private final InfoCallback infoCallback;
    private final RemoteInfoTask.ItemCallback itemCallback;

    TagReadTask(InfoCallback infoCallback, RemoteInfoTask.ItemCallback itemCallback) {
        this.infoCallback = infoCallback;
        this.itemCallback = itemCallback;
    }

    /**
     * Points the retriever at the track; throws when the track cannot be opened.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            // TrackInfo reads every tag in its constructor, so it is complete before finally
            // releases the retriever.
            return new TrackInfo(retriever);
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The info callback wins when both are set; the item callback must be non-null whenever
        // the info callback is null.
        if (infoCallback != null) {
            infoCallback.onTrackInfo(info);
        }
        else {
            itemCallback.onResult(ItemResult.empty());
        }
    }
}
