/*
 * The single constant, STREAM, selects the only playback path.
 */
package com.NortaRa.SongsAsianGames2018Offline;

/**
 * How the playback service plays tracks. The app streams every track, bundled or remote, through
 * one player.
 */
public enum PlayerType {
    STREAM
}
