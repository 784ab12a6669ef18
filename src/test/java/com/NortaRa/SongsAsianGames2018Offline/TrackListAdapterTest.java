/*
 * Shows a five-track playlist in a RecyclerView through TrackListAdapter on a running MainActivity
 * and checks the group ids of each row's context menu. The tracks cover a bundled asset, URL
 * tracks that are new, queued and saved in the audio cache, and a live stream. The screen's
 * callback adds group 6 first and the adapter's entries follow; which of those appear depends on
 * the track's type, its cache state, whether it is current and the player state.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {
    private static final String SONGS = "http://localhost:8370/songs/";
    private Activity activity;
    private Playlist playlist;
    private RecyclerView list;

    @Before
    public void showList() {
        AudioCacheMap cache = new AudioCacheMap(null);
        // Only queued.ogg and saved.ogg get cache entries; new.ogg has none.
        cache.setStatus(SONGS + "queued.ogg", CacheItem.CacheState.QUEUED);
        cache.setCached(SONGS + "saved.ogg", true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        playlist = new Playlist.PlaylistExpander("Audio370186/playlist_test", "Test").addTracks(
                new String[] { "track1.ogg", SONGS + "new.ogg", SONGS + "queued.ogg", SONGS + "saved.ogg",
                        "http://localhost:8370/live" },
                new String[] { "Bundled", "New", "Queued", "Saved", "Live" },
                new String[] { "", "", "", "", "" },
                new String[] { "asset", "url", "url", "url", "live" }).build();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Clicks are ignored; the menu callback adds the screen's entry, group 6 with the position
        // as item id, ahead of the adapter's.
        list.setAdapter(new TrackListAdapter(activity, position -> { },
                (menu, position) -> menu.add(6, position, 0, "Track info"), playlist,
                R.layout.audio_list_row));
        activity.setContentView(list);
        // Idling lets the list lay out, so the rows have view holders to find.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeCache() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void aRowMenuAddsTheEntriesThatFitTheTracksTypeAndCacheStateAfterTheScreens() {
        // With no current track, each menu depends only on type and cache state.
        playlist.setCurrentIndex(-1);
        assertEquals(Arrays.asList(6, 14), groupsOfRowMenu(0));
        // Group 15 appears on every row that is neither the asset nor saved, and 14 only on those
        // two.
        assertEquals(Arrays.asList(6, 11, 12, 15), groupsOfRowMenu(1));
        assertEquals(Arrays.asList(6, 13, 15), groupsOfRowMenu(2));
        assertEquals(Arrays.asList(6, 14, 19), groupsOfRowMenu(3));
        assertEquals(Arrays.asList(6, 15), groupsOfRowMenu(4));
    }

    @Test
    public void theCurrentTracksMenuFollowsThePlayer() {
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlayerState.Playing;
        // For the current track while playing, 16 takes the place of 14, and 17 and 18 are added;
        // when paused, 14 returns and 17 and 18 stay.
        assertEquals(Arrays.asList(6, 16, 17, 18), groupsOfRowMenu(0));
        playlist.playerState = AudioService.PlayerState.Paused;
        assertEquals(Arrays.asList(6, 14, 17, 18), groupsOfRowMenu(0));
        playlist.setCurrentIndex(4);
        playlist.playerState = AudioService.PlayerState.Playing;
        // The live track when current and playing gets 16 and 17 but not 18.
        assertEquals(Arrays.asList(6, 16, 17), groupsOfRowMenu(4));
    }

    /**
     * The groups of the row's context menu; every entry's item id must be the row's position.
     */
    private List<Integer> groupsOfRowMenu(int position) {
        // ContextMenuBuilder is the platform's internal menu class, used as a concrete
        // ContextMenu.
        ContextMenu menu = new ContextMenuBuilder(activity);
        // Fills the menu as a long press would, through the row's context-menu listener.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
