package com.pelveno.nafs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app file of that name,
 * and answers SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The foreground start is made once per service instance and covers every intent queued to
		// it. Its id differs from the updater's.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Only a registered map is saved. A name with none answers ERROR and leaves the file as it
		// is.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			// MODE_PRIVATE replaces the file's old content.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
				Log.w("AudioCacheSaver", e);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.pelveno.nafs.AudioCacheSaver.broadcast." + result)
						.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}

	/**
	 * The notification of the saver and the updater while they run in the foreground, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		// The two-argument builder needs API 26, and the channel id must match the one
		// AudioCacheService creates.
		return new Notification.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}
}
