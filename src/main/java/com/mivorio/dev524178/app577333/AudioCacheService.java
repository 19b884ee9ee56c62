/*
 * Keeps an in-memory audio cache map in an Android service and runs downloads, saves and loads
 * through separate helper services driven by intents. Each AudioCacheStore method forwards to the
 * current store and falls back to a neutral value when no store is set. FileDownloader fetches
 * URIs to files, AudioCacheSaver writes the map to a file and AudioCacheLoader reads one back.
 * Their results come back as broadcasts to three nested receivers registered in onCreate, which
 * update item status and send the service's own AudioCache broadcasts. Saving and loading share
 * the pendingFile, loadingFile, savingFile and loadedFile strings, so switching to a different
 * cache file first saves the loaded one, and the saver receiver then starts the queued load.
 */
package com.mivorio.dev524178.app577333;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service  implements AudioCacheStore {

	/**
	 * pendingFile holds a file queued by queueLoad until the current save finishes; loadedFile
	 * names the file whose contents are in store and is set only by the loader receiver on LOADED.
	 * An empty string means none.
	 */
	String pendingFile = "", loadedFile = "";

	/**
	 * Set when a save or load service is started, and cleared by the receivers on SAVED, CANCELLED
	 * or ERROR and in onCreate and onDestroy.
	 */
	boolean loading, saving;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Names of the file currently being loaded or saved. A repeat request for the same name is
	 * dropped, and completion broadcasts are matched against these so that results for any other
	 * file are ignored.
	 */
	String loadingFile, savingFile;
	/**
	 * Every delegating method forwards to this map. The loader receiver replaces it with the
	 * parcelled map from AudioCacheLoader, and onDestroy sets it to null, which is why each
	 * delegate checks for null.
	 */
	AudioCacheStore store = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * setListener only stores the listener here; the store's own listener is the
	 * ServiceCacheListener set in onCreate or the LoaderCacheListener set after a load.
	 */
	CacheListener listener;

	/**
	 * The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU)
	 * and limits delivery to broadcasts from this app; earlier versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}

	/**
	 * Sends the whole store, cast to AudioCacheMap, as a parcelable extra to AudioCacheSaver
	 * together with the target file name. Nothing happens for an empty name, a null store, or a
	 * file already being saved. A save to a different name overwrites savingFile, so only the
	 * newest save's broadcasts are matched. The cast requires store to be an AudioCacheMap.
	 */
	private void startSaving(String filename)
	{
		if (filename != null && filename.length() > 0 && store != null && !filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev524178.app577333.extra.AUDIO_CACHE", (AudioCacheMap) store);
			intent.putExtra("com.mivorio.dev524178.app577333.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);

		}

	}

	/**
	 * Like the other AudioCacheStore overrides below, forwards to store and returns a neutral
	 * value (an empty item, an empty string, false or NONE) once onDestroy has cleared the store.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		if (store != null)
			return store.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath()
	{
		if (store != null)
			return store.getCacheDirPath();
		return "";
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (store != null)
			store.setProgress(uri, progress);

	}

	@Override
	public final void setProgressStatus(String uri, int progress,
			CacheStatus status)
	{
		if (store != null)
			store.setProgressStatus(uri, progress, status);

	}

	@Override
	public final void setStatus(String uri, CacheStatus status)
	{
		if (store != null)
			store.setStatus(uri, status);
	}

	@Override
	public final void setFilePath(String uri, String filepath)
	{
		if (store != null)
			store.setFilePath(uri, filepath);

	}

	/**
	 * Passes on a finished download with the source URI, the destination path and the autoplay
	 * flag carried over from the original download request.
	 */
	final void broadcastDownloaded(String uri, String path, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(intent);

	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (store != null)
			store.setDownloaded(uri, downloaded);

	}

	/**
	 * Returns true when the file is already cached on disk (after broadcasting ALREADY_IN_CACHE)
	 * or when a download job was started. Returns false for a null store, an empty URI or no
	 * network, and in that case sends no broadcast. With overwrite false, a cached entry whose
	 * file has gone falls through to a fresh download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		boolean ok = false;
		if (store != null && uri != null && uri.length() > 0)
		{
			if (!overwrite && store.isCached(uri))
			{
				String filepath = store.getFilePath(uri);
				if (new File(filepath).exists())
				{
					store.setStatus(uri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev524178.app577333.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev524178.app577333.extra.TO_PATH", filepath);
					intent.putExtra("com.mivorio.dev524178.app577333.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(intent);
					return true;
				}
			}

			// Status becomes QUEUED here; FileDownloaderReceiver later moves it to DOWNLOADING and
			// DOWNLOADED as the downloader reports progress.
			if (NetworkChecker.isAvailable())
			{
				store.setStatus(uri, CacheStatus.QUEUED);
				// Creates the cache directory before the downloader writes into it. The result is
				// ignored, since mkdirs also returns false when the directory already exists.
				new File(store.getCacheDirPath()).mkdirs();
				// The path is generated by the store and recorded before the job starts, so the
				// entry points at its target while downloading; TO_PATH reads it back from the
				// store.
				String path = store.createFilePath(uri);
				store.setFilePath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev524178.app577333.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev524178.app577333.extra.TO_PATH", store.getFilePath(uri));
				intent.putExtra("com.mivorio.dev524178.app577333.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev524178.app577333.extra.AUTOPLAY", autoplay);
				// The downloader always receives OVERWRITE false, whatever the caller passed; the
				// overwrite argument only decides whether the already-cached shortcut above is
				// taken.
				intent.putExtra("com.mivorio.dev524178.app577333.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev524178.app577333.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(intent);
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that have no file name to
	 * report.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FILE", "");
		this.sendBroadcast(intent);

	}

	/**
	 * Sends the status as its enum name, so the extra is a plain string.
	 */
	final void broadcastStatusChange(String uri, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FILE", uri);
		this.sendBroadcast(intent);

	}

	final void broadcastDownloading(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.TO_PATH", path);
		this.sendBroadcast(intent);

	}

	@Override
	public final boolean isTracked(String uri)
	{
		if (store != null)
			return store.isTracked(uri);
		return false;
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.TO_PATH", path);
		this.sendBroadcast(intent);

	}

	@Override
	public final boolean isCached(String uri)
	{
		if (store != null)
			return store.isCached(uri);
		return false;
	}

	@Override
	public final CacheStatus getStatus(String uri)
	{
		if (store != null)
			return store.getStatus(uri);
		return CacheStatus.NONE;
	}

	/**
	 * Uses the same ERROR action as broadcastError and broadcastFileError; the three differ only
	 * in the ERROR_MESSAGE and FILE extras they set.
	 */
	final void broadcastErrorMessage(String uri, String msg)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FILE", uri);
		this.sendBroadcast(intent);
	}
	
	@Override
	public final String getFilePath(String uri)
	{
		if (store != null)
			return store.getFilePath(uri);
		return "";
	}

	@Override
	public final String getAlias(String uri)
	{
		if (store != null)
			return store.getAlias(uri);
		return "";
	}

	@Override
	public final String createFilePath(String uri)
	{
		if (store != null)
			return store.createFilePath(uri);
		return "";
	}

	/**
	 * Starts AudioCacheLoader for the file. Nothing happens for an empty name, a null store, or a
	 * file already being loaded. Clearing a matching pendingFile stops the saver receiver from
	 * starting the same load again.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && store != null && !filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev524178.app577333.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile))
				pendingFile = "";
		}

	}

	/**
	 * Handles three cases. When nothing is loaded yet, it loads at once. When a different file is
	 * loaded, for example loadedFile "a.dat" and a request for "b.dat", it records "b.dat" as
	 * pending and saves "a.dat" first; the saver receiver then loads "b.dat" on SAVED, CANCELLED
	 * or ERROR. A request for the file already loaded just drops any pending switch.
	 */
	public final void queueLoad(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (loadedFile == null || loadedFile.length() == 0)
				loadCache(filename);
			else if (!filename.equals(loadedFile))
			{
				pendingFile = filename;
				startSaving(loadedFile);
			}
			else
				pendingFile = "";
		}

	}

	/**
	 * Acts only when the store reports DOWNLOADING, so a QUEUED item gets no cancel request. The
	 * request goes to FileDownloader as a CANCEL action, and the resulting CANCELLED broadcast
	 * updates the status through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri)
	{
		if (store != null && uri != null && uri.length() > 0)
		{
			CacheStatus status = store.getStatus(uri);
			if (status == CacheStatus.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev524178.app577333.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev524178.app577333.extra.FROM_URI", uri);
				this.startService(intent);
			}
		}

	}

	/**
	 * Returns true whenever the URI is cached in the store, even when the path is empty or the
	 * deletion is still running, so the result does not report whether the file was removed. An
	 * existing file is deleted by a FileDeleteTask whose callback gets the URI and path. A missing
	 * file is marked not downloaded and READY at once.
	 */
	public final boolean deleteCachedFile(String uri)
	{
		boolean ok = false;
		if (store != null && uri != null && uri.length() > 0 && store.isCached(uri))
		{
			ok = true;
			String filepath = store.getFilePath(uri);
			if (filepath != null && filepath.length() > 0 )
			{
				if (new File(filepath).exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, uri, filepath));
					task.execute(filepath);
				}
				else
				{
					store.setDownloaded(uri, false);
					store.setStatus(uri, CacheStatus.READY);
				}
			}
		}
		return ok;
	}

	public AudioCacheService() {
		super();
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	
	final void broadcastFileError(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev524178.app577333.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev524178.app577333.extra.FILE", filename);
		this.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a null store or the shared EMPTY map with a new map before attaching a
		// ServiceCacheListener to it.
		if (store == null || store == AudioCacheMap.EMPTY)
			store = new AudioCacheMap();
		store.setListener(new ServiceCacheListener(this));		
		// Each receiver is created and registered only while its field is null, so a receiver is
		// never registered twice. Registering the saver and loader receivers also resets their
		// in-progress markers.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app577333.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev524178.app577333.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev524178.app577333.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev524178.app577333.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev524178.app577333.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered and in-progress markers cleared before the final save of
		// loadedFile, which does nothing if no file was loaded. The save must run before store is
		// set to null, because startSaving does nothing once the store is null.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		startSaving(loadedFile);
		if (store != null)
			store.setListener(null);
		store = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service; the other actions map onto
		// the public methods. START_NOT_STICKY is returned for every action.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev524178.app577333.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.mivorio.dev524178.app577333.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name, so a bare
			// SAVE_CACHE or LOAD_CACHE intent still works.
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev524178.app577333_cache.dat";
			startSaving(filename);

		}
		else if (action.equals("com.mivorio.dev524178.app577333.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev524178.app577333_cache.dat";
			loadCache(filename);

		}

		else if (action.equals("com.mivorio.dev524178.app577333.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.mivorio.dev524178.app577333.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev524178.app577333.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev524178.app577333.extra.AUTOPLAY", false);
			// The result is not used; when download returns false no broadcast is sent.
			download(uri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev524178.app577333.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
			deleteCachedFile(uri);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Turns FileDownloader broadcasts into status changes on service.store for URIs the store
	 * tracks, and ignores untracked URIs. Only DOWNLOADING and DOWNLOADED are passed on as
	 * AudioCache broadcasts; CANCELLED only updates the status.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if ("com.mivorio.dev524178.app577333.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FROM_URI");
				// service.store is read when each broadcast arrives, so it is whichever map is
				// current after a load has replaced it.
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
					// The downloaded flag and the DOWNLOADED status are both set before the
					// DOWNLOADED broadcast goes out.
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
					// When the downloader sends a message, it goes out as the FILE extra of the
					// ERROR broadcast through broadcastFileError; otherwise FILE is empty.
					if (msg != null && msg.length() > 0)
						service.broadcastFileError(msg);
					else
						service.broadcastError();
				
				}		
			}
		
		}

	}

	/**
	 * Handles results only for the file named in savingFile, so results from an earlier save under
	 * another name are ignored. Every outcome, including an error, clears the saving state and
	 * then starts any load queued by queueLoad, so a failed save does not block the switch.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if ("com.mivorio.dev524178.app577333.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev524178.app577333.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile))
				{
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					//check if we need to load another map which was queued up
					if (service.pendingFile != null && service.pendingFile.length() > 0)
					{
						// loadCache already clears a matching pendingFile. This reset also covers
						// the case where loadCache skipped the request, for example because that
						// file was already loading.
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

	/**
	 * On LOADED for the expected file, replaces the whole store with the parcelled map from the
	 * broadcast and records it as loadedFile, so later saves write it back. CANCELLED and ERROR
	 * leave the previous store and loadedFile unchanged.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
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
					// The new map arrives without the ServiceCacheListener set in onCreate; it
					// gets a LoaderCacheListener built from this receiver instead.
					service.store = intent.getParcelableExtra("com.mivorio.dev524178.app577333.extra.AUDIO_CACHE");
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

}
