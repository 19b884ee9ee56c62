/*
 * Declares the uri-keyed queries and setters that AudioCacheMap implements. A status set through
 * the store is the change a CacheListener hears about. In AudioCacheMap, createFilePath only
 * builds a path string and creates no file.
 */
package com.mivorio.dev524178.app577333;

/**
 * A store of cached audio files, keyed by the uri each file was downloaded from.
 */
public interface AudioCacheStore {
	CacheItem getItem(String uri);
	String getCacheDirPath();
	void setListener(CacheListener listener);
	void setProgress(String uri, int progress);
	void setProgressStatus(String uri, int progress, CacheStatus status);
	void setStatus(String uri, CacheStatus status);
	void setFilePath(String uri, String filepath);
	void setDownloaded(String uri, boolean downloaded);
	boolean isTracked(String uri);
	boolean isCached(String uri);
	CacheStatus getStatus(String uri);
	String getFilePath(String uri);
	String getAlias(String uri);
	String createFilePath(String uri);
}
