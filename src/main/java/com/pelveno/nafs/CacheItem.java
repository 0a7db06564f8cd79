package com.pelveno.nafs;

/**
 * One URL's entry in an AudioCacheMap: where its file goes, whether that file holds the
 * downloaded item (flag), and how its download stands.
 */
public class CacheItem {
	public enum DownloadState {
		/**
		 * Values are saved and read back by name, so renaming one makes saved cache lines
		 * unreadable.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Empty strings rather than null, so a new entry writes empty fields to the cache file.
	 */
	public String path = "";
	public String tempPath = "";
	public int size;
	public boolean flag;
	public DownloadState status = DownloadState.READY;

	/**
	 * An entry of no URL: no path, not cached, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
