/*
 * Lists the states of the loading, expanding and saving jobs, each with running, done, error and
 * (for the first two) cancelled forms, plus freshness outcomes.
 */
package com.NortaRa.SongsAsianGames2018Offline;

/**
 * The state of a playlist manager's last job. The managers store it by name in their preferences,
 * so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
