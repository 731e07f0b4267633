package com.fendanor.misharirashidalafasyoffline;

/**
 * The state of the playlist manager's latest load, expand or save.
 */
public enum LoadStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
