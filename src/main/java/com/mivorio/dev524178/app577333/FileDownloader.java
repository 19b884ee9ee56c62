/*
 * Each accepted request runs download on a new thread. The running map is the only state those
 * threads share with onStartCommand: putIfAbsent lets one download per uri through, and a CANCEL
 * flips that uri's flag, which the copy loop checks between reads. download checks for an existing
 * file, the HTTP status and the content type before any byte is written. It then broadcasts
 * DOWNLOADING, copies the body, and ends with DOWNLOADED, CANCELLED or ERROR.
 */
package com.mivorio.dev524178.app577333;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, each request on a thread of its own, and reports every outcome
 * by broadcast. action.CANCEL stops the running download of its FROM_URI.
 */
public class FileDownloader extends Service {

	/**
	 * The uris being downloaded, each with whether a CANCEL has arrived for it.
	 */
	private final ConcurrentHashMap<String, Boolean> running = new ConcurrentHashMap<String, Boolean>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
		if (uri != null)
		{
			// replace only touches a uri that is already running, so a CANCEL for any other uri is
			// ignored.
			if ("com.mivorio.dev524178.app577333.FileDownloader.action.CANCEL".equals(intent.getAction()))
				running.replace(uri, Boolean.TRUE);
			else if (running.putIfAbsent(uri, Boolean.FALSE) == null)
			{
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						download(intent, uri);
						// The entry is removed only after download returns, so a later request for
						// the same uri starts a fresh thread.
						running.remove(uri);
						// stopSelf(startId) stops the service only when startId is the most recent
						// start it received.
						stopSelf(startId);
					}
				}).start();
			}
		}
		// START_NOT_STICKY: a killed process does not bring the service back to redo requests.
		return Service.START_NOT_STICKY;
	}

	private Intent result(String action, String uri)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FROM_URI", uri);
		return intent;
	}

	/**
	 * A cancelled or failed download removes what it wrote.
	 */
	private void download(Intent intent, String uri)
	{
		String path = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev524178.app577333.extra.AUTOPLAY", false);
		File file = new File(path);
		Intent downloaded = result("com.mivorio.dev524178.app577333.FileDownloader.broadcast.DOWNLOADED", uri);
		downloaded.putExtra("com.mivorio.dev524178.app577333.extra.TO_PATH", path);
		downloaded.putExtra("com.mivorio.dev524178.app577333.extra.AUTOPLAY", autoplay);
		// Without OVERWRITE, an existing file counts as downloaded at once; no request is made and
		// no DOWNLOADING is sent.
		if (!intent.getBooleanExtra("com.mivorio.dev524178.app577333.extra.OVERWRITE", false) && file.exists())
		{
			sendBroadcast(downloaded);
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev524178.app577333.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any non-2xx code becomes an IOException and ends in ERROR; for example 404 / 100 is
			// 4.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " for " + uri);
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev524178.app577333.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "text/html; charset=utf-8" becomes "text/html"
			// before the lookup, so the list must hold lowercase types without parameters.
			if (type != null && unacceptableTypes != null
					&& unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type + " for " + uri);
			// Sent only once the response has passed both checks.
			sendBroadcast(result("com.mivorio.dev524178.app577333.FileDownloader.broadcast.DOWNLOADING", uri)
					.putExtra("com.mivorio.dev524178.app577333.extra.TO_PATH", path));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// The cancel flag is checked before every read, so a CANCEL takes effect at the
				// next read boundary. A read already waiting for data finishes first.
				while (!running.get(uri) && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
				in.close();
			}
			// A cancel that arrives after the last read still counts: the finished file is deleted
			// and CANCELLED is sent.
			if (running.get(uri))
			{
				file.delete();
				sendBroadcast(result("com.mivorio.dev524178.app577333.FileDownloader.broadcast.CANCELLED", uri));
			}
			else
				sendBroadcast(downloaded);
		}
		catch (IOException e)
		{
			// The partial file is removed, so no truncated download is left at the path.
			file.delete();
			sendBroadcast(result("com.mivorio.dev524178.app577333.FileDownloader.broadcast.ERROR", uri)
					.putExtra("com.mivorio.dev524178.app577333.extra.ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
