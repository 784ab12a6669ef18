/*
 * Drives SetRingtoneService by calling onHandleIntent directly with the extras it reads, and
 * records which of its two local broadcasts, RINGTONE_SET or ERROR, comes back. One test plants a
 * cached download and checks that the default ringtone's content equals those bytes; the other
 * checks that a live stream and a missing asset each answer ERROR. The audio cache is set through
 * AudioCacheService.putCache and reset to null after each test so no test sees another's cache.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extra keys all share the service's class name as prefix.
     */
    private static final String PREFIX = "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.";
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered on the application's LocalBroadcastManager; each answer's action is kept in
        // arrival order.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answers.add(intent.getAction());
                    }
                }, filter);
    }

    @After
    public void closeCache() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void setsADownloadedTrackAsTheRingtone() throws Exception {
        String uri = "http://localhost:8370/songs/remote1.ogg";
        // The cache marks the URL as downloaded under remote1.ogg, and getPath gives where that
        // file must exist, so the test writes it there after creating the folder.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setCached(uri, true);
        cache.setFilename(uri, "remote1.ogg");
        File download = new File(cache.getPath(uri));
        download.getParentFile().mkdirs();
        // Any bytes would do; the assert only compares the ringtone's content with them.
        byte[] song = { 79, 103, 103, 83, 1, 2, 3 };
        Files.write(download.toPath(), song);
        AudioCacheService.putCache("audio_cache.dat", cache);

        // Type 1 is RingtoneManager.TYPE_RINGTONE, the type read back below.
        setSound(new AudioItem(uri, "Remote One", "", AudioItem.TrackType.URL), "", 1);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(
                RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI is read through the content resolver, so the service must have stored a
        // copy that is reachable there.
        try (InputStream copy = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(ringtone)) {
            assertArrayEquals(song, readAll(copy));
        }
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), answers);
    }

    @Test
    public void answersErrorForALiveStreamOrATrackThatCannotBeRead() {
        // A LIVE track and an ASSET that does not exist in folder Audio370186 each give exactly
        // one ERROR and no RINGTONE_SET.
        setSound(new AudioItem("http://localhost:8370/live", "Live", "", AudioItem.TrackType.LIVE), "", 4);
        setSound(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), "Audio370186", 2);
        assertEquals(Arrays.asList(PREFIX + "ERROR", PREFIX + "ERROR"), answers);
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 at the end of the stream; only the first count bytes of the buffer are
        // new.
        while ((count = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on this thread rather than a worker, so the work is done when it
        // returns; idling the main looper then delivers the local broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
