/*
 * Keeps the reference it was built with, so every bound client talks to that same service
 * instance.
 */
package com.mivorio.dev524178.app577333;

import android.os.Binder;

/**
 * What AudioCacheService.onBind hands a client, so that it can call the service directly.
 */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		super();
		this.service = service;
	}

	public AudioCacheService getService()
	{
		return service;
	}
}
