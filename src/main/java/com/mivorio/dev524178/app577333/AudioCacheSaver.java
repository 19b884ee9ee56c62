/*
 * Runs on the worker thread. It writes the map into a Parcel, then writes the marshalled bytes
 * with openFileOutput in MODE_PRIVATE, which replaces any earlier file of that name, and closes
 * the file. The action becomes SAVED only after the close, so a missing map extra or any write
 * failure leaves ERROR. FILENAME goes back in either case.
 */
package com.mivorio.dev524178.app577333;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map, as its parcel bytes, to FILENAME among the app's private files and
 * broadcasts SAVED, or ERROR when that fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev524178.app577333.extra.AUDIO_CACHE");
		String action = "com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.ERROR";
		Parcel parcel = Parcel.obtain();
		try
		{
			map.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try
			{
				out.write(parcel.marshall());
			}
			finally
			{
				out.close();
			}
			action = "com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.SAVED";
		}
		catch (Exception e)
		{
		}
		finally
		{
			parcel.recycle();
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev524178.app577333.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
