/*
 * Saves a playlist with Playlist.PlaylistLoader and reads it back with load and createPlaylist,
 * checking that metadata, null track fields and the save timestamp come back unchanged. A second
 * test checks that a loader cancelled during load, or a builder cancelled before build, produces
 * null.
 */
package com.pelveno.nafs;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContextWrapper;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the playlist file and of the builder. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Metadata (nulls, line breaks, '=' and non-ASCII too) and tracks come back as saved, with
     * the time of the save. */
    @Test
    public void roundTrip() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "a=b: c");
        b.title = "Tïtle";
        b.description = "two\nlines";
        b.authors = "#A";
        Playlist p = b.addTracks(new String[] {"x.mp3", "y.mp3"}, new String[] {"X", "Y"},
                new String[] {"d\\x", null}, new String[] {"music", "ambient"}).build();
        // Taken before the save, so the stored timestamp must lie between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(app, "r.pl");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "r.pl");
        // The loader reads back the time that save wrote, not the time of the load.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(before <= loader.timestamp && loader.timestamp <= System.currentTimeMillis());
        Playlist q = loader.createPlaylist(app);
        assertEquals("id a=b: c Tïtle two\nlines #A null null null", String.join(" ", q.id, q.name,
                q.title, q.description, q.authors, q.copyright, q.genre, q.artwork));
        assertEquals("x.mp3/X/d\\x/music;y.mp3/Y/null/ambient;", PlaylistManagerTest.tracks(q));
    }

    /** CANCELLED set by another thread once a load has begun stops it; a cancelled builder builds
     * nothing. */
    @Test
    public void cancel() throws Exception {
        new Playlist.PlaylistLoader(PlaylistManagerTest.playlist("p", "a")).save(app, "c.pl");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // join waits for the other thread, so CANCELLED is set after load has begun but
                // before the file is opened.
                CompletableFuture.runAsync(() -> loader.state = Playlist.PlaylistLoader.State.CANCELLED).join();
                return super.openFileInput(name);
            }
        }, "c.pl");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "n");
        // Cancelled before any tracks are added; build then returns null even though tracks
        // follow.
        builder.cancel();
        assertNull(builder.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"},
                new String[] {"a"}).build());
    }
}
