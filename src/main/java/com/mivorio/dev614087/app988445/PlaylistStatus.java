/*
 * Statuses grouped by operation: loading, expanding and saving each have an in-progress value
 * followed by their outcomes.
 */
package com.mivorio.dev614087.app988445;

/**
 * The status of a playlist manager's operation. Managers store it by name in their shared
 * preferences and send the name in their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
