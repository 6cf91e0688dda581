/*
 * Names the stages of loading, expanding and saving a playlist, with their failure and cancel
 * outcomes; because values are stored by name, renaming a constant changes what gets stored.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * The states a playlist manager stores under its STATUS preference; stored by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
