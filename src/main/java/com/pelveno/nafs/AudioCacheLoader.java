package com.pelveno.nafs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map, registers it with AudioCacheService under that name
 * and answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		// The map gets no delete listener. It is registered only once its whole file has been
		// read, so a bad line leaves nothing registered and answers ERROR.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (InputStream in = openFileInput(filename)) {
			map.readFrom(in);
			AudioCacheService.registerCache(filename, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// The reply goes out on every path, failures included.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.pelveno.nafs.AudioCacheLoader.broadcast." + result)
						.putExtra(AudioCacheService.EXTRA_FILENAME, filename)
						.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
								intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
	}
}
