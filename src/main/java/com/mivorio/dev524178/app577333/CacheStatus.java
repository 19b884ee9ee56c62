/*
 * Saved store files hold these by name, so a renamed constant fails to load.
 */
package com.mivorio.dev524178.app577333;

/**
 * The state of one cached audio file. AudioCacheService broadcasts it by name().
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
