/*
 * An IntentService that loads, saves and expands a Playlist on its worker thread and reports each
 * outcome through local broadcasts. The intent's action picks a branch in onHandleIntent: LOAD
 * runs loadPlaylist, SAVE writes the static currentPlaylist, and EXPAND builds a larger playlist
 * from four resource string arrays. Each branch records progress through setStatus, which keeps
 * the volatile status field and a SharedPreferences copy in step, so other components can poll it
 * with readStatus and its helpers. CANCEL is caught in onStartCommand on the main thread, which
 * sets cancelled and cancels the live loader and expander; the worker checks these after its long
 * steps.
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

public class Audio370188_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast this service sends, so it must exist before
     * onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance and is shared with callers through
     * getCurrentPlaylist. LOAD and EXPAND replace it; SAVE and EXPAND read it, and when it is null
     * EXPAND ends in ERROR_EXPANDING and SAVE in ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND intents handled by
     * this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio370188_PlaylistManager() {
        super("Audio370188_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. It passes a max age of 0, which makes loadPlaylist skip its
     * age test, so a saved file of any age is accepted; without this extra, onHandleIntent would
     * default to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        String action = "com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, ctx, Audio370188_PlaylistManager.class);
        intent.putExtra(
                "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                filename
        );
        intent.putExtra(
                "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L
        );
        return intent;
    }

    /**
     * Action and broadcast names share this prefix; the extra keys use a different one without the
     * Audio370188 segment.
     */
    public static String getNamePrefix() {
        return "com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled unless a save is in progress, because savePlaylist reuses
        // the loader field and must not be interrupted. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so CANCEL takes effect at
     * once instead of waiting behind queued work. The CANCEL intent is still handed to super and
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, SAVE and EXPAND never
     * overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent messageIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME");
                // Missing extra means 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(
                        "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L//one day
                );
                // A null or empty filename fails before any file access; with null, the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even when loaded is non-null. loadPlaylist may already
                    // have passed that playlist to AudioService.onPlaylistLoaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            messageIntent = new Intent();
                            messageIntent.setAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = loaded;
                            messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", filename);
                            messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        // The STATUS extra is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING. This lets receivers tell a missing file from an old one.
                        messageIntent = new Intent();
                        messageIntent.setAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS", status.name());
                        messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist; savePlaylist itself reports ERROR_SAVING when it is
                // null or the filename is empty.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                // Local snapshot, so the rest of this run uses one playlist even if the static
                // field is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlistToExpand.id;

                Playlist oldPlaylist;

                Playlist newPlaylist = null;
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                // All four ids default to 0, so callers must supply each one for the
                // getStringArray calls below.
                filesId = intent
                        .getIntExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesId = intent
                        .getIntExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsId = intent
                        .getIntExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesId = intent
                        .getIntExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent
                        .getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME");
                // A null filename passes this empty-string test, so with the flag set savePlaylist
                // is still called and reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                        );

                // Checked before touching resources, so a CANCEL that arrived while this intent
                // was queued skips the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    oldPlaylist = playlistToExpand;
                    if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id, title, author, description,
                            // buildTime and imageUrl. Only its tracks grow, using the four arrays.
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id,
                                    oldPlaylist.title
                            );
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions
                                        = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.buildTime = oldPlaylist.buildTime;
                                expander.imageUrl = oldPlaylist.imageUrl;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during the build wins over any result, so a partly built playlist is
                // never published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while
                    // currentPlaylist below becomes the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (newPlaylist != null) {
                        messageIntent = new Intent();
                        messageIntent.setAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    // Runs after the EXPANDED broadcast, so the persisted status moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null and leaves the reason in status. now is taken before the
     * load, so time spent reading does not count toward age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returnValue = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long buildTime = loader.timestamp;
                    final long age = now - buildTime;
                    // Example: maxAge 86,400,000 and a timestamp two days old gives age
                    // 172,800,000 > maxAge, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also stale. maxAge 0
                    // skips the test.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        returnValue = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service instance and may return
     * the state left by an earlier run. Enum.valueOf throws IllegalArgumentException if the stored
     * name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus returnValue;
        String prefsName = "com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager";
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            returnValue = PlaylistStatus.valueOf(statusString);
        } else {
            returnValue = PlaylistStatus.UNKNOWN;
        }
        return returnValue;
    }

    /**
     * These helpers test the persisted status only, so a run that ended early without setting a
     * final status still reads as LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces loader with one wrapping the playlist to write; status is SAVING during the write,
     * so onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // SAVED is recorded only after save returns without an IOException, and the
                    // SAVED broadcast follows it.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(messageIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        String prefsName = "com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * STATUS carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }
}
