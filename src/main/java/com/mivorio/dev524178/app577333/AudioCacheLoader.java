/*
 * Runs on the IntentService worker thread. It sizes a byte array from the file's length, reads the
 * file into that array, unmarshalls the bytes into a Parcel and rebuilds the map with
 * AudioCacheMap.CREATOR. The reply starts as ERROR and becomes LOADED only after the map is
 * attached, so any exception along the way leaves ERROR, such as a missing file or an unknown
 * status name.
 */
package com.mivorio.dev524178.app577333;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;

/**
 * Reads FILENAME, written by AudioCacheSaver, back into an AudioCacheMap and broadcasts LOADED
 * with it, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
		Intent result = new Intent("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		try
		{
			byte[] data = new byte[(int) new File(getFilesDir(), filename).length()];
			DataInputStream in = new DataInputStream(openFileInput(filename));
			try
			{
				in.readFully(data);
			}
			finally
			{
				in.close();
			}
			parcel.unmarshall(data, 0, data.length);
			// Rewind first, since unmarshall leaves the position at the end of the data and
			// CREATOR would read nothing.
			parcel.setDataPosition(0);
			result.putExtra("com.mivorio.dev524178.app577333.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			result.setAction("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.LOADED");
		}
		catch (Exception e)
		{
		}
		finally
		{
			parcel.recycle();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is echoed in both outcomes, so a receiver can tell which load answered.
		result.putExtra("com.mivorio.dev524178.app577333.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
