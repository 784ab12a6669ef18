/*
 * Drives the Audio370194 screen as a user would, through its buttons, options menu and row menus,
 * and checks what follows: the AudioService state, the texts shown, toasts, shared text and stored
 * preferences. Before each test the host is started and the screen is opened from the launcher in
 * openTheScreen. That method then runs the services, so the playlist manager has delivered the
 * expanded list before the test acts, and the host is stopped after each test. Rows are picked by
 * position through the BUNDLED, FROM_LIST, REMOTE and LIVE constants, and row menu entries by
 * group number, so reordering the bundled list or its menu breaks these tests.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen 370194 as the app joins it: opened from the launcher, with the stub server, the services
 * and the songs of the test host. Its list is expandable: its arrays name a bundled M3U list,
 * which its playlist manager expands, so the list holds five tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370194Test {
    /**
     * Address of the remote row on the stub server; sharing that row appends it, and the cache
     * keys the row's download by it.
     */
    private static final String VICTORY_LAP = "http://localhost:8370/songs/remote1.ogg";
    /**
     * Address of the live stream, used to hold the downloader busy while a second download is
     * queued and cancelled.
     */
    private static final String GAMES_RADIO = "http://localhost:8370/live";
    /**
     * Row positions in the expanded list: 0 Jakarta Sunrise, 1 Badminton Rally, 3 Victory Lap, 4
     * Games Radio; no test uses position 2.
     */
    private static final int BUNDLED = 0;
    private static final int FROM_LIST = 1;
    private static final int REMOTE = 3;
    private static final int LIVE = 4;

    /**
     * Kept so that a test can pause, stop and destroy the screen or make it visible; openTheScreen
     * replaces it.
     */
    private ActivityController<Audio370194> controller;
    private Audio370194 screen;
    /**
     * The host's AudioService, looked up once per test and shared by every screen opened during
     * it.
     */
    private AudioService service;

    @Before
    public void openTheScreenFromTheLauncher() throws Exception {
        // The host must be running before the service is looked up and the screen is built.
        AppHost.start();
        service = AppHost.service(AudioService.class);
        openTheScreen();
    }

    @After
    public void stopTheHost() throws Exception {
        // JUnit runs this even when a test fails, so every test begins with a newly started host.
        AppHost.stop();
    }

    @Test
    public void theListHoldsTheExpandedTracksAndPlayStartsTheFirst() {
        // The order of these titles is what fixes the row constants above.
        assertEquals(Arrays.asList("Jakarta Sunrise", "Badminton Rally", "Pencak Silat March",
                "Victory Lap", "Games Radio"), AppHost.rowTitles(screen));
        // This screen plays on launch only while the player is preparing: an idle one stays idle.
        assertTrue(service.isStopped());
        // Play starts the first row because nothing was playing.
        AppHost.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
        // The first bundled track lasts three seconds, so the total reads 0:03.
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        // While the track plays, the pause button is the one shown in place of play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The manager saved the expanded list, so the next launch loads it.
        assertTrue(screen.getFileStreamPath("Audio370194_playlist.json").exists());
    }

    @Test
    public void aLaunchPlaysTheFirstTrackWhenThePlayerIsPausedOnAnotherList() {
        // Builds a second playlist from the screen's own resources under another key, so the two
        // lists differ only in their id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.key = "Audio370194/another_list";
        Playlist other = expander.fromResources(screen, R.array.Audio370194_track_files,
                R.array.Audio370194_track_titles, R.array.Audio370194_track_descriptions,
                R.array.Audio370194_track_types).build();
        // The screen is closed first so that the later openTheScreen is a new launch.
        controller.pause().stop().destroy();
        service.setPlaylist(other);
        // Starts the third track (index 2) of the other list; idling the main looper lets the
        // player start before the pause arrives.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(
                "com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves the service paused on the other list, which is the case the next launch must
        // override.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        openTheScreen();
        assertTrue(service.isPlaying());
        // The launch replaced the other list with the screen's own list and started it from the
        // top.
        assertEquals("Audio370194/playlist_837420_417767_370194", service.getPlaylist().id);
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void theControlsDriveTheServiceAndFollowItsBroadcasts() {
        AppHost.click(screen, R.id.play);
        // One second of main-looper time advances the playback position, so the current time reads
        // 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        AppHost.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        AppHost.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // Next and previous each move one row, so the title goes to the second track and back.
        AppHost.click(screen, R.id.next);
        assertEquals("Badminton Rally", AppHost.text(screen, R.id.track_title));
        AppHost.click(screen, R.id.prev);
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 2000 ms updates the shown time at once; the service reaches that position
        // only after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        // Stop comes from the options menu, and the screen clears only after the services have
        // run.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppHost.runServices();
        assertTrue(service.isStopped());
        // A stopped player shows an empty title and a zero time.
        assertEquals("", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Each toast is read right after its own tap, since only the latest toast can be read.
        for (int i = 0; i < 3; i++) {
            AppHost.click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            modes.add(service.getRepeatMode());
        }
        assertEquals(Arrays.asList("Repeating current song", "Repeating all songs", "Repeat is off"),
                toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF), modes);
        // A fourth tap brings repeat back to ONE_TRACK, so the stored preferences must hold
        // ONE_TRACK next to SHUFFLE.
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals("SHUFFLE", AppHost.preferences(screen).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", AppHost.preferences(screen).getString("REPEAT_MODE", null));
    }

    @Test
    public void shareAppendsTheUrlOfARemoteTrackOnlyNotThePathOfABundledOne() {
        // Playing first makes Jakarta Sunrise the current track that the menu's share item uses.
        AppHost.click(screen, R.id.play);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Jakarta Sunrise", AppHost.sharedText(screen));
        // Group 4 of a row menu shares that row; for a bundled row with an artist, the artist
        // follows the title in parentheses.
        AppHost.chooseFromRowMenu(screen, FROM_LIST, 4);
        assertEquals("Listening to Badminton Rally (Shuttle Band)", AppHost.sharedText(screen));
        // For the remote row, the URL follows the title in place of an artist.
        AppHost.chooseFromRowMenu(screen, REMOTE, 4);
        assertEquals("Listening to Victory Lap " + VICTORY_LAP, AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoOfABundledSongShowsItsTags() {
        // Group 6 opens the track info; the tags are read in the background, so the test runs
        // until the artist field is filled.
        AppHost.chooseFromRowMenu(screen, FROM_LIST, 6);
        AppHost.runUntil(() -> AppHost.trackInfoText(R.id.artist_text) != null);
        assertEquals("Badminton Rally", AppHost.trackInfoText(R.id.title_text));
        assertEquals("Shuttle Band", AppHost.trackInfoText(R.id.artist_text));
        assertEquals("Asian Games 2018", AppHost.trackInfoText(R.id.album_text));
        assertEquals("2018", AppHost.trackInfoText(R.id.year_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() {
        AppHost.chooseFromRowMenu(screen, LIVE, 6);
        AppHost.runUntil(() -> AppHost.trackInfoText(R.id.shoutcast_text) != null);
        // The title field of the stream can hold several lines, so only the first is compared.
        assertEquals("Games Radio", AppHost.trackInfoText(R.id.title_text).split("\n")[0]);
        assertTrue(AppHost.trackInfoText(R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void setsABundledSongAsAlarmAfterThePermissionRequestAndAsRingtone() {
        // Storage must be mounted for a bundled song to become a sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.chooseFromRowMenu(screen, BUNDLED, 3);
        // Storage access is asked for with the sound request as code: 3, which sets an alarm.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granting the permission and then replaying the result with the same code 3 lets the
        // alarm request carry on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Only the alarm changed; the ringtone stays unset until row menu group 1 is chosen.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        AppHost.chooseFromRowMenu(screen, BUNDLED, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theErrorsThatTheScreenChecks() {
        // Until its manager delivers the list, a screen has no playlist.
        Audio370194 loading = Robolectric.buildActivity(Audio370194.class, screen.getIntent()).setup().get();
        // This second screen is never run through the services, so it still has no list when next
        // is clicked.
        loading.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is not mounted yet, so the notification sound is refused even though the
        // permission is granted.
        AppHost.chooseFromRowMenu(screen, BUNDLED, 2);
        assertEquals("External storage is needed to set the notification sound.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, the live row is refused for its type instead.
        AppHost.chooseFromRowMenu(screen, LIVE, 2);
        assertEquals("A live stream can't be used as notification sound.",
                ShadowToast.getTextOfLatestToast());
        // Only the ringtone needs a phone.
        shadowOf((TelephonyManager) screen.getSystemService("phone"))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, group 1 is missing from the bundled row's menu, and the first four
        // groups left are 6, 2, 3 and 4 in that order.
        assertEquals(Arrays.asList(6, 2, 3, 4), AppHost.rowMenuGroups(screen, BUNDLED).subList(0, 4));
    }

    @Test
    public void theRowMenuDownloadsAndPlaysPausesDeletesAndCancelsARemoteTrack() {
        // The host's cache service instance, whose state is the one the screen's row menu acts on.
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Group 11 downloads the remote track and plays it, so the test waits until it is the
        // track shown.
        AppHost.chooseFromRowMenu(screen, REMOTE, 11);
        AppHost.runUntil(() -> "Victory Lap".equals(AppHost.text(screen, R.id.track_title)));
        assertTrue(service.isPlaying());
        assertTrue(cache.isItemCached(VICTORY_LAP));
        // Group 16 pauses the playing track.
        AppHost.chooseFromRowMenu(screen, REMOTE, 16);
        assertTrue(service.isPaused());
        // The path is read before the delete, because afterwards the item is no longer cached.
        File file = new File(cache.getItemPath(VICTORY_LAP));
        // Group 19 deletes the cached file in the background, so the test runs until the item is
        // gone.
        AppHost.chooseFromRowMenu(screen, REMOTE, 19);
        AppHost.runUntil(() -> !cache.isItemCached(VICTORY_LAP));
        assertFalse(file.exists());

        // The live stream keeps the downloader busy, so the track waits in its queue.
        cache.enqueueDownload(GAMES_RADIO);
        AppHost.runUntil(() -> cache.getItem(GAMES_RADIO).state == CacheItem.CacheState.DOWNLOADING);
        // Group 12 queues the remote track behind the stream, and group 13 cancels it while it is
        // still waiting.
        AppHost.chooseFromRowMenu(screen, REMOTE, 12);
        AppHost.chooseFromRowMenu(screen, REMOTE, 13);
        AppHost.runUntil(() -> cache.getItem(VICTORY_LAP).state == CacheItem.CacheState.CANCELLED);
        // Cancels the stream so that no download outlives the test.
        cache.cancelDownload(GAMES_RADIO);
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinnerRunningMeanwhile() {
        // The options menu is built only once the screen is visible.
        controller.visible();
        Menu menu = AppHost.optionsMenu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the list is being expanded again, the refresh item shows a spinner as its action
        // view.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        AppHost.runServices();
        // Running the services finishes the rebuild, which removes the spinner and leaves the same
        // five rows.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, AppHost.rowTitles(screen).size());
    }

    private void openTheScreen() {
        // Launched the way the launcher launches it, the path on which the screen may start
        // playing by itself.
        controller = Robolectric.buildActivity(Audio370194.class, AppHost.launch("Energy of Asia"));
        screen = controller.setup().get();
        // Running the services lets the playlist manager deliver the list before the test reads
        // it.
        AppHost.runServices();
    }
}
