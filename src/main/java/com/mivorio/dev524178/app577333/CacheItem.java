/*
 * A plain mutable record. Its defaults are an empty path, NONE, zero progress and not downloaded,
 * which is what an untracked uri reads as.
 */
package com.mivorio.dev524178.app577333;

/**
 * One entry of an AudioCacheStore.
 */
public class CacheItem {
	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean downloaded;

	/**
	 * Stands for "no entry". A new object each time, so a caller that changes it changes no store.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
