/*
 * Forwards changes the same way as ServiceCacheListener, built from the receiver's service field
 * rather than from the service itself.
 */
package com.mivorio.dev524178.app577333;

/**
 * The listener of a freshly loaded store, reaching the service through the loader's receiver.
 */
public class LoaderCacheListener extends ServiceCacheListener {

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
