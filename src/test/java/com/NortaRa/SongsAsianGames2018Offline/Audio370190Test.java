/*
 * Robolectric tests for screen Audio370190. Its list is built from the arrays, so there is no
 * playlist manager and no refresh item. Each test opens the screen itself through open(), after
 * setting storage, permission or write-settings state where the test needs it. open() builds a new
 * activity from the launcher intent and then runs the host's services. The tests act through
 * buttons, options items and row menu items, and check the AudioService, the AudioCacheService and
 * its files, the dialogs, the toasts and the system sounds. The host is started and stopped around
 * every test, and one test also opens screen Audio370186 to show how the two lists share one
 * player.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen 370190 as the app joins it: opened from the launcher, with AppHost running the services
 * and the stub server. Its list is built straight from its arrays: three bundled songs, a remote
 * file (row 3) and the live stream (row 4).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370190Test {
    /**
     * The addresses of row 3 and of the live stream. The cache keys its items by these strings.
     */
    private static final String REMOTE = "http://localhost:8370/songs/remote2.ogg";
    private static final String LIVE = "http://localhost:8370/live";

    /**
     * The application context is used for granting permissions, looking up system sounds and
     * reaching the telephony service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio370190 screen;
    private AudioService player;

    @Before
    public void startHost() throws IOException {
        // Only the host is started here, so each test can change the environment before the screen
        // opens.
        AppHost.start();
        player = AppHost.service(AudioService.class);
    }

    @After
    public void stopHost() throws ReflectiveOperationException {
        AppHost.stop();
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
        open(launch());
        assertEquals(Arrays.asList("Jakarta Sunrise", "Harbour Relay", "Closing Lanterns", "Victory Lap",
                "Games Radio"), rowTitles());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        // The seek bar's maximum is the duration in milliseconds, so 3000 matches the 0:03 label.
        assertEquals(3000, seekBar().getMax());
        // The play button is hidden while a song plays, and pause is shown instead.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Built straight from its arrays, the list has nothing to refresh.
        assertNull(AppHost.optionsMenu(screen).findItem(R.id.refresh));
        // Opened again while a song plays, it leaves that song playing.
        AppHost.click(screen, R.id.next);
        // The services run before the reopen, so the player has already moved to the second song.
        AppHost.runServices();
        // A second activity is built without destroying the first. It must read the current song
        // from the service.
        open(launch());
        assertEquals("Harbour Relay", player.getPlaylist().getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
    }

    @Test
    public void aReturnThroughTheNotificationStartsNoPlayback() {
        // With the notification extra set, the screen shows the "No track" placeholder and starts
        // nothing.
        open(launch().putExtra("fromNotification", true));
        assertTrue(player.isStopped());
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void theControlsPausePlayMoveOnGoBackAndStop() {
        open(launch());
        AppHost.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        AppHost.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        AppHost.click(screen, R.id.next);
        assertEquals("Harbour Relay", AppHost.text(screen, R.id.track_title));
        // The total label follows the current song, so the four-second second song reads 0:04.
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        AppHost.click(screen, R.id.prev);
        assertEquals("Jakarta Sunrise", AppHost.text(screen, R.id.track_title));
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.stop));
        AppHost.runServices();
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        // After a stop, the seek bar goes back to 0.
        assertEquals(0, seekBar().getProgress());
    }

    @Test
    public void draggingTheSeekBarSeeksTheSong() {
        open(launch());
        SeekBar bar = seekBar();
        // The label changes as soon as the bar is dragged. The player's position changes only
        // after the services run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
        AppHost.runServices();
        assertEquals(2000, player.getPosition());
    }

    @Test
    public void theIndicatorsAndTheMenuSetShuffleAndRepeat() {
        open(launch());
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle has two states, so a second click returns it to SEQUENTIAL.
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);

        List<Playlist.RepeatMode> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AppHost.click(screen, R.id.indicator_repeat);
            modes.add(player.getRepeatMode());
        }
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF), modes);
        // Only the toast of the last click is checked. It matches the OFF state that the cycle
        // ends in.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The options item sets ALL_TRACKS directly from OFF, without stepping through the
        // indicator's cycle.
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void sharesTheSongPlayingAndARowsRemoteTrackWithItsAddress() {
        open(launch());
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.share));
        assertEquals("Listening to Jakarta Sunrise", AppHost.sharedText(screen));
        // Item 4 on the remote row appends the row's address to the shared text.
        AppHost.chooseFromRowMenu(screen, 3, 4);
        assertEquals("Listening to Victory Lap " + REMOTE, AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoOfABundledSongShowsItsTags() {
        open(launch());
        AppHost.chooseFromRowMenu(screen, 0, 6);
        // The dialog is awaited because the tags are read off the main thread.
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals("Jakarta Sunrise", AppHost.text(info, R.id.title_text));
        assertEquals("Palembang Strings", AppHost.text(info, R.id.artist_text));
        assertEquals("Asian Games 2018", AppHost.text(info, R.id.album_text));
        assertEquals("2018", AppHost.text(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusOfItsServer() {
        open(launch());
        AppHost.chooseFromRowMenu(screen, 4, 6);
        Dialog info = AppHost.awaitTrackInfo();
        // The title is checked only by its prefix, since the live row's title may carry more text.
        assertTrue(AppHost.text(info, R.id.title_text).startsWith("Games Radio"));
        assertTrue(AppHost.text(info, R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void settingARingtoneFirstGetsSettingsAccessThenStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings access refused, the screen first asks for it with a dialog before it
        // asks for storage.
        AppHost.setWriteSettings(AppOpsManager.MODE_ERRORED);
        open(launch());
        AppHost.chooseFromRowMenu(screen, 0, 1);
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog starts the system write-settings screen for a result.
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runServices();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is allowed before the result returns, so the screen's recheck passes and it goes
        // on to request storage access.
        AppHost.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // The request code equals the row menu item, 1, so the ringtone is what gets set once
        // storage access is granted.
        assertEquals(1, storage.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is handed over for the same permissions the screen asked for.
        screen.onRequestPermissionsResult(1, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsNotificationAndAlarmSoundsOnceAllowed() {
        allowSounds();
        open(launch());
        // Item 2 on row 1 sets the notification sound and item 3 on row 2 sets the alarm. The two
        // songs differ, so the two URIs differ.
        AppHost.chooseFromRowMenu(screen, 1, 2);
        AppHost.chooseFromRowMenu(screen, 2, 3);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(notification);
        assertNotEquals(notification,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesALiveStreamOrMissingStorageAndOffersNoRingtoneWithoutAPhoneRadio() {
        allowSounds();
        open(launch());
        // The live row is refused for the alarm, and the toast names the sound type that was asked
        // for.
        AppHost.chooseFromRowMenu(screen, 4, 3);
        assertEquals("A live stream can't be used as alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, even a bundled song is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppHost.chooseFromRowMenu(screen, 0, 2);
        assertEquals("External storage is needed to set the notification sound.",
                ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone radio, the ringtone item 1 is left out of the row menu.
        assertFalse(AppHost.rowMenuGroups(screen, 0).contains(1));
    }

    @Test
    public void downloadsARemoteTrackThenPlaysIt() {
        open(launch());
        // Item 11 downloads the remote track and then plays it. The wait needs both the playing
        // state and the track's address.
        AppHost.chooseFromRowMenu(screen, 3, 11);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        AppHost.runUntil(() -> player.isPlaying() && REMOTE.equals(player.getCurrentItem().uri));
        assertTrue(cache.isItemCached(REMOTE));
        // A cached item has a file on disk at the path the cache reports for it.
        assertTrue(new File(cache.getItemPath(REMOTE)).exists());
        // Item 19 deletes the download, so the next item 11 must download the track again.
        AppHost.chooseFromRowMenu(screen, 3, 19);
        AppHost.runUntil(() -> !cache.isItemCached(REMOTE));

        // Opened from the launcher while another screen's list plays, it plays the track too.
        Activity other = Robolectric.buildActivity(Audio370186.class, AppHost.launch("Games Anthems"))
                .setup().get();
        // The other screen's services run so that its list is delivered before its row menu is
        // used.
        AppHost.runServices();
        // Item 15 on the other screen's row 3 makes that screen's list the one playing.
        AppHost.chooseFromRowMenu(other, 3, 15);
        AppHost.runUntil(() -> player.isPlaying() && "Medal Ceremony".equals(player.getNowPlayingText()));
        open(launch());
        // Reopened while the other list plays, this screen's item 11 still downloads its track and
        // switches the player to it.
        AppHost.chooseFromRowMenu(screen, 3, 11);
        AppHost.runUntil(() -> player.isPlaying() && REMOTE.equals(player.getCurrentItem().uri));
    }

    @Test
    public void theRowMenuDownloadsCancelsAndDeletesARemoteTrack() {
        open(launch());
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // The live stream keeps the downloader busy, so the track waits in its queue.
        cache.enqueueDownload(LIVE);
        // The wait for DOWNLOADING makes sure the live download really holds the downloader before
        // the track is queued.
        AppHost.runUntil(() -> cache.getItem(LIVE).state == CacheItem.CacheState.DOWNLOADING);
        // Item 12 queues the download and item 13 cancels it while it is still waiting, so no file
        // is ever written.
        AppHost.chooseFromRowMenu(screen, 3, 12);
        AppHost.chooseFromRowMenu(screen, 3, 13);
        AppHost.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        // Cancelling the live download frees the downloader for the second try.
        cache.cancelDownload(LIVE);
        assertFalse(new File(cache.getItemPath(REMOTE)).exists());

        AppHost.chooseFromRowMenu(screen, 3, 12);
        AppHost.runUntil(() -> cache.isItemCached(REMOTE));
        File download = new File(cache.getItemPath(REMOTE));
        assertTrue(download.exists());
        // Downloading alone leaves the current song playing.
        assertEquals("Jakarta Sunrise", player.getNowPlayingText());
        AppHost.chooseFromRowMenu(screen, 3, 19);
        AppHost.runUntil(() -> !cache.isItemCached(REMOTE));
        // The delete removes the file as well as the cache entry.
        assertFalse(download.exists());
    }

    @Test
    public void theRowMenuPausesPlaysRewindsAndStopsTheCurrentTrackAndStreamsARemoteOne() {
        open(launch());
        // Items 16 and 14 on the current row pause it and play it again.
        AppHost.chooseFromRowMenu(screen, 0, 16);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        AppHost.chooseFromRowMenu(screen, 0, 14);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        // The services run after the seek so that the player is at 2000 before item 18 rewinds it
        // to 0.
        player.seekTo(2000);
        AppHost.runServices();
        AppHost.chooseFromRowMenu(screen, 0, 18);
        assertEquals(0, player.getPosition());
        // Item 17 stops the player.
        AppHost.chooseFromRowMenu(screen, 0, 17);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        // Item 15 on the remote row plays it from the network without caching it.
        AppHost.chooseFromRowMenu(screen, 3, 15);
        assertEquals("Victory Lap", player.getNowPlayingText());
        assertTrue(player.isStreaming());
    }

    /**
     * The intent with which a tap on the title Harbour Anthems in the launcher opens the screen.
     */
    private static Intent launch() {
        return AppHost.launch("Harbour Anthems");
    }

    /**
     * Replaces the screen field with a newly built activity, then runs the services so the list
     * and playback settle.
     */
    private void open(Intent intent) {
        screen = Robolectric.buildActivity(Audio370190.class, intent).setup().get();
        AppHost.runServices();
    }

    /**
     * Both conditions that the sound items check: mounted storage and the storage write
     * permission.
     */
    private void allowSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    /**
     * Reads each row's title from its bound view holder, for every position the adapter reports.
     */
    private List<String> rowTitles() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(AppHost.text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }
        return titles;
    }
}
