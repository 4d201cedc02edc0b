/*
 * Names a playlist's progress through loading, expanding and saving; each phase ends in success,
 * error or cancellation.
 */
package net.mivorio.dev540217.app699010;

/**
 * Where a PlaylistManager stands with its playlist. Stored in preferences by name, so constants
 * are never renamed.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
