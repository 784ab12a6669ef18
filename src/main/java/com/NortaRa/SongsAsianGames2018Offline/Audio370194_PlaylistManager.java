/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. Each intent's progress is also written as a status name
 * into private shared preferences, so other components can read it with the static helpers without
 * binding. A load goes through loadPlaylist into the static currentPlaylist. An expand builds a
 * new playlist from currentPlaylist plus resource string arrays, replaces it, and can then save
 * it. A cancel intent is handled in onStartCommand on the main thread, setting flags that the
 * worker checks after each step.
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

public class Audio370194_PlaylistManager extends IntentService {
  
      /**
       * Obtained in onCreate; every broadcast in this class goes through it, so nothing may
       * broadcast before onCreate runs.
       */
      private LocalBroadcastManager broadcastManager;
  
      /**
       * Volatile because onStartCommand and onDestroy change its state from the main thread while
       * the worker runs it. It is replaced by each load and also by each save.
       */
      private volatile Playlist.PlaylistLoader loader;
  
      /**
       * Written by the expand branch on the worker thread and cancelled from the main thread,
       * hence volatile.
       */
      private volatile Playlist.PlaylistExpander expander;
  
  
      private static final String PACKAGE_NAME = "com.NortaRa.SongsAsianGames2018Offline";
  
      private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio370194.PlaylistManager";
  
      private static final String ACTION_PREFIX = BROADCAST_PREFIX + ".";
  
  
      private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
      private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
      private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
      private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  
      /**
       * The preferences file shares the broadcast prefix as its name and holds a single "STATUS"
       * key.
       */
      private static final String SHARED_PREFERENCES = BROADCAST_PREFIX;
  
      /**
       * Set only by a cancel intent and never cleared here, so any load or expand handled later by
       * the same service instance takes its cancelled branch.
       */
      private volatile boolean cancelled;
  
      /**
       * In-memory mirror of the persisted status; broadcasts read this field rather than
       * preferences.
       */
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
      /**
       * Static so the playlist outlives the service, which stops once its queue drains, and so it
       * can be shared through getCurrentPlaylist and setCurrentPlaylist.
       */
      private static Playlist currentPlaylist;
  
  
      public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
  
      public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
          + ".broadcast.PLAYLIST_NOT_LOADED";
  
      public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  
      public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
  
      public static final String ACTION_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
  
  
      public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
  
      public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
          + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  
      public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
  
      public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
          + ".PlaylistManager.extra.TITLES_RES_ID";
  
      public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
          + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
      public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
          + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
      public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
          + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
      public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
          + ".PlaylistManager.extra.PLAYLIST_ID";
  
      public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
  
  
      /**
       * Used only when a load intent lacks the extra; createLoadIntent passes 0, which turns the
       * staleness check off.
       */
      public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
  
  
      public Audio370194_PlaylistManager() {
    // Used to name the worker thread, important only for debugging.
    super("Audio370194_PlaylistManager");
  }


      /**
       * Max age 0 means a saved playlist is accepted however old its timestamp is.
       */
      static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio370194_PlaylistManager.class);
    intent.putExtra(Audio370194_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio370194_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


      /**
       * Returns UNKNOWN when nothing is stored; otherwise the stored name is turned back into the
       * enum, which works because setStatus writes only status.name().
       */
      static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(
        SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(value);
    }
    return status;
  }

  
      /**
       * commit() writes synchronously, so readStatus called from another component right after
       * sees the new value.
       */
      private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }


      /**
       * Carries the current status name so receivers can tell, for example, CANCELLED_LOADING from
       * ERROR_LOADING; filename and id are added only when non-null.
       */
      private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    broadcastManager.sendBroadcast(intent);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These read the persisted status rather than the instance field, so they work from any context
   * even when no service instance exists.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  
      public static String getActionPrefix() {
    return ACTION_PREFIX;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // stop work that is still running in the loader or the expander
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the single worker thread, one queued intent at a time, so load, expand and save
    // never overlap each other.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(
            Audio370194_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
        // A null or empty filename is reported as an error broadcast with status ERROR_LOADING.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel can arrive through the flag, the loader, or an expander left over from an
        // earlier expand in this instance; any of them turns the result into CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(ACTION_PLAYLIST_LOADED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
            notificationIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
            broadcastManager.sendBroadcast(notificationIntent);
          }
        } else {
          // Reached for STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Here status holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Local snapshot of the static field; it shadows the field until the static is replaced at
        // the end of the branch.
        Playlist currentPlaylist = Audio370194_PlaylistManager.currentPlaylist;
        if (currentPlaylist != null) {
          String playlistId = currentPlaylist.id;
          Playlist expandedPlaylist = null;
          // The resource ids default to 0, which is not a valid resource, so getStringArray would
          // throw if an extra were missing; all four extras are required.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent
              .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving. A null filename passes this test, because
          // "".equals(null) is false, and then savePlaylist reports ERROR_SAVING.
          boolean shouldSave = !"".equals(filename)?
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander gets the id and title here, then copies the description, author,
              // genre and image, so the expanded playlist keeps the original metadata.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                  currentPlaylist.title);
              if (expander != null) {
                String[] files = resources
                    .getStringArray(filesResId);
                String[] titles = resources
                    .getStringArray(titlesResId);
                String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                String[] trackTypes = resources
                    .getStringArray(trackTypesResId);
                expander.description = currentPlaylist.description;
                expander.author = currentPlaylist.author;
                expander.genre = currentPlaylist.genre;
                expander.image = currentPlaylist.image;
                expandedPlaylist = expander.addTracks(files, titles,
                    descriptions, trackTypes).build();
              }
            }
          }
          // Catches a cancel that onStartCommand issued while addTracks or build was running.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the old playlist snapshot, before the static field is
            // replaced below.
            AudioService
                .onPlaylistExpanded(currentPlaylist);
            if (expandedPlaylist != null) {
              Intent notificationIntent = new Intent();
              notificationIntent
                  .setAction(ACTION_PLAYLIST_EXPANDED);
              notificationIntent
                  .addCategory(Intent.CATEGORY_DEFAULT);
              Audio370194_PlaylistManager.currentPlaylist = expandedPlaylist;
              notificationIntent
                  .putExtra(EXTRA_PLAYLIST_ID,
                      expandedPlaylist.id);
              broadcastManager.sendBroadcast(notificationIntent);
            }
            // Saving happens after the expanded broadcast, so status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (shouldSave)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          }
        } else {
          // No playlist has been loaded, so there is no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static playlist; if none is loaded, savePlaylist broadcasts ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }


  /**
   * Runs on the main thread as soon as the intent arrives, so a cancel reaches the running work
   * instead of waiting behind it in the queue. The cancel intent is still queued by super, and
   * onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null)
        expander.cancel();

      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Example: with a 24-hour max age and a file stamped 30 hours before loading started, the age is
   * 30 h, which exceeds 24 h, so the status becomes STALE and null is returned. A timestamp in the
   * future gives a negative age and is stale too. A max age of 0 skips the check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long loadStartedTimestamp = System.currentTimeMillis();
        loader.load(this, filename);
        // A failed load sets ERROR_LOADING and then skips the block below. A cancelled load leaves
        // the status at LOADING and returns null, and the caller detects the cancel.
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!loader.isCancelled() && !loader.isFailed()) {
          long ageMillis = loadStartedTimestamp - loader.timestamp;
          if (maxAgeMillis > 0
              && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified on this worker thread, before the loaded broadcast is sent.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename fails at once without touching the loader.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // A new loader wraps the playlist for writing, replacing any earlier load loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // Set only after save returns without throwing; any IOException goes to the catch below,
          // which sets ERROR_SAVING and broadcasts an error.
          setStatus(PlaylistStatus.SAVED);
          Intent notificationIntent = new Intent();
          notificationIntent.setAction(ACTION_PLAYLIST_SAVED);
          notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notificationIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notificationIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
}
