/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with the current playlist held in a static field that other code reads and writes through
 * getPlaylist and setPlaylist. The intent action picks the branch in onHandleIntent. Results go
 * out as local broadcasts whose action starts with the same prefix and whose extras carry the
 * filename, playlist id or status name. Every status change goes through setStatus, which also
 * writes it to private shared preferences so the static busy helpers can read it from any context.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the current loader
 * or builder, and the worker checks those flags after each task returns.
 */
package com.pelveno.nafs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager.
 */
public class Audioplayer_1608940805_de2ab6e7ec_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances; replaced when a load or expand succeeds, and read by the expand and
	 * save branches.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * its name is also sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The loader of the latest load or save, kept so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storageTask;
	/**
	 * The builder of the latest expand, kept for the same cancel path.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set only by a cancel intent and never cleared here, so once set, every later load or expand
	 * in this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	public Audioplayer_1608940805_de2ab6e7ec_PlaylistManager() {
		// The name passed to super names the worker thread.
		super(Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.class.getSimpleName());
		// Held only in memory; nothing reaches preferences until the first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	static void setPlaylist(final Playlist p) {
		playlist = p;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast method sends through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader still loading or saving is
		// marked cancelled, and a builder that has started or is running is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.storageTask != null && (this.storageTask.isLoading() || this.storageTask.isSaving()))
				this.storageTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isStarted()))
			this.expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancelling is handled here, outside the worker thread, so a running task can be stopped.
		final String action = (intent == null) ? null : intent.getAction();
		// A cancel flags both tasks directly and stops the service; onHandleIntent sees the flags
		// once the running task returns.
		if (intent != null && CANCEL_ACTION.equals(action)) {
			this.cancelled = true;
			if (this.storageTask != null)
				this.storageTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (this.expandTask != null)
				this.expandTask.cancel();
			this.stopSelf();
		}
		// The cancel intent is still passed to super, which queues it, and onHandleIntent then
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent carries no action and is dropped.
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (LOAD_ACTION.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME);
			// A missing extra means a one-day limit; createLoadIntent sends 0, which turns the age
			// check off.
			final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist p = null;
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			else
				p = this.loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after the load returns, so a cancel during loading reports CANCELLED_LOADING
			// even if loadPlaylist produced a playlist; otherwise a playlist is broadcast as
			// loaded, and a null result as not loaded with whatever status loadPlaylist left.
			if (this.cancelled || this.storageTask != null && this.storageTask.isCancelled() || this.expandTask != null
					&& this.expandTask.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			}
			else if (p != null)
				this.broadcastPlaylistLoaded(p, filename);
			else
				this.broadcastPlaylistNotLoaded(filename);
		}
		else if (EXPAND_ACTION.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Read once, so a change to the static field during expansion does not affect this
			// run.
			final Playlist oldPl = playlist;
			if (oldPl == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			Playlist newPl = null;
			final String oldPlaylistId = oldPl.id;
			final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(FILENAME);
			// A null filename passes the empty-string test, so with the flag set, savePlaylist
			// still runs and then ends in ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

			// A cancel before building returns before any resource array is read.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, oldPl.id);
				return;
			}
			else if (oldPl != null) {
				String[] files, titles, descriptions, trackTypes;
				final Resources resources = this.getResources();
				if (resources != null) {
					// The new builder keeps the old id and name, copies the metadata below, and
					// adds the tracks from the four resource arrays before building.
					this.expandTask = new Playlist.PlaylistBuilder(oldPl.id, oldPl.name);
					if (this.expandTask != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						this.expandTask.title = oldPl.title;
						this.expandTask.description = oldPl.description;
						this.expandTask.authors = oldPl.authors;
						this.expandTask.copyright = oldPl.copyright;
						this.expandTask.genre = oldPl.genre;
						this.expandTask.artwork = oldPl.artwork;
						newPl = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after the build, so a cancel during building overrides a built playlist.
			if (this.expandTask != null && this.expandTask.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, oldPlaylistId);
			}
			else if (newPl != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService and the broadcast both get the new playlist.
				AudioService.onPlaylistExpanded(newPl);
				this.broadcastPlaylistExpanded(newPl);
				// Runs after the broadcast, so receivers get EXPANDED before the status moves to
				// SAVING.
				if (saveAfterExpanding)
					this.savePlaylist(newPl, filename);
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, oldPlaylistId);
			}
		}
		else if (SAVE_ACTION.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(FILENAME);
			// Saves whatever the static field holds; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			final Playlist p = playlist;
			this.savePlaylist(p, filename);
		}
		else if (CANCEL_ACTION.equals(action)) {
			// Nothing to do: cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor in error and the file is
	 * fresh; otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left unchanged after a cancel or error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist p = null;
		this.storageTask = new Playlist.PlaylistLoader();
		if (this.storageTask != null) {
			try {
				// Taken before loading, so the time a slow load takes is not added to the age.
				final long currentTime = System.currentTimeMillis();
				this.storageTask.load(this, filename);
				if (this.storageTask.isCancelled() || this.storageTask.hasError())
					return p;
				final long age = currentTime - this.storageTask.timestamp;
				// With a one-day limit of 86400000 ms and a file stamped two days ago, age is
				// 172800000, which is over the limit, so the status becomes STALE and null is
				// returned; a future stamp gives a negative age and is stale too; a limit of 0 or
				// less skips the check.
				if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
					this.setStatus(PlaylistStatus.STALE);
				else {
					p = this.storageTask.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for a cancel.
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, of which it is a subclass,
				// so a missing file gets NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Any null or empty argument, or an IOException from save, ends in ERROR_SAVING and an error
	 * broadcast; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean success = false;
		if (p != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing storageTask makes a later cancel target this save.
			this.storageTask = new Playlist.PlaylistLoader(p);
			if (this.storageTask == null)
				return;
			try {
				this.storageTask.save(this, filename);
				success = true;
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Each change is committed to preferences on the calling thread before this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		this.persistStatus(STATUS, newStatus);
	}

	private void persistStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null)
			return;
		final SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString(key, newStatus.name());
			// commit writes synchronously, so readStatus sees the new value as soon as setStatus
			// returns.
			editor.commit();
		}
	}

	/**
	 * The stored value outlives a service instance, so this returns the last status any instance
	 * wrote, or UNKNOWN if none was ever written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both here and in isBusySaving.
	 */
	static boolean isBusyLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// Age 0 disables the staleness check in loadPlaylist, so a file of any age loads.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the prefix used by the action strings; broadcast actions add "broadcast." after it.
	 */
	public static String getActionPrefix() {
		return PACKAGE;
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(PACKAGE + BROADCAST_PREFIX + "PLAYLIST_SAVED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(FILENAME, filename);
		// Local broadcasts stay in this app's process.
		this.broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastPlaylistLoaded(final Playlist p, final String filename) {
		if (p != null) {
			final Intent messageIntent = new Intent();
			messageIntent.setAction(PACKAGE + BROADCAST_PREFIX + "PLAYLIST_LOADED");
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so a receiver that calls getPlaylist sees
			// the loaded playlist.
			playlist = p;
			messageIntent.putExtra(FILENAME, filename);
			messageIntent.putExtra(PLAYLIST_ID, p.id);
			this.broadcastManager.sendBroadcast(messageIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(PACKAGE + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why the load failed, such as NOT_FOUND or STALE.
		messageIntent.putExtra(STATUS_EXTRA, this.status.name());
		messageIntent.putExtra(FILENAME, filename);
		this.broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist p) {
		if (p != null) {
			final Intent messageIntent = new Intent();
			messageIntent.setAction(PACKAGE + BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlist = p;
			messageIntent.putExtra(PLAYLIST_ID, p.id);
			this.broadcastManager.sendBroadcast(messageIntent);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(PACKAGE + BROADCAST_PREFIX + "ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(STATUS_EXTRA, this.status.name());
		// Filename and playlist id are added only when given, so receivers must allow either to be
		// missing.
		if (filename != null)
			messageIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			messageIntent.putExtra(PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(messageIntent);
	}

	// Attributes.
	private static final String PREFS_NAME = "com.pelveno.nafs.Audioplayer_1608940805_de2ab6e7ec.PlaylistManager";
	/**
	 * Actions are built as PREFS_NAME, a dot, then a suffix such as "action.LOAD".
	 */
	private static final String PACKAGE = PREFS_NAME + ".";
	/**
	 * Extras use a prefix separate from the one used for actions.
	 */
	private static final String EXTRA_PREFIX = "com.pelveno.nafs.PlaylistManager.extra.";
	private static final String STATUS = "STATUS";
	private static final String BROADCAST_PREFIX = "broadcast.";
	// Actions
	private static final String LOAD_ACTION = PACKAGE + "action.LOAD";
	private static final String EXPAND_ACTION = PACKAGE + "action.EXPAND";
	private static final String SAVE_ACTION = PACKAGE + "action.SAVE";
	private static final String CANCEL_ACTION = PACKAGE + "action.CANCEL";
	// Misc. extras.
	static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	// Broadcast receiver extras
	static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
}
