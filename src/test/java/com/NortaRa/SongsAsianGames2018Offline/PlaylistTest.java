/*
 * Checks Playlist's navigation and its comparisons on the three-track list built by threeTracks:
 * one test walks next and previous through the advance and repeat modes, the other shuffles a copy
 * to tell isSameAs, hasSameOrder and matches apart.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void nextAndPreviousFollowTheAdvanceAndRepeatModes() {
        Playlist playlist = threeTracks("ModelCheck/a");
        // Starting on the first track, previous wraps round to the last, and a manual next from
        // there wraps back to the first.
        assertEquals("c", playlist.previous().uri);
        assertEquals("a", playlist.next(Playlist.AdvanceMode.MANUAL).uri);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance stays on the current track, while a manual one
        // still moves on.
        assertEquals("a", playlist.next(Playlist.AdvanceMode.AUTOMATIC).uri);
        assertEquals("b", playlist.next(Playlist.AdvanceMode.MANUAL).uri);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // With repeat off, an automatic advance past the last track gives null and leaves the
        // index at 2; a manual next still wraps to the first.
        assertNull(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("a", playlist.next(Playlist.AdvanceMode.MANUAL).uri);
    }

    @Test
    public void aCopyIsTheSamePlaylistAndMatchesOnlyWhileItsOrderIsTheSame() {
        Playlist playlist = threeTracks("ModelCheck/a");
        Playlist copy = threeTracks("ModelCheck/a");
        assertTrue(copy.isSameAs(playlist) && copy.hasSameOrder(playlist) && copy.matches(playlist));
        // A different key makes a different playlist, and null is never the same.
        assertFalse(threeTracks("ModelCheck/b").isSameAs(playlist) || playlist.isSameAs(null));
        AudioItem current = copy.getItem(1);
        copy.setCurrentIndex(1);
        // Shuffling is random, so it repeats until the order differs; the item that was current
        // must still be current afterwards.
        do {
            copy.shuffle();
        } while (copy.hasSameOrder(playlist));
        assertSame(current, copy.getCurrentItem());
        assertTrue(copy.isSameAs(playlist));
        assertFalse(copy.matches(playlist));
    }

    private static Playlist threeTracks(String key) {
        // The same key and tracks give playlists that compare as the same; the second argument is
        // null here.
        return new Playlist.PlaylistExpander(key, null).addTracks(new String[] { "a", "b", "c" },
                new String[] { "A", "B", "C" }, new String[] { "", "", "" },
                new String[] { "asset", "asset", "asset" }).build();
    }
}
