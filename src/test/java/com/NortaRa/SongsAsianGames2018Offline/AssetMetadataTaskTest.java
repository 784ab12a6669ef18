/*
 * Runs AssetMetadataTask on a track descriptor and checks what reaches its callback, either an
 * InfoCallback or an ItemCallback. Robolectric's shadow retriever answers from tags or exceptions
 * registered per DataSource. Each test therefore registers them for the exact source of its track
 * before running the task, and then waits for both the background work and the main-thread
 * delivery.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssetMetadataTaskTest {
    /**
     * The track files of each test are created here and deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheTagsOfABundledTrackTakingTheYearFromItsDate() throws Exception {
        AssetFileDescriptor track = openTrack();
        // The source is keyed by the descriptor together with its start offset and length; tags
        // registered under any other source would not be returned for this track.
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(),
                track.getStartOffset(), track.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bright Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jakarta Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asian Games 2018");
        // Only a date is registered, with no year key, so the year that the task reports has to
        // come from the date.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2018");
        TrackInfo[] info = new TrackInfo[1];
        // The cast picks the constructor that takes an InfoCallback; a bare lambda would fit both
        // callback types and not compile.
        run(new AssetMetadataTask((InfoCallback) result -> info[0] = result), track);
        assertEquals("Bright Dawn", info[0].getTitle());
        assertEquals("Jakarta Choir", info[0].artist);
        assertEquals("Asian Games 2018", info[0].album);
        assertEquals("2018", info[0].year);
    }

    @Test
    public void anUnreadableTrackGivesNoTagsAndAnItemCallbackTheEmptyResult() throws Exception {
        AssetFileDescriptor track = openTrack();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track.getFileDescriptor(),
                track.getStartOffset(), track.getLength()), new IllegalArgumentException("not audio"));
        List<TrackInfo> infos = new ArrayList<>();
        run(new AssetMetadataTask((InfoCallback) infos::add), track);
        // The info callback is called exactly once, and with null instead of a TrackInfo.
        assertEquals(Collections.singletonList(null), infos);

        // A second file gives a new source that has no tags and no exception registered.
        AssetFileDescriptor other = openTrack();
        ItemResult[] item = new ItemResult[1];
        run(new AssetMetadataTask((RemoteInfoTask.ItemCallback) result -> item[0] = result), other);
        // assertSame: the item callback must get the shared empty result itself, not just an equal
        // one.
        assertSame(ItemResult.empty(), item[0]);
    }

    private AssetFileDescriptor openTrack() throws Exception {
        File file = folder.newFile();
        // Four bytes give the descriptor a non-zero length; the shadow retriever answers from what
        // is registered, not from these bytes.
        Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }

    /**
     * execute starts the background work, and get blocks up to ten seconds for it, rethrowing its
     * failure. Idling the main looper afterwards lets the result posted to the main thread reach
     * the callback, so the assertions see it.
     */
    private static void run(AssetMetadataTask task, AssetFileDescriptor track) throws Exception {
        task.execute(track);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
