/*
 * Drives AudioService under Robolectric by calling onStartCommand directly and idling the main
 * looper. It then checks the state, error and notification output the service sends. setUp
 * registers one LocalBroadcastManager receiver that appends every matching broadcast to a shared
 * list. states() reads that list and clears it, so each assertion sees only what the latest
 * commands produced. Playback is faked by ShadowMediaPlayer, so the end of a track is reached with
 * idleFor rather than real time. One test sends a play request through
 * Audio370186_PlaylistManager, so a saved playlist is loaded before the service plays it.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared start of every action and extra name: broadcasts are PREFIX + "broadcast." + name,
     * and extras are PREFIX + "extra." + name.
     */
    private static final String PREFIX = "com.NortaRa.SongsAsianGames2018Offline.";
    /**
     * Both the shell given to onPlaylistExpanded and the playlists from twoTracks carry this key.
     * The first test expects the notification to open the shell's screen class, which the built
     * playlist lacks.
     */
    private static final String KEY = "Audio370187/playlist_check";
    /**
     * Must stay identical to the url entry in twoTracks, because
     * aTrackThatCannotBeOpenedStopsWithAnError registers its IOException for exactly this data
     * source.
     */
    private static final String REMOTE = "http://localhost:8370/songs/remote1.ogg";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every captured broadcast, in arrival order. It is shared by states() and errorMessage() and
     * emptied only by states().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source is a clip of three seconds that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Only the five service broadcasts are captured. The default category is also accepted, so
        // intents that carry CATEGORY_DEFAULT still match.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {
            "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"
        }) {
            filter.addAction(PREFIX + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created after the receiver is registered, so any broadcast sent while the service is
        // created is captured as well.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void playsPausesMovesOnAndRepeatsATwoTrackPlaylistBroadcastingEachState() {
        // The expanded playlist lacks its screen class; the one handed to expansion has it.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.key = KEY;
        shell.ownerClassName = MainActivity.class.getName();
        // onPlaylistExpanded is called statically before anything plays. The notification check
        // below depends on this shell being known to the service.
        AudioService.onPlaylistExpanded(shell.build());
        Playlist playlist = twoTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);

        // start() returns only after the looper is idle, so both Preparing and Playing have
        // already been broadcast by then.
        start(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 0));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // 3000 is the duration the media info provider in setUp gives to every source.
        assertEquals(3000, service.getDuration());
        // The foreground notification's content intent must open the shell's screen class and mark
        // that it came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        start(new Intent(service.getPauseAction()));
        assertEquals(Arrays.asList("Paused"), states());
        // Resuming at the same index broadcasts only Playing; the absence of a new Preparing shows
        // the track was not reopened.
        start(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 0));
        assertEquals(Arrays.asList("Playing"), states());

        // Next moves to index 1, the url track, which is why isStreaming turns true.
        start(new Intent(service.getNextAction()));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Remote Check", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        // At the end of the last track, ALL_TRACKS starts the first again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Idling 3000 ms reaches the end of the three-second clip, and the wrap back to index 0
        // prepares that track again.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());

        // With repeat OFF the playlist ends after its last track.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Next from index 0 plays the last track. The following clip end finds no track after it,
        // giving Preparing, Playing, then Stopped.
        start(new Intent(service.getNextAction()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertEquals("No track", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldHasItsManagerLoadItFirst() throws Exception {
        // Saved to a file so the manager's load can rebuild it; isSameAs later compares the loaded
        // copy with this one.
        Playlist saved = twoTracks();
        new Playlist.PlaylistLoader(saved).save(context, "check.json");

        // The service does not hold this playlist, so it starts the load PendingIntent instead of
        // playing. The test then runs that started manager service by hand.
        start(playFromManager(1, "check.json"));
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Audio370186_PlaylistManager.class, load).create()
                .handleIntent();
        // Idling delivers the manager's result to the service, which then prepares and plays index
        // 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saved.isSameAs(service.getPlaylist()));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Remote Check", service.getNowPlayingText());

        // A playlist that cannot be loaded ends in an error naming the track.
        service.setPlaylist(null);
        // Request code 2 keeps this PendingIntent apart from the first. With the same code and
        // flags 0, getService would return the earlier one, and its extras, such as the filename,
        // would win.
        start(playFromManager(2, "absent.json"));
        load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Audio370186_PlaylistManager.class, load).create()
                .handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
        assertEquals("Cannot load the playlist to play Remote Check", errorMessage());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // The shadow player throws when this exact source is set, so the track never finishes
        // preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        service.setPlaylist(twoTracks());
        start(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1));
        // The error names the track title, and Preparing is followed directly by Stopped with no
        // Playing.
        assertEquals("Cannot play Remote Check", errorMessage());
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }

    /**
     * A bundled song of the playlist folder and a remote file.
     */
    private static Playlist twoTracks() {
        // The four arrays are parallel, read by index. Index 0 is an asset, and index 1 is a url,
        // so only track 1 streams.
        return new Playlist.PlaylistExpander(KEY, "Check").addTracks(
                new String[] { "track1.ogg", REMOTE },
                new String[] { "Tone", "Remote Check" },
                new String[] { "A bundled tone.", "A remote file." },
                new String[] { "asset", "url" }).build();
    }

    /**
     * The PLAY intent of a download that completes while the service plays another playlist.
     */
    private Intent playFromManager(int requestCode, String filename) {
        // Carries what the service needs to defer to the manager: the track to play once loaded,
        // the playlist id, the manager's action prefix, the title used in error messages, and the
        // PendingIntent that starts the load.
        return new Intent(PREFIX + "audio.action.PLAY")
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", KEY)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX",
                        Audio370186_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Remote Check")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, requestCode,
                        Audio370186_PlaylistManager.createLoadIntent(context, filename), 0));
    }

    /**
     * Calls onStartCommand directly rather than startService. Idling afterwards ensures posted
     * work, such as preparation and broadcasts, has run before the caller asserts.
     */
    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The states broadcast since the last call.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().endsWith("STATE_CHANGED")) {
                states.add(broadcast.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        // Clearing makes the next call return only newer states, but it also drops errors. Where
        // both matter, errorMessage must be read first.
        broadcasts.clear();
        return states;
    }

    /**
     * Returns the message of the last ERROR broadcast since the list was last cleared, or null if
     * there was none. The list itself is left unchanged.
     */
    private String errorMessage() {
        String message = null;
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().endsWith("ERROR")) {
                message = broadcast.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            }
        }
        return message;
    }
}
