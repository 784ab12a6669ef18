/*
 * Opens the Audio370188 screen from the launcher before each test, then checks that it fills its
 * list and starts its first track on the shared AudioService. It also checks that its buttons,
 * options menu and row menu drive that service. The setup runs the services after the activity is
 * built, so auto-play has already happened when a test begins. Every later step that reaches the
 * service is followed by a service run, a runUntil or a looper idle before its assertion. State is
 * shared through the service, so one test also opens another screen's list and checks what the
 * service plays next. The list is built from arrays, so there is no refresh entry.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the launcher opens it, with AppHost running the services and the stub server. On
 * start it hands its list to the idle service and plays the first track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370188Test {
    /**
     * The remote row's URI; the share text, the cache and the playing item are compared against
     * it.
     */
    private static final String REMOTE_SONG = "http://localhost:8370/songs/remote2.ogg";
    /**
     * Used for the title string, for permission grants and for the default ringtone lookups.
     */
    private Application app;
    private AudioService player;
    private Audio370188 screen;

    /**
     * The launch intent is found by the screen's title string, and running the services afterwards
     * lets the screen hand over its list and start playback before any test begins.
     */
    @Before
    public void openScreenFromTheLauncher() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        player = AppHost.service(AudioService.class);
        screen = Robolectric.buildActivity(Audio370188.class,
                AppHost.launch(app.getString(R.string.Audio370188_activity_title))).setup().get();
        AppHost.runServices();
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stop();
    }

    @Test
    public void listsItsTracksAndPlaysTheFirstOnStart() {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Five rows, the last of them the live stream.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Games Radio", AppHost.text(rows.getChildAt(4), R.id.row_title));
        assertTrue(player.isPlaying());
        assertEquals("Torch Relay", AppHost.text(screen, R.id.track_title));
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        // While a track plays, the play button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Opened again while a song plays, it leaves that song playing.
        AppHost.click(screen, R.id.next);
        screen = Robolectric.buildActivity(Audio370188.class,
                AppHost.launch(app.getString(R.string.Audio370188_activity_title))).setup().get();
        AppHost.runServices();
        // Checked on the service's current item, since the freshly opened screen is what would
        // reset it.
        assertEquals("Palembang Nights", player.getPlaylist().getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() {
        AppHost.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        AppHost.click(screen, R.id.play);
        assertTrue(player.isPlaying());
        AppHost.click(screen, R.id.next);
        assertEquals("Palembang Nights", AppHost.text(screen, R.id.track_title));
        // After next, the second track shows its own length of 0:04.
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        AppHost.click(screen, R.id.prev);
        assertEquals("Torch Relay", AppHost.text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The label updates at once; the service position is compared only after the services run,
        // within 100 ms because playback keeps moving.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
        AppHost.runServices();
        assertEquals(2000, player.getPosition(), 100);

        // Stop is picked through the activity's own menu handling rather than through a looked-up
        // item.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(player.isStopped());
        // A real title is blanked on stop.
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSetTheModesOfTheSharedPlaylistAndTheService() {
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Read off the service's playlist object, which shows the toggle changed the shared list
        // itself.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);

        // The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        // These menu items set a mode directly instead of cycling: single gives ONE_TRACK from
        // OFF, and shuffle off restores SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesARowWithARemoteSongsLinkOrTheTrackNowPlaying() {
        // Row 3 is the remote track here, so its share text ends in the URI; row 0 is bundled and
        // gives the title alone.
        AppHost.chooseFromRowMenu(screen, 3, 4);
        assertEquals("Listening to Closing Parade " + REMOTE_SONG, AppHost.sharedText(screen));
        AppHost.chooseFromRowMenu(screen, 0, 4);
        assertEquals("Listening to Torch Relay", AppHost.sharedText(screen));
        // The menu share uses the track now playing, still Torch Relay from start-up.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Torch Relay", AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoOfABundledSongShowsItsTags() {
        AppHost.chooseFromRowMenu(screen, 0, 6);
        // Waits for the info dialog; for a bundled file its shoutcast line stays hidden.
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals("Torch Relay", AppHost.text(info, R.id.title_text));
        assertEquals("Jakarta Brass", AppHost.text(info, R.id.artist_text));
        assertEquals("Asian Games 2018", AppHost.text(info, R.id.album_text));
        assertEquals("2018", AppHost.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        AppHost.chooseFromRowMenu(screen, 4, 6);
        Dialog info = AppHost.awaitTrackInfo();
        assertTrue(AppHost.text(info, R.id.title_text).startsWith("Games Radio"));
        // For row 4, the live stream, the dialog adds the status page text.
        assertTrue(AppHost.text(info, R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void setsARowAsNotificationSoundButNoLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Entry 2 on a bundled row sets the notification sound once the services have run.
        AppHost.chooseFromRowMenu(screen, 0, 2);
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Entry 3 on the live stream is turned away with the alarm-sound toast.
        AppHost.chooseFromRowMenu(screen, 4, 3);
        assertEquals("A live stream can't be used as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForWriteSettingsAndStorageAccessBeforeSettingASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is denied through the app op, so entry 3 first shows a dialog
        // whose positive button opens the system write-settings screen for a result.
        AppHost.setWriteSettings(AppOpsManager.MODE_ERRORED);
        AppHost.chooseFromRowMenu(screen, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runServices();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        AppHost.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With the op allowed, returning RESULT_OK resumes the flow, which then requests storage
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        // The permission answer is delivered by hand with request code 3, after which running the
        // services sets the alarm sound.
        screen.onRequestPermissionsResult(3, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void cacheEntriesDownloadAndPlayDeleteAndDownloadARemoteSong() {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Entry 11 downloads and then plays, 19 deletes the cached copy and 12 only downloads;
        // each step waits on the cache state.
        AppHost.chooseFromRowMenu(screen, 3, 11);
        AppHost.runUntil(() -> player.isPlaying() && "Closing Parade".equals(player.getNowPlayingText()));
        assertTrue(cache.isItemCached(REMOTE_SONG));

        AppHost.chooseFromRowMenu(screen, 3, 19);
        AppHost.runUntil(() -> !cache.isItemCached(REMOTE_SONG));
        AppHost.chooseFromRowMenu(screen, 3, 12);
        AppHost.runUntil(() -> cache.isItemCached(REMOTE_SONG));
        AppHost.chooseFromRowMenu(screen, 3, 19);
        AppHost.runUntil(() -> !cache.isItemCached(REMOTE_SONG));

        // Opened from the launcher while another screen's list plays, it plays the track too.
        Activity other = Robolectric.buildActivity(Audio370186.class, AppHost.launch("Games Anthems"))
                .setup().get();
        AppHost.runServices();
        // Entry 15 on the other screen's row 3 leaves the service playing Medal Ceremony from a
        // different playlist.
        AppHost.chooseFromRowMenu(other, 3, 15);
        AppHost.runUntil(() -> player.isPlaying() && "Medal Ceremony".equals(player.getNowPlayingText()));
        screen = Robolectric.buildActivity(Audio370188.class,
                AppHost.launch(app.getString(R.string.Audio370188_activity_title))).setup().get();
        AppHost.runServices();
        // Entry 11 here must switch the service to this screen's remote URI even while that other
        // list plays.
        AppHost.chooseFromRowMenu(screen, 3, 11);
        AppHost.runUntil(() -> player.isPlaying() && REMOTE_SONG.equals(player.getCurrentItem().uri));
    }

    @Test
    public void playbackEntriesPlayPauseRewindAndStopTheirRow() {
        AppHost.chooseFromRowMenu(screen, 1, 14);
        AppHost.runServices();
        assertEquals("Palembang Nights", player.getNowPlayingText());
        // A manual seek to 3000 gives entry 18 a position to bring back to 0, checked within 100
        // ms; 16 then pauses and 17 stops.
        player.seekTo(3000);
        AppHost.chooseFromRowMenu(screen, 1, 18);
        AppHost.runServices();
        assertEquals(0, player.getPosition(), 100);
        AppHost.chooseFromRowMenu(screen, 1, 16);
        AppHost.runServices();
        assertTrue(player.isPaused());
        AppHost.chooseFromRowMenu(screen, 1, 17);
        AppHost.runServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void aListBuiltFromItsArraysHasNoRefresh() {
        Menu menu = AppHost.optionsMenu(screen);
        assertNull(menu.findItem(R.id.refresh));
        // share being present shows the menu was inflated, so the null for refresh means that item
        // is absent.
        assertNotNull(menu.findItem(R.id.share));
    }
}
