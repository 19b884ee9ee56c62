/*
 * Holds the uri and path of one delete request and turns the task's boolean result into store
 * updates and a broadcast.
 */
package com.mivorio.dev524178.app577333;

/**
 * Finishes AudioCacheService.deleteCachedFile once FileDeleteTask is done. It goes through the
 * service's delegates, since the store may have been replaced or dropped meanwhile.
 */
public class FileDeleteCallback {
	final AudioCacheService service;
	final String uri, filepath;

	public FileDeleteCallback(AudioCacheService service, String uri, String filepath) {
		super();
		this.service = service;
		this.uri = uri;
		this.filepath = filepath;
	}

	void onDeleteFinished(boolean deleted)
	{
		// Downloaded is cleared before READY is set, so anyone told of READY already finds
		// isCached false. A failed delete changes nothing in the store and only reports the error.
		if (deleted)
		{
			service.setDownloaded(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, filepath);
		}
		else
			service.broadcastErrorMessage(uri, "Unable to delete " + filepath);
	}
}
