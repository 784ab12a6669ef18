/*
 * Drives the Audio370186 screen against AppHost's services and stub server. Each test opens the
 * screen from the launcher by its title, then acts through clicks, the options menu, row taps and
 * row menu entries. It checks what AudioService and AudioCacheService hold and what the screen
 * shows. start and stop must pair around every test, since services, media registrations and the
 * app's static caches live in static fields. After any action that starts a service, runServices
 * or runUntil must run before asserting, because only then do the service calls and their
 * broadcasts back to the screen happen.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio370186Test {
    private static final String TITLE = "Games Anthems";
    /**
     * The stub server's port from AppHost; a URL like this has media info only if AppHost
     * registered it or a cached download of it exists.
     */
    private static final String REMOTE = "http://localhost:8370/songs/remote1.ogg";
    /**
     * AppHost gives this URL a media info with no length and a single event far ahead, so playing
     * it never reaches an end.
     */
    private static final String LIVE = "http://localhost:8370/live";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every open(), while the service instances stay the same across screens until
     * stop.
     */
    private Audio370186 screen;

    @Before
    public void start() throws Exception {
        AppHost.start();
    }

    @After
    public void stop() throws Exception {
        // Destroys the services and clears the static state; without it the next test would start
        // with this test's playlist, receivers and cache map.
        AppHost.stop();
    }

    @Test
    public void theLauncherOpensTheScreenWhichListsTheTracksAndPlaysTheFirst() {
        open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 3 is the remote track and row 4 the live stream; the row menu tests below rely on
        // these positions.
        String[] titles = { "Opening Fanfare", "Torch Relay", "Closing Night", "Medal Ceremony", "Games Radio" };
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i],
                    AppHost.text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }
        // The first row shows its state marker because opening the screen starts that track.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.row_state).getVisibility());
        assertEquals("Opening Fanfare", AppHost.text(screen, R.id.track_title));

        // Opened again while a song plays, it leaves that song playing.
        AudioService service = AppHost.service(AudioService.class);
        AppHost.click(screen, R.id.next);
        open();
        assertEquals("Torch Relay", service.getPlaylist().getCurrentItem().title);
        assertTrue(service.isPlaying());
        // A track that the launch names plays once, and not again when the screen is recreated.
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.stop));
        AppHost.runServices();
        // The extra names index 2, the third title. Stopping and then recreating checks that the
        // screen doesn't act on the same extra a second time.
        ActivityController<Audio370186> named = Robolectric.buildActivity(Audio370186.class,
                AppHost.launch(TITLE).putExtra("AutoPlayTrack", 2)).setup();
        AppHost.runServices();
        assertEquals("Closing Night", service.getPlaylist().getCurrentItem().title);
        named.get().onOptionsItemSelected(AppHost.optionsMenu(named.get()).findItem(R.id.stop));
        AppHost.runServices();
        // recreate runs the screen's lifecycle again with the same intent; a screen that replayed
        // the extra would leave the service playing.
        named.recreate();
        AppHost.runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void goingUpReturnsToTheLauncher() {
        open();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theControlsReachTheServiceAndFollowItsBroadcasts() {
        open();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        // AppHost reads the first song's length from its Ogg file; 3000 ms shows as 0:03 and is
        // also the seek bar's maximum.
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));

        AppHost.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        // The buttons swap only once the service's broadcast arrives, which the runServices inside
        // click lets the main looper deliver.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        AppHost.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        AppHost.click(screen, R.id.next);
        assertEquals("Torch Relay", AppHost.text(screen, R.id.track_title));
        AppHost.click(screen, R.id.prev);
        assertEquals("Opening Fanfare", AppHost.text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // Called directly with fromUser true, as a drag would; the service's position becomes the
        // 2000 ms that was set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.runServices();
        assertEquals(2000, service.getPosition());

        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.stop));
        AppHost.runServices();
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        open();
        AudioService service = AppHost.service(AudioService.class);
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Traced: shuffle goes on, off, then on again. The two repeat taps go first to repeating
        // the current song and then to repeating all tracks.
        AppHost.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        AppHost.click(screen, R.id.indicator_shuffle);
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        AppHost.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A screen opened afterwards reads the modes back.
        open();
        // The options menu of the new screen, prepared as before showing, marks the modes that the
        // earlier screen stored.
        Menu menu = AppHost.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void afterShuffleATapPlaysTheTrackThatTheRowShows() {
        open();
        AppHost.click(screen, R.id.indicator_shuffle);
        // Runs the pending main looper work so the rows show the shuffled order before their
        // titles are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = AppHost.rowTitles(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioService service = AppHost.service(AudioService.class);
        // The loop pairs adapter positions with the count of attached rows, which agrees only
        // while every row is laid out on screen.
        for (int i = 0; i < rows.size(); i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            AppHost.runServices();
            assertEquals(rows.get(i), service.getPlaylist().getCurrentItem().title);
        }
    }

    @Test
    public void shareAddsTheFileOfABundledTrackOnly() {
        open();
        screen.onOptionsItemSelected(AppHost.optionsMenu(screen).findItem(R.id.share));
        // The bundled first track's text ends with its asset file name; the remote row's text
        // below carries none.
        assertEquals("Listening to Opening Fanfare track1.ogg", AppHost.sharedText(screen));
        AppHost.chooseFromRowMenu(screen, 3, 4);
        assertEquals("Listening to Medal Ceremony", AppHost.sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledSong() {
        open();
        // The info is fetched off the main thread, so awaitTrackInfo waits until the dialog with a
        // title view is showing.
        AppHost.chooseFromRowMenu(screen, 0, 6);
        Dialog info = AppHost.awaitTrackInfo();
        assertTrue(info.isShowing());
        assertEquals("Opening Fanfare", AppHost.text(info, R.id.title_text));
        assertEquals("Stadium Brass", AppHost.text(info, R.id.artist_text));
        assertEquals("Asian Games 2018 Songs", AppHost.text(info, R.id.album_text));
        assertEquals("2018", AppHost.text(info, R.id.year_text));
        assertEquals("Brass fanfare for the opening ceremony.", AppHost.text(info, R.id.description_text));
        // A bundled song has no stream status, so that section stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheListenersAndBitrateOfTheLiveStream() throws Exception {
        open();
        // Holding a connection to the live URL open makes the stub server count one listener.
        // Reading a byte ensures that the connection is in place before the info is fetched.
        try (InputStream listener = new URL(LIVE).openStream()) {
            listener.read();
            AppHost.chooseFromRowMenu(screen, 4, 6);
            Dialog info = AppHost.awaitTrackInfo();
            assertTrue(info.isShowing());
            String[] lines = AppHost.text(info, R.id.shoutcast_text).split("\n");
            assertEquals("Status: online", lines[0]);
            assertEquals("Listeners: 1 (1 unique)", lines[1]);
            assertEquals("Peak listeners: 1", lines[2]);
            // lines[3] isn't checked; the bitrate must be a whole number that starts with a
            // non-zero digit.
            assertTrue(lines[4], lines[4].matches("Bitrate: [1-9][0-9]* kbps"));
        }
    }

    @Test
    public void aTrackBecomesTheRingtoneWithThePermissionsGrantedButNotTheLiveStream() throws Exception {
        // The permissions are granted and storage is mounted before the screen opens, so the row
        // choice below runs with them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        AppHost.chooseFromRowMenu(screen, 1, 1);
        try (InputStream ringtone = context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE))) {
            // The ringtone's content must equal, byte for byte, the second bundled asset, which is
            // the track of row 1.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio370186/track2.ogg")),
                    ringtone.readAllBytes());
        }
        AppHost.chooseFromRowMenu(screen, 4, 1);
        assertEquals("A live stream can't be used as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsCancelsAndDeletesARemoteTrackAndTheRowsLabelFollows() {
        open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // The live stream keeps the downloader busy, so the track waits in its queue.
        cache.enqueueDownload(LIVE);
        // Waits until the live download is running, so the remote track queued next has to wait
        // behind it.
        AppHost.runUntil(() -> cache.getItem(LIVE).state == CacheItem.CacheState.DOWNLOADING);
        AppHost.chooseFromRowMenu(screen, 3, 12);
        // runUntil rather than runServices, since the queue state and the label change come from
        // the cache service's background work; it fails after ten seconds.
        AppHost.runUntil(() -> "Queued".equals(cacheLabel(3)));
        AppHost.chooseFromRowMenu(screen, 3, 13);
        AppHost.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        // A cancelled item shows no label at all, and no partial file is left at its path.
        AppHost.runUntil(() -> cacheLabel(3) == null);
        // Cancelling the live download frees the downloader for the second round.
        cache.cancelDownload(LIVE);
        assertFalse(new File(cache.getItemPath(REMOTE)).exists());

        // With the downloader free, the remote track now downloads to the file that getItemPath
        // names.
        AppHost.chooseFromRowMenu(screen, 3, 12);
        AppHost.runUntil(() -> cache.isItemCached(REMOTE));
        AppHost.runUntil(() -> "Downloaded".equals(cacheLabel(3)));
        File file = new File(cache.getItemPath(REMOTE));
        assertTrue(file.exists());
        AppHost.chooseFromRowMenu(screen, 3, 19);
        AppHost.runUntil(() -> !cache.isItemCached(REMOTE));
        AppHost.runUntil(() -> cacheLabel(3) == null);
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheRemoteTrackWhileAnotherListPlays() {
        // A second screen, opened by its launcher title, starts playing first. The check below is
        // that this screen's row entry switches the service over to the remote track.
        Audio370195 other = Robolectric.buildActivity(Audio370195.class, AppHost.launch("Jakarta Encore"))
                .setup().get();
        AppHost.runServices();
        AppHost.chooseFromRowMenu(other, 3, 15);
        AudioService service = AppHost.service(AudioService.class);
        AppHost.runUntil(service::isPlaying);
        open();
        AppHost.chooseFromRowMenu(screen, 3, 11);
        // Both conditions must hold together: the service is playing, and its current item is the
        // remote URL.
        AppHost.runUntil(() -> service.isPlaying() && REMOTE.equals(service.getCurrentItem().uri));
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // The manager is still loading the playlist when the screen opens, so it has none yet.
        context.getSharedPreferences("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        AppHost.click(screen, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The cache label that the row at position shows, or null when it shows none.
     */
    private String cacheLabel(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // A hidden label counts as none, whatever text its view still holds.
        return (row.findViewById(R.id.row_cache).getVisibility() == View.VISIBLE) ? AppHost.text(row, R.id.row_cache) : null;
    }

    /**
     * Opens the screen from the launcher, as a tap on its title does, and lets the services run.
     */
    private void open() {
        // launch taps the title in the launcher and returns the intent that it started; the screen
        // is built from that intent as Android would hand it over.
        screen = Robolectric.buildActivity(Audio370186.class, AppHost.launch(TITLE)).setup().get();
        // Runs the services that the new screen started, including any playback it requests.
        AppHost.runServices();
    }
}
