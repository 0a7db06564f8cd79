package com.pelveno.nafs;

/**
 * Something that reports the download state of cached URLs.
 */
public interface StatusNotifier {
	/**
	 * Told each time the status of a URL is set.
	 */
	interface StatusListener {
		/**
		 * status is the state just set for url.
		 */
		void onStatusChanged(String url, CacheItem.DownloadState status);
	}
}
