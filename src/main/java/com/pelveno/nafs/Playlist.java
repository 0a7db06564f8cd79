package com.pelveno.nafs;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its metadata and its tracks, in order.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String authors;
    public String copyright;
    public String genre;
    public String artwork;
    public final List<Track> tracks;

    /**
     * The list is used as given; the loader and the builder each pass a fresh one.
     */
    private Playlist(List<Track> tracks) {
        this.tracks = tracks;
    }

    /**
     * One track: its file, title, description and track type.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Loads a playlist from, or saves it to, one of the app's files. The file is a properties
     * file: the time it was saved, the metadata, the number of tracks and each track's values.
     * Setting {@link #state} to CANCELLED from another thread stops a load or a save.
     */
    public static class PlaylistLoader {
        public enum State { READY, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the load and save loops.
         */
        public volatile State state = State.READY;

        /** The time the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            // Only a loader made with a playlist can save, because save reads its fields.
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the app file. A cancelled load returns early, with no playlist.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            // A missing or non-numeric timestamp or tracks value throws NumberFormatException,
            // which is unchecked, and leaves the state LOADING.
            timestamp = Long.parseLong(properties.getProperty("timestamp"));
            int count = Integer.parseInt(properties.getProperty("tracks"));
            List<Track> tracks = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Checked once per track. A cancel returns with no playlist, and the state stays
                // CANCELLED.
                if (state == State.CANCELLED) {
                    return;
                }
                // Track 0's file is stored under "track.0.file".
                String key = "track." + i + ".";
                // A missing track key reads as null.
                tracks.add(new Track(properties.getProperty(key + "file"),
                        properties.getProperty(key + "title"),
                        properties.getProperty(key + "description"),
                        properties.getProperty(key + "trackType")));
            }
            playlist = new Playlist(tracks);
            playlist.id = properties.getProperty("id");
            playlist.name = properties.getProperty("name");
            playlist.title = properties.getProperty("title");
            playlist.description = properties.getProperty("description");
            playlist.authors = properties.getProperty("authors");
            playlist.copyright = properties.getProperty("copyright");
            playlist.genre = properties.getProperty("genre");
            playlist.artwork = properties.getProperty("artwork");
            // Only LOADING becomes LOADED, so a cancel set after the loop stays CANCELLED even
            // though the playlist is set.
            if (state == State.LOADING) {
                state = State.LOADED;
            }
        }

        /**
         * Writes the playlist and the current time to the app file. A cancelled save writes
         * nothing and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // The same time goes into the file and, after a successful write, into timestamp.
            long now = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(now));
            // Null values are skipped; timestamp and tracks are always written.
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "authors", playlist.authors);
            put(properties, "copyright", playlist.copyright);
            put(properties, "genre", playlist.genre);
            put(properties, "artwork", playlist.artwork);
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                // Checked before the file is opened, so a cancel here leaves the old file as it
                // is. A cancel after the last track no longer stops the save, and SAVED replaces
                // it.
                if (state == State.CANCELLED) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                Track track = playlist.tracks.get(i);
                String key = "track." + i + ".";
                put(properties, key + "file", track.file);
                put(properties, key + "title", track.title);
                put(properties, key + "description", track.description);
                put(properties, key + "trackType", track.trackType);
            }
            // MODE_PRIVATE replaces the old file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // store also writes a date comment line, which load skips.
                properties.store(out, null);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            // Updated only after a successful write.
            timestamp = now;
            state = State.SAVED;
        }

        /** A null value is left out of the file, and so reads back as null. */
        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        /**
         * The playlist that was loaded (or saved).
         */
        public Playlist createPlaylist(Context context) {
            // Null for a loader made without a playlist whose load failed or was cancelled before
            // the playlist was built.
            return playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }
    }

    /**
     * Builds a playlist from its metadata and its tracks. Once cancelled (from any thread) it
     * adds no more tracks and builds nothing.
     */
    public static class PlaylistBuilder {
        public String title;
        public String description;
        public String authors;
        public String copyright;
        public String genre;
        public String artwork;

        private final String id;
        private final String name;
        /**
         * Tracks accumulate over every addTracks call.
         */
        private final List<Track> tracks = new ArrayList<>();

        // Started: tracks are being or have been added, and the playlist is not built yet.
        // Running: tracks are being added now.
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and track type at the same
         * index of the other arrays.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Both flags are set before the loop. running is cleared afterwards even when a cancel
            // ends the loop early.
            started = true;
            running = true;
            // The other arrays must be at least as long as files, or an index throws. Extra
            // entries in them are ignored.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        /**
         * The playlist, or null if the builder was cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            // Copied, so later addTracks calls on this builder leave the built playlist unchanged.
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.authors = authors;
            playlist.copyright = copyright;
            playlist.genre = genre;
            playlist.artwork = artwork;
            // Cleared only by a build that succeeds; the next addTracks sets it again.
            started = false;
            return playlist;
        }

        public void cancel() {
            // A cancel is permanent: nothing resets it, so this builder never builds again.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
