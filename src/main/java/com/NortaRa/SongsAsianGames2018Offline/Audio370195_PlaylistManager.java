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
 * This service does several things:
 *
 * a) load a playlist file and report the result to the UI
 * b) save the current playlist to storage
 * c) expand the current playlist from resource arrays
 *
 * Results are reported through local broadcasts, and the latest status is also
 * kept in shared preferences so that it can be read with the static helpers.
 */


public class Audio370195_PlaylistManager extends IntentService {

    //Internal class variables

    /** Name given to our custom broadcasts */
    static final String PACKAGE_PREFIX = "com.NortaRa.SongsAsianGames2018Offline.Audio370195.PlaylistManager";

    /** Prefix of the extras carried by our intents and broadcasts */
    private static final String EXTRA_PREFIX = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * The preferences file shares its name with the broadcast prefix.
     */
    private static final String PREFS_NAME = PACKAGE_PREFIX;
    private static final String PREFS_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    /**
     * These are volatile because onStartCommand and onDestroy on the main thread read and change
     * them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set once a cancel request has been received; pending loads and
     * expansions are then abandoned.
     */
    volatile private boolean cancelled;

    /**
     * This indicates the status of the latest load, save or expand operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Manages our local broadcasts. */
    private LocalBroadcastManager broadcastManager;
    /**
     * This is static, so the playlist outlives each service instance and is shared through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor must be public because Android needs it to create the Service
     */
    public Audio370195_PlaylistManager() {
        // This names the worker thread that runs onHandleIntent.
        super("Audio370195_PlaylistManager");
    }

    /**
     * Creates a new Intent to load a playlist file
     *
     * @param context Android context for this intent.
     * @param filename Name of the file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370195_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started from this
        // helper never ends as STALE. An intent without this extra gets the one-day default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return playlist;

        try {
            // The time is taken before reading, so the time spent reading does not add to the
            // file's age.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled read returns null without setting a status, so the status stays as the
            // caller left it. A failed one is ERROR_LOADING.
            if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.loader.isCancelled() || this.loader.isFailed()) return playlist;

            final long age = now - this.loader.timestamp;
            // A file older than maxAgeMillisecs is stale, and so is one whose modification time
            // lies after now. Example: with maxAge 86400000, an age of 90000000 gives STALE, and
            // so does an age of -5000.
            if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                //The file is too old to be used
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation, so it can be told of a playlist that is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Setter for the shared currentPlaylist reference.
     * @param playlist <code>Playlist</code> playlist Existing playlist to use as currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a shared playlist status value in a convenient way.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            final String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must be the name of a PlaylistStatus constant, as written by
            // setStatus. valueOf throws IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPackagePrefix() {
        // The trailing dot lets callers append a name directly.
        return PACKAGE_PREFIX + ".";
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This loader replaces the one used for loading. onDestroy leaves it running while the
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;

        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Mutator method for variable status.
     * @param status New status value to save.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        //The status is also written to private storage so that it can be read
        //with readStatus() from elsewhere in the application.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so a readStatus() call in another component sees
                // the new value as soon as this returns.
                editor.putString(PREFS_STATUS, status.name());
                //Always write data immediately to private storage
                editor.commit();
            }
        }
    }

    /**
     * This single method broadcasts the different error situations: for loading,
     * for saving, and for expanding.
     * @param filename Name of Playlist file currently or last being worked on.
     * @param playlistId Id of Playlist currently or last being worked on.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Always include something about the error condition
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            //Include the file name being worked on if possible
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            //Include the playlist id being worked on if possible
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the most recently loaded Playlist. Could be null.
     * @return <code>Playlist</code> currentPlaylist Reference to latest playlist loaded by this class.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Never interrupt a save, but do cancel a running loader; a running
        //expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //Nothing to do when called with a null intent.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours. It applies only when the extra is absent, and any value of
            // 0 or below disables the age check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            //Do long-running bits...
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Any cancellation discards the loaded playlist: currentPlaylist stays unchanged and
            // CANCELLED_LOADING is reported. An expander cancelled during an earlier expansion
            // counts too. Since cancelled is never reset, every later load handled by this
            // instance ends this way.
            if (! this.cancelled) {
                //Check whether the loader or expander was cancelled meanwhile
                if (this.loader == null || (! this.loader.isCancelled())) {
                    if (this.expander == null || (! this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                //Everything went fine so send results
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // This is set before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist() see the loaded playlist.
                                Audio370195_PlaylistManager.currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                        //All cases of non-cancellation covered, so return.
                        return;
                    }
                }
            }
            //We were cancelled, so report it.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            //Check that we really do have a current playlist
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The source id is kept so that cancel and error broadcasts name the playlist being
            // expanded.
            final String playlistId = playlist.id;

            //Get the expansion data
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a non-empty filename. A null filename passes this
            // test and is then refused in savePlaylist with ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            //Do long-running bits...
            Playlist newPlaylist = null;

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                //Expand the resource arrays and the Playlist into another Playlist.
                Resources resRef = getResources();
                if (resRef != null) {
                    //Hook an expander into this manager's fields to replace any existing expander.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        final String[] filesArrayRes = resRef.getStringArray(filesResId);
                        String[] titlesArrayRes = resRef.getStringArray(titlesResId);
                        String[] descriptionsArrayRes = resRef.getStringArray(descriptionsResId);
                        final String[] trackTypesArrayRes = resRef.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.owner = playlist.owner;
                        playlistExpander.genre = playlist.genre;
                        playlistExpander.description = playlist.description;
                        playlistExpander.coverArt = playlist.coverArt;
                        newPlaylist = playlistExpander.addTracks(filesArrayRes, titlesArrayRes, descriptionsArrayRes, trackTypesArrayRes).build();
                    }
                }
            }

            //Process expanded playlist
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the source playlist, not newPlaylist.
                AudioService.onPlaylistExpanded(playlist);

                //Check whether successfully expanded
                if (newPlaylist != null) {
                    //Everything went fine so send results
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    //Make newPlaylist the new currentPlaylist
                    Audio370195_PlaylistManager.currentPlaylist = newPlaylist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                if (save) {
                    // This runs after the EXPANDED broadcast. The status then moves on to SAVING
                    // and to SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist replaces this with ERROR_SAVING at once when there is no current
            // playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            //Do long-running bits...
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //If sent a cancel we set our cancel flag, cancel the loader and
        //expander, and allow the service to die.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent runs on the worker thread, so
                // the flag and the loader and expander states can change while a request is in
                // progress. The flag is never reset for this service instance.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
