/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) on an IntentService worker thread and reports each outcome as a local broadcast. The
 * playlist itself is held in a static field, so a load or expand must set it before a later expand
 * or save can use it. Each step records a PlaylistStatus in memory and in a private
 * SharedPreferences file, which the static query helpers read from other components. Cancel
 * intents are caught in onStartCommand on the main thread, so they take effect while a queued job
 * is still running.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Jobs run one at a time in arrival order on the IntentService worker thread.
 */
public class Audio370189_PlaylistManager extends IntentService {

    /**
     * Shared prefix for both the incoming job actions ("action.") and the outgoing result
     * broadcasts ("broadcast.").
     */
    private static final String ACTION_PREFIX = "com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers registered inside this
     * app get them.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras with this prefix are used on both the job intents and the result broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Load jobs are built with newLoadIntent, which fills in the file name and max-age extras.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * An expand job reads four string-array resource IDs and an optional save file name; missing
     * IDs default to 0.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Matched in onStartCommand rather than in the job queue, so it is seen before earlier jobs
     * finish.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;

    /**
     * Private preferences file that holds only the last status name, under PREF_STATUS_NAME.
     */
    private static final String PREF_FILE_NAME = "com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager";
    private static final String PREF_STATUS_NAME = "STATUS";

    /**
     * Written by the worker thread and read by the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader reader;

    /**
     * Static, so it outlives a single service instance and is the hand-off point between load,
     * expand and save jobs.
     */
    private static Playlist currentPlaylist;
    /**
     * Set once a cancel intent arrives and never cleared, so later jobs handled by this instance
     * also report cancellation.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }
    static void setCurrentPlaylist (Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when the preferences file has no status yet; otherwise it parses the name
     * that setStatus stored.
     */
    static PlaylistStatus readStatus (ContextWrapper client) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = client.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_NAME)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding (ContextWrapper client) {
        return readStatus(client) == PlaylistStatus.EXPANDING;
    }

    /**
     * A client can use this to avoid queuing a second load or expand while one is still in
     * progress.
     */
    static boolean isLoadingOrExpanding (ContextWrapper client) {
        PlaylistStatus status = readStatus(client);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper client) {
        PlaylistStatus status = readStatus(client);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS_NAME, newStatus.name());

                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers learn which step failed or was cancelled; file
     * name and playlist ID are added only when known.
     */
    private void broadcastError (String sourceName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (sourceName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, sourceName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
     * accepted regardless of its timestamp.
     */
    static Intent newLoadIntent (Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio370189_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    public Audio370189_PlaylistManager () {
        super("Audio370189_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A reader used for saving is left alone so that an in-progress save is not cut short;
        // pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && reader != null && (reader.isPending() || reader.isRunning())) {
            reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (reader != null) {
                    reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Used only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if (fileName != null && !"".equals(fileName)) {
                Playlist result = loadPlaylist(fileName, maxAge);

                // Cancellation wins over a result, so a playlist finished just as a cancel arrived
                // is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (reader != null && reader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio370189_PlaylistManager.setCurrentPlaylist(result);
                        resultIntent.putExtra(EXTRA_FILENAME, fileName);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion starts from whatever playlist the static field holds, so a load or
            // setCurrentPlaylist must come first.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist source = Audio370189_PlaylistManager.getCurrentPlaylist();
            Playlist result = null;

            if (source != null) {
                String sourceId = source.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the flag is set and the name is not empty; a null name still
                // passes and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(saveFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checks for a cancel before any resource arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source's ID, title, author, artwork,
                            // category and link, so receivers can match it by the same ID.
                            expander = new Playlist.PlaylistExpander(
                                    source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.category = source.category;
                                expander.link = source.link;
                                // The four arrays are passed side by side, index for index, to
                                // addTracks.
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // The expander can be cancelled from the main thread during addTracks or build, so
                // this is checked before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The source playlist is passed here, while the expanded result replaces it as
                    // the current playlist below.
                    AudioService.onPlaylistExpanded(source);

                    if (result != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio370189_PlaylistManager.setCurrentPlaylist(result);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get that broadcast
                    // first and then SAVED or an error from savePlaylist.
                    if (save) {
                        savePlaylist(result, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whichever playlist is current at the moment this job runs, not when it was
            // queued.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(Audio370189_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the loaded playlist or null, and leaves the reason in status: FRESH on success, or
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist (String fn, long maxAge) {
        Playlist ret = null;

        reader = new Playlist.PlaylistLoader();
        if (reader != null) {
            try {
                // Captured before reading, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                reader.load(this, fn);
                if (reader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (reader.isCancelled() || reader.isFailed()) {
                    ret = null;
                } else {
                    // A positive max age rejects saved playlists that are too old or dated in the future
                    long age = now - reader.timestamp;
                    // With maxAge 86,400,000 and a timestamp from 25 hours ago, age is 90,000,000,
                    // which is above maxAge, so the status becomes STALE and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only reached after the age check passes, so AudioService is told about fresh
                    // playlists only.
                    ret = reader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
                ret = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                ret = null;
            }
        }

        return ret;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist (Playlist pl, String fn) {
        if (pl == null || fn == null || "".equals(fn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the reader field, so onDestroy sees SAVING status and does not cancel it.
            reader = new Playlist.PlaylistLoader(pl);
            if (reader != null) {
                try {
                    reader.save(this, fn);
                    setStatus(PlaylistStatus.SAVED);

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, fn);
                    broadcastManager.sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fn, null);
                }
            }
        }
    }
}
