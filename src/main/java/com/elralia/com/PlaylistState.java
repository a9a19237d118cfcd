/*
 * Enumerates loading, expanding and saving states, with error outcomes for each phase and
 * cancellation for the first two.
 */
package com.elralia.com;

/**
 * The states the playlist manager stores and reports.
 */
public enum PlaylistState {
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
