package com.cydevia.lagujudika;

/**
 * The playlist manager's stored status, kept by name in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant leaves saved values that no longer match.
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
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
