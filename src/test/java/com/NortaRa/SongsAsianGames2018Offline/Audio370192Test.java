/*
 * Robolectric tests for screen Audio370192, opened from the launcher. The setup waits until the
 * player is playing, so every test starts with the expanded list delivered and its first song
 * under way. The tests act through buttons, options items and row menu items, and check the
 * AudioService, the views, the dialogs, the toasts and the system sounds. The screen's
 * showingTrackInfo flag is used to tell when the track info dialog is up. The host is started
 * before each test and stopped after it.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Screen 370192 as the launcher opens it. Its arrays list a playlist entry, so its list is
 * loaded or expanded by Audio370192_PlaylistManager: track1.ogg, the two songs of podium.m3u, a
 * song of the stub server and its live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370192Test {
    /**
     * The address of row 3. The cache is queried by it, and it appears in shared text.
     */
    private static final String REMOTE_SONG = "http://localhost:8370/songs/remote1.ogg";
    private Audio370192 screen;
    private AudioService audioService;

    @Before
    public void openScreenFromTheLauncher() throws IOException {
        AppHost.start();
        audioService = AppHost.service(AudioService.class);
        screen = Robolectric.buildActivity(Audio370192.class, AppHost.launch("Palembang Podium"))
                .setup().get();
        // The wait is until the player is playing, rather than a single run of the services.
        AppHost.runUntil(() -> audioService.isPlaying());
    }

    @After
    public void closeHost() throws ReflectiveOperationException {
        AppHost.stop();
    }

    @Test
    public void opensWithTheExpandedListAndPlaysItsFirstSong() {
        // Titles are read from the adapter's items, so rows that have not been laid out still
        // count.
        TrackListAdapter rows = (TrackListAdapter) list().getAdapter();
        String[] titles = new String[rows.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = rows.getItem(i).title;
        }
        assertArrayEquals(new String[] { "Palembang Sunrise", "Rowing on the Musi", "Final Lap",
                "Victory Lap", "Jakabaring Radio" }, titles);
        assertEquals("Palembang Sunrise", AppHost.text(screen, R.id.track_title));
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
    }

    @Test
    public void pausePlayAndStopDriveTheServiceAndTheButtons() {
        AppHost.click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        AppHost.click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The stop item is clicked through the shadow's options menu, and the services then run
        // for the stop to reach the player.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(audioService.isStopped());
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        AppHost.click(screen, R.id.next);
        // The track change is waited for here, because the new song must start before the title is
        // checked.
        AppHost.runUntil(() -> audioService.isPlaying());
        assertEquals("Rowing on the Musi", AppHost.text(screen, R.id.track_title));
        AppHost.click(screen, R.id.prev);
        AppHost.runUntil(() -> audioService.isPlaying());
        assertEquals("Palembang Sunrise", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksAndShowsTheTime() {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
        AppHost.runServices();
        assertEquals(2000, audioService.getPosition());
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModes() {
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] repeatToasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] repeatModes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            AppHost.click(screen, R.id.indicator_repeat);
            assertEquals(repeatModes[i], audioService.getRepeatMode());
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sharesTheRowsTagsAndTheUriOfARemoteSongPlaying() {
        // Item 4 on row 1 puts that row's tags in parentheses after the title.
        AppHost.chooseFromRowMenu(screen, 1, 4);
        assertEquals("Listening to Rowing on the Musi (Energy of Asia, Sriwijaya Strings)",
                AppHost.sharedText(screen));
        // Item 15 plays the remote row. The options share then names the remote song and adds its
        // address.
        AppHost.chooseFromRowMenu(screen, 3, 15);
        AppHost.runUntil(() -> audioService.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Victory Lap " + REMOTE_SONG, AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheStatusOfTheLiveStreamAndTheTagsOfABundledSong() {
        AppHost.chooseFromRowMenu(screen, 4, 6);
        // The flag is set once the dialog is shown, after the status has been fetched.
        AppHost.runUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.text(info, R.id.shoutcast_text).startsWith("Status: online"));
        // The dialog is cancelled and the services run, so the flag and dialog state are cleared
        // before the second row is chosen.
        info.cancel();
        AppHost.runServices();
        AppHost.chooseFromRowMenu(screen, 0, 6);
        AppHost.runUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Palembang Sunrise", AppHost.text(info, R.id.title_text));
        assertEquals("Jakabaring Brass", AppHost.text(info, R.id.artist_text));
        assertEquals("Energy of Asia", AppHost.text(info, R.id.album_text));
        assertEquals("2018", AppHost.text(info, R.id.year_text));
        // For a bundled song, the status field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aBundledSongThatCannotBeOpenedGivesAToastInsteadOfTrackInfo() {
        // This screen's rule: a bundled file that cannot be opened is reported as a track not
        // found, where 370186 shows its title only. The screen and the service share the list.
        audioService.getPlaylist().getItem(2).uri = "missing.ogg";
        AppHost.chooseFromRowMenu(screen, 2, 6);
        AppHost.runServices();
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsABundledSongAsNotificationSoundButNotTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The live row is refused as the notification sound. Item 2 on the bundled row then sets
        // it once the services have run.
        AppHost.chooseFromRowMenu(screen, 4, 2);
        assertEquals("A live stream can't be used as notification sound.", ShadowToast.getTextOfLatestToast());
        AppHost.chooseFromRowMenu(screen, 0, 2);
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsAndPlaysARemoteSongThenDeletesIt() {
        AudioCacheService cacheService = AppHost.service(AudioCacheService.class);
        AppHost.chooseFromRowMenu(screen, 3, 11);
        // All three conditions are needed: the song is cached, the player is playing, and it is
        // playing this song.
        AppHost.runUntil(() -> cacheService.isItemCached(REMOTE_SONG) && audioService.isPlaying()
                && audioService.getCurrentItem().uri.equals(REMOTE_SONG));
        // The downloaded song plays from the cache, not from the network.
        assertFalse(audioService.isStreaming());
        // Item 19 deletes the cached song.
        AppHost.chooseFromRowMenu(screen, 3, 19);
        AppHost.runUntil(() -> !cacheService.isItemCached(REMOTE_SONG));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShowing() {
        // The refresh item is taken from the inflated options menu, so its action view can be
        // checked.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // A spinner is shown as the action view while the list is expanded again, and it is
        // removed when the services have run.
        assertNotNull(refresh.getActionView());
        AppHost.runServices();
        assertNull(refresh.getActionView());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }
}
