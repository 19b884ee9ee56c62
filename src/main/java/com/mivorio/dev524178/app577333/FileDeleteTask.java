/*
 * Hands its whole result to a single FileDeleteCallback once every path has been tried.
 */
package com.mivorio.dev524178.app577333;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is given off the main thread, then tells its callback on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... filepaths)
	{
		boolean deleted = true;
		for (String filepath : filepaths)
			deleted &= new File(filepath).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleteFinished(deleted);
	}
}
