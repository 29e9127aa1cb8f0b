/*
 * The steps of loading, expanding and saving a playlist, each with its outcomes; the managers
 * store name(), so renaming a constant orphans stored values.
 */
package com.ixlerel.dev30189.app171521;

/**
 * Where a playlist manager's last request stands; the managers store its name() in their preferences.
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
