/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent opens the
 * track through openTrack, then saves it through MediaStore from Android 10 on or as a direct file
 * before that. When a URI comes back, it makes that URI the default sound for the requested type.
 * Both save paths name the file after the URI's last segment and take the folder from
 * getDirectoryName and the columns from describe. Every failure, including a missing item or a
 * live stream, ends in the ERROR broadcast.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the matching
 * public folder of external storage, registers the copy in MediaStore and makes it the default
 * sound of that type. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist folder that bundled tracks are found in, as assets under folder/uri.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Receivers tell success from failure only by the action; neither broadcast carries extras.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Defaults to 0 when absent; getDirectoryName then throws IllegalArgumentException, which
        // the RuntimeException catch turns into ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // A live stream never ends, so it cannot be copied.
        if ((item != null) && !item.trackType.isLiveStream()) {
            // try-with-resources closes the source stream after either save path, even when
            // copying fails.
            try (InputStream track = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                Uri soundUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    soundUri = saveToMediaStore(track, item, type);
                }
                else {
                    soundUri = saveToExternalStorage(track, item, type);
                }
                // A null URI means MediaStore refused the sound, so the default is left unchanged
                // and ERROR is sent. The default is set only after the copy has finished.
                if (soundUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    set = true;
                }
            }
            catch (IOException | RuntimeException e) {
                // Answered below as ERROR; a missing WRITE_SETTINGS grant ends here too.
            }
        }
        // Sent in every case, so a screen waiting for the result always hears back once per
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /**
     * A bundled track comes from the assets, a remote one from the audio cache when it is
     * downloaded there, else from its server.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // A null or empty folder means the asset sits at the root; otherwise folder songs and
            // uri a.ogg open songs/a.ogg.
            if ((folder != null) && !folder.isEmpty()) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // Uses the same cache map file name as the track list; a null map skips the cache
        // entirely.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache != null) && cache.isCached(item.uri)) {
            File cached = new File(cache.getPath(item.uri));
            // The map may list a file that is gone from disk; then the track is fetched from its
            // server again.
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        // A malformed URI throws MalformedURLException, which is an IOException and so ends as
        // ERROR.
        return new URL(item.uri).openStream();
    }

    /**
     * From Android 10 on, MediaStore writes the file: it goes to Ringtones, Notifications or
     * Alarms on external storage under the track's file name. Returns the sound's content URI,
     * or null when MediaStore refused it.
     */
    private Uri saveToMediaStore(InputStream track, AudioItem item, int type) throws IOException {
        ContentValues values = describe(item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
        // An invalid type throws here, before the insert, so no row is created for it.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values);
        if (soundUri != null) {
            // The bytes go through the content resolver into the file that MediaStore created for
            // the new row.
            try (OutputStream output = getContentResolver().openOutputStream(soundUri)) {
                copy(track, output);
            }
        }
        return soundUri;
    }

    /**
     * Before Android 10 the app copies the file into the public folder itself and registers its
     * path in MediaStore.
     */
    @SuppressWarnings("deprecation")
    private Uri saveToExternalStorage(InputStream track, AudioItem item, int type)
            throws IOException {
        // The type is checked first, so an invalid type throws before any folder or file is made.
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // Missing folders are created with their parents; a path that exists but is not a folder,
        // or cannot be created, ends in the IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // FileOutputStream overwrites an existing file of the same name.
        File file = new File(directory, getFileName(item));
        try (OutputStream output = new FileOutputStream(file)) {
            copy(track, output);
        }
        ContentValues values = describe(item, type);
        // Before Android 10, MediaStore finds the sound by this absolute path in the DATA column.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // getContentUriForPath picks the internal or external audio table from where the path
        // lies.
        return getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    /**
     * The MediaStore columns that name the sound and tell which kind of sound it is.
     */
    private static ContentValues describe(AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the file name's extension; an extension the map does not know
        // leaves the column unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(getFileName(item)));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For types 1, 2 and 4, exactly one of the three kind flags is true; IS_MUSIC false keeps
        // the copy from being listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * The last segment of the track's URI: track1.ogg for an asset track1.ogg or for
     * http://host/songs/track1.ogg.
     */
    private static String getFileName(AudioItem item) {
        return Uri.parse(item.uri).getLastPathSegment();
    }

    /**
     * Throws IllegalArgumentException for a type other than 1, 2 and 4.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies until the end of the stream without closing either stream; the callers' try blocks
     * close both.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
