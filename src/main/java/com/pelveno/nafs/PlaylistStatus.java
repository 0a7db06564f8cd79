package com.pelveno.nafs;

/**
 * The status of a PlaylistManager, stored in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Each phase (loading, expanding, saving) has its own in-progress and error states.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
