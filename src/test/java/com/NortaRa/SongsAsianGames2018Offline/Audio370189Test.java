/*
 * Robolectric tests that drive screen Audio370189 as a user would, through its buttons, options
 * items and row context menus, and then check the AudioService, the views, the toasts, the
 * preferences and the system sound settings. Each test gets a fresh host: it is started before the
 * screen is built and stopped after the test, so no service state or cached file carries over
 * between tests. The setup runs AppHost.runServices after opening the screen. That way the
 * expanded list has been delivered and the first track is playing before any test acts. Row menu
 * actions are chosen by row position and an item number, and the tests show what each number does.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen 370189 as the app joins it: opened from the launcher, with the stub server, the services
 * and the songs of the test host. Its list is expandable: its arrays name a bundled M3U list, which
 * its playlist manager expands, so the list holds five tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370189Test {
    /**
     * The remote row's address. The cache is queried by it, and a share of that row appends it.
     */
    private static final String VICTORY_LAP = "http://localhost:8370/songs/remote2.ogg";
    /**
     * Row positions in the expanded list: 0 is Jakarta Sunrise, 1 is Palembang Relay, 3 is Victory
     * Lap and 4 is Finals Radio. Row 2 is never chosen by position.
     */
    private static final int BUNDLED = 0;
    private static final int FROM_LIST = 1;
    private static final int REMOTE = 3;
    private static final int LIVE = 4;

    /**
     * The controller is kept so that the first test can run this activity's lifecycle through to
     * destroy.
     */
    private ActivityController<Audio370189> controller;
    private Audio370189 screen;
    private AudioService service;

    @Before
    public void openTheScreenFromTheLauncher() throws Exception {
        // The host is started before the service is looked up and before the launch intent is
        // built from it.
        AppHost.start();
        service = AppHost.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio370189.class, AppHost.launch("Games Finals"));
        // setup() runs create, start and resume, so the screen is visible and bound before the
        // services run.
        screen = controller.setup().get();
        AppHost.runServices();
    }

    @After
    public void stopTheHost() throws Exception {
        AppHost.stop();
    }

    @Test
    public void theListHoldsTheExpandedTracksAndTheFirstPlaysOnLaunch() {
        assertEquals(Arrays.asList("Jakarta Sunrise", "Palembang Relay", "Torch Run", "Victory Lap",
                "Finals Radio"), AppHost.rowTitles(screen));
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
        // The total time is shown as m:ss, so a three-second track reads 0:03.
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The manager saved the expanded list, so the next launch loads it.
        assertTrue(screen.getFileStreamPath("Audio370189_playlist.json").exists());

        // Opened again while a track plays, the screen loads its saved list, and its auto-play
        // (only when the service is stopped, or paused on another list) leaves the track playing.
        AppHost.click(screen, R.id.next);
        // The first activity is fully torn down. The relaunched one can only get the list from the
        // saved file and the current track from the service.
        controller.pause().stop().destroy();
        // Reusing the old intent gives the second launch exactly the same extras as the first.
        screen = Robolectric.buildActivity(Audio370189.class, screen.getIntent()).setup().get();
        AppHost.runServices();
        assertEquals(5, AppHost.rowTitles(screen).size());
        // The second track is still current, so the relaunch did not restart the list from its
        // first row.
        assertEquals("Palembang Relay", AppHost.text(screen, R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void theControlsDriveTheServiceAndFollowItsBroadcasts() {
        // Advancing the main looper clock by a second lets the screen's position update run, and
        // it then shows 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        AppHost.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        AppHost.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        AppHost.click(screen, R.id.next);
        assertEquals("Palembang Relay", AppHost.text(screen, R.id.track_title));
        AppHost.click(screen, R.id.prev);
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 2000 ms updates the time label at once. The seek reaches the service only
        // after the main looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        // A bare menu item that carries only the stop id is enough, because the screen handles
        // options items by their id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppHost.runServices();
        assertTrue(service.isStopped());
        // After a stop, the title is cleared to empty text and the time goes back to 0:00.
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
        // Three clicks cycle repeat through ONE_TRACK, ALL_TRACKS and OFF, and each click's toast
        // is recorded.
        for (int i = 0; i < 3; i++) {
            AppHost.click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            modes.add(service.getRepeatMode());
        }
        assertEquals(Arrays.asList("Repeating current song", "Repeating all songs", "Repeat is off"),
                toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF), modes);
        // A fourth click wraps back to ONE_TRACK. The preferences keep the enum names of both the
        // shuffle mode and the repeat mode.
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals("SHUFFLE", AppHost.preferences(screen).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", AppHost.preferences(screen).getString("REPEAT_MODE", null));
    }

    @Test
    public void shareNamesThePlayingTrackAndARowsTrackWithTheUrlOfARemoteOne() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Jakarta Sunrise", AppHost.sharedText(screen));
        // Item 4 on a row shares that row's track rather than the playing one. The list track gets
        // its artist in parentheses, and the remote one gets its address.
        AppHost.chooseFromRowMenu(screen, FROM_LIST, 4);
        assertEquals("Listening to Palembang Relay (Games Brass Ensemble)", AppHost.sharedText(screen));
        AppHost.chooseFromRowMenu(screen, REMOTE, 4);
        assertEquals("Listening to Victory Lap " + VICTORY_LAP, AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheStatusOfTheLiveStreamThenTheTagsOfABundledSong() {
        // Item 6 opens track info. For the live row, the status is fetched from the stub server,
        // so the test waits until the field is filled.
        AppHost.chooseFromRowMenu(screen, LIVE, 6);
        AppHost.runUntil(() -> AppHost.trackInfoText(R.id.shoutcast_text) != null);
        assertTrue(AppHost.trackInfoText(R.id.shoutcast_text).startsWith("Status: online"));
        assertEquals(null, AppHost.trackInfoText(R.id.artist_text));
        // The first dialog is dismissed so that the next lookups read the dialog built for the
        // second row.
        ShadowDialog.getLatestDialog().dismiss();

        // The helper files fill the fields and have the info dialog built afresh.
        AppHost.chooseFromRowMenu(screen, FROM_LIST, 6);
        AppHost.runUntil(() -> AppHost.trackInfoText(R.id.artist_text) != null);
        assertEquals("Palembang Relay", AppHost.trackInfoText(R.id.title_text));
        assertEquals("Games Brass Ensemble", AppHost.trackInfoText(R.id.artist_text));
        assertEquals("2018", AppHost.trackInfoText(R.id.year_text));
        assertEquals("Two songs from the finals night.", AppHost.trackInfoText(R.id.description_text));
        assertEquals(null, AppHost.trackInfoText(R.id.shoutcast_text));
    }

    @Test
    public void setsABundledSongAsAlarmOnceStorageAccessIsGrantedThenAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 3 on the bundled row only asks for storage access. Nothing is written until the
        // permission result arrives.
        AppHost.chooseFromRowMenu(screen, BUNDLED, 3);
        // Storage access is asked for with the request type as code: 3, which sets sound type 4.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The grant is recorded before the result is handed over, so the screen's own check sees
        // the permission as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.runServices();
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        // Only the alarm sound was set, and the ringtone is still unset.
        assertEquals(null, sound(RingtoneManager.TYPE_RINGTONE));
        // With storage access already granted, item 1 sets the ringtone without a further request.
        AppHost.chooseFromRowMenu(screen, BUNDLED, 1);
        assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theErrorsThatTheScreenChecks() {
        // Until its manager delivers the list, a screen has no playlist.
        Activity loading = Robolectric.buildActivity(Audio370189.class, screen.getIntent()).setup()
                .get();
        // The click comes before the services run, so this second screen has no list yet.
        loading.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is not mounted yet, so item 2 on the bundled row fails on storage even though
        // the permission is granted.
        AppHost.chooseFromRowMenu(screen, BUNDLED, 2);
        assertEquals("External storage is needed to set the notification sound.",
                ShadowToast.getTextOfLatestToast());
        // With storage mounted, the only thing that can refuse the live row is its being a live
        // stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.chooseFromRowMenu(screen, LIVE, 2);
        assertEquals("A live stream can't be used as notification sound.",
                ShadowToast.getTextOfLatestToast());
        // "phone" is the telephony service. Without a phone radio, the ringtone item 1 is left out
        // of the row menu.
        shadowOf((TelephonyManager) screen.getSystemService("phone"))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The first four item groups of the bundled row's menu are 6, 2, 3 and 4.
        assertEquals(Arrays.asList(6, 2, 3, 4), AppHost.rowMenuGroups(screen, BUNDLED).subList(0, 4));
    }

    @Test
    public void theRowMenuDownloadsDeletesAndDownloadsAndPlaysARemoteTrack() {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Item 12 only downloads, so the playing track does not change.
        AppHost.chooseFromRowMenu(screen, REMOTE, 12);
        AppHost.runUntil(() -> cache.isItemCached(VICTORY_LAP));
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
        // Item 19 deletes the cached file.
        AppHost.chooseFromRowMenu(screen, REMOTE, 19);
        AppHost.runUntil(() -> !cache.isItemCached(VICTORY_LAP));
        // Item 11 downloads the track again and then plays it, so the test waits for the title to
        // change.
        AppHost.chooseFromRowMenu(screen, REMOTE, 11);
        AppHost.runUntil(() -> "Victory Lap".equals(AppHost.text(screen, R.id.track_title)));
        assertTrue(cache.isItemCached(VICTORY_LAP));
        assertTrue(service.isPlaying());
    }

    @Test
    public void theRowMenuPausesResetsAndStopsOnlyTheCurrentTrack() {
        // A second of playback first gives the reset a nonzero position to undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Item 16 pauses and item 18 seeks the current track back to 0. The position is read after
        // the looper idles.
        AppHost.chooseFromRowMenu(screen, BUNDLED, 16);
        assertTrue(service.isPaused());
        AppHost.chooseFromRowMenu(screen, BUNDLED, 18);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getPosition());
        // Stop, like pause, applies only to the track that is current in the service's list.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(17, FROM_LIST, 0, "Stop"));
        assertTrue(service.isPaused());
        AppHost.chooseFromRowMenu(screen, BUNDLED, 17);
        assertTrue(service.isStopped());
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinnerRunningMeanwhile() {
        Menu menu = AppHost.optionsMenu(screen);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Refresh shows an action view while the list is being expanded again. The action view is
        // removed once the services have run.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        AppHost.runServices();
        assertEquals(null, MenuItemCompat.getActionView(refresh));
        assertEquals(5, AppHost.rowTitles(screen).size());
    }

    /**
     * Reads the system default sound URI of the given RingtoneManager type, or null if it is
     * unset.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }
}
