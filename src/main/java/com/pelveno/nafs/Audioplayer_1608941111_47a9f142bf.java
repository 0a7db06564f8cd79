package com.pelveno.nafs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player, the start of the app. It lists the tracks of the playlist that its PlaylistManager
 * loads from PLAYLIST_FILE or, when there is no such file, expands from the app's track arrays
 * and saves. Choosing a track fetches it through the audio cache and plays it; a long click on a
 * track shows its info (dialog 2), read from its tags while dialog 3 waits.
 */
public class Audioplayer_1608941111_47a9f142bf extends Activity {
    /** The app file that the playlist is saved to and loaded from. */
    static final String PLAYLIST_FILE = "tracks.playlist";
    /**
     * The id of the playlist that expandTracks builds.
     */
    private static final String PLAYLIST_ID = "tracks";

    /** The player's settings: SETTING_SERVER_URL overrides R.string.track_server_url. */
    static final String SETTINGS = "com.pelveno.nafs.Audioplayer_1608941111_47a9f142bf";
    /**
     * The key of the server URL in SETTINGS.
     */
    static final String SETTING_SERVER_URL = "server_url";

    // The track info that dialog 2 shows, filled in by ItemInfoCallback or ItemInfoTask.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    /**
     * refreshControls shows trackInfoText only while this is true; resetTrackInfo clears it.
     */
    boolean trackInfoReady;
    String trackInfoText = "";

    // A fetch error kept by ItemLoadListener until refreshControls shows it.
    String lastErrorMessage;

    /**
     * items and trackAdapter are filled at the same positions, so a list position indexes items.
     */
    final List<AudioItem> items = new ArrayList<>();
    AudioItem playingItem;
    MediaPlayer player;
    private TrackFetcher trackFetcher;
    private ArrayAdapter<String> trackAdapter;
    private TextView nowPlayingView;
    private TextView messageView;
    private TextView trackInfoView;
    private AlertDialog trackInfoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a load that failed for want of the file builds the playlist from the arrays.
            // Other failures leave the list as it is.
            if (Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                if (Audioplayer_1608941111_47a9f142bf_PlaylistManager.getStoredStatus(
                        Audioplayer_1608941111_47a9f142bf.this) == PlaylistStatus.NOT_FOUND) {
                    expandTracks();
                }
            } else {
                // LOADED and EXPANDED both relist from AudioService.
                listTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        nowPlayingView = findViewById(R.id.now_playing);
        messageView = findViewById(R.id.message);
        trackInfoView = findViewById(R.id.track_info);
        ListView trackList = findViewById(R.id.tracks);
        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(trackAdapter);
        trackList.setOnItemClickListener((parent, view, position, id) ->
                playTrack(items.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(items.get(position));
            return true;
        });

        IntentFilter filter = new IntentFilter(
                Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1608941111_47a9f142bf_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started below, so the answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        trackFetcher = new TrackFetcher(this);
        startService(Audioplayer_1608941111_47a9f142bf_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // After unregistering, no playlist broadcast reaches the views being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        trackFetcher.close();
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Makes the current playlist from the app's track arrays: a starting playlist with no tracks
     * that an expansion fills and saves to PLAYLIST_FILE.
     */
    private void expandTracks() {
        // This must come before startService, because the expansion fills the current playlist.
        Audioplayer_1608941111_47a9f142bf_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_name)).build());
        Intent intent = new Intent(Audioplayer_1608941111_47a9f142bf_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1608941111_47a9f142bf_PlaylistManager.class);
        intent.putExtra(Audioplayer_1608941111_47a9f142bf_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.track_files);
        intent.putExtra(Audioplayer_1608941111_47a9f142bf_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.track_titles);
        intent.putExtra(Audioplayer_1608941111_47a9f142bf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.track_descriptions);
        intent.putExtra(Audioplayer_1608941111_47a9f142bf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.track_types);
        intent.putExtra(Audioplayer_1608941111_47a9f142bf_PlaylistManager.EXTRA_FILENAME,
                PLAYLIST_FILE);
        // The expanded playlist is saved to PLAYLIST_FILE, so the next start loads it instead of
        // expanding.
        intent.putExtra(Audioplayer_1608941111_47a9f142bf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
    }

    /**
     * Lists the tracks of the playlist that the player plays from.
     */
    private void listTracks() {
        // Reached only from playlistReceiver, after a LOADED or EXPANDED broadcast.
        Playlist playlist = AudioService.getPlaylist();
        // Both are cleared together to keep their positions aligned.
        items.clear();
        trackAdapter.clear();
        for (Playlist.Track track : playlist.tracks) {
            items.add(new AudioItem(track.title, track.file));
            trackAdapter.add(track.title);
        }
    }

    /**
     * The address of a track: its file name on the track server of the settings.
     */
    private String trackUrl(AudioItem item) {
        return getSharedPreferences(SETTINGS, MODE_PRIVATE).getString(SETTING_SERVER_URL,
                getString(R.string.track_server_url)) + item.fileName;
    }

    private void playTrack(AudioItem item) {
        trackFetcher.fetch(trackUrl(item), new ItemLoadListener(this, item));
    }

    void playFetchedTrack(AudioItem item, FetchedTrack track) {
        // Any earlier player is released first, so only one exists at a time.
        if (player != null) {
            player.release();
        }
        // Cleared until the new track starts, so a failed start shows nothing as playing.
        playingItem = null;
        player = new MediaPlayer();
        try {
            player.setDataSource(track.path);
            // prepare() blocks until the file is ready to play.
            player.prepare();
            player.start();
            playingItem = item;
        } catch (IOException e) {
            // Kept for the refreshControls call below, which shows it once.
            lastErrorMessage = getString(R.string.unable_to_play, item.title);
        }
        refreshControls();
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read off the main thread, then
     * dialog 2 with them; a track that is not cached yet gets dialog 2 without tags at once.
     */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        // Null when the track has no cached file.
        final String path = trackFetcher.getCachedPath(trackUrl(item));
        if (path == null) {
            // Called from the main thread, runOnUiThread runs the task at once.
            runOnUiThread(new ItemInfoTask(this, item));
            return;
        }
        final TrackInfoListener listener = new ItemInfoCallback(this, item);
        // Tags are read on a thread of their own. The result or the failure goes back to the main
        // thread, where the views may be touched.
        new Thread(() -> {
            try {
                final TrackInfo info = TrackInfo.read(path);
                runOnUiThread(() -> listener.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(new TrackInfoErrorTask(this));
            }
        }).start();
    }

    void resetTrackInfo() {
        // Empty strings, not null, so the info text never shows "null".
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoFileName = "";
        trackInfoText = "";
        trackInfoReady = false;
    }

    void updateTrackInfo() {
        // R.string.track_info_text takes these six values in this order.
        trackInfoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum,
                infoYear, infoComment, infoFileName);
        // showDialog keeps dialog 2 once it is created, so its message is changed here. Before
        // that, onCreateDialog picks up trackInfoText.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    /**
     * Shows what plays, a kept error message once, and the track info once it is ready.
     */
    void refreshControls() {
        nowPlayingView.setText(playingItem == null ? ""
                : getString(R.string.now_playing, playingItem.title));
        messageView.setText(lastErrorMessage == null ? "" : lastErrorMessage);
        // Cleared once shown, so the next refresh does not repeat it.
        lastErrorMessage = null;
        trackInfoView.setText(trackInfoReady ? trackInfoText : "");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Kept in trackInfoDialog so updateTrackInfo can change its message.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Other ids fall to Activity's default.
        return super.onCreateDialog(id);
    }
}
