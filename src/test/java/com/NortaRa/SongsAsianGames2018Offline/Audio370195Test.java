/*
 * Checks the Audio370195 screen end to end against the host's AudioService. It covers the launched
 * list and autoplay, the play controls, seeking, the kept shuffle and repeat modes, sharing, track
 * info, setting sounds, the row menu's player and download entries, and refreshing the saved list.
 * Each test starts the host first. Most tests then open the screen through open(), as from the
 * notification so that playback stays stopped, and some call it again to see what a second screen
 * loads. Rows are found by adapter position and row menu entries by the group numbers listed on
 * the class, and the host runs the services after each step that hands work to them.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen 370195 as the launcher opens it; AppHost runs the services and the stub server. Row menu
 * groups: 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11 download and play,
 * 12 download, 13 cancel the download, 14 play, 16 pause, 17 stop, 18 reset progress, 19 delete.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370195Test {
    /**
     * Address of the remote row on the stub server; sharing it appends this, and both the cache
     * and the cancel intent key on it.
     */
    private static final String REMOTE_SONG = "http://localhost:8370/songs/remote2.ogg";
    private Audio370195 screen;
    /**
     * The host's AudioService, shared by every screen a test opens.
     */
    private AudioService player;

    @Before
    public void startHost() throws IOException {
        AppHost.start();
        player = AppHost.service(AudioService.class);
    }

    @After
    public void stopHost() throws ReflectiveOperationException {
        AppHost.stop();
    }

    @Test
    public void theLauncherOpensTheScreenWhichListsTheExpandedTracksAndPlaysTheFirst() {
        // Only this test opens the screen from the launcher, the path on which the screen starts
        // the first track by itself.
        screen = Robolectric.buildActivity(Audio370195.class, AppHost.launch("Jakarta Encore"))
                .setup().get();
        AppHost.runServices();

        List<String> tracks = new ArrayList<>();
        // The row count comes from the player's playlist, so the rows are checked against what the
        // service holds.
        for (int i = 0; i < player.getPlaylist().size(); i++) {
            tracks.add(rowTitle(i));
        }
        assertEquals(Arrays.asList("Lights of Jakarta", "Palembang Drums", "Farewell Torch", "Medal Night",
                "Jakarta Games Radio"), tracks);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Lights of Jakarta", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void playPauseNextPreviousAndStopDriveThePlayer() {
        open();
        // Opened as from the notification, the screen leaves the player stopped.
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        AppHost.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        // While playing, the pause button replaces play, and play comes back once the player is
        // paused.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        AppHost.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        AppHost.click(screen, R.id.next);
        assertEquals("Palembang Drums", AppHost.text(screen, R.id.track_title));
        AppHost.click(screen, R.id.prev);
        // After previous, the title is checked on the service's current item rather than on the
        // view.
        assertEquals("Lights of Jakarta", player.getCurrentItem().title);
        // Stop is an options menu item; the title reads No track only after the services have run.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksAndShowsTheTimes() {
        open();
        AppHost.click(screen, R.id.play);
        // The first bundled track lasts three seconds, so the total reads 0:03.
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user drag to 2000 ms; the service's position and the shown 0:02 agree once the
        // services have run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.runServices();
        assertEquals(2000, player.getPosition());
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextScreen() {
        open();
        AppHost.click(screen, R.id.indicator_shuffle);
        // Two repeat taps from OFF pass through ONE_TRACK and reach ALL_TRACKS.
        AppHost.click(screen, R.id.indicator_repeat);
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // A second screen reads back the modes that the first one stored.
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void aRowIsSharedWithItsDetailsAndTheMenuSharesTheCurrentTrack() {
        open();
        // Row 1 is bundled with an artist, so the artist follows in parentheses; row 3 is remote,
        // so its URL is appended instead.
        AppHost.chooseFromRowMenu(screen, 1, 4);
        assertEquals("Listening to Palembang Drums (Bamboo Drummers)", AppHost.sharedText(screen));
        AppHost.chooseFromRowMenu(screen, 3, 4);
        assertEquals("Listening to Medal Night " + REMOTE_SONG, AppHost.sharedText(screen));
        // The menu's share uses the player's current item, the first track, even though nothing is
        // playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Lights of Jakarta", AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoOfABundledSongShowsItsTags() {
        open();
        AppHost.chooseFromRowMenu(screen, 0, 6);
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals("Harbour Strings", AppHost.text(info, R.id.artist_text));
        assertEquals("2018", AppHost.text(info, R.id.year_text));
        // A bundled song has no stream status, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersStatus() {
        open();
        AppHost.chooseFromRowMenu(screen, 4, 6);
        Dialog info = AppHost.awaitTrackInfo();
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online"));
        // For the live stream the status is shown and the tag fields are hidden instead.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aBundledSongBecomesTheAlarmSoundButTheLiveStreamCannot() {
        // Storage and settings rights are in place before the screen opens.
        allowSettingSounds();
        open();
        AppHost.chooseFromRowMenu(screen, 0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Group 2, notification sound, refuses the live row with a toast.
        AppHost.chooseFromRowMenu(screen, 4, 2);
        assertEquals("A live stream can't be used as notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedFirst() {
        // Without the write-settings right, choosing a sound first asks the user in a dialog.
        AppHost.setWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        AppHost.chooseFromRowMenu(screen, 0, 2);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog sends the user to the system screen for changing settings.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runServices();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // The right is granted while the user is away; the returned result, code 0 with no data,
        // then carries on with the notification sound.
        allowSettingSounds();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRowMenuPlaysPausesResetsAndStopsATrack() {
        open();
        // On row 2, group 14 plays, 16 pauses, 18 resets the progress and 17 stops.
        AppHost.chooseFromRowMenu(screen, 2, 14);
        assertEquals("Farewell Torch", player.getCurrentItem().title);
        AppHost.chooseFromRowMenu(screen, 2, 16);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        // Seeking to 1.5 s first makes the reset visible as a drop to 0.
        player.seekTo(1500);
        AppHost.chooseFromRowMenu(screen, 2, 18);
        assertEquals(0, player.getPosition());
        AppHost.chooseFromRowMenu(screen, 2, 17);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void theRowMenuDownloadsAndPlaysDeletesAndCancelsADownload() {
        open();
        AppHost.chooseFromRowMenu(screen, 3, 11);
        // Download and play is done only when the song is cached and the player is also playing
        // it.
        AppHost.runUntil(() -> cache().isCached(REMOTE_SONG)
                && (player.getPlayerState() == AudioService.PlayerState.Playing));
        assertEquals("Medal Night", player.getCurrentItem().title);
        AppHost.chooseFromRowMenu(screen, 3, 19);
        AppHost.runUntil(() -> !cache().isCached(REMOTE_SONG));
        // Download and cancel are passed straight to onContextItemSelected, and the services are
        // not run, so the cancel is only queued and is read back from the started services.
        screen.onContextItemSelected(AppHost.rowEntry(screen, 3, 12));
        screen.onContextItemSelected(AppHost.rowEntry(screen, 3, 13));
        List<Intent> requests = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The last started service must be the cancel intent, naming the remote song.
        Intent cancel = requests.get(requests.size() - 1);
        assertEquals("com.NortaRa.SongsAsianGames2018Offline.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE_SONG, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void refreshBuildsTheListAfreshAndTheNextVisitLoadsTheSavedOne() {
        open();
        // Kept to show that refresh installs a new playlist object.
        Playlist expanded = player.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        AppHost.runServices();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertNotSame(expanded, player.getPlaylist());
        // Right after the refresh the manager reports the list as saved; a newly opened screen
        // reports it fresh and still has the live stream in its fifth row.
        assertEquals(PlaylistStatus.SAVED, Audio370195_PlaylistManager.readStatus(screen));
        open();
        assertEquals(PlaylistStatus.FRESH, Audio370195_PlaylistManager.readStatus(screen));
        assertEquals("Jakarta Games Radio", rowTitle(4));
    }

    /**
     * Opens the screen as from the notification, so that it does not start playback by itself.
     */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio370195.class)
                .putExtra("fromNotification", true);
        screen = Robolectric.buildActivity(Audio370195.class, intent).setup().get();
        // Running the services lets the list arrive before the test reads any row.
        AppHost.runServices();
    }

    private String rowTitle(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row must already be laid out, or the list has no view holder at that position.
        return AppHost.text(list.findViewHolderForAdapterPosition(position).itemView, R.id.row_title);
    }

    private AudioCacheMap cache() {
        // The cache map for this file name, read through AudioCacheService rather than through the
        // screen.
        return AudioCacheService.getCache("audio_cache.dat");
    }

    /**
     * What a user grants for sounds: storage, mounted, and the right to change system settings.
     */
    private static void allowSettingSounds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.setWriteSettings(AppOpsManager.MODE_ALLOWED);
    }
}
