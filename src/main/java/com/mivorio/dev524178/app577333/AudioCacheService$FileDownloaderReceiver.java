package com.mivorio.dev524178.app577333;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into store status changes. Uris the current store does not track
 * are ignored, for example after a load has replaced the store. `store` is set to null only after
 * this receiver is unregistered.
 */
public  class AudioCacheService$FileDownloaderReceiver  extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); 
		if ("com.mivorio.dev524178.app577333.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.store.isTracked(uri))
			{

				String path = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.TO_PATH");
				service.store.setStatus(uri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(uri, path);	
			}
		}
		if ("com.mivorio.dev524178.app577333.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.store.isTracked(uri))
			{
				String path = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.TO_PATH");
				// The downloaded flag is set before the status, so anything reacting to DOWNLOADED
				// finds the flag already set.
				service.store.setDownloaded(uri, true);
				service.store.setStatus(uri, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev524178.app577333.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, path, autoplay);	
			}
		}
		else if ("com.mivorio.dev524178.app577333.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.store.isTracked(uri))
			{
				service.store.setStatus(uri, CacheStatus.CANCELLED);		

			}			
		}
		else if ("com.mivorio.dev524178.app577333.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.store.isTracked(uri))
			{
				service.store.setStatus(uri, CacheStatus.ERROR);
				String msg = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.ERROR_MESSAGE");
				// A non-empty message goes out through broadcastFileError, which carries it in the
				// FILE extra. Otherwise a generic error with an empty FILE is sent.
				if (msg != null && msg.length() > 0)
					service.broadcastFileError(msg);
				else
					service.broadcastError();
				
			}		
		}
		
	}

}
