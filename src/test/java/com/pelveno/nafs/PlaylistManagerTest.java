/*
 * Runs two playlist manager services, A and B, through the same load, expand, save and cancel
 * jobs, and checks the local broadcasts they send, the status they store, their current playlist
 * and the playlist AudioService holds. Each test starts intents for one class and lets
 * ServiceRunner deliver them and idle the loopers. The helpers prefix, current, setCurrent, status
 * and busy each pick the matching static method of A or B, so each test body loops over BOTH
 * unchanged. Files are written beforehand with Playlist.PlaylistLoader, and tearDown destroys the
 * live services after each test.
 */
package com.pelveno.nafs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of both PlaylistManagers, driven by intents; the 0805 one is B. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A and B are also the service component classes: intent() passes them to setClass, and
     * cancel() binds them as Service subclasses.
     */
    private static final Class<Audioplayer_1608941111_47a9f142bf_PlaylistManager> A =
            Audioplayer_1608941111_47a9f142bf_PlaylistManager.class;
    private static final Class<Audioplayer_1608940805_de2ab6e7ec_PlaylistManager> B =
            Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.class;
    private static final Class<?>[] BOTH = {A, B};
    /**
     * Every extra that the tests put or read is X plus its name, such as X + "FILENAME".
     */
    private static final String X = "com.pelveno.nafs.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by receiver during run, and emptied at the end of each run call.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    /**
     * Destroys the services that ServiceRunner created, so no worker or instance state carries
     * into the next test.
     */
    @After
    public void tearDown() {
        ServiceRunner.reset();
    }

    /**
     * Actions are prefix + "action." + NAME, and broadcasts are prefix + "broadcast." + NAME.
     */
    private static String prefix(Class<?> c) {
        return c == A ? Audioplayer_1608941111_47a9f142bf_PlaylistManager.getActionPrefix()
                : Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.getActionPrefix();
    }

    private static Playlist current(Class<?> c) {
        return c == A ? Audioplayer_1608941111_47a9f142bf_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.getPlaylist();
    }

    private static void setCurrent(Class<?> c, Playlist p) {
        if (c == A) {
            Audioplayer_1608941111_47a9f142bf_PlaylistManager.setCurrentPlaylist(p);
        } else {
            Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.setPlaylist(p);
        }
    }

    /**
     * setClass makes the intent explicit, which ServiceRunner needs to find the service class;
     * file may be null, as in the CANCEL intent.
     */
    private Intent intent(Class<?> c, String action, String file) {
        return new Intent(prefix(c) + "action." + action).setClass(app, c).putExtra(X + "FILENAME", file);
    }

    /** Sends the intents and gives c's broadcasts, each as NAME[:STATUS][@PLAYLIST_ID]. */
    private String run(Class<?> c, Intent... intents) {
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix(c) + "broadcast." + name);
        }
        // A filter must hold every category of an intent, so this lets broadcasts that carry the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the intents are started, because the broadcasts go out while
        // ServiceRunner.run idles the loopers.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (Intent intent : intents) {
            app.startService(intent);
        }
        ServiceRunner.run();
        // Unregistered so that each call holds exactly one registration and later broadcasts are
        // not collected.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        StringBuilder s = new StringBuilder();
        for (Intent i : got) {
            // Drops the prefix and the 10 characters of "broadcast.": prefix +
            // "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
            s.append(' ').append(i.getAction().substring(prefix(c).length() + 10));
            // A not-loaded broadcast with STATUS NOT_FOUND and no id gives "
            // PLAYLIST_NOT_LOADED:NOT_FOUND", and trim then removes the leading space.
            s.append(i.hasExtra(X + "STATUS") ? ":" + i.getStringExtra(X + "STATUS") : "");
            s.append(i.hasExtra(X + "PLAYLIST_ID") ? "@" + i.getStringExtra(X + "PLAYLIST_ID") : "");
        }
        got.clear();
        return s.toString().trim();
    }

    private PlaylistStatus status(Class<?> c) {
        return c == A ? Audioplayer_1608941111_47a9f142bf_PlaylistManager.getStoredStatus(app)
                : Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.readStatus(app);
    }

    /** A playlist with metadata and a track file/file/file/file for each given file. */
    static Playlist playlist(String id, String... files) {
        // The same array is passed for files, titles, descriptions and types, so file "a" becomes
        // the track "a/a/a/a;". Genre and artwork are set so expand can show which metadata each
        // manager copies.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(id, "N");
        b.title = "T";
        b.description = "D";
        b.authors = "A";
        b.copyright = "C";
        b.genre = "G";
        b.artwork = "W";
        return b.addTracks(files, files, files, files).build();
    }

    /**
     * Null track fields print as "null" through string concatenation.
     */
    static String tracks(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (Playlist.Track t : p.tracks) {
            s.append(t.file + "/" + t.title + "/" + t.description + "/" + t.trackType + ";");
        }
        return s.toString();
    }

    @Test
    public void load() throws Exception {
        for (Class<?> c : BOTH) {
            new Playlist.PlaylistLoader(playlist("p1", "a", "b")).save(app, "p.pl");
            // The first load goes through the public factory; the later loads build the same
            // action with intent().
            Intent load = c == A ? Audioplayer_1608941111_47a9f142bf_PlaylistManager.createLoadIntent(app, "p.pl")
                    : Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.createLoadIntent(app, "p.pl");
            assertEquals("PLAYLIST_LOADED@p1", run(c, load));
            assertEquals(PlaylistStatus.FRESH, status(c));
            assertEquals("a/a/a/a;b/b/b/b;", tracks(current(c)));
            assertSame(current(c), AudioService.getPlaylist());
            // A missing file ends in a not-loaded broadcast with a status, not in an ERROR
            // broadcast.
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(c, intent(c, "LOAD", "none.pl")));
            // The file saved above is now at least 5 ms old, which is more than the 2 ms MAX_AGE,
            // so the load reports STALE.
            Thread.sleep(5);
            assertEquals("PLAYLIST_NOT_LOADED:STALE",
                    run(c, intent(c, "LOAD", "p.pl").putExtra(X + "MAX_AGE_MILLISECS", 2L)));
            // An empty filename gives ERROR_LOADING, unlike the missing file above.
            assertEquals("ERROR:ERROR_LOADING", run(c, intent(c, "LOAD", "")));
        }
    }

    @Test
    public void expand() throws Exception {
        Resources r = app.getResources();
        // The expected tracks join the four resource arrays index by index, using the length of
        // the files array.
        String[][] arrays = {r.getStringArray(R.array.track_files), r.getStringArray(R.array.track_titles),
                r.getStringArray(R.array.track_descriptions), r.getStringArray(R.array.track_types)};
        String expected = "";
        for (int i = 0; i < arrays[0].length; i++) {
            expected += arrays[0][i] + "/" + arrays[1][i] + "/" + arrays[2][i] + "/" + arrays[3][i] + ";";
        }
        for (Class<?> c : BOTH) {
            // An empty playlist is made current for both the manager and AudioService, so expand
            // extends it in place of loading one.
            Playlist old = playlist("p2");
            setCurrent(c, old);
            AudioService.onPlaylistLoaded(old);
            Intent expand = intent(c, "EXPAND", "e.pl").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(X + "FILES_RES_ID", R.array.track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
            // The expanded broadcast keeps the old id p2; SAVE_AFTER_EXPANDING adds
            // PLAYLIST_SAVED, which carries no id.
            assertEquals("PLAYLIST_EXPANDED@p2 PLAYLIST_SAVED", run(c, expand));
            Playlist p = current(c);
            assertEquals(expected, tracks(p));
            // 1111 copies title, description, authors, copyright; 0805 also genre and artwork.
            assertEquals(c == A ? "p2 N T D A C null null" : "p2 N T D A C G W", String.join(" ", p.id,
                    p.name, p.title, p.description, p.authors, p.copyright, p.genre, p.artwork));
            assertSame(p, AudioService.getPlaylist());
            // Reads e.pl back from disk to check that the saved file holds the expanded tracks.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "e.pl");
            assertEquals(expected, tracks(loader.createPlaylist(app)));
            // With no current playlist there is nothing to expand, so the same intent ends in
            // ERROR_EXPANDING.
            setCurrent(c, null);
            assertEquals("ERROR:ERROR_EXPANDING", run(c, expand));
        }
    }

    @Test
    public void save() throws Exception {
        for (Class<?> c : BOTH) {
            setCurrent(c, playlist("p3"));
            assertEquals("PLAYLIST_SAVED", run(c, intent(c, "SAVE", "s.pl")));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "s.pl");
            assertEquals("p3", loader.createPlaylist(app).id);
            setCurrent(c, null);
            // Saving with no current playlist gives ERROR_SAVING.
            assertEquals("ERROR:ERROR_SAVING", run(c, intent(c, "SAVE", "s.pl")));
        }
    }

    /** The cancel comes while the worker is busy: its looper is paused until the cancel is in. */
    @Test
    public void cancel() throws Exception {
        for (Class<?> c : BOTH) {
            new Playlist.PlaylistLoader(playlist("p4")).save(app, "c.pl");
            setCurrent(c, playlist("p4"));
            for (String job : new String[] {"LOAD", "EXPAND"}) {
                // bind creates the live instance first, so run later starts the job and the CANCEL
                // on this same instance; the worker looper is read from its mServiceLooper field.
                Looper worker = ReflectionHelpers.getField(ServiceRunner.bind(c.asSubclass(Service.class)), "mServiceLooper");
                shadowOf(worker).pause();
                // A cancelled load carries no id, while a cancelled expand carries the id p4 of
                // the current playlist.
                assertEquals(job.equals("LOAD") ? "ERROR:CANCELLED_LOADING" : "ERROR:CANCELLED_EXPANDING@p4",
                        run(c, intent(c, job, "c.pl"), intent(c, "CANCEL", null)));
            }
            // After both cancels, none of the three busy checks reports work.
            assertEquals("false false false", busy(c));
            for (String s : new String[] {"SAVING:false false true", "EXPANDING:true true true"}) {
                // Writes STATUS straight into the preferences named by the prefix minus its last
                // character, to test the busy checks without running a job.
                app.getSharedPreferences(prefix(c).substring(0, prefix(c).length() - 1), 0).edit()
                        .putString("STATUS", s.split(":")[0]).commit();
                // SAVING counts only as saving, while EXPANDING counts as expanding, loading and
                // saving.
                assertEquals(s.split(":")[1], busy(c));
            }
        }
    }

    /**
     * Gives three booleans in this order: expanding, loading or expanding, saving or expanding.
     */
    private String busy(Class<?> c) {
        return c == A ? Audioplayer_1608941111_47a9f142bf_PlaylistManager.isExpanding(app) + " "
                + Audioplayer_1608941111_47a9f142bf_PlaylistManager.isLoadingOrExpanding(app) + " "
                + Audioplayer_1608941111_47a9f142bf_PlaylistManager.isSavingOrExpanding(app)
                : Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.isExpanding(app) + " "
                + Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.isBusyLoading(app) + " "
                + Audioplayer_1608940805_de2ab6e7ec_PlaylistManager.isBusySaving(app);
    }
}
