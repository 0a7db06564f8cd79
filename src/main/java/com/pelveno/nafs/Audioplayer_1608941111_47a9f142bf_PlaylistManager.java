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
 * An {@link IntentService} subclass for managing Playlists.
 *
 * <p>Intent actions handled by this service:</p>
 *  <ul>
 *      <li>{@link #ACTION_CANCEL}</li>
 *      <li>{@link #ACTION_LOAD}</li>
 *      <li>{@link #ACTION_EXPAND}</li>
 *      <li>{@link #ACTION_SAVE}</li>
 *  </ul>
 *
 * <p>Broadcast messages delivered by this service:</p>
 * <ul>
 *     <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 *     <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 */
public class Audioplayer_1608941111_47a9f142bf_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast name below, so they stay unique to this service.
     */
    private static final String ACTION_BASE =
            "com.pelveno.nafs.Audioplayer_1608941111_47a9f142bf.PlaylistManager.";

    /**
     * IntentService runs the queued intents one at a time on a single worker thread.
     */
    public Audioplayer_1608941111_47a9f142bf_PlaylistManager() {
        super("Audioplayer_1608941111_47a9f142bf_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public static final String ACTION_CANCEL =
            ACTION_BASE + "action.CANCEL";
    public static final String ACTION_LOAD =
            ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_BASE + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_BASE + "broadcast.ERROR";

    // Parameters for all actions
    static final String EXTRA_FILENAME =
            "com.pelveno.nafs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.pelveno.nafs.PlaylistManager.extra.PLAYLIST_ID";

    // Loading parameters
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelveno.nafs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Expanding parameters
    static final String EXTRA_FILES_RES_ID =
            "com.pelveno.nafs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.pelveno.nafs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelveno.nafs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelveno.nafs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelveno.nafs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasted parameters
    private static final String EXTRA_STATUS =
            "com.pelveno.nafs.PlaylistManager.extra.STATUS";

    private static final String SETTING_STATUS = "STATUS";

    /**
     * Shared across service instances and other classes. It is replaced only after a load or an
     * expansion succeeds.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current playlist.
     *
     * @param playlist New playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist, or null if one is not available.
     *
     * @return The current playlist, or null if none is available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // The current status of this service. This is updated and stored whenever
    // it changes.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist loader used for the latest load or save operation.
    private volatile Playlist.PlaylistLoader playlistLoader;

    // The playlist expander used for the latest expand operation.
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // This is set once a cancellation intent is received. It's necessary to check
    // this because when loading or expanding is cancelled, there is a short period
    // of time when they are no longer running, but have not been set to completed
    // states yet.
    private volatile boolean cancelled;

    // Manager for sending broadcasts
    private LocalBroadcastManager broadcastManager;

    //
    // Service overrides
    //

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loads and expansions still in progress are cancelled. The loader is left alone while the
     * status is SAVING, so a save keeps running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * ACTION_CANCEL must act here, on the calling thread. Otherwise it would be queued behind the
     * very load or expansion it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before touching the loader or expander, so onHandleIntent sees a
                // cancellation even when it lands between two phases.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86,400,000 ms, which is 24 hours. A value of 0 or
                // less turns off the staleness check.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three signals counts as a cancellation. The flag catches a cancel
                    // that arrived before the loader reported it.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Expand a playlist
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // Copied into a local so the whole expansion works on one playlist, even if the
                // static field changes meanwhile.
                final Playlist currentPlaylist = Audioplayer_1608941111_47a9f142bf_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistID = currentPlaylist.id;

                    // All four resource IDs must name string arrays. With the default of 0,
                    // getStringArray finds no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test but is
                    // then rejected by savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(
                                        currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] filenames =
                                            resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings =
                                            resources.getStringArray(trackTypesResId);
                                    playlistExpander.authors = currentPlaylist.authors;
                                    playlistExpander.copyright = currentPlaylist.copyright;
                                    playlistExpander.title = currentPlaylist.title;
                                    playlistExpander.description = currentPlaylist.description;
                                    expandedPlaylist = playlistExpander.addTracks(
                                            filenames,
                                            titles,
                                            descriptions,
                                            trackTypeStrings).build();
                                }
                            }
                        }
                    }

                    // Checked after the build, because a cancel from onStartCommand can stop the
                    // builder partway through.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            // Called with the expanded playlist. The static field is replaced
                            // only below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1608941111_47a9f142bf_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Runs after the EXPANDED broadcast, so receivers may see EXPANDED
                            // followed by SAVED or an ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Save a playlist
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If none is current, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            // Cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Loads a playlist from a file. This method blocks until the playlist is loaded
     * or an error occurs.
     *
     * @param filename The name of the file to load.
     * @param maxAge   The maximum age of the playlist to load, in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is captured before loading, so a slow load does not inflate the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) {
                    // Cancelled loading
                } else if (playlistLoader.hasError()) {
                    // Error
                } else {
                    // Example: with now at 100,000,000 ms and a timestamp of 10,000,000 ms, age is
                    // 90,000,000 ms. That exceeds 86,400,000 ms, so the playlist is STALE. A
                    // timestamp later than now also counts as stale.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // A stale playlist is not built, and the method returns null.
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
        // at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader, so onDestroy and cancel then act on the saving
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return skips the error broadcast that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates and stores the current status.
     *
     * @param status The new status.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set first, because broadcastError and the NOT_LOADED broadcast read
        // status.name() from it.
        this.status = status;
        storeStatus(SETTING_STATUS, status);
    }

    /**
     * Stores a status to a string preference.
     *
     * @param key    The preference key.
     * @param status The playlist status to store.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.pelveno.nafs.Audioplayer_1608941111_47a9f142bf.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a later getStoredStatus call sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the stored status.
     *
     * @return The current status of this service, which is PlaylistStatus.UNKNOWN
     * if the status could not be determined.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.pelveno.nafs.Audioplayer_1608941111_47a9f142bf.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(SETTING_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(
                    SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true if the stored status is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // Intent and broadcast methods
    //

    /**
     * Creates an Intent to load a file. This is a convenience method for clients who
     * need to start this service.
     *
     * @param context  The application context.
     * @param filename The filename to load.
     * @return the new intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1608941111_47a9f142bf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means loads started through this intent are never rejected as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts that the current playlist has been saved.
     *
     * @param filename The filename where the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an error.
     *
     * @param filename   The filename for which the error occurred (for errors on load
     *                   or save operations).
     * @param playlistID The playlist ID for which the error occurred (for errors on
     *                   expansion operations).
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status most recently set by updateStatus, which must be called before this
        // method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
