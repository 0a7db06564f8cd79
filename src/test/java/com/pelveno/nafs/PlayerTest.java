/*
 * Drives the player activity as a user does: tap a track, long-press a track for its info, then
 * check what it plays, caches and shows. The loopback server answers each path with the path's own
 * bytes as audio/mpeg, except night.mp3, which gets a 404, and the activity's settings point at
 * that server before each start. ServiceRunner runs the bound AudioCacheService, and the waits
 * poll the activity's playingItem, lastErrorMessage and trackInfoReady fields.
 */
package com.pelveno.nafs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The player as a user drives it, with the tracks served on loopback (night.mp3 is missing). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is the request path itself, so a cached file can be checked against the
            // track it came from.
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            boolean found = !exchange.getRequestURI().getPath().endsWith("night.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Committed before any activity starts, so the first read of the settings sees the
        // server's base URL.
        RuntimeEnvironment.getApplication().getSharedPreferences(Audioplayer_1608941111_47a9f142bf.SETTINGS, 0)
                .edit().putString(Audioplayer_1608941111_47a9f142bf.SETTING_SERVER_URL, base).commit();
        // Every data source gets a duration of 1000 and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Bound before any activity starts; forgetting the playlists makes each test begin as a
        // first start.
        ServiceRunner.bind(AudioCacheService.class);
        forgetPlaylists();
    }

    @After
    public void tearDown() {
        ServiceRunner.reset();
        server.stop(0);
    }

    /** The playlists are static: a new start of the app has none. */
    private static void forgetPlaylists() {
        Audioplayer_1608941111_47a9f142bf_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    private static Audioplayer_1608941111_47a9f142bf start() {
        Audioplayer_1608941111_47a9f142bf a =
                Robolectric.buildActivity(Audioplayer_1608941111_47a9f142bf.class).setup().get();
        // Runs the service work that the activity's start queued.
        ServiceRunner.run();
        return a;
    }

    private static ListView list(Audioplayer_1608941111_47a9f142bf a) {
        return a.findViewById(R.id.tracks);
    }

    private static String text(Audioplayer_1608941111_47a9f142bf a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Audioplayer_1608941111_47a9f142bf startAndPlay(int position) {
        Audioplayer_1608941111_47a9f142bf a = start();
        list(a).performItemClick(null, position, position);
        // Waits for either outcome of the tap, so a failed fetch returns too.
        ServiceRunner.runUntil(() -> a.playingItem != null || a.lastErrorMessage != null, 5000);
        return a;
    }

    private static void longClick(Audioplayer_1608941111_47a9f142bf a, int position) {
        // Cleared first so that info waits for this press's result, not an earlier one.
        a.trackInfoReady = false;
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, position, position);
    }

    /** The message of dialog 2 once the track info is ready. */
    private static String info(Audioplayer_1608941111_47a9f142bf a) {
        ServiceRunner.runUntil(() -> a.trackInfoReady, 5000);
        // Dialog 2 holds the info text.
        Dialog dialog = shadowOf(a).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksSecondStartLoadsThem() {
        Audioplayer_1608941111_47a9f142bf a = start();
        // A first start ends with its playlist SAVED and three tracks listed.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1608941111_47a9f142bf_PlaylistManager.getStoredStatus(a));
        assertEquals(3, list(a).getCount());
        assertEquals("Morning", list(a).getItemAtPosition(0));

        // After forgetting the playlists, a second start reads the stored status FRESH and lists
        // the same tracks.
        forgetPlaylists();
        a = start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1608941111_47a9f142bf_PlaylistManager.getStoredStatus(a));
        assertEquals("Night", list(a).getItemAtPosition(2));
    }

    @Test
    public void choosingATrackDownloadsAndPlaysIt() throws Exception {
        Audioplayer_1608941111_47a9f142bf a = startAndPlay(1);
        assertTrue(a.player.isPlaying());
        assertEquals("Playing: River", text(a, R.id.now_playing));
        String path = ServiceRunner.get(AudioCacheService.class).getItemPath(base + "river.mp3");
        // The player reads the cached file, whose content is the path it was served from.
        assertEquals(DataSource.toDataSource(path), shadowOf(a.player).getDataSource());
        assertEquals("/river.mp3", new String(Files.readAllBytes(Paths.get(path))));
    }

    @Test
    public void trackInfoShowsTagsOfACachedTrackNamesOfAnotherAndToastsAFailure() {
        Audioplayer_1608941111_47a9f142bf a = startAndPlay(0);
        String path = ServiceRunner.get(AudioCacheService.class).getItemPath(base + "morning.mp3");
        // Tags are set only on the cached path of the track that was played.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "2001");

        longClick(a, 0);
        // Dialog 3 is showing while the info is fetched and is gone once dialog 2 shows.
        assertTrue(shadowOf(a).getDialogById(3).isShowing());
        assertEquals("Title: Morning\nArtist: Ann\nAlbum: Dawn\nYear: 2001\nComment: \nFile: morning.mp3",
                info(a));
        assertNull(shadowOf(a).getDialogById(3));
        // River was not played here, so its row shows only its title and file name, with blank
        // tags.
        longClick(a, 1);
        assertEquals("Title: River\nArtist: \nAlbum: \nYear: \nComment: \nFile: river.mp3", info(a));

        // Reading morning's tags now throws, so the press ends in a toast and no dialog 3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        longClick(a, 0);
        ServiceRunner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void aFileWithoutTagsLeavesThemBlank() {
        Audioplayer_1608941111_47a9f142bf a = startAndPlay(0);
        longClick(a, 0);
        assertEquals("Title: Morning\nArtist: \nAlbum: \nYear: \nComment: \nFile: morning.mp3", info(a));
    }

    @Test
    public void aFailedFetchKeepsItsMessageUntilShownOtherCodesAreDropped() {
        // night.mp3 gets a 404, so nothing plays and the kept message names the 404.
        Audioplayer_1608941111_47a9f142bf a = startAndPlay(2);
        assertNull(a.playingItem);
        assertTrue(a.lastErrorMessage, a.lastErrorMessage.contains("404"));
        // Playing another track still shows that message.
        list(a).performItemClick(null, 0, 0);
        ServiceRunner.runUntil(() -> a.playingItem != null, 5000);
        assertTrue(text(a, R.id.message).contains("404"));

        // Once shown, the message is cleared; a replaced fetch sets none, while a fetch that did
        // not start keeps its text.
        ItemLoadListener listener = new ItemLoadListener(a, a.items.get(0));
        listener.onError("replaced", TrackFetcher.ERROR_REPLACED);
        assertNull(a.lastErrorMessage);
        listener.onError("no network", TrackFetcher.ERROR_NOT_STARTED);
        assertEquals("no network", a.lastErrorMessage);
    }
}
