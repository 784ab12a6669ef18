/*
 * Drives the screen through its launcher intent under Robolectric, checking its track list,
 * buttons, options menu and row menu against the AudioService that AppHost starts before each test
 * and stops after it. Each test opens the screen with open, which builds and sets up the activity
 * and then runs the services so that the playlist load or expansion is done before anything is
 * asserted. closeScreen takes the activity through its lifecycle so that a later open reads what
 * was saved. Assertions read state straight from the service, the adapter and Robolectric shadows.
 * For that reason each step must idle the main looper or run the services before it is checked.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the Stadium Songs screen, opened from the launcher, with AppHost running the
 * services and the stub server. Its arrays list a playlist entry, so its list goes through
 * Audio370187_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370187Test {
    /**
     * URI of the one remote row, which points at localhost; both the share text and the download
     * cache are checked against it.
     */
    private static final String REMOTE = "http://localhost:8370/songs/remote2.ogg";
    /**
     * Titles in adapter order; the position constants below index into this list, so reordering it
     * means moving them too.
     */
    private static final List<String> TITLES = Arrays.asList(
            "Torch Relay", "Closing Night", "Lantern Parade", "Medal Parade", "Games Radio");
    /**
     * Row positions into TITLES: MEDAL is the remote track and RADIO the live stream; position 2
     * has no constant because no test picks it.
     */
    private static final int TORCH = 0, CLOSING = 1, MEDAL = 3, RADIO = 4;

    /**
     * Looked up again for every test, after AppHost.start, so no test sees a service from an
     * earlier test.
     */
    private AudioService audioService;
    /**
     * Kept so that closeScreen can drive the same activity that open built.
     */
    private ActivityController<Audio370187> controller;
    /**
     * The activity most recently opened; titles and row read from it.
     */
    private Audio370187 screen;

    /**
     * Runs before every test so that each test starts from a freshly started host.
     */
    @Before
    public void startHost() throws Exception {
        AppHost.start();
        audioService = AppHost.service(AudioService.class);
    }

    /**
     * Runs after every test, failed ones included, so services and the stub server do not carry
     * over into the next test.
     */
    @After
    public void stopHost() throws Exception {
        AppHost.stop();
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedAndSavedByItsManager() {
        open(null);
        // setup plus runServices must have expanded all five tracks into the adapter by now.
        assertEquals(TITLES, titles());
        // SAVED is reported once the expanded list has been written to the JSON file checked on
        // the next line.
        assertEquals(PlaylistStatus.SAVED, Audio370187_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio370187_playlist.json").exists());
        // Auto-play waits for a service that is preparing or paused on another list; this one is idle.
        assertTrue(audioService.isStopped());
        // With nothing auto-played, the title shows the placeholder rather than the empty string
        // left after a stop.
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void reopeningLoadsTheSavedPlaylistWithItsCurrentTrack() {
        open(null);
        row(MEDAL).performClick();
        // Lets the service act on the clicked row before the screen is torn down.
        AppHost.runServices();
        closeScreen();
        // A second open must load the saved list with MEDAL as current instead of starting again
        // at index 0.
        open(null);
        assertEquals(TITLES, titles());
        assertEquals(MEDAL, audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinnerMeanwhile() {
        open(null);
        Menu menu = AppHost.optionsMenu(screen);
        // Selecting refresh starts a new expansion and puts a progress action view on the menu
        // item until it ends.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        AppHost.runServices();
        // Once the services finish, the action view is cleared and the list is saved again.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(TITLES, titles());
        assertEquals(PlaylistStatus.SAVED, Audio370187_PlaylistManager.getStatus(screen));
    }

    @Test
    public void playsPausesSeeksMovesAndStopsWithTheTimesAndSeekBar() {
        open(null);
        AppHost.click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals("Torch Relay", AppHost.text(screen, R.id.track_title));
        // The first track's length is shown as 0:03.
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The elapsed label follows the looper clock, so one simulated second reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-driven change to 2000 ms updates the label at once, but the service only reaches
        // that position after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audioService.getPosition());
        AppHost.click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next and prev still change the shown title while playback is paused.
        AppHost.click(screen, R.id.next);
        assertEquals("Closing Night", AppHost.text(screen, R.id.track_title));
        AppHost.click(screen, R.id.prev);
        assertEquals("Torch Relay", AppHost.text(screen, R.id.track_title));
        // Stop from the options menu goes through the service, after which the title is blanked to
        // "" rather than set to the placeholder.
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.stop));
        AppHost.runServices();
        assertTrue(audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void startsItsFirstTrackWhenTheServiceIsPausedOnAnotherPlaylist() {
        // A one-track list under another id, started and then paused, so that the service is
        // paused on a different playlist when the screen opens.
        Playlist other = new Playlist.PlaylistExpander("Audio370187/other", "Other").addTracks(
                new String[] { "track3.ogg" }, new String[] { "Other" }, new String[] { "" },
                new String[] { "asset" }).build();
        audioService.setPlaylist(other);
        audioService.onStartCommand(new Intent(audioService.getPlayAction()), 0, 1);
        // Idling between the two commands lets play take effect before pause arrives.
        shadowOf(Looper.getMainLooper()).idle();
        audioService.onStartCommand(new Intent(audioService.getPauseAction()), 0, 2);
        open(null);
        // Opening now swaps this screen's list into the service and plays its first track.
        assertTrue(audioService.isPlaying());
        assertEquals("Audio370187/playlist_837420_417767_370187", audioService.getPlaylist().id);
        assertEquals("Torch Relay", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatTogglesApplyToTheSharedPlaylistAndTellTheUser() {
        open(null);
        // Each shuffle click flips the mode and shows a toast; the second click returns it to
        // SEQUENTIAL.
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Three repeat clicks starting from OFF step through ONE_TRACK, ALL_TRACKS and back to
        // OFF, recording the toast and the mode after each click.
        for (int i = 0; i < 3; i++) {
            AppHost.click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            modes.add(audioService.getRepeatMode());
        }
        assertEquals(Arrays.asList("Repeating current song", "Repeating all songs", "Repeat is off"), toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF), modes);
    }

    @Test
    public void sharesTheTitleWithTagsAndTheUriOfRemoteTracksOnly() {
        open(null);
        // Row-menu entry 4 shares a row: the bundled CLOSING adds its artist in parentheses, while
        // the remote MEDAL adds its URI instead.
        AppHost.chooseFromRowMenu(screen, CLOSING, 4);
        assertEquals("Listening to Closing Night (Stadium Band)", AppHost.sharedText(screen));
        AppHost.chooseFromRowMenu(screen, MEDAL, 4);
        assertEquals("Listening to Medal Parade " + REMOTE, AppHost.sharedText(screen));
        AppHost.click(screen, R.id.play);
        // The options-menu share uses the now-playing track and gives only its title.
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.share));
        assertEquals("Listening to Torch Relay", AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoOfABundledSongShowsItsTags() {
        open(null);
        AppHost.chooseFromRowMenu(screen, TORCH, 6);
        // The info is gathered asynchronously, so the test runs until the screen flags the dialog
        // as showing, then idles so that the dialog is filled.
        AppHost.runUntil(() -> screen.showingTrackInfo);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Torch Relay", AppHost.text(info, R.id.title_text));
        assertEquals("Stadium Band", AppHost.text(info, R.id.artist_text));
        assertEquals("Stadium Songs", AppHost.text(info, R.id.album_text));
        assertEquals("2018", AppHost.text(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamAsksItsStatusPageUnlessItLastGaveBadHtml() {
        open(null);
        AppHost.chooseFromRowMenu(screen, RADIO, 6);
        AppHost.runUntil(() -> screen.showingTrackInfo);
        shadowOf(Looper.getMainLooper()).idle();
        // For the live stream, the status page's text lands in trackInfoShoutcast.
        assertTrue(screen.trackInfoShoutcast.startsWith("Status: online"));
        closeScreen();
        Bundle saved = new Bundle();
        // Restores the screen with the stream's status URL recorded as the last page that returned
        // bad HTML.
        saved.putString("LastBad7Html", "http://localhost:8370/live");
        open(saved);
        AppHost.chooseFromRowMenu(screen, RADIO, 6);
        // A single idle is enough here, with no runUntil, because no status request is made and
        // the info is shown with an empty status.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void setsABundledSongAsAlarmSoundButRefusesTheLiveStream() {
        // Both permissions are granted and storage mounted up front, so entry 3 can set the alarm
        // without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null);
        AppHost.chooseFromRowMenu(screen, TORCH, 3);
        AppHost.runServices();
        // After entry 3 and a service run, the default alarm sound is no longer null.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        AppHost.chooseFromRowMenu(screen, RADIO, 3);
        // The same entry on the live stream is refused with a toast.
        assertEquals("A live stream can't be used as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRingtoneEntryNeedsAPhoneRadio() {
        open(null);
        // Row-menu group 1 is present with the default phone type and drops out once the type is
        // set to none.
        assertTrue(AppHost.rowMenuGroups(screen, TORCH).contains(1));
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(AppHost.rowMenuGroups(screen, TORCH).contains(1));
    }

    @Test
    public void downloadsARemoteSongThenPlaysItAndDeletesItOnRequest() {
        open(null);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Entry 11 downloads the remote track and then plays it; the test runs until playback
        // starts.
        AppHost.chooseFromRowMenu(screen, MEDAL, 11);
        AppHost.runUntil(() -> audioService.isPlaying());
        assertTrue(cache.isItemCached(REMOTE));
        assertEquals("Medal Parade", AppHost.text(screen, R.id.track_title));
        // Entry 19 removes it from the cache, which the test waits for.
        AppHost.chooseFromRowMenu(screen, MEDAL, 19);
        AppHost.runUntil(() -> !cache.isItemCached(REMOTE));
    }

    @Test
    public void theRowMenuPausesResetsAndStopsTheCurrentTrack() {
        open(null);
        // Entries 14, 16, 18 and 17 play, pause, return to zero and stop the row's track, each
        // given time by a service run or a looper idle.
        AppHost.chooseFromRowMenu(screen, CLOSING, 14);
        AppHost.runServices();
        assertEquals("Closing Night", AppHost.text(screen, R.id.track_title));
        // One second of playback gives the later return to zero a nonzero position to start from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.chooseFromRowMenu(screen, CLOSING, 16);
        AppHost.runServices();
        assertTrue(audioService.isPaused());
        AppHost.chooseFromRowMenu(screen, CLOSING, 18);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audioService.getPosition());
        AppHost.chooseFromRowMenu(screen, CLOSING, 17);
        AppHost.runServices();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void withoutAPlaylistYetNextAndPreviousOnlySaySo() {
        // Built without open, so the services are never run and the screen has no playlist when
        // next is clicked.
        screen = Robolectric.buildActivity(Audio370187.class, launch()).setup().get();
        AppHost.click(screen, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedExpansionStopsTheSpinner() {
        open(null);
        Menu menu = AppHost.optionsMenu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // Sends the manager's error broadcast by hand, with its action prefix and status extra;
        // the refresh spinner must go away on it.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                Audio370187_PlaylistManager.getActionPrefix() + "broadcast.ERROR").putExtra(
                "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    /**
     * The intent with which the launcher opens the screen titled Stadium Songs.
     */
    private static Intent launch() {
        return AppHost.launch("Stadium Songs");
    }

    /**
     * Restores from savedState when one is given and otherwise starts fresh, then runs the
     * services so that load, expansion and any auto-play have finished.
     */
    private void open(Bundle savedState) {
        controller = Robolectric.buildActivity(Audio370187.class, launch());
        screen = ((savedState != null) ? controller.setup(savedState) : controller.setup()).get();
        AppHost.runServices();
    }

    /**
     * Leaves the screen as Android does, which saves its playlist.
     */
    private void closeScreen() {
        // Pause, stop and destroy in that order, as Android does, then run the services so the
        // save has finished before the next open.
        controller.pause().stop().destroy();
        AppHost.runServices();
    }

    /**
     * Reads titles from the adapter rather than from views, so rows outside the viewport count
     * too; the adapter is cast to TrackListAdapter.
     */
    private List<String> titles() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((TrackListAdapter) adapter).getItem(i).title);
        }
        return titles;
    }

    private View row(int position) {
        // Idling first lets the RecyclerView lay out and bind; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position)
                .itemView;
    }
}
