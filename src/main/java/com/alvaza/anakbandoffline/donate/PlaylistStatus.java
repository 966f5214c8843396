package com.alvaza.anakbandoffline.donate;

/**
 * Where the playlist manager's last load, expand or save stands; kept in preferences so that
 * other components can read it.
 */
public enum PlaylistStatus {
    /**
     * The status before any load, expand or save has set one.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    /**
     * Set when a CANCEL came before the load; an expand has its own cancelled status.
     */
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
