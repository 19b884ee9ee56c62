/*
 * The STATUS_CHANGE broadcast goes out before the outside listener is called. service.listener is
 * read on each change, so a listener set later is picked up.
 */
package com.mivorio.dev524178.app577333;

/**
 * The listener AudioCacheService gives its store: each status change goes out as a STATUS_CHANGE
 * broadcast and on to the listener the service was given, if any.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status)
	{
		service.broadcastStatusChange(uri, status);
		if (service.listener != null)
			service.listener.onStatusChanged(uri, status);
	}
}
