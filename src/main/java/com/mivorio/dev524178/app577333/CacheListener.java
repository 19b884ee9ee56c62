/*
 * ServiceCacheListener implements this and forwards each change as a broadcast.
 */
package com.mivorio.dev524178.app577333;

/**
 * Told by an AudioCacheStore each time the status of an entry is set.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheStatus status);
}
