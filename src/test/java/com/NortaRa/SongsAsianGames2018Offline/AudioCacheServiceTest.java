/*
 * Exercises AudioCacheService directly through the service object reached from its binder, with a
 * stub HTTP server on a free port serving the songs. setUp redirects the temporary folder, starts
 * the server, registers one local receiver that records every cache and saver broadcast in arrival
 * order, and binds the service. tearDown undoes each of these steps and clears the named cache
 * maps, so no test sees another test's state. Because startService only queues intents,
 * runServices delivers them, and await loops over runServices and the main looper until a
 * condition holds, so tests wait on broadcasts or item states rather than on fixed times.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through AudioCacheService's binder and intents, with its helper services and
 * the stub server. Robolectric runs no service by itself, so the test hands each started-service
 * intent to the service it names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The saver's broadcast, listened for beside the service's own so a test can see a save finish
     * after the service is destroyed.
     */
    private static final String SAVER_SAVED = "com.NortaRa.SongsAsianGames2018Offline.AudioCacheSaver.broadcast.SAVED";
    /**
     * Every cache file name the tests use; tearDown clears the map held for each of them.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "other_cache.dat", "Audio370186_cache.dat"};

    private Application application;
    private String temporaryFolder;
    private StubServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One instance per helper service class, so later intents reach the same instance and each is
     * destroyed at the end.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Every broadcast received, in order; statusesOf and awaitBroadcast read it, and a test clears
     * it to wait for a later one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Raised with each delivered intent, so every onStartCommand gets a new start id.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts are delivered through the main looper, so they reach this list only
            // when await idles it.
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Android points the temporary-files folder at the app's cache folder when the app starts.
        temporaryFolder = System.getProperty("java.io.tmpdir");
        // tearDown restores the value kept just above.
        System.setProperty("java.io.tmpdir", application.getCacheDir().getAbsolutePath());
        // Port 0 lets the server pick a free port, which every URI reads back through getPort.
        server = new StubServer(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, SAVER_SAVED}) {
            filter.addAction(action);
        }
        // A filter without the default category would not match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        // Binding last means the receiver already hears the service's first broadcasts.
        bindService();
    }

    @After
    public void tearDown() {
        server.stop();
        // LocalBroadcastManager outlives the test, so every receiver leaves it.
        controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        for (String file : CACHE_FILES) {
            // Putting null for each name, as the cache test does to stand for a new process, so
            // the next test starts without these maps.
            AudioCacheService.putCache(file, null);
        }
        System.setProperty("java.io.tmpdir", temporaryFolder);
    }

    @Test
    public void downloadsRemoteFileAndPlaysIt() throws Exception {
        String uri = songUri("remote1.ogg");
        // A PLAY intent for AudioService, wrapped in the PendingIntent that the finished download
        // sends.
        Intent play = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY")
                .setComponent(new ComponentName(application, "com.NortaRa.SongsAsianGames2018Offline.AudioService"));
        assertTrue(service.downloadItem(uri, false, true, PendingIntent.getService(application, 1, play, 0)));
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        // Each status change is broadcast once, in the order queued, downloading, downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        // The cached file must match the stub server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/songs/remote1.ogg")),
                Files.readAllBytes(Paths.get(service.getItemPath(item.fileName))));
        // The PendingIntent went out with the finished download's broadcast.
        assertEquals(play.getAction(), shadowOf(application).getNextStartedService().getAction());
    }

    @Test
    public void fileAlreadyInCacheIsNotDownloadedAgain() throws Exception {
        String uri = download("remote1.ogg");
        // No service start is queued, so the cached file is answered without any download.
        assertTrue(service.downloadItem(uri, false, false, null));
        assertNull(shadowOf(application).peekNextStartedService());
        awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        // The state becomes READY rather than DOWNLOADED, because no download ran.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        // No download runs, so the service does not stay in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsLeaveTheItemInError() throws Exception {
        String missing = songUri("missing.ogg");
        // A page rather than a song; like the missing file, it must end in ERROR and leave no
        // file.
        String page = "http://localhost:" + server.getPort() + "/7.html";
        service.enqueueDownload(missing);
        service.enqueueDownload(page);
        await(() -> (service.getItem(missing).state == CacheItem.CacheState.ERROR)
                && (service.getItem(page).state == CacheItem.CacheState.ERROR));
        assertFalse(service.isItemCached(missing));
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void queuedAndRunningDownloadsAreCancelled() throws Exception {
        String live = "http://localhost:" + server.getPort() + "/live";
        String queued = songUri("remote2.ogg");
        service.enqueueDownload(live);
        // Waiting until the stream is downloading makes sure the song is queued behind it rather
        // than started.
        await(() -> service.getItem(live).state == CacheItem.CacheState.DOWNLOADING);
        service.enqueueDownload(queued);
        // Delivers the enqueue before the cancel is sent.
        runServices();
        service.cancelDownload(queued);
        await(() -> service.getItem(queued).state == CacheItem.CacheState.CANCELLED);

        service.cancelDownload(live);
        await(() -> service.getItem(live).state == CacheItem.CacheState.CANCELLED);
        // Cancelling a running download also removes its partial .part file.
        assertFalse(new File(service.getItemPath(live) + ".part").exists());
        assertFalse(new File(service.getItemPath(queued)).exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = download("remote2.ogg");
        File file = new File(service.getItemPath(uri));
        // The delete goes through a started-service intent, the way other components send it, not
        // through the binder.
        application.startService(new Intent(AudioCacheService.ACTION_DELETE, null, application, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        // The item is kept with state READY but is no longer cached.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        String uri = songUri("remote1.ogg");
        String other = songUri("remote2.ogg");
        // Set before the first file is opened, the flag stays in the file's map.
        service.setItemFlag(uri, true);
        // The map opened here must keep the flag set just before it.
        service.openCache("audio_cache.dat");
        service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        application.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, application, AudioCacheService.class));
        // Delivers the save, which then finishes on another thread and broadcasts SAVED.
        runServices();
        // A change made while the save is on its way is saved when the service goes.
        Thread.sleep(10);
        // Set after the save has started, so this change is not in the first save.
        service.setItemStatus(other, CacheItem.CacheState.STOPPED);
        awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
        // Cleared so the next wait is satisfied only by the saver's broadcast from the destroy.
        broadcasts.clear();
        // Destroying the service saves the map once more through the saver, which now includes the
        // late change.
        controller.destroy();
        awaitBroadcast(SAVER_SAVED);

        // A new process: no map in memory, a new service opens the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);
        // A new service instance on a new controller, which then opens the saved file.
        bindService();
        service.openCache("audio_cache.dat");
        awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
        // The flag, the early PAUSED and the late STOPPED are all read back from the file.
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(uri).state);
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(other).state);
    }

    @Test
    public void perScreenCacheFileIsMergedOnce() throws Exception {
        String both = songUri("remote1.ogg");
        String fileOnly = songUri("remote2.ogg");
        // A map with no file behind it, filled and then saved as a per-screen cache file.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setStatus(both, CacheItem.CacheState.DOWNLOADED);
        screenMap.setStatus(fileOnly, CacheItem.CacheState.QUEUED);
        File screenFile = application.getFileStreamPath("Audio370186_cache.dat");
        screenMap.save(screenFile);

        service.openCache("audio_cache.dat");
        // The service's map already holds the first song as STOPPED, so the merge must keep that
        // state.
        service.setItemStatus(both, CacheItem.CacheState.STOPPED);
        service.mergeCacheFile("Audio370186_cache.dat");
        awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
        // The service's entry wins over the file's DOWNLOADED, while the song found only in the
        // file is added.
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(both).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(fileOnly).state);
        // The screen file is deleted once it has been merged.
        await(() -> !screenFile.exists());

        // A second merge finds no file and starts no service.
        service.mergeCacheFile("Audio370186_cache.dat");
        assertNull(shadowOf(application).peekNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInIt() throws Exception {
        String uri = songUri("remote1.ogg");
        service.openCache("other_cache.dat");
        service.downloadItem(uri, false, false, null);
        // The open cache is switched before the download ends, yet the result still goes to the
        // file that was open when the download began.
        service.openCache("audio_cache.dat");
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        // The map now open never gets the item.
        assertFalse(service.hasItem(uri));
        // Loading the other file shows the download recorded there as cached.
        AudioCacheMap other = AudioCacheMap.load(application.getFileStreamPath("other_cache.dat"));
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(uri));
    }

    private void bindService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The tests call the service through the object its binder refers to, not through
        // controller.get().
        service = (AudioCacheService) ((ServiceBinder) controller.get()
                .onBind(new Intent(application, AudioCacheService.class))).serviceRef.get();
    }

    private String songUri(String name) {
        return "http://localhost:" + server.getPort() + "/songs/" + name;
    }

    /**
     * Waits for any DOWNLOADED broadcast, which is this download's own while no other download
     * runs.
     */
    private String download(String name) throws Exception {
        String uri = songUri(name);
        service.enqueueDownload(uri);
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        return uri;
    }

    /**
     * The status names of one item in broadcast order, taken from the status-change broadcasts
     * whose file extra equals the key.
     */
    private List<String> statusesOf(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(broadcast.getAction())
                    && key.equals(broadcast.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(broadcast.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    /**
     * Hands each started-service intent to its service: AudioCacheService to the bound one, the
     * helper services to one instance each, built on first use.
     */
    private void runServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so intents started while others are delivered are
        // delivered too.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // Intents for AudioCacheService go to the bound instance instead of a new one.
                service.onStartCommand(intent, 0, ++startId);
            }
            else {
                if (!helpers.containsKey(name)) {
                    // A helper is built and created on its first intent, found by its class name.
                    helpers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                helpers.get(name).get().onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Runs the services and the main looper until the condition holds, for at most 10 seconds.
     */
    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            // Idling the main looper delivers posted work and the local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once 10 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives download and save threads time to run.
            Thread.sleep(10);
        }
    }

    private void awaitBroadcast(String action) throws Exception {
        // Matches any recorded broadcast with this action, including ones from earlier steps
        // unless the list was cleared.
        await(() -> broadcasts.stream().anyMatch(broadcast -> action.equals(broadcast.getAction())));
    }
}
