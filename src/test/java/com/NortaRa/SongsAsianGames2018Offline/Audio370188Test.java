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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
    private static final String REMOTE_SONG = "http://localhost:8370/songs/remote2.ogg";
    private Application app;
    private AudioService player;
    private Audio370188 screen;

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
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Games Radio", text(rows.getChildAt(4), R.id.row_title));
        assertTrue(player.isPlaying());
        assertEquals("Torch Relay", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() {
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Palembang Nights", text(screen, R.id.track_title));
        assertEquals("0:04", text(screen, R.id.time_total));
        click(R.id.prev);
        assertEquals("Torch Relay", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(screen, R.id.time_current));
        AppHost.runServices();
        assertEquals(2000, player.getPosition(), 100);

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runServices();
        assertTrue(player.isStopped());
        // A real title is blanked on stop.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSetTheModesOfTheSharedPlaylistAndTheService() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);

        // The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesARowWithARemoteSongsLinkOrTheTrackNowPlaying() {
        chooseFromRowMenu(3, 4);
        assertEquals("Listening to Closing Parade " + REMOTE_SONG, sharedText());
        chooseFromRowMenu(0, 4);
        assertEquals("Listening to Torch Relay", sharedText());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Torch Relay", sharedText());
    }

    /**
     * Unlike 370186, this screen shows no tags for a bundled song: its lookup listener takes only
     * a stream's result, so the dialog has the title and description.
     */
    @Test
    public void trackInfoOfABundledSongShowsItsTitleAndDescription() {
        chooseFromRowMenu(0, 6);
        Dialog info = awaitTrackInfo();
        assertEquals("Torch Relay", text(info.findViewById(R.id.title_text)));
        assertEquals("The flame crosses the archipelago.", text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        chooseFromRowMenu(4, 6);
        Dialog info = awaitTrackInfo();
        assertTrue(text(info.findViewById(R.id.title_text)).startsWith("Games Radio"));
        assertTrue(text(info.findViewById(R.id.shoutcast_text)).startsWith("Status: online"));
    }

    @Test
    public void setsARowAsNotificationSoundButNoLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromRowMenu(0, 2);
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        chooseFromRowMenu(4, 3);
        assertEquals("A live stream can't be used as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForWriteSettingsAndStorageAccessBeforeSettingASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        chooseFromRowMenu(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runServices();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(3, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void cacheEntriesDownloadAndPlayDeleteAndDownloadARemoteSong() {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        chooseFromRowMenu(3, 11);
        AppHost.runUntil(() -> player.isPlaying() && "Closing Parade".equals(player.getNowPlayingText()));
        assertTrue(cache.isItemCached(REMOTE_SONG));

        chooseFromRowMenu(3, 19);
        AppHost.runUntil(() -> !cache.isItemCached(REMOTE_SONG));
        chooseFromRowMenu(3, 12);
        AppHost.runUntil(() -> cache.isItemCached(REMOTE_SONG));
    }

    @Test
    public void playbackEntriesPlayPauseRewindAndStopTheirRow() {
        chooseFromRowMenu(1, 14);
        AppHost.runServices();
        assertEquals("Palembang Nights", player.getNowPlayingText());
        player.seekTo(3000);
        chooseFromRowMenu(1, 18);
        AppHost.runServices();
        assertEquals(0, player.getPosition(), 100);
        chooseFromRowMenu(1, 16);
        AppHost.runServices();
        assertTrue(player.isPaused());
        chooseFromRowMenu(1, 17);
        AppHost.runServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void aListBuiltFromItsArraysHasNoRefresh() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.runServices();
    }

    /**
     * Opens the row's context menu as a long press does and picks the entry of the group.
     */
    private void chooseFromRowMenu(int row, int group) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("Row " + row + " has no entry of group " + group);
    }

    private Dialog awaitTrackInfo() {
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(Audio370188 screen, int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
