package com.pelveno.nafs;

/**
 * The playing side's view of the playlists: the player plays from the playlist that a
 * PlaylistManager last loaded or expanded.
 */
final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    /**
     * Loading and expanding both replace the playlist; the last call wins.
     */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * The playlist that the player plays from, or null when it has none.
     */
    static synchronized Playlist getPlaylist() {
        // Null until a playlist is loaded or expanded.
        return playlist;
    }
}
