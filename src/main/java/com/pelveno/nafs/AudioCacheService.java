/*
 * Keeps one audio cache map as current and a static registry of maps keyed by cache file name. It
 * starts other services for the actual work: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Each request records the file name or URL it is waiting on (savingFileName,
 * loadingFileName, pendingUrls), so the matching local broadcast can be recognised when it comes
 * back. Receivers registered in onCreate check those results against that state, update the
 * current map and send this service's own status broadcasts. activeDownloads counts downloads
 * holding the foreground notification. When the count reaches zero, the map is saved if
 * lastChangeTime is later than lastSaveTime, and the service leaves the foreground.
 */
package com.pelveno.nafs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to its receivers on the main thread, where onStartCommand also
 * runs, so the receivers and the command handler read and write the same instance fields on one
 * thread. The static audioCacheMaps is a ConcurrentHashMap reachable from every instance.
 */
public class AudioCacheService extends Service implements StatusNotifier {
	/**
	 * ACTION_START and ACTION_SET_ITEM reach onStartCommand, but no branch there performs any step
	 * for them.
	 */
	private static final String ACTION_START = "com.pelveno.nafs.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.pelveno.nafs.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.pelveno.nafs.AudioCache.action.LOAD_CACHE";

	/**
	 * ACTION_DOWNLOAD reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
	 * EXTRA_AUTOPLAY_INTENT; ACTION_DELETE reads only EXTRA_FROM_URI.
	 */
	public static final String ACTION_DOWNLOAD = "com.pelveno.nafs.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.pelveno.nafs.AudioCache.action.DELETE";

	public static final String EXTRA_FROM_URI = "com.pelveno.nafs.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.pelveno.nafs.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.pelveno.nafs.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.pelveno.nafs.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_FILENAME = "com.pelveno.nafs.extra.FILENAME";
	/**
	 * With ACTION_SAVE_CACHE, EXTRA_ONLY_IF_CHANGED skips the save when hasUnsavedChanges is
	 * false. loadForMerge sets EXTRA_MERGE_AND_DELETE on the loader intent, and the loader's
	 * broadcasts bring it back so AudioCacheLoaderReceiver takes its merge path.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.pelveno.nafs.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.pelveno.nafs.extra.MERGE_AND_DELETE";

	private static final String ACTION_SET_ITEM = "com.pelveno.nafs.AudioCache.action.SET_ITEM";

	/**
	 * Sent by statusChangeListener with EXTRA_STATUS set to the enum constant's name and
	 * EXTRA_FILE set to the URL.
	 */
	public static final String STATUS_CHANGE = "com.pelveno.nafs.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED carry EXTRA_FROM_URI and
	 * EXTRA_TO_PATH; LOADED, SAVED and CANCELLED carry EXTRA_FILENAME.
	 */
	public static final String DOWNLOADING = "com.pelveno.nafs.AudioCache.broadcast.DOWNLOADING";
	public static final String DOWNLOADED = "com.pelveno.nafs.AudioCache.broadcast.DOWNLOADED";
	public static final String LOADED = "com.pelveno.nafs.AudioCache.broadcast.LOADED";
	public static final String SAVED = "com.pelveno.nafs.AudioCache.broadcast.SAVED";
	public static final String ALREADY_IN_CACHE = "com.pelveno.nafs.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String CANCELLED = "com.pelveno.nafs.AudioCache.broadcast.CANCELLED";

	public static final String DELETED = "com.pelveno.nafs.AudioCache.broadcast.DELETED";
	/**
	 * ERROR always carries EXTRA_FILE, which is empty when sent by broadcastError, and carries
	 * EXTRA_ERROR_MESSAGE only when a message exists.
	 */
	public static final String ERROR = "com.pelveno.nafs.AudioCache.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.pelveno.nafs.extra.STATUS";
	/**
	 * Read from FileDownloader PROGRESS broadcasts to fill the notification's progress bar.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.pelveno.nafs.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.pelveno.nafs.extra.TOTAL_BYTES";
	public static final String EXTRA_TO_PATH = "com.pelveno.nafs.extra.TO_PATH";

	public static final String EXTRA_ERROR_MESSAGE = "com.pelveno.nafs.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.pelveno.nafs.extra.FILE";

	/**
	 * EXTRA_AUDIO_CACHE_FILENAME tags each download with the cache file that was current when it
	 * started, so FileDownloaderReceiver can tell whether a result belongs to the current map.
	 * EXTRA_KEY and EXTRA_PATH carry the URL and the path to and from AudioCacheUpdater.
	 */
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.pelveno.nafs.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_TIMESTAMP = "com.pelveno.nafs.extra.TIMESTAMP";
	static final String EXTRA_ACCEPT_HEADER = "com.pelveno.nafs.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelveno.nafs.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_KEY = "com.pelveno.nafs.extra.KEY";
	static final String EXTRA_PATH = "com.pelveno.nafs.extra.PATH";

	/**
	 * Handles AudioCacheSaver results and ignores any whose file name is not savingFileName. Each
	 * accepted result clears savingFileName and then starts loading pendingFileName if that name
	 * is non-empty.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelveno.nafs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// Only a completed save moves lastSaveTime, so a cancelled or failed save
					// leaves hasUnsavedChanges true. It moves to the time the save began, so
					// changes made while it ran stay unsaved.
					lastSaveTime = saveStartTime;
					AudioCacheService.this.broadcastSaved(filename);
					// Clearing the name lets startSaving accept this file name again.
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.pelveno.nafs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.pelveno.nafs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// The saver's error carries no message through, so a generic ERROR with an
					// empty EXTRA_FILE is sent.
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of loads. Merge loads started by loadForMerge are accepted for any file
	 * name. Normal loads started by startLoading are accepted only when the name equals
	 * loadingFileName, so after a load of A and then B, a LOADED for A is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelveno.nafs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						boolean success = false;
						// A merge request for the current file is ignored here, just as
						// loadForMerge never sends one.
						if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName)) {
							// The loaded map is looked up in the registry under filename. If it is
							// absent, nothing changes and LOADED is not sent.
							AudioCacheMap cache = AudioCacheService.getCache(filename);
							if (cache == null) {
							} else {
								if (cache != null) {
									cache.deleteListener = mapDeleteListener;
									cache.statusListener = statusChangeListener;
									// Entries of the current map go into the loaded one, unless
									// they are the same object or there is no current map.
									if (cache != AudioCacheService.this.currentCache &&
											AudioCacheService.this.currentCache != null) {
										cache.mergeFrom(AudioCacheService.this.currentCache);
									}
									AudioCacheService.this.currentCache = cache;
									// The merged map is registered under currentFileName,
									// replacing that file's map. registerCache ignores the call
									// while currentFileName is still empty.
									AudioCacheService.registerCache(AudioCacheService.this.currentFileName,
											AudioCacheService.this.currentCache);
								}
								// getFileStreamPath resolves filename inside the app's private
								// files directory. The merged file is deleted asynchronously, and
								// its callback does nothing with the result.
								File mapFile = AudioCacheService.this.getFileStreamPath(filename);
								String path = mapFile.getAbsolutePath();
								if (mapFile.exists()) {
									new FileDeleteTask(new MergedMapDeleteCallback(AudioCacheService.this, path)).execute(path);
								}

								// The notfound_ flag stops loadForMerge from asking for this file
								// again, and removing the registry entry makes getCache(filename)
								// return null.
								AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && audioCacheMaps != null)
									audioCacheMaps.remove(filename);
								success = true;
							}
						}
						if (success) {
							// Moving lastChangeTime makes hasUnsavedChanges true, so the next
							// saveCurrentIfChanged writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(loadingFileName)) {
						// If the loader registered no map, switchCache creates an empty one and
						// calls startLoading(filename). That call is rejected because
						// loadingFileName still equals filename, so no second load starts.
						// loadingFileName is cleared only afterwards.
						switchCache(filename, true);
						if (filename.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.pelveno.nafs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.pelveno.nafs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is only flagged, so loadForMerge skips it from then
				// on; no error is broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			} else if ("com.pelveno.nafs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Loader errors in merge mode are dropped without a broadcast.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						AudioCacheService.this.broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}


	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with another cache file. DOWNLOADED is broadcast for every saved result. The
	 * foreground count is released only if the URL is still in pendingUrls.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelveno.nafs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// send throws CanceledException when the PendingIntent has been
								// cancelled. Catching it lets the bookkeeping below still run.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException canceledException) {

							}
						}
					}
					// If FileDownloaderReceiver already removed the URL and released its count,
					// this result goes to the else branch, so the count is not taken twice.
					if (AudioCacheService.this.isDownloading(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							// pendingUrls becomes null when empty; trackDownload recreates it, and
							// isDownloading treats null as nothing in flight.
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.activeDownloads--;
						// The count is clamped at zero. The last download to finish saves any
						// changes, and stopForeground(true) also removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							AudioCacheService.this.saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			} else if ("com.pelveno.nafs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				// Cancelled and failed updates release the URL and the count the same way as a
				// saved one, but broadcast nothing.
				if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					AudioCacheService.this.activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						AudioCacheService.this.saveCurrentIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			} else if ("com.pelveno.nafs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					AudioCacheService.this.activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						AudioCacheService.this.saveCurrentIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}


	/**
	 * An empty name means no cache file is selected yet, and selectCache handles that case by
	 * merging the current entries into the selected map.
	 */
	private String currentFileName = "";
	/**
	 * Created lazily by registerCache. An entry is removed by registering a null map or by a
	 * completed merge.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Each holds the file whose load or save is in flight, or "" when there is none. They are null
	 * until onCreate registers the receivers. Starting a load for a different name overwrites
	 * loadingFileName, so the earlier load's result is then ignored.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * Loaded by the saver receiver once a save ends, and cleared by startLoading or by a matching
	 * LOADED.
	 */
	private String pendingFileName = "";
	/**
	 * URLs with a download in flight; null rather than empty when there are none.
	 */
	private Set<String> pendingUrls;
	/**
	 * Downloads currently holding the foreground notification; every decrement is clamped at zero.
	 */
	private int activeDownloads;

	/**
	 * All three hold System.currentTimeMillis values; hasUnsavedChanges compares the first two,
	 * and saveStartTime becomes lastSaveTime when a save completes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Attached to every map that becomes current, so a deletion done by a map reports DELETED, or
	 * ERROR with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = (url, filePath, success) -> {
		if (success) {
			AudioCacheService.this.broadcastDeleted(url, filePath);
		} else {
			AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
		}
	};
	/**
	 * Built at construction with capacity 1024. onCreate gives it statusChangeListener, and
	 * onDestroy sets it to null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapDeleteListener);
	private StatusNotifier.StatusListener statusListener;
	/**
	 * Any item status change in the current map counts as an unsaved change and is broadcast as
	 * STATUS_CHANGE before it reaches statusListener.
	 */
	private StatusListener statusChangeListener = (url, status) -> {
		lastChangeTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, url);
		localBroadcastManager.sendBroadcast(intent);
		if (statusListener != null) {
			statusListener.onStatusChanged(url, status);
		}
	};

	public AudioCacheService() {
	}


	/**
	 * Creates the notification channel and registers the four receivers. The in-flight file names
	 * are reset to "", so the receivers compare against an empty string rather than null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		// NotificationChannel exists only from API 26. Its id, audio_cache, matches the one used
		// by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "audio_cache";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A missing map, or AudioCacheMap.EMPTY_CACHE, is replaced so that later status writes go
		// into a map of this service's own.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE)
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapDeleteListener);
		currentCache.statusListener = statusChangeListener;
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.pelveno.nafs.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.pelveno.nafs.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.pelveno.nafs.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.pelveno.nafs.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.pelveno.nafs.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.pelveno.nafs.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.pelveno.nafs.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.pelveno.nafs.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}

		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.pelveno.nafs.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.pelveno.nafs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.pelveno.nafs.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.pelveno.nafs.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.pelveno.nafs.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.pelveno.nafs.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.pelveno.nafs.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}


	}

	/**
	 * Every intent must carry an action, because action.equals is called on it. Each branch
	 * returns START_NOT_STICKY, so the system does not recreate the service with a null intent
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				// A missing file name falls back to currentFileName. If both are empty,
				// startSaving receives an empty or null name and does nothing.
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
				if (!this.hasUnsavedChanges())
					return Service.START_NOT_STICKY;
			}
			this.saveCache(fileName);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The same fallback applies here. startLoading then ignores an empty name or a name
			// that is already loading.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}
			this.startLoading(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,
					false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
					false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			this.downloadFile(fromUrl, overwrite, autoplay,
					autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
			this.deleteFile(fromUrl);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Every call adds one to activeDownloads, including a call for a file that turns out to be
	 * cached already or a call made with no network. downloadFile takes that one back when it
	 * starts no download.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloads++;
		// Uses the same notification id as the PROGRESS handler, so progress updates replace this
		// notification in place.
		AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);
	}


	/**
	 * With a change at t=100 and a save that started at t=90 and completed, lastSaveTime is 90, so
	 * a save still starts here. Nothing happens while currentFileName is empty.
	 */
	private void saveCurrentIfChanged() {
		if (this.hasUnsavedChanges()) {
			this.startSaving(currentFileName, this.currentCache);
		}

	}

	private void saveCache(String filename) {
		this.startSaving(filename, currentCache);
	}

	/**
	 * A save is refused for an empty name, a null map, or the name already being saved. The saver
	 * intent carries only the file name, so the map is first registered under that name.
	 * saveStartTime is taken before the saver starts.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFileName = filename;
			saveStartTime = System.currentTimeMillis();
			// startForegroundService is used from API 26, where the started service must call
			// startForeground soon; on older versions ContextCompat falls back to startService.
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}

	}

	final void startLoading(String filename) {

		// Only the name already in flight is refused; any other name replaces loadingFileName.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFileName = filename;
			this.startService(intent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * A null map removes the entry, and an empty or null filename is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (audioCacheMaps == null)
				audioCacheMaps = new ConcurrentHashMap<>();
			if (audioCacheMaps != null) {
				if (map != null)
					audioCacheMaps.put(filename, map);
				else
					audioCacheMaps.remove(filename);
			}

		}
	}

	/**
	 * Returns null for an empty name, for an absent registry or for an unknown name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0 && audioCacheMaps != null)
			map = audioCacheMaps.get(filename);
		return map;
	}

	/**
	 * Asks the loader to read filename so that it can be merged into the current map. The request
	 * is skipped when the file is current, or when the SharedPreferences file AudioCacheService
	 * holds true for notfound_ plus the name. filename must not be null. loadingFileName is not
	 * set, so merge results are never filtered by it.
	 */
	public final void loadForMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences cachePrefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (cachePrefs != null)
					notFound = cachePrefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
			}
			if (!notFound) {
				if (!filename.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					this.startService(intent);
				}
			}
		}

	}

	/**
	 * With no registered map, a new empty map becomes current and a load is started, and the old
	 * entries are not merged even when merge is true. Otherwise the registered map takes this
	 * service's listeners and, with merge set, the old entries. In both cases filename becomes
	 * currentFileName.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap nextCache = AudioCacheService.getCache(filename);
		if (nextCache == null) {
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapDeleteListener);
			currentCache.statusListener = statusChangeListener;
			AudioCacheService.registerCache(filename, currentCache);
			startLoading(filename);
		} else {
			nextCache.deleteListener = mapDeleteListener;
			nextCache.statusListener = statusChangeListener;
			if (merge) {
				if (currentCache != null && nextCache != currentCache)
					nextCache.mergeFrom(currentCache);
			}
			currentCache = nextCache;
		}
		currentFileName = filename;
	}

	/**
	 * filename must not be null. Selecting the current file does nothing. With no file selected
	 * yet, the entries already collected are merged into the chosen map. Otherwise the outgoing
	 * map is saved under its own name and the switch does not merge.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {

					return;
				} else {
					// no cache selected yet: the current entries go into the selected one
					if (currentFileName == null || currentFileName.length() <= 0) {
						switchCache(filename, true);
						return;
					}
					// startSaving also registers the map, but it skips everything when a save of
					// currentFileName is already running. This line keeps the outgoing map
					// reachable even then.
					registerCache(currentFileName, currentCache);
					saveCache(currentFileName);
				}
			}
			// When currentCache is null, the save is skipped and the switch happens directly.
			switchCache(filename, false);

		}
	}


	private boolean hasUnsavedChanges() {
		// Strictly greater: a change stamped in the same millisecond as the save's start counts as
		// saved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void trackDownload(final String fromUrl) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(fromUrl);
	}

	final boolean isDownloading(String fromUrl) {
		boolean isDownloading = false;
		if (pendingUrls != null && fromUrl != null) {
			if (pendingUrls.contains(fromUrl)) {
				isDownloading = true;
			}

		}
		return isDownloading;
	}

	public final boolean download(String fromUrl) {
		// The same as downloadFile with no overwrite, no autoplay and no PendingIntent.
		return downloadFile(fromUrl, false, false, null);
	}

	/**
	 * Built once and reused. Each use sets the content text and, for progress, the bar, so those
	 * values carry over into later builds until they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already downloading, when its file is already cached, or when a
	 * new download starts. It returns false for an empty URL, for a missing map, or when no
	 * network is available. The foreground is started first, and the count is returned at the end
	 * if nothing ends up tracked.
	 */
	public final boolean downloadFile(String fromUrl,
									  boolean overwrite, boolean autoplay,
									  PendingIntent autoplayIntent) {
		boolean attempted = false;
		// A URL already in flight adds no second foreground count.
		if (isDownloading(fromUrl)) {
			attempted = true;
		} else {
			Notification notif = getNotificationBuilder().setContentText("").build();
			startDownloadForeground(notif);
			if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
				if (!overwrite && currentCache.isCached(fromUrl)) {
					String path = currentCache.getPath(fromUrl);
					// A cached entry with an existing file is marked READY and reported as
					// ALREADY_IN_CACHE, and no download starts.
					if (new File(path).exists()) {
						currentCache.setStatus(fromUrl, CacheItem.DownloadState.READY);
						broadcastAlreadyCached(fromUrl, path);
						attempted = true;
					}
				}
				// a cached entry whose file is missing is downloaded again
				if (!attempted && NetworkUtil.isNetworkAvailable()) {
					currentCache.setStatus(fromUrl, CacheItem.DownloadState.QUEUED);

					final String toTempPath;
					File audioCacheDirectory = new File(currentCache.getDirectory());
					audioCacheDirectory.mkdirs();
					// The map records the temp path, while the downloader is given the final path
					// from getPath.
					toTempPath = currentCache.createTempPath(fromUrl);
					currentCache.setTempPath(fromUrl, toTempPath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromUrl);
					intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUrl));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					// The caller's overwrite flag only decides whether the cache check above is
					// skipped; the downloader always receives false.
					intent.putExtra(EXTRA_OVERWRITE, false);

					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					// A response typed text/html is listed as not acceptable for an audio
					// download.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

					AudioCacheService.this.startService(intent);

					// The downloader's DOWNLOADING broadcast tracks the URL again, which the set
					// absorbs.
					trackDownload(fromUrl);
					attempted = true;
				}
			}
			// For a URL that was already cached, or when there is no network, nothing was tracked,
			// so the count taken above is returned. If another download is still active, the count
			// stays above zero and the foreground remains.
			if (!isDownloading(fromUrl)) {
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					AudioCacheService.this.stopForeground(true);
				}
			}

		}
		return attempted;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The bookkeeping happens later, when
	 * FileDownloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUrl) {
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			CacheItem.DownloadState status = currentCache.getStatus(fromUrl);
			if (status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
				Intent intent = new Intent("com.pelveno.nafs.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUrl);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				AudioCacheService.this.startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the URL is cached in the current map, even if the path is empty or the
	 * deletion later fails.
	 */
	public final boolean deleteFile(final String fromUrl) {
		boolean attempted = false;
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			if (currentCache.isCached(fromUrl)) {
				String path = currentCache.getPath(fromUrl);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						// The callback reads the currentCache field when it runs, not when the
						// deletion starts, so it updates whichever map is current at that moment.
						new FileDeleteTask(success -> {
							if (success) {
								currentCache.setFlag(fromUrl, false);
								currentCache.setStatus(fromUrl, CacheItem.DownloadState.READY);

								AudioCacheService.this.broadcastDeleted(fromUrl,
										path);
							} else {
								AudioCacheService.this.broadcastErrorMessage(fromUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
					} else {
						// When the file is already gone, the entry is reset at once and no DELETED
						// broadcast is sent.
						currentCache.setFlag(fromUrl, false);
						currentCache.setStatus(fromUrl, CacheItem.DownloadState.READY);
					}
				}
				attempted = true;
			}
		}
		return attempted;
	}

	/**
	 * Returns "" when there is no current map.
	 */
	public final String getCacheDirectory() {
		String directory = "";
		if (currentCache != null) {
			directory = currentCache.getDirectory();
		}
		return directory;
	}


	public final CacheItem getItem(String url) {
		CacheItem item;
		if (currentCache != null) {
			item = currentCache.getItem(url);

		} else {
			// Without a current map, an empty item is returned rather than null.
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean hasEntry(String url) {
		boolean hasEntry = false;
		if (currentCache != null) {
			hasEntry = currentCache.hasEntry(url);

		}
		return hasEntry;
	}

	public final boolean isCached(String url) {
		boolean isCached = false;
		if (currentCache != null) {
			isCached = currentCache.isCached(url);

		}
		return isCached;
	}

	/**
	 * These setters write into the current map and do nothing when there is none.
	 */
	public final void setItemFlag(String url, boolean flag) {
		if (currentCache != null) {
			currentCache.setFlag(url, flag);

		}
	}

	public final void setItemSize(String url, int size) {
		if (currentCache != null) {
			currentCache.setSize(url, size);

		}
	}

	public final void setItemStatus(String url, CacheItem.DownloadState status) {
		if (currentCache != null) {
			currentCache.setStatus(url, status);

		}
	}

	public final void setItemSizeAndStatus(String url, int size, CacheItem.DownloadState status) {
		if (currentCache != null) {
			currentCache.setSizeAndStatus(url, size, status);

		}
	}

	public final String getItemPath(String url) {
		// Both path getters return "" when there is no current map.
		String path = "";
		if (currentCache != null) {
			path = currentCache.getPath(url);

		}
		return path;
	}

	public final String getItemTempPath(String url) {
		String path = "";
		if (currentCache != null) {
			path = currentCache.getTempPath(url);

		}
		return path;
	}


	/**
	 * Receivers are unregistered first, so no result that arrives during shutdown changes state.
	 * Listeners are detached last, because the map may stay in the static registry after this
	 * service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentCache is set to null, because startSaving needs the map.
		saveCurrentIfChanged();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();

	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}


	/**
	 * currentCacheRegistered is true when the broadcast's cache file equals currentFileName. A
	 * result is still applied to the current map when the URL has an entry there, even if it was
	 * tagged with another file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean currentCacheRegistered = cacheFilename != null && cacheFilename.equals(currentFileName);
			if ("com.pelveno.nafs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (currentCacheRegistered || currentCache.hasEntry(fromUrl)) {
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setStatus(fromUrl, CacheItem.DownloadState.DOWNLOADING);
						// Downloads started outside downloadFile become tracked here, so their end
						// releases a count.
						trackDownload(fromUrl);
						AudioCacheService.this.broadcastDownloading(fromUrl, toPath);

					}
				}
			} else if ("com.pelveno.nafs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (currentCacheRegistered || currentCache.hasEntry(fromUrl)) {
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentCache.setFlag(fromUrl, true);
						currentCache.setStatus(fromUrl, CacheItem.DownloadState.DOWNLOADED);
						boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (isAutoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException canceledException) {

								}
							}
						}
						// For a download tagged with another file, the count is released only if
						// the URL is tracked. A current map entry for a URL this service never
						// counted leaves activeDownloads as it is.
						boolean endDownload = true;
						if (!currentCacheRegistered && !AudioCacheService.this.isDownloading(fromUrl))
							endDownload = false;
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}


						AudioCacheService.this.broadcastDownloaded(fromUrl, toPath);
						if (endDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveCurrentIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// the download belongs to another cache file: let the updater record it there
					if (!currentCacheRegistered) {
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (cacheFilename != null && !cacheFilename.isEmpty() &&
								fromUrl != null && !fromUrl.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {
							Intent updateIntent = new Intent("com.pelveno.nafs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								// putExtras copies the downloader's extras, including the autoplay
								// flag and PendingIntent, and the lines after it overwrite the
								// cache file, key and path.
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);

							updateIntent.putExtra(EXTRA_KEY, fromUrl);
							updateIntent.putExtra(EXTRA_PATH, toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.pelveno.nafs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (currentCacheRegistered || currentCache.hasEntry(fromUrl)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String filename = "";
						if (toPath != null)
							filename = AudioCacheService.lastPathSegment(toPath);
						Notification notif = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

						// Uses the same id as startForeground, so this updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notif);

					}
				}
			} else if ("com.pelveno.nafs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (currentCacheRegistered || currentCache.hasEntry(fromUrl)) {
						// A cancellation releases the URL and the count like a completed download,
						// but broadcasts nothing.
						currentCache.setStatus(fromUrl, CacheItem.DownloadState.CANCELLED);
						boolean endDownload = true;
						if (!currentCacheRegistered && !AudioCacheService.this.isDownloading(fromUrl))
							endDownload = false;
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						if (endDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveCurrentIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}


			} else if ("com.pelveno.nafs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (currentCacheRegistered || currentCache.hasEntry(fromUrl)) {
						currentCache.setStatus(fromUrl, CacheItem.DownloadState.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's message is passed on with the URL; without one, a
						// generic ERROR with an empty EXTRA_FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(AudioCacheService.ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
							errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUrl);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else
							AudioCacheService.this.broadcastError();
						boolean endDownload = true;
						if (!currentCacheRegistered && !AudioCacheService.this.isDownloading(fromUrl))
							endDownload = false;
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						if (endDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveCurrentIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * All the helpers below send local broadcasts with CATEGORY_DEFAULT, and each receiver's
	 * filter must include that category.
	 */
	void broadcastDownloading(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUrl);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUrl, String filePath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUrl);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE marks an error that is not tied to a particular URL.
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUrl, String message) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, fromUrl);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The flag is keyed notfound_ plus the name, for example notfound_a.map. apply updates the
	 * in-memory preferences at once and writes to disk later, so the next loadForMerge already
	 * sees the flag.
	 */
	private static void markFileNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences cachePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (cachePrefs != null) {

				SharedPreferences.Editor editor = cachePrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
					editor.apply();
				}
			}
		}


	}

	static int getDefaultCapacity() {
		// Every new map the service creates has this capacity.
		return 1024;
	}

	/**
	 * Examples: "/x/song.mp3" gives "song.mp3", and "C:\a\b.mp3" gives "b.mp3". A backslash is
	 * used only when there is no forward slash. A name with no separator is returned whole, and
	 * "dir/" gives "".
	 */
	private static String lastPathSegment(final String fullPath) {
		if (fullPath == null) return "";
		int slash = fullPath.lastIndexOf('/');
		if (slash < 0) {
			slash = fullPath.lastIndexOf('\\');
		}
		if (slash >= 0) {
			return fullPath.substring(slash + 1);
		} else {
			return fullPath;
		}
	}

}
