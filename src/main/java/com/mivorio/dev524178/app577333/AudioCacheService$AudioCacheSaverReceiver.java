package com.mivorio.dev524178.app577333;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * All three outcomes clear the saving state and then start any queued load, so a file switch
 * through queueLoad goes ahead even if the save fails or is cancelled.
 */
public  class AudioCacheService$AudioCacheSaverReceiver  extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); 
		if ("com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			// A result whose name differs from savingFile belongs to an older save and is ignored.
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				//check if we need to load another map which was queued up
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					// loadCache clears pendingFile itself when it starts a load. The explicit
					// clear also drops the queue when loadCache declines, for example because that
					// file is already loading.
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}			
		}
		else if ("com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{

				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				//check if we need to load another map which was queued up
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}			
		}
		else if ("com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				//check if we need to load another map which was queued up
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}		
		}
		
	}

}
