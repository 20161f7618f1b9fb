package com.music.sharrymannsongs;

/**
 * The state of the playlist manager's last load, expansion or save. It is persisted by name, so
 * the constants must not be renamed.
 */
public enum PlaylistStatus {
    /**
     * Load, expand and save each have a running, a done and an error state.
     */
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
    /**
     * Only loading and expanding can be cancelled.
     */
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
