/*
 * Checks that MainActivity, brought through its full setup by Robolectric, shows the app title in
 * its support action bar.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsItsTitle() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Songs Asian Games 2018", launcher.getSupportActionBar().getTitle().toString());
    }
}
