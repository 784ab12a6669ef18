/*
 * Runs each screen's playlist manager, named from the numbers in SCREENS, as an IntentService
 * under Robolectric. It checks the broadcasts each manager sends for expanding, saving, loading
 * and cancelling. The managers differ only by class name, so they are reached by reflection:
 * managerName builds the name, call reaches the static current playlist, and handle runs one
 * intent. listenTo registers a receiver per prefix that adds to the shared broadcasts list.
 * actions() reads and clears that list, while actionsKeepingThem() only reads it. Every expansion
 * reads the same four array resources and saves to check.json, which the load steps then read
 * back.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike the action and broadcast names, the extra names carry no screen number, so this one
     * prefix serves every manager.
     */
    private static final String EXTRA = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.";
    /**
     * Each number becomes both a class name through managerName and an action prefix through
     * listenTo.
     */
    private static final String[] SCREENS = {
        "370186", "370187", "370188", "370189", "370190", "370192", "370194", "370195"
    };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver registered so far. Receivers are never unregistered, but each one
     * matches only its own screen's prefix.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void everyManagerExpandsTheArraysWithTheirListSavesAndLoadsTheSavedPlaylist()
            throws Exception {
        for (String screen : SCREENS) {
            String prefix = listenTo(screen);
            // An empty shell carrying only the key and screen class. The manager holds it as its
            // current playlist until the expand step produces the filled playlist with this id.
            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
            shell.key = "Audio370187/playlist_" + screen;
            shell.ownerClassName = MainActivity.class.getName();
            call(screen, "setCurrentPlaylist", shell.build());

            // With SAVE_AFTER_EXPANDING true, EXPANDED must come before SAVED.
            handle(screen, expandIntent(prefix));
            assertEquals(screen, Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED",
                    prefix + "broadcast.PLAYLIST_SAVED"), actions());
            Playlist expanded = (Playlist) call(screen, "getCurrentPlaylist", null);
            assertEquals("Audio370187/playlist_" + screen, expanded.id);
            // Every screen receives the same arrays from expandIntent, so every manager must yield
            // the same five titles.
            assertEquals(Arrays.asList("Torch Relay", "Closing Night", "Lantern Parade",
                    "Medal Parade", "Games Radio"), titles(expanded));
            assertEquals("Stadium Band", expanded.getItem(1).artist);
            assertTrue(expanded.getItem(4).trackType.isLiveStream());
            assertTrue(expanded.getItem(3).isCacheable());

            // 86400000 ms is 24 hours; the file was just written, so it counts as fresh.
            handle(screen, new Intent(prefix + "action.LOAD")
                    .putExtra(EXTRA + "FILENAME", "check.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(screen, Arrays.asList(prefix + "broadcast.PLAYLIST_LOADED"), actions());
            Playlist loaded = (Playlist) call(screen, "getCurrentPlaylist", null);
            // Loading replaces the current playlist with a new object that still matches the
            // expanded one.
            assertNotSame(expanded, loaded);
            assertTrue(screen, loaded.matches(expanded));
            assertEquals("Stadium Band", loaded.getItem(1).artist);
            // Removed so each screen's load reads only what its own expansion saved.
            context.deleteFile("check.json");
        }
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        String prefix = listenTo("370187");
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.key = "Audio370187/playlist_370187";
        Audio370187_PlaylistManager.setCurrentPlaylist(shell.build());
        handle("370187", expandIntent(prefix));
        File saved = context.getFileStreamPath("check.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()),
                StandardCharsets.UTF_8));
        // Backdating by 25 hours, which is 90000000 ms, puts the file past the 24-hour max age
        // used below.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60L * 60L * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Discards the expand and save broadcasts, so the next check sees only the load.
        actions();

        assertEquals("STALE", notLoadedStatus("370187", prefix, "check.json", 86400000L));
        // A max age of 0 turns the check off.
        handle("370187", Audio370187_PlaylistManager.createLoadIntent(context, "check.json"));
        // The same stale file loads through the intent from createLoadIntent.
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_LOADED"), actions());
        // A file that was never written reports NOT_FOUND rather than an error status.
        assertEquals("NOT_FOUND", notLoadedStatus("370187", prefix, "absent.json", 86400000L));
    }

    @Test
    public void everyManagerReportsAnUnreadableFileAndACancelledExpandOnce() throws Exception {
        // Written once before the loop; every screen's load reads this same unreadable file.
        Files.write(context.getFileStreamPath("check.json").toPath(),
                "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (String screen : SCREENS) {
            String prefix = listenTo(screen);
            // A file that is not a saved playlist fails the loader without an exception.
            assertEquals(screen, "ERROR_LOADING", notLoadedStatus(screen, prefix, "check.json", 86400000L));

            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
            shell.key = "Audio370187/playlist_" + screen;
            call(screen, "setCurrentPlaylist", shell.build());
            // Created and driven by hand, so the CANCEL can reach the manager before the EXPAND is
            // handled.
            IntentService manager = Robolectric.buildIntentService(
                    Class.forName(managerName(screen)).asSubclass(IntentService.class)).create().get();
            // CANCEL arrives through onStartCommand before EXPAND is handled, and the expand is
            // expected to end with CANCELLED_EXPANDING.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            // onHandleIntent is protected in IntentService, and the class is known only by name,
            // so reflection with setAccessible is used to reach it.
            Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, expandIntent(prefix));
            shadowOf(Looper.getMainLooper()).idle();
            // A single ERROR, with no EXPANDED or SAVED broadcast, shows the cancel ended the
            // expansion and was reported once.
            assertEquals(screen, Arrays.asList(prefix + "broadcast.ERROR"), actionsKeepingThem());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            // Cleared by hand, because actionsKeepingThem left the list in place for reading the
            // status.
            broadcasts.clear();
        }
    }

    @Test
    public void aListThatCannotBeReadFailsTheExpansion() throws Exception {
        String prefix = listenTo("370189");
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        // With this key the manager cannot read the list it needs, so expanding reports
        // ERROR_EXPANDING instead of producing a playlist.
        shell.key = "Nowhere/playlist_370189";
        Audio370189_PlaylistManager.setCurrentPlaylist(shell.build());
        handle("370189", expandIntent(prefix));
        assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), actionsKeepingThem());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelEndsTheNextLoad() throws Exception {
        String prefix = listenTo("370186");
        Audio370186_PlaylistManager manager = Robolectric.buildIntentService(
                Audio370186_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // The earlier CANCEL ends this LOAD as CANCELLED_LOADING instead of letting it read
        // check.json.
        manager.onHandleIntent(new Intent(prefix + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "check.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), actionsKeepingThem());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Every screen gets the same Audio370187 array resources, saves to check.json and asks to save
     * after expanding.
     */
    private Intent expandIntent(String prefix) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio370187_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio370187_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio370187_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio370187_track_types)
                .putExtra(EXTRA + "FILENAME", "check.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Runs a LOAD and asserts that its only broadcast was PLAYLIST_NOT_LOADED. It returns that
     * broadcast's STATUS and leaves the list empty.
     */
    private String notLoadedStatus(String screen, String prefix, String filename, long maxAge)
            throws Exception {
        handle(screen, new Intent(prefix + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_NOT_LOADED"), actionsKeepingThem());
        String status = broadcasts.get(0).getStringExtra(EXTRA + "STATUS");
        broadcasts.clear();
        return status;
    }

    /**
     * Receives the manager's five broadcasts, as the screens register them.
     */
    private String listenTo(String screen) {
        // Action and broadcast names carry the screen number, so each receiver hears only its own
        // manager.
        String prefix = "com.NortaRa.SongsAsianGames2018Offline.Audio" + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"
        }) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return prefix;
    }

    @SuppressWarnings("unchecked")
    private void handle(String screen, Intent intent) throws Exception {
        // The class is found from the screen number at run time, which makes the cast unchecked.
        // An unknown number fails in Class.forName.
        Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(managerName(screen));
        // handleIntent runs the intent synchronously. Idling afterwards delivers the local
        // broadcasts, which LocalBroadcastManager posts to the main looper.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls a manager's static setCurrentPlaylist or getCurrentPlaylist.
     */
    private static Object call(String screen, String name, Playlist playlist) throws Exception {
        Class<?> manager = Class.forName(managerName(screen));
        // A null playlist selects the no-argument getter, so setCurrentPlaylist can never be
        // called with null through this helper.
        Method method = (playlist != null) ? manager.getDeclaredMethod(name, Playlist.class)
                : manager.getDeclaredMethod(name);
        method.setAccessible(true);
        return (playlist != null) ? method.invoke(null, playlist) : method.invoke(null);
    }

    private static String managerName(String screen) {
        return "com.NortaRa.SongsAsianGames2018Offline.Audio" + screen + "_PlaylistManager";
    }

    private List<String> actions() {
        List<String> actions = actionsKeepingThem();
        broadcasts.clear();
        return actions;
    }

    private List<String> actionsKeepingThem() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction());
        }
        return actions;
    }

    /**
     * Collects titles in playlist order, from index 0 up to size() - 1.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < playlist.size(); index++) {
            titles.add(playlist.getItem(index).title);
        }
        return titles;
    }
}
