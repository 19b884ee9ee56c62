package com.mivorio.dev524178.app577333;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. A result counts only if its file name matches loadingFile, so
 * results for a superseded load are ignored.
 */
public  class AudioCacheService$AudioCacheLoaderReceiver  extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); 
		if ("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.loadedFile = filename;
				// The loaded map replaces the whole store. The previous map and its listener are
				// dropped, so a listener has to be attached to the new object.
				service.store = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev524178.app577333.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingFile))
					service.pendingFile = "";
				service.store.setListener(new LoaderCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
			
		}
		else if ("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{

				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}			
		}
		else if ("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}		
		}
		
	}

}
