package com.pelveno.nafs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a download that finished for a cache file other than the selected one:
 * it marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or else
 * the one in its file), saves that map to its file and answers SAVED, or ERROR when it cannot.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		// ERROR is the default, so any IOException answers it. KEY is added to the reply either
		// way.
		Intent reply = new Intent("com.pelveno.nafs.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// A map that is not registered is read from its file, used for this intent only and
			// not registered. A missing file starts an empty map.
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				File file = getFileStreamPath(filename);
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						map.readFrom(in);
					}
				}
			}
			// setFlag creates the entry when it is missing, so the next line changes the stored
			// entry. Done the other way round, the path would go to a throwaway empty item.
			map.setFlag(key, true);
			map.getItem(key).path = path;
			// Status is set last, so a status listener sees the flag and path already set.
			map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
			// The whole map is rewritten, the registered one too.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
			}
			// Only SAVED echoes PATH, AUTOPLAY and AUTOPLAY_INTENT.
			reply = new Intent("com.pelveno.nafs.AudioCacheUpdater.broadcast.SAVED")
					.putExtra(AudioCacheService.EXTRA_PATH, path)
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
		} catch (IOException e) {
			Log.w("AudioCacheUpdater", e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtra(AudioCacheService.EXTRA_KEY, key));
	}
}
