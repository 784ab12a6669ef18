/*
 * Keeps the in-memory map of audio cache items for the open cache file and drives the helper
 * services that load, save, download and update those files, reacting to their local broadcasts
 * and re-announcing results under this class's own action names. Work enters through
 * onStartCommand actions or bound calls: downloadItem starts the downloader, raises
 * activeDownloads and goes foreground, while FileDownloaderReceiver updates item states, lowers
 * the counter and, once it reaches zero, saves if anything changed and leaves the foreground.
 * Loads and saves go through AudioCacheLoader and AudioCacheSaver, with loadingFile and savingFile
 * marking the request in flight until the matching reply clears them. A static filename-to-map
 * table lets maps outlive a service instance and passes them between saver, loader and this
 * service. onCreate must run first, since it sets the broadcast manager and notification manager
 * that most paths use.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service to manage audio cache files.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    /* Broadcast actions. */
    public static final String BROADCAST_STATUS_CHANGE = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent when the downloader reports that a download for a key known to the current cache has
     * started, carrying the key in EXTRA_FROM_URI and the target in EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by broadcastDownloaded, both for downloads stored in the current map and for downloads
     * the updater recorded in another cache file.
     */
    public static final String BROADCAST_DOWNLOADED = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent only when the saver reports SAVED for the file held in savingFile, with that filename
     * in EXTRA_FILENAME.
     */
    public static final String BROADCAST_SAVED = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.SAVED";
    /**
     * Sent after a loaded file becomes the current map or is merged into it, with the loaded
     * filename in EXTRA_FILENAME.
     */
    public static final String BROADCAST_LOADED = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.LOADED";
    /**
     * Sent by downloadItem when overwrite is off and the item's file already exists on disk, so no
     * download request goes out.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent with the key and path when an item file is removed, either through the map's delete
     * listener or through deleteItem.
     */
    public static final String BROADCAST_DELETED = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.DELETED";
    /**
     * Sent for a cancelled load or save, never for a cancelled download; it carries the cache
     * filename in EXTRA_FILENAME.
     */
    public static final String BROADCAST_CANCELLED = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.CANCELLED";
    /**
     * Error broadcasts carry the item key in EXTRA_FILE and may carry EXTRA_ERROR_MESSAGE;
     * broadcastError sends an empty EXTRA_FILE and no message.
     */
    public static final String BROADCAST_ERROR = "com.NortaRa.SongsAsianGames2018Offline.AudioCache.broadcast.ERROR";

    /* Broadcast extras. */
    public static final String EXTRA_STATUS = "com.NortaRa.SongsAsianGames2018Offline.extra.STATUS";
    /**
     * Holds the item key on status-change and error broadcasts, where download broadcasts use
     * EXTRA_FROM_URI for the same key.
     */
    public static final String EXTRA_FILE = "com.NortaRa.SongsAsianGames2018Offline.extra.FILE";
    /**
     * The item key, which is also the source the downloader fetches; every download, delete and
     * cancel path here reads or writes the key under this extra.
     */
    public static final String EXTRA_FROM_URI = "com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI";
    /**
     * The local file path of an item, as given to the downloader and echoed back in its replies.
     */
    public static final String EXTRA_TO_PATH = "com.NortaRa.SongsAsianGames2018Offline.extra.TO_PATH";

    /**
     * Extra to use for a cache filename on broadcasts or action Intents.
     */
    public static final String EXTRA_FILENAME = "com.NortaRa.SongsAsianGames2018Offline.extra.FILENAME";

    /**
     * Extra for a key on broadcasts and action Intents.
     */
    public static final String EXTRA_KEY = "com.NortaRa.SongsAsianGames2018Offline.extra.KEY";

    /**
     * Extra for a file path on broadcasts and action Intents.
     */
    public static final String EXTRA_PATH = "com.NortaRa.SongsAsianGames2018Offline.extra.PATH";

    /**
     * Extra for an error message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE";

    /**
     * Extra to set to true if a cache file should only be saved if it's changed.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.NortaRa.SongsAsianGames2018Offline.extra.ONLY_IF_CHANGED";

    /**
     * Extra to set to {@code true} for load and merge operations.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.NortaRa.SongsAsianGames2018Offline.extra.MERGE_AND_DELETE";

    /**
     * Extra to specify whether or not an item should be autoplayed after it's downloaded.
     */
    public static final String EXTRA_AUTOPLAY = "com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY";

    /**
     * Extra to specify a PendingIntent to run after a download item is completed.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT";

    /**
     * Extra to set to true if a file should be downloaded even if it already exists.
     */
    public static final String EXTRA_OVERWRITE = "com.NortaRa.SongsAsianGames2018Offline.extra.OVERWRITE";

    /**
     * Action to load an audio cache from disk in a {@link AudioCacheLoader} service.
     *
     * <p>If this action Intent has no EXTRA_FILENAME, the current cache file should be used. If
     * there is no current cache file, the action should be ignored.</p>
     */
    public static final String ACTION_LOAD_CACHE =
            "com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.LOAD_CACHE";

    /**
     * Action to save changes to an audio cache in an {@link AudioCacheSaver} service.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.SAVE_CACHE";

    /**
     * Action to download an item with a {@link FileDownloader} service. If the
     * item is already downloaded, no further action should be taken.
     */
    public static final String ACTION_DOWNLOAD =
            "com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD";

    /**
     * Action to delete a cached file. If the item is not downloaded, no further
     * action should be taken.
     */
    public static final String ACTION_DELETE =
            "com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE";

    /**
     * Cache maps are removed from here if the file is deleted and will need to be reloaded
     * from disk.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The base local Broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Given to the maps this service creates and to maps it adopts from the static table, so
     * deletions the map performs come back here as DELETED or ERROR broadcasts. It is declared
     * before the cache field because that field's initializer passes it in, and Java runs field
     * initializers in textual order, so the first map never receives null.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteListener
            = new AudioCacheMap.AudioCacheDeleteListener()
    {
        @Override
        public void onFileDeleted(final String key,
                                  final String path,
                                  final boolean success)
        {
            // On success the key and path go out in a DELETED broadcast; on failure the key goes
            // in EXTRA_FILE and the message names the path that could not be removed.
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The audio cache manager.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * The file download receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver to get file save status updates.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast receiver to get file loading status changes.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Broadcast receiver to get data updating status changes.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keep up with the number of active downloads in order to show a notification.
     */
    private int activeDownloads;

    /**
     * The keys of downloads that have been enqueued but have not completed.
     */
    private Set<String> pendingDownloads;

    /**
     * A callback to track the status change for each item.
     */
    private AudioCacheControl.AudioCacheStatusListener statusCallback = new AudioCacheControl.AudioCacheStatusListener()
    {
        // Every status change made through the map lands here, so it is the point where in-memory
        // edits are stamped for the unsaved-changes check and published to local receivers.
        @Override
        public void onStatusChanged(final String key,
                                    final CacheItem.CacheState status)
        {
            // Stamping lastChangeTime makes hasUnsavedChanges true until a save that started after
            // this moment reports SAVED, so ONLY_IF_CHANGED saves and saveIfChanged will write the
            // file.
            lastChangeTime = System.currentTimeMillis();
            Intent statusChangeIntent = new Intent();
            statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name string, so a receiver can rebuild it with
            // CacheState.valueOf.
            statusChangeIntent.putExtra(EXTRA_STATUS, status.name());
            statusChangeIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(statusChangeIntent);
            // The local broadcast goes out first; the direct listener, when one has been set, is
            // called afterwards with the same key and state.
            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The filename for the current audio cache, if any.
     */
    private String currentFile = "";

    /**
     * The filename for a queued cache load, if any.
     */
    private String queuedFile = "";

    /**
     * The filename the service is saving.
     */
    private String savingFile;

    /**
     * The time when the cache was last changed.
     */
    private long lastChangeTime;

    /**
     * The time when the cache was last saved.
     */
    private long lastSaveTime;

    /**
     * The time when the save in flight was started.
     */
    private long saveStartTime;

    /**
     * The listener for status changes.
     */
    private AudioCacheControl.AudioCacheStatusListener externalListener;

    /**
     * The cache file currently being loaded.
     */
    private String loadingFile;

    /**
     * Store the cache map for a file.
     *
     * @param filename A filename.
     * @param cache    The cache map for that file, or {@code null} to remove the map.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        // A null or empty filename is ignored, so an unopened cache whose currentFile is empty
        // never becomes a key in the table.
        if ((filename != null) && (filename.length() > 0))
        {
            // The table is created lazily on the first real put; ConcurrentHashMap rejects null
            // keys and values, which is why a null map means remove instead of store.
            if (caches == null)
            {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(filename, cache);
                }
                else
                {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Get the audio cache map for a specific file.
     *
     * @param filename A filename.
     *
     * @return The latest version of that cache map, if any.
     */
    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for a null or empty filename, before any map has been stored, or when no
        // map exists under that name; callers treat null as not loaded yet.
        AudioCacheMap result = null;
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                if (caches != null)
                {
                    result = caches.get(filename);
                }
            }
        }
        return (result);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, which is how bound callers
        // reach setItemValue, downloadItem and the other public methods.
        return (new ServiceBinder<>(this));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before the receivers are registered and before any status change, since
        // statusCallback and every broadcast helper send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Kept in a field because progress updates post notifications through it from
        // FileDownloaderReceiver.
        notificationManager = (NotificationManager)(getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O; the id audio_cache must match the id
        // the builder uses in getNotificationBuilder, or download notifications would have no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration, badge or lock-screen content keeps the
            // frequent progress updates quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the EMPTY instance with a fresh map, so item edits never land on
        // EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(deleteListener);
        }

        // Hooks the map's state changes to statusCallback so they are broadcast and counted as
        // unsaved changes.
        cache.statusListener = statusCallback;

        // Each receiver is created and registered only when its field is null, and onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter();
            // The downloader's five actions come to one receiver, which tells them apart by action
            // and by the cache filename stamped into each request.
            downloaderFilter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(FileDownloader.BROADCAST_PROGRESS);
            downloaderFilter.addAction(FileDownloader.BROADCAST_CANCELLED);
            downloaderFilter.addAction(FileDownloader.BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            // These saver action strings are compared again in AudioCacheSaverReceiver.onReceive,
            // so the filter and the receiver must be kept in step.
            IntentFilter savedFilter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, savedFilter);
                // No save is in flight yet; startSaving refuses a filename equal to savingFile, so
                // this reset lets the first save of any file proceed.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Loader replies, including FILE_NOT_FOUND, are handled by AudioCacheLoaderReceiver,
            // which matches the same literal strings.
            IntentFilter loadedFilter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                // No load is in flight yet; loadFile skips a filename equal to loadingFile, so
                // this reset lets the first load go ahead.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Replies from the updater, which records downloads into cache files other than the
            // current one.
            IntentFilter updatedFilter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.AudioCacheUpdater.broadcast.SAVED");
            updatedFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.AudioCacheUpdater.broadcast.CANCELLED");
            updatedFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.AudioCacheUpdater.broadcast.ERROR");
            updatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updatedFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return (true);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no reply arriving during teardown can touch the map after
        // its listeners are cleared.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of currentFile if anything changed since the last completed save;
        // startSaving also stores the map in the static table, so the data stays reachable after
        // this instance goes. The saver's reply will not reach this instance, because its receiver
        // was unregistered above.
        saveIfChanged();

        if (cache != null)
        {
            // The map may live on in the static table, so its listeners are cleared to stop it
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, the public accessors fall back to their defaults: false, an empty path, or a
        // default item.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatch is by action string; an unknown action does nothing and still returns
        // START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals(ACTION_LOAD_CACHE))
        {
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to currentFile; when both are empty, loadFile
            // receives the empty value and ignores it.
            if (((cacheFile == null) || (cacheFile.length() == 0)) &&
                ((currentFile != null) && (currentFile.length() > 0)))
            {
                /* No file specified, just load the current cache. */
                cacheFile = currentFile;
            }
            loadFile(cacheFile);
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            if (((cacheFile == null) || (cacheFile.length() == 0)) &&
                ((currentFile != null) && (currentFile.length() > 0)))
            {
                /* No file specified, just save the current cache. */
                cacheFile = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no change has been stamped since
            // the start of the last successful save.
            boolean saveIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if ((!saveIfChanged) ||
                (hasUnsavedChanges()))
            {
                // saveCache ignores an empty filename and a file already being saved, so repeated
                // save actions do not stack.
                saveCache(cacheFile);
            }
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Here EXTRA_FROM_URI is the item key, and the same value is what the downloader
            // fetches.
            String downloadItem = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The completion PendingIntent is optional; a null value is passed through and simply
            // not attached to the download request.
            PendingIntent onComplete = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadItem(downloadItem, overwrite, autoplay, onComplete);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String deleteItem = intent.getStringExtra(EXTRA_FROM_URI);
            // The deletion result comes back later as a DELETED or ERROR broadcast; the return
            // value of deleteItem is not used here.
            deleteItem(deleteItem);
        }
        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Merge another audio cache file into the current cache.
     *
     * @param filename The filename to merge.
     */
    public void mergeCacheFile(String filename)
    {
        // Merging starts a load with EXTRA_MERGE_AND_DELETE; when the loader reports LOADED,
        // AudioCacheLoaderReceiver folds the current map into the loaded one, adopts it, deletes
        // that file and marks it not found. loadingFile is not set here, so a merge never blocks a
        // normal load.
        if (filename.length() > 0)
        {
            /* If the file has already failed to load before, don't try again. */
            boolean notFound = false;
            // The notfound_ flags written by markNotFound live in this private preference file; a
            // flagged name is never merged again.
            SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                                                                 Context.MODE_PRIVATE);
            if (preferences != null)
            {
                notFound = preferences.getBoolean("notfound_" + filename,
                                                  false);
            }
            /* Don't reload the current file. */
            if ((!notFound) &&
                (!filename.equals(currentFile)))
            {
                /* Load the new file. */
                Intent loadIntent = new Intent(this,
                                               AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                                    true);
                // The result arrives asynchronously; nothing changes in memory until the loader's
                // reply is handled.
                startService(loadIntent);
            }
        }
    }

    /**
     * Switch the cache to a different audio cache file, saving the current one first.
     *
     * @param filename The filename to open.
     */
    public void openCache(String filename)
    {
        // Opening a name equal to currentFile does nothing. With no current file, the map built so
        // far becomes the new file's map. Otherwise the current map is kept in the static table
        // under its old name and saved, then a fresh map is opened for the new name.
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                /* Don't try to open the current cache. */
                if (filename.equals(currentFile))
                {
                    return;
                }
                else if ((currentFile == null) ||
                         (currentFile.length() <= 0))
                {
                    switchCache(filename,
                                true);
                    return;
                }
                /* Save the current cache. */
                putCache(currentFile,
                         cache);
                saveCache(currentFile);
            }
            // When cache is null, such as after onDestroy, no save happens and the switch starts
            // from a new map.
            switchCache(filename,
                        false);
        }
    }

    /**
     * Makes filename the current file. If the table has no map for it, a map is chosen (the
     * current one when transferState is set and it exists, otherwise a new one), stored under the
     * name and a load is started. If the table already has a map, that map is adopted and, with
     * transferState, the current map's items are merged into it.
     */
    private void switchCache(String filename,
                             boolean transferState)
    {
        // The table holds the latest map for each file, such as one published by startSaving or
        // left by an earlier switch.
        AudioCacheMap nextCache = getCache(filename);
        if (nextCache == null)
        {
            /* No map for this file yet, so create one and load the file. With transferState the
               in-memory map becomes this file's map, and the load merges it. */
            if ((!transferState) ||
                (cache == null))
            {
                cache = new AudioCacheMap(deleteListener);
            }
            cache.statusListener = statusCallback;
            // Publishing the map before loading means that if the table holds a different map for
            // this file when LOADED arrives, the later switchCache call merges this map into that
            // one.
            putCache(filename,
                     cache);
            loadFile(filename);
        }
        else
        {
            // Maps taken from the table may have had their listeners cleared by an earlier
            // onDestroy, so both are attached again before use.
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = statusCallback;
            // The identity check avoids merging a map into itself when the table already holds the
            // current map under this name.
            if ((transferState) &&
                (cache != null) &&
                (nextCache != cache))
            {
                nextCache.mergeFrom(cache);
            }
            cache = nextCache;
        }
        // currentFile changes only after the map is settled, so it is later stamped into download
        // and cancel requests and checked by the receivers.
        currentFile = filename;
    }

    /**
     * Starts an AudioCacheLoader for filename unless it is null, empty or already the load in
     * flight; the reply is handled by AudioCacheLoaderReceiver, which clears loadingFile.
     */
    void loadFile(String filename)
    {
        /* Only try to load a new file. */
        if ((filename != null) &&
            (filename.length() > 0) &&
            (!filename.equals(loadingFile)))
        {
            Intent loadIntent = new Intent(this,
                                           AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME,
                                filename);
            // Set before the loader starts, so CANCELLED, FILE_NOT_FOUND and ERROR replies can be
            // matched against it and a second request for the same file is skipped.
            loadingFile = filename;
            startService(loadIntent);

            // A queued load that is now running no longer needs to be started again after the next
            // save finishes.
            if (filename.equals(queuedFile))
            {
                queuedFile = "";
            }
        }
    }

    /**
     * Determine if this service has any unsaved in-memory changes.
     *
     * @return {@code true} if there are in-memory cache changes which have not been saved.
     */
    private boolean hasUnsavedChanges()
    {
        // Compares wall-clock milliseconds, so a change stamped in the same millisecond as the
        // last save counts as saved. lastSaveTime is the time the save started, taken when the
        // saver reports SAVED, so changes made while a save is in flight still count as unsaved.
        // Example: change at 1000, save started at 1100, change at 1150, SAVED at 1200 gives
        // true.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Save the whole cache to a file.
     *
     * @param cacheFilename The filename to save.
     */
    private void saveCache(String cacheFilename)
    {
        // Always saves the current map, whatever filename is given, so saving to a name other than
        // currentFile writes the current items under that name.
        startSaving(cacheFilename, cache);
    }

    /**
     * Publishes source in the static table under cacheFilename and starts AudioCacheSaver with
     * just the filename. It does nothing for a null or empty name, a null map, or a name already
     * being saved, so at most one save per filename is in flight here.
     */
    private void startSaving(String cacheFilename, AudioCacheMap source)
    {
        if ((cacheFilename != null) &&
            (cacheFilename.length() > 0) &&
            (source != null) &&
            (!cacheFilename.equals(savingFile)))
        {
            Intent saveIntent = new Intent(this,
                                           AudioCacheSaver.class);
            putCache(cacheFilename,
                     source);
            saveIntent.putExtra(EXTRA_FILENAME,
                                cacheFilename);
            // Cleared by the saver receiver on SAVED, CANCELLED or ERROR; until then the same
            // filename cannot be saved again.
            savingFile = cacheFilename;
            // Becomes lastSaveTime only when SAVED arrives, so changes made while the save runs
            // stay counted as unsaved.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later a service started this way must call startForeground soon
            // after starting, or the system stops it.
            ContextCompat.startForegroundService(this,
                                                 saveIntent);
        }
    }

    /**
     * The set ignores repeats, while activeDownloads counts requests, so the two can differ when a
     * key is added twice. The receivers set the field back to null when the set empties.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Uses currentFile; when no file is open the name is empty and startSaving does nothing.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFile,
                        cache);
        }
    }

    public void setItemValue(String key,
                             int value)
    {
        // The map is null only after onDestroy, and then the value is dropped.
        if (cache != null)
        {
            cache.setValue(key,
                           value);
        }
    }

    public void setItemStatus(String key,
                              CacheItem.CacheState status)
    {
        // The map reports the change through statusCallback, which stamps lastChangeTime and
        // broadcasts the new state.
        if (cache != null)
        {
            cache.setStatus(key,
                            status);
        }
    }

    public void setItemFlag(String key,
                            boolean isCached)
    {
        if (cache != null)
        {
            cache.setCached(key,
                            isCached);
        }
    }

    public boolean hasItem(String key)
    {
        // False when the map is gone, so callers cannot tell a destroyed service from an unknown
        // key.
        boolean result = false;
        if (cache != null)
        {
            result = cache.contains(key);
        }
        return (result);
    }

    public boolean isItemCached(String key)
    {
        boolean result = false;
        if (cache != null)
        {
            result = cache.isCached(key);
        }
        return (result);
    }

    public String getItemPath(String key)
    {
        // An empty string stands for no path both when the map is gone and, possibly, when the map
        // has none.
        String result = "";
        if (cache != null)
        {
            result = cache.getPath(key);
        }
        return (result);
    }

    public CacheItem getItem(String key)
    {
        // With no map, a fresh default item is returned instead of null; with a map, whatever the
        // map returns is passed through.
        CacheItem result = null;
        if (cache != null)
        {
            result = cache.getItem(key);
        }
        else
        {
            result = CacheItem.createDefault();
        }
        return (result);
    }

    /**
     * Set in onCreate; used to post progress notifications under the same id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update edits one notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The channel id matches the one created in onCreate; ongoing and alert-once keep the
     * notification pinned and silent after the first post.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return (notificationBuilder);
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one. Each reply with a key that is
     * pending here ends that download's count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // SAVED means the updater recorded the item as downloaded in its own cache file; the
            // current map is not touched here.
            if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String savedKey = intent.getStringExtra(EXTRA_KEY);
                if ((savedKey != null) &&
                    (savedKey.length() > 0))
                {
                    String savedPath = intent.getStringExtra(EXTRA_PATH);

                    // The autoplay flag and completion intent travel in the extras that
                    // FileDownloaderReceiver copied from the downloader into the update request.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is skipped without any broadcast; the
                                // rest of the bookkeeping still runs.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cexc)
                            {
                                /* Ignore this exception. */
                            }
                        }
                    }

                    /* Remove from the download queue. */
                    if (isPending(savedKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(savedKey);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(savedKey, savedPath);

                        // Example: two downloads running gives a count of 2; the first reply
                        // lowers it to 1 and the second to 0, which triggers the save and removes
                        // the foreground notification. The clamp keeps the count at 0 if a reply
                        // arrives for an uncounted key.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A download not pending here is still announced so listeners learn the
                        // file now exists.
                        broadcastDownloaded(savedKey, savedPath);
                    }
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update is not broadcast; it only ends the pending download's count.
                String savedKey = intent.getStringExtra(EXTRA_KEY);
                if ((savedKey != null) &&
                    (savedKey.length() > 0))
                {
                    /* Remove from the download queue. */
                    if (isPending(savedKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(savedKey);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // An update error is not broadcast here either; the pending entry and counter are
                // cleared the same way as for a cancel.
                String savedKey = intent.getStringExtra(EXTRA_KEY);
                if ((savedKey != null) &&
                    (savedKey.length() > 0))
                {
                    /* Remove from the download queue. */
                    if (isPending(savedKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(savedKey);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every downloader reply. A reply is applied to the current map when it was requested
     * for the current file or names a key the map already holds; a finished download requested for
     * another file is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            final String action = intent.getAction();
            // The cache filename stamped into each download and cancel request, echoed back by the
            // downloader.
            final String cacheFilename = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUDIO_CACHE_FILENAME");

            /* If the cache specified for this download is not the current cache,
               there's no incoming reference for the key in the cache. */
            boolean hasReference = (cacheFilename != null) && (cacheFilename.equals(currentFile));

            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                // A start for a key the current map lacks, on a download requested for another
                // file, is ignored.
                if ((key != null) &&
                    (key.length() > 0) &&
                    ((hasReference) ||
                     (cache.contains(key))))
                {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(key,
                                    CacheItem.CacheState.DOWNLOADING);

                    // Marking the key pending here lets the later finish, cancel or error reply
                    // lower the counter even for downloads this instance did not request; the
                    // counter itself is raised only in downloadItem.
                    addPending(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The actions are distinct strings, so at most one of these branches runs for a given
            // reply.
            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) &&
                    (key.length() > 0))
                {
                    if ((hasReference) ||
                        (cache.contains(key)))
                    {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the DOWNLOADED state, so listeners told of
                        // the new state can already see the item as cached.
                        cache.setCached(key,
                                        true);
                        cache.setStatus(key,
                                        CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cexc)
                                {
                                    /* Ignore this exception. */
                                }
                            }
                        }

                        // The counter is lowered when the download was requested for the current
                        // file or is still pending here. Example: a download for another file that
                        // this instance saw start counts, while one it never saw does not.
                        boolean removeFromStatus = hasReference;
                        if (isPending(key))
                        {
                            removeFromStatus = true;
                        }

                        /* Remove from pending status changes. */
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (removeFromStatus)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the branch above: when the current map holds the key but
                    // the download was requested for another file, both that map and the other
                    // file are updated.
                    if (!hasReference)
                    {
                        /* The download belongs to another cache file, so update that file. */
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are needed to build the update request; a reply missing
                        // any of them is dropped for the other file.
                        if ((cacheFilename != null) &&
                            (!cacheFilename.isEmpty()) &&
                            (key != null) &&
                            (!key.isEmpty()) &&
                            (path != null) &&
                            (!path.isEmpty()))
                        {
                            // An explicit intent names AudioCacheUpdater directly, and its action
                            // tells the updater to record the item as downloaded.
                            Intent updateIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                             null,
                                                             AudioCacheService.this.getApplicationContext(),
                                                             AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // The downloader's extras, such as autoplay and the completion
                                // intent, are copied into the request, then the filename, key and
                                // path are set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUDIO_CACHE_FILENAME",
                                                  cacheFilename);
                            updateIntent.putExtra(EXTRA_KEY,
                                                  key);
                            updateIntent.putExtra(EXTRA_PATH,
                                                  path);
                            // Started as a foreground service, so on Android O and later the
                            // updater must call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                                                 updateIntent);
                        }
                    }
                }
            }
            else if (FileDownloader.BROADCAST_PROGRESS.equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) &&
                    (key.length() > 0) &&
                    ((hasReference) ||
                     (cache.contains(key))))
                {
                    // Both sizes default to 0 when missing, and both are cast to int for the
                    // notification progress bar.
                    long progressBytes = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES,
                                                             0);
                    long totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES,
                                                          0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown. Example: /data/files/cache/abc.mp3
                    // gives abc.mp3; a backslash is tried when there is no slash, a path with
                    // neither is shown whole, and a null path shows empty text.
                    String filename = "";
                    if (path != null)
                    {
                        filename = path;
                        int separator = path.lastIndexOf('/');
                        if (separator < 0)
                        {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0)
                        {
                            filename = path.substring(separator + 1);
                        }
                    }

                    // Posting with the same id that downloadItem passes to startForeground
                    // replaces the foreground notification's text and progress instead of adding a
                    // second notification.
                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification,
                                               progressNotification);
                }
            }
            else if (FileDownloader.BROADCAST_CANCELLED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) &&
                    (key.length() > 0) &&
                    ((hasReference) ||
                     (cache.contains(key))))
                {
                    // The state changes even when the counter is not touched, so a cancel for a
                    // key in the current map is always reflected there.
                    cache.setStatus(key,
                                    CacheItem.CacheState.CANCELLED);

                    // The same rule as for finished downloads decides whether this cancel ends a
                    // counted download.
                    if ((hasReference) ||
                        (isPending(key)))
                    {
                        /* Remove from the download queue. */
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (FileDownloader.BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) &&
                    (key.length() > 0) &&
                    ((hasReference) ||
                     (cache.contains(key))))
                {
                    // The ERROR state is set before the error broadcast, so receivers reading the
                    // item see the failure.
                    cache.setStatus(key,
                                    CacheItem.CacheState.ERROR);

                    /* Pass on the error message if there is one. */
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the error names the key; without one, broadcastError sends
                    // an empty key and receivers cannot tell which item failed.
                    if ((message != null) &&
                        (message.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if ((hasReference) ||
                        (isPending(key)))
                    {
                        /* Remove from the download queue. */
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast that an item was downloaded.
     */
    final void broadcastDownloaded(String key, String filepath)
    {
        // Used for downloads stored in the current map and for downloads the updater stored in
        // another cache file.
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, key);
        downloadedIntent.putExtra(EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String mediaID, String filepath)
    {
        // Shared by the map's delete listener and deleteItem's callback, both giving the key and
        // the removed path.
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, mediaID);
        deletedIntent.putExtra(EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastCancelled(String file)
    {
        // Used for cancelled loads and saves; the filename goes in EXTRA_FILENAME, not EXTRA_FILE.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastError()
    {
        // Carries an empty EXTRA_FILE and no message, for failures where no item key is at hand.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorFor(String file, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String file)
    {
        // Sent after a plain load becomes current or a merge succeeds; listeners should re-read
        // items from the map.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Handles loader replies. A merge reply folds the current map into the loaded file's map and
     * deletes that file; a plain reply is applied only when the file is still current. Failed
     * plain loads are reported only for the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((loadedFile != null) &&
                    (loadedFile.length() > 0))
                {
                    // The loader echoes EXTRA_MERGE_AND_DELETE, which mergeCacheFile sets and
                    // loadFile does not, so this flag separates the two flows.
                    final boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                                                   false);
                    if (merging)
                    {
                        boolean merged = false;

                        /* Don't try to open the current cache. */
                        if ((loadedFile.length() > 0) &&
                            (!loadedFile.equals(currentFile)))
                        {
                            // The merged file's map is read from the static table; when none is
                            // there nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap mergeCache = getCache(loadedFile);
                            if (mergeCache != null)
                            {
                                merged = true;

                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = statusCallback;
                                // The current map's items go into the loaded map, which then
                                // becomes current, so in-memory state carries over onto the merged
                                // data.
                                if ((mergeCache != cache) &&
                                    (cache != null))
                                {
                                    mergeCache.mergeFrom(cache);
                                }
                                // Stored under currentFile, so a later save or switch back finds
                                // the merged map; when no file is open, putCache ignores the empty
                                // name.
                                cache = mergeCache;

                                /* Store the merged map under the current filename. */
                                putCache(currentFile,
                                         cache);

                                /* Delete the merged file. */
                                File cacheFile = AudioCacheService.this.getFileStreamPath(loadedFile);
                                String deletePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                        }
                                    }).execute(deletePath);
                                }
                                // Marking the name not found stops mergeCacheFile from loading it
                                // again, even if the delete fails.
                                AudioCacheService.markNotFound(AudioCacheService.this,
                                                               loadedFile);
                                // The merged file's map is dropped from the table so a later
                                // lookup by that name does not return stale data.
                                if ((loadedFile.length() > 0) && (caches != null))
                                {
                                    caches.remove(loadedFile);
                                }
                            }
                        }

                        if (merged)
                        {
                            // Stamping the change makes the merged result count as unsaved, so the
                            // next conditional save writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    }
                    else if (loadedFile.equals(currentFile))
                    {
                        /* Set the loaded cache as the current cache and transfer state to it. */
                        switchCache(loadedFile,
                                    true);

                        /* This file no longer needs to be queued. */
                        if (loadedFile.equals(queuedFile))
                        {
                            queuedFile = "";
                        }

                        // The freshly loaded state counts as changed, so a following
                        // ONLY_IF_CHANGED save writes it back.
                        lastChangeTime = System.currentTimeMillis();

                        /* Notify anyone interested in the new data. */
                        broadcastLoaded(loadedFile);

                        loadingFile = "";
                    }
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel for the file in loadingFile is broadcast and clears the in-flight
                // marker; cancels of merges are ignored.
                String cancelledFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cancelledFile != null) &&
                    (cancelledFile.equals(loadingFile)))
                {
                    broadcastCancelled(cancelledFile);
                    loadingFile = "";
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // A missing merge file is marked so it is never tried again; a missing plain load
                // for the in-flight file is reported as an error with no key.
                String notFoundFile = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                                               false);
                if (merging)
                {
                    markNotFound(AudioCacheService.this,
                                 notFoundFile);
                }
                else if ((notFoundFile != null) &&
                         (notFoundFile.equals(loadingFile)))
                {
                    /* Notify the error. */
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                /* Notify the error. */
                String errorFile = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                                               false);
                // Merge errors are dropped silently, and errors for any file other than
                // loadingFile are ignored.
                if ((!merging) &&
                    (errorFile != null) &&
                    (errorFile.equals(loadingFile)))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Records a notfound_ flag for filename in the private preference file read by mergeCacheFile;
     * a null or empty name is ignored, and apply writes in the background.
     */
    private static void markNotFound(Context context,
                                     String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            /* Mark the filename as not loadable to prevent any further load attempts. */
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                                                                         Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                if (preferenceEditor != null)
                {
                    preferenceEditor.putBoolean("notfound_" + filename,
                                                true);
                    preferenceEditor.apply();
                }
            }
        }
    }

    /**
     * Handles saver replies for the file in savingFile. Any outcome clears the marker and starts a
     * queued load, but only SAVED moves lastSaveTime, so changes stay unsaved after a cancel or
     * error.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((savedFile != null) &&
                    (savedFile.equals(savingFile)))
                {
                    // The start time of the save, not the current time, becomes lastSaveTime, so
                    // edits made while the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, savedFile);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    // A load waiting on the save starts once the save ends, whether it succeeded,
                    // was cancelled or failed.
                    if ((queuedFile != null) && (queuedFile.length() > 0))
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((savedFile != null) &&
                    (savedFile.equals(savingFile)))
                {
                    // A cancelled save is announced with the filename and leaves lastSaveTime
                    // unchanged.
                    broadcastCancelled(savedFile);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0))
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((savedFile != null) &&
                    (savedFile.equals(savingFile)))
                {
                    // The error carries no filename or message, and lastSaveTime is left unchanged
                    // so the changes are saved again later.
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0))
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    public boolean enqueueDownload(String mediaID)
    {
        // A plain request with no overwrite, no autoplay and no completion intent; returns
        // downloadItem's result.
        return (downloadItem(mediaID, false, false, null));
    }

    public void cancelDownload(String mediaID)
    {
        // Sends a cancel to the downloader only when the item is QUEUED or DOWNLOADING in the
        // current map; other states and a missing map do nothing.
        if ((cache != null) &&
            (mediaID != null) &&
            (mediaID.length() > 0))
        {
            /* The next operation depends on the item's current status. */
            CacheItem.CacheState currentStatus = cache.getStatus(mediaID);
            if ((currentStatus == CacheItem.CacheState.QUEUED) ||
                (currentStatus == CacheItem.CacheState.DOWNLOADING))
            {
                /* If the item is queued or downloading, send a cancel intent
                   to the FileDownloader. */
                Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL,
                                                 null,
                                                 getApplicationContext(),
                                                 FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI,
                                      mediaID);
                cancelIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TIMESTAMP",
                                      System.currentTimeMillis());
                // The current filename lets the downloader's CANCELLED reply be matched back to
                // this cache, where FileDownloaderReceiver sets the CANCELLED state and lowers the
                // counter.
                cancelIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUDIO_CACHE_FILENAME",
                                      currentFile);
                startService(cancelIntent);
            }
        }
    }

    public boolean downloadItem(String mediaID,
                                boolean overwrite,
                                boolean autoplay,
                                PendingIntent onComplete)
    {
        // A key already pending returns true without a second request. Once a request is sent, the
        // counter is raised and the foreground notification is reposted with empty text, clearing
        // a file name left by an earlier progress update.
        if (isPending(mediaID))
        {
            /* There's already a pending download for the supplied mediaID. */
            return (true);
        }

        // Returns false for a missing map or an empty key; a pending key has already returned true
        // above.
        if ((cache != null) &&
            (mediaID != null) &&
            (mediaID.length() > 0))
        {
            // When overwrite is off and the map says cached, the file is checked on disk; if it is
            // missing the code falls through and downloads it again.
            if ((!overwrite) &&
                (cache.isCached(mediaID)))
            {
                String filePath = cache.getPath(mediaID);
                File cacheFile = new File(filePath);
                if (cacheFile.exists())
                {
                    // READY plus ALREADY_IN_CACHE tells listeners the file is usable without a
                    // download; no counter or foreground change happens.
                    cache.setStatus(mediaID,
                                    CacheItem.CacheState.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, mediaID);
                    alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);
                    return (true);
                }
            }

            // When the network policy refuses, false is returned before any state, filename or
            // counter is changed.
            if (!NetworkPolicy.isAllowed())
            {
                return (false);
            }

            // QUEUED is set first, so cancelDownload can cancel the request before the downloader
            // reports that it started.
            cache.setStatus(mediaID,
                            CacheItem.CacheState.QUEUED);

            File cacheDirectory = new File(cache.getDirectory());
            cacheDirectory.mkdirs();

            // The new filename is stored on the item before getPath is read below, so the path
            // sent to the downloader uses it.
            String downloadFilename = cache.createFilename(mediaID);

            /* Set the generated filename for this item. */
            cache.setFilename(mediaID,
                              downloadFilename);

            /* Start downloading the file. */
            Intent downloadIntent = new Intent(this,
                                               FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI,
                                    mediaID);
            downloadIntent.putExtra(EXTRA_TO_PATH,
                                    cache.getPath(mediaID));
            // The accept header asks for audio; text/html responses are rejected through the list
            // below.
            downloadIntent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER,
                                    "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY,
                                    autoplay);
            // Stamped with the cache that is current now, so replies that arrive after a cache
            // switch can be routed to the right file.
            downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUDIO_CACHE_FILENAME",
                                    currentFile);
            downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TIMESTAMP",
                                    System.currentTimeMillis());
            if (onComplete != null)
            {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                        onComplete);
            }
            // The downloader always gets false here; the overwrite argument only decides whether
            // the cache check above runs.
            downloadIntent.putExtra(EXTRA_OVERWRITE,
                                    false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                                                   unacceptableMimeTypes);
            startService(downloadIntent);
            Notification downloadNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter is raised for each request sent, and the receivers lower it once per
            // counted reply.
            activeDownloads++;
            // Entering the foreground with the shared notification id keeps the service running
            // while downloads are active; progress updates later edit this notification.
            startForeground(R.id.audio_download_notification,
                            downloadNotification);

            // The pending entry makes a repeated request for the same key return true without a
            // second download.
            addPending(mediaID);
            return (true);
        }
        return (false);
    }

    /**
     * Delete an audio item.
     *
     * If the deletion succeeds, a broadcast will be sent with
     * {@code BROADCAST_DELETED}. If the deletion fails, a broadcast will be
     * sent with {@code BROADCAST_ERROR}. If the item is not cached, no
     * broadcast will be sent.
     *
     * @param mediaID the mediaID to delete, if cached.
     *
     * @return {@code true} if the item was cached.
     */
    public boolean deleteItem(final String mediaID)
    {
        // Returns false when the map is missing, the key is empty, the network policy refuses, or
        // the item is not cached, and nothing is sent in those cases.
        if ((cache != null) &&
            (mediaID != null) &&
            (mediaID.length() > 0) &&
            (NetworkPolicy.isAllowed()) &&
            (cache.isCached(mediaID)))
        {
            /* If the item is cached and has a valid filename, delete the file
               and mark the item as not cached in the cache map. */
            final String itemPath = cache.getPath(mediaID);
            // A cached item with an empty path is left unchanged and still returns true.
            if ((itemPath != null) &&
                (itemPath.length() > 0))
            {
                if (new File(itemPath).exists())
                {
                    // The map is held here, since onDestroy drops the field before a late reply.
                    final AudioCacheMap itemCache = cache;
                    FileDeleteTask currentTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean success)
                        {
                            if (success)
                            {
                                // The item is marked not cached and READY only after the file is
                                // gone, so a failed delete leaves the map as it was.
                                itemCache.setCached(mediaID,
                                                    false);
                                itemCache.setStatus(mediaID,
                                                    CacheItem.CacheState.READY);
                                broadcastDeleted(mediaID, itemPath);
                            }
                            else
                            {
                                broadcastErrorFor(mediaID, getString(R.string.unable_to_delete_file, itemPath));
                            }
                        }
                    });
                    currentTask.execute(itemPath);
                    // Returns as soon as the task starts; the outcome arrives later as a DELETED
                    // or ERROR broadcast.
                    return (true);
                }
                /* The file is already gone, so just mark the item as not cached. */
                cache.setCached(mediaID,
                                false);
                cache.setStatus(mediaID,
                                CacheItem.CacheState.READY);
            }
            return (true);
        }
        return (false);
    }

    boolean isPending(String key)
    {
        // Null-safe: a null key or no pending set gives false.
        return ((pendingDownloads != null) &&
                (key != null) &&
                (pendingDownloads.contains(key)));
    }
}
