package com.NortaRa.SongsAsianGames2018Offline;

import android.os.AsyncTask;

/**
 * A track-info fetch that runs in the background: RemoteInfoTask, AssetMetadataTask or
 * MetadataFetchTask. The screens keep the running one so they can cancel it; a cancelled task
 * calls no callback.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
