package com.pelveno.nafs;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, URL -> CacheItem, in the order they were added; capacity is the
 * starting size. In its file each entry is a line of tab-separated fields: URL, path, temp path,
 * size, flag, status.
 */
public class AudioCacheMap {
	/**
	 * Told whether the file of an entry was deleted.
	 */
	public interface DeleteListener {
		void onDeleted(String url, String filePath, boolean success);
	}

	/**
	 * A map with no entries and no delete listener.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	StatusNotifier.StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.items = new LinkedHashMap<>(capacity);
		this.deleteListener = deleteListener;
	}

	/**
	 * The folder of the cached files: audio_cache in java.io.tmpdir, which Android points at the
	 * app's cache folder.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * True for any entry, downloaded or not; isCached also needs the flag.
	 */
	public synchronized boolean hasEntry(String url) {
		return items.containsKey(url);
	}

	public synchronized boolean isCached(String url) {
		// A URL with no entry counts as not cached, since the empty entry's flag is false.
		return getItem(url).flag;
	}

	/**
	 * The entry of url, or an empty one when there is none.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The empty item is new on each call and is not stored, so setting its fields leaves the
		// map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The file of url: the one its entry names, or for a new URL a file in getDirectory() named
	 * after the URL's hash and last path segment.
	 */
	public synchronized String getPath(String url) {
		CacheItem item = items.get(url);
		if (item != null)
			return item.path;
		String name = Uri.parse(url).getLastPathSegment();
		// A URL ending in /song.mp3 gives the hex of url.hashCode() plus "-song.mp3". A URL with
		// no path segment gives the hex alone.
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + (name != null ? "-" + name : "")).getPath();
	}

	public synchronized String getTempPath(String url) {
		return getItem(url).tempPath;
	}

	public String createTempPath(String url) {
		// Always the derived path plus .tmp, not the stored tempPath.
		return getPath(url) + ".tmp";
	}

	public synchronized CacheItem.DownloadState getStatus(String url) {
		return getItem(url).status;
	}

	public synchronized void setTempPath(String url, String tempPath) {
		entry(url).tempPath = tempPath;
	}

	public synchronized void setFlag(String url, boolean flag) {
		entry(url).flag = flag;
	}

	public synchronized void setSize(String url, int size) {
		entry(url).size = size;
	}

	/**
	 * Sets the status of url and tells statusListener.
	 */
	public synchronized void setStatus(String url, CacheItem.DownloadState status) {
		entry(url).status = status;
		// The listener runs while this map's lock is held.
		if (statusListener != null)
			statusListener.onStatusChanged(url, status);
	}

	public synchronized void setSizeAndStatus(String url, int size, CacheItem.DownloadState status) {
		// Size is set first, so the status listener already sees the new size; setSize alone
		// notifies no one.
		setSize(url, size);
		setStatus(url, status);
	}

	/**
	 * Takes the other map's entries, which replace its own for the same URLs.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// Other's entries are copied under other's lock, then added under this one, so the two
		// locks are never held together. The CacheItem objects themselves are shared, not copied.
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// URLs already present keep their place in the order; new ones go at the end.
			items.putAll(entries);
		}
	}

	synchronized void writeTo(OutputStream out) throws IOException {
		// The writer is only flushed, never closed, so the caller's stream stays open for the
		// caller to close.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// A field holding a tab or a newline would split differently when read back.
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.tempPath + "\t" + item.size + "\t"
					+ item.flag + "\t" + item.status + "\n");
		}
		writer.flush();
	}

	synchronized void readFrom(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			// A limit of -1 keeps trailing empty fields, so every field stays at its position.
			String[] fields = line.split("\t", -1);
			try {
				// A repeated URL overwrites the values of its earlier line and keeps its first
				// place.
				CacheItem item = entry(fields[0]);
				item.path = fields[1];
				item.tempPath = fields[2];
				item.size = Integer.parseInt(fields[3]);
				item.flag = Boolean.parseBoolean(fields[4]);
				item.status = CacheItem.DownloadState.valueOf(fields[5]);
			} catch (RuntimeException e) {
				// A short line, a bad number or an unknown status becomes an IOException. Entries
				// from earlier lines stay in the map, and so does the entry this line created.
				throw new IOException("Bad cache line: " + line, e);
			}
		}
	}

	/**
	 * Callers hold the lock. A new entry's path is derived before the entry is stored, and stays
	 * fixed after that.
	 */
	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = CacheItem.empty();
			item.path = getPath(url);
			items.put(url, item);
		}
		return item;
	}
}
