package com.callarex.suara.masteran.burung.murai.batu.terbaik;

/**
 * Status of the playlist manager, stored by name in its preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
