/*
 * Answers cache questions with file-system checks on the folder named by
 * AudioCacheMap.EMPTY.getDirectory(). Nothing here looks at connectivity, and isDownloadAllowed
 * gives the same answer as isAllowed.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import java.io.File;

/**
 * Whether the audio cache may be used, read from the state of the cache folder (see
 * AudioCacheMap.getDirectory). It does not depend on the network being up, so a cached file can
 * be played and deleted offline.
 */
public class NetworkPolicy {

    /**
     * True when files can be written to the cache folder, or the folder can be made: downloads
     * may be queued and cached files deleted.
     */
    public static boolean isAllowed() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        if (directory.isDirectory()) {
            return directory.canWrite();
        }
        // A missing folder still counts when its parent exists and is writable, because the folder
        // could then be created; a path with no parent gives false.
        File parent = directory.getParentFile();
        return (parent != null) && parent.isDirectory() && parent.canWrite();
    }

    /**
     * True when the files in the cache folder can be read, so a cached item can be played.
     */
    public static boolean isCacheAllowed() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        return directory.isDirectory() && directory.canRead();
    }

    /**
     * True when items still queued may be handed to the downloader again.
     */
    public static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
