/*
 * Keeps one CacheItem per uri in a HashMap. Setters create an entry on first use through track,
 * but getters never do, so reading an unknown uri leaves it untracked. Every setStatus call
 * reports to the listener, including the one inside setProgressStatus; the other setters stay
 * silent. The parcel form is an entry count followed by five fields per entry, and writeToParcel
 * and CREATOR must keep that order in step.
 */
package com.mivorio.dev524178.app577333;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The store itself: a map from uri to CacheItem. It is parcelled whole to AudioCacheSaver and
 * parcelled back by AudioCacheLoader. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
		super();
	}

	/**
	 * A setter on an untracked uri starts its entry here.
	 */
	private CacheItem track(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri)
	{
		// Getters on an untracked uri therefore read filePath "", status NONE, progress 0 and not
		// downloaded.
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath()
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev524178.app577333/cache";
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress)
	{
		track(uri).progress = progress;
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheStatus status)
	{
		// Progress is stored before setStatus runs, so a listener that reads the item back already
		// sees the new value.
		track(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheStatus status)
	{
		track(uri).status = status;
		// Notifies even when the status is unchanged; with no listener set, the change is only
		// stored.
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public void setFilePath(String uri, String filepath)
	{
		track(uri).filePath = filepath;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded)
	{
		track(uri).downloaded = downloaded;
	}

	@Override
	public boolean isTracked(String uri)
	{
		return items.containsKey(uri);
	}

	/**
	 * The downloaded flag, not whether the file still exists.
	 */
	@Override
	public boolean isCached(String uri)
	{
		return getItem(uri).downloaded;
	}

	@Override
	public CacheStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}

	@Override
	public String getAlias(String uri)
	{
		// For an untracked uri the path is "", so the alias is "" too.
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * The file is named after the uri's hash and keeps the extension of the uri's last segment.
	 */
	@Override
	public String createFilePath(String uri)
	{
		String segment = Uri.parse(uri).getLastPathSegment();
		String extension = "";
		if (segment != null && segment.lastIndexOf('.') >= 0)
			extension = segment.substring(segment.lastIndexOf('.'));
		// The same uri always gives the same path, because String.hashCode depends only on the
		// characters.
		return getCacheDirPath() + "/" + Integer.toHexString(uri.hashCode()) + extension;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Layout per entry after the count: uri, file path, status name, progress, then downloaded
		// written as 1 or 0.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			// Reads the count once and then that many records. track adds each record to the fresh
			// map, whose listener is unset, so loading notifies nobody.
			for (int i = source.readInt(); i > 0; i--)
			{
				CacheItem item = map.track(source.readString());
				item.filePath = source.readString();
				// valueOf throws for a name that is no CacheStatus constant, which ends the read.
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.downloaded = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
